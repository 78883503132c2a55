/*
 * Describes the user's current reservation: origin and destination stations, start time, car,
 * points and trip figures. runningStatus takes 0, 10, 20 or 30 for the usage step, while status
 * takes 11 or 12; the two sets of constants belong to separate fields. Registration and expiry
 * times are CommonDatetime values, parsed when each is built.
 */
package omms.com.hamoride.entity;

/**
 * 予約情報
 *
 */
public class Reservation {
    /**
     * 車利用状態<BR>
     * 該当予約情報は無し（今予約してない状態）
     */
    public static final int RUNNING_STATUS_WAIT = 0;

    /**
     * 車利用状態<BR>
     * Reserve出発手順
     */
    public static final int RUNNING_STATUS_PROCEDURE = 10;

    /**
     * 車利用状態<BR>
     * ReserveStart（車を走ります）
     */
    public static final int RUNNING_STATUS_RUN = 20;

    /**
     * 車利用状態<BR>
     * ReserveCarOff
     */
    public static final int RUNNING_STATUS_GETTING_OFF = 30;

    /**
     * 該当予約情報のSTATUS：Reserve成功済（Reserve後画面）
     */
    public static final int STATUS_BEFORE_START = 11;

    /**
     * 該当予約情報のSTATUS：EV車を実行中
     */
    public static final int STATUS_STARTED = 12;

    /**
     * 予約ユニークキー
     */
    public int carShareId;

    /**
     * ステーション（出発）
     */
    public Station stationOrg;

    /**
     * 車利用状態<br>
     * 0：該当予約情報は無し（今予約してない状態）<br>
     * 10：出発手順<br>
     * 20：利用中<br>
     * 30：乗り捨て操作後<br>
     */
    public int runningStatus;

    /**
     * ステーション（目的地）
     */
    public Station stationDst;
    /**
     * 出発時刻
     */
    public String startDatetime;
    /**
     * 予約状態（取得した予約の状態）<br>
     * 11：STATUS_BEFORE_START（出発前待ち）<br>
     * 12：STATUS_STARTED EV車が始まった状態<br>
     */
    public int status;

    /**
     * Same name as PreserveInfo.unit, which is documented there as the reservation count; no
     * constants are defined for it here.
     */
    public int unit;
    /**
     * isUsing:　車を利用必要のflag
     */
    public boolean isUsing;
    /**
     * OMMSLoginで使用するOMMSユーザID
     */
    public String ommsId;
    /**
     * 車コード
     */
    public String carCode;

    /**
     * 車ID
     */
    public int carId;

    /**
     * OMMS車種
     */
    public int carType;


    /**
     * 登録時刻
     */
    public CommonDatetime registeredDatetime;

    /**
     * 有効期限
     */
    public CommonDatetime expiredDatetime;

    /**
     * 使用ポイント
     */
    public int usePoint;

    /**
     * Trip figures are kept as strings, except startSoc, which is an int.
     */
    public String sharingUid;
    public int startSoc;
    public String stationClosingMessage;
    public String distance;
    public String usingMinutes;
    public String questionnaireAns;

    /**
     * Beacon of the car, of the same BeaconInfo type that Station.beacons and Zone.beaconWildcards
     * hold.
     */
    public BeaconInfo carBeacon;

    /**
     * ステーション警告時間(出発する場合のみ使う)
     */
    public int stationClosingWarnOrg;

}
