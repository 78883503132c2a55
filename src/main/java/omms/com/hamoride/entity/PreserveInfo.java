/*
 * Holds one advance reservation: origin and destination station ids and names, planned, first and
 * commit times as ISO strings, car type and name, points used, user id, unique key, closing times
 * and warning minutes for both stations, and the unit count. Login carries one as
 * evAdvanceReserve.
 */
package omms.com.hamoride.entity;

public class PreserveInfo {
    /**
     * ステーションIDDST<div>目的地のステーションID</div>
     */
    public int stationIdDst;
    /**
     * ステーション名DST<div>目的地のステーション名</div>
     */
    public String stationNameDst;
    /**
     * ステーションIDOrd<div>出発地のステーションID</div>
     */
    public int stationIdOrd;
    /**
     * StationNameOrg<div>出発地のステーション名</div>
     */
    public String stationNameOrg;
    /**
     * plannedDpt<div>予定出発時刻（ISO形式）</div>
     */
    public String planReservedDatetime;

    /**
     * First reserved time, kept as a string next to planReservedDatetime; this class does not
     * parse it.
     */
    public String firstReservedDatetime;

    /**
     * OMMS車種
     */
    public int carType;

    /**
     * 車名
     */
    public String carName;

    /**
     * 使用ポイント
     */
    public int usePoint;

    /**
     * OMMSユーザID
     */
    public String ommsId;

    /**
     * 予約ユニークキー
     */
    public int reservedUID;

    /**
     * Commitした時刻（ISO形式）
     */
    public String commitedDatetime;

    /**
     * 出発地点（ISO形式）
     */
    public String stationClosingOrg;

    /**
     * 目的地点（ISO形式）
     */
    public String stationClosingDst;

    /**
     * ステーションClosingWarnOrg<div>出発地点（通知スキップしたい分の入力値）</div>
     */
    public int stationClosingWarnOrg;

    /**
     * ステーションClosingWarnDst<div>目的地点（通知スキップしたい分の入力値）</div>
     */
    public int stationClosingWarnDst;

    /**
     * 予約数
     */
    public int unit;

}
