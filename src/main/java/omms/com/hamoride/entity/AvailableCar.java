/*
 * Holds one rentable car's ids, name, plate and parking space, with soc and trip kept as strings;
 * Car wraps one.
 */
package omms.com.hamoride.entity;

public class AvailableCar {
    public String carCode;
    public String carName;
    public String carId;
    public String soc;
    public String trip;
    public String numberPlate;
    public String parkingSpaceId;
    public String parkingSpaceCode;
    public String parkingSpaceName;

}
