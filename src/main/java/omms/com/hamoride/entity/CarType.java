/*
 * Holds a numeric car type with its display name, as listed in CarPreserve.availableCars.
 */
package omms.com.hamoride.entity;

public class CarType {
    public int carType;
    public String carName;
}
