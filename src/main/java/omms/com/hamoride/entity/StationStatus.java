package omms.com.hamoride.entity;

/**
 * ステーション利用可能状態情報
 *
 */
public class StationStatus {

    /**
     * サービスの利用可能状況<br>
     * 利用不可<br>
     */
    public static final int NOT_AVAILABLE = 0;

    /**
     * サービスの利用可能状況<br>
     * 車の貸出のみ<br>
     */
    public static final int ONLY_CAR = 1;

    /**
     * サービスの利用可能状況<br>
     * 駐車場のみ<br>
     */
    public static final int ONLY_PARKING = 2;

    /**
     * サービスの利用可能状況<br>
     * 車の貸出と駐車場両方<br>
     */
    public static final int BOTH_AVAILABLE = 3;

    /**
     * 対象ステーションID
     */
    public int stationId;
}
