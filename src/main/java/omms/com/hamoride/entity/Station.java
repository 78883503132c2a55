package omms.com.hamoride.entity;

import java.util.List;

/**
 * ステーション情報
 *
 */
public class Station {
    /**
     * サービスフラグ<br>
     * 0：使用可<br>
     */
    public static final int SERVICE_FLAG_USE = 0;

    /**
     * サービスフラグ<br>
     * 1：使用停止<br>
     */
    public static final int SERVICE_FLAG_STOP = 1;

    /**
     * ステーションサービス種類<br>
     * 1：コムスがある<br>
     */
    public static final int SERVICE_TYPE_COMS = 1;

    /**
     * ステーションサービス種類<br>
     * 2：アイロードがある<br>
     */
    public static final int SERVICE_TYPE_IROAD = 2;

    /**
     * ステーションサービス種類<br>
     * 3：コムスとアイロードともにがある<br>
     */
    public static final int SERVICE_TYPE_BOTH = 3;

    /**
     * ステーションサービス種類<br>
     * 900：いずれも使用不可<br>
     */
    public static final int SERVICE_TYPE_ALL_DISABLE = 900;

    /**
     * station 営業状態フラグ<br>
     * 0:閉店<br>
     */
    public static final int CLOSED = 0;

    /**
     * station 営業状態フラグ<br>
     * 1:開店<br>
     */
    public static final int OPEN = 1;

    /**
     * station 営業状態フラグ<br>
     * 2:営業時間外<br>
     */
    public static final int OFF_HOURS = 2;
    /**
     * The constants above are separate code sets: service flag 0/1, service type 1/2/3/900 and
     * opening state 0/1/2.
     */
    public List<BeaconInfo> beacons;

    /**
     * ステーション情報選択フラグ<br>
     * 利用者が選択したステーション情報のフラグ
     */
    public boolean isSelect = false;
    /**
     * ステーション利用可能状態
     */
    public int available = 0;


    /**
     * アプリ上のステーションID
     */
    public String stationId;

    /**
     * ステーション名
     */
    public String stationName;

    /**
     * ステーションの緯度
     */
    public double stationLat;

    /**
     * ステーションの経度
     */
    public double stationLng;

    /**
     * 駐車場ID
     */
    public int parkingSpaceId;

    /**
     * ステーション暗証番号
     */
    public String pincode;

    /**
     * Plain opening message text; StationDetail also carries a structured OpeningMessageInfo.
     */
    public String openingMessage;

    /**
     * ステーションサービス種類<br>
     * 1：コムスがある<br>
     * 2：アイロードがある<br>
     * 3：コムスとアイロードともにがある<br>
     * 900：いずれも使用不可<br>
     */
    public int serviceType;

    /**
     * The name is a String, while parkingSpaceId above is an int; ParkingSpace and AvailableCar
     * keep that id as a String.
     */
    public String parkingSpaceName;

    public String openingTodayDatetime;

    public int openingToday;

    /**
     * ステーションサービス停止フラグ<br>
     * 0：使用可<br>
     * 1：使用停止<br>
     */
    public int serviceFlag;
}
