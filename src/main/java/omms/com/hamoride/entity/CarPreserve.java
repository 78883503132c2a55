/*
 * Pairs an error message with the list of car types offered for reservation.
 */
package omms.com.hamoride.entity;

import java.util.List;

public class CarPreserve {
    public String errorMessage;
    public List<CarType> availableCars;
}
