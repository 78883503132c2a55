package omms.com.hamoride.entity;

/**
 * 駐車場情報
 *
 */
public class ParkingSpace {
    /**
     * 駐車場ID
     */
    public String parkingSpaceId;
    /**
     * 駐車場空塞状態<br>
     * 0：駐車場データが不正です。<br>
     * 1：満車です。<br>
     * 2：空きです。<br>
     */
    public String status;

}
