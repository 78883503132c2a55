package omms.com.hamoride.entity;

/**
 * ステーション詳細情報
 *
 */
public class StationDetail {
    /**
     * ステーションの現在の状態<br>
     * 0：閉店<br>
     * 1：開店<br>
     * 2：営業時間外<br>
     * MobileApp内ステーション状態に従って変換する（状態が"0"、"1"以外の場合、"0"に変換）<br>
     */
    public int openingFlagToday;
    /**
     * ステーションIDに対して駐車場ID一つのみ<br>
     * ステーションからの駐車場要求一つのみ<br>
     * 0：使用不可能<br>
     * 1：満車<br>
     * 2：空きあり<br>
     * 特別：ステーション臨時停止<br>
     */
    public int parkingSpaceFree;
    /**
     * ステーションin可能な車の種類<br>
     * 1：コムスがある<br>
     * 2：アイロードがある<br>
     * 3：コムスとアイロードともにがある<br>
     * 900：いずれも使用不可<br>
     */
    public int serviceType;
    /**
     * ステーションから出る車の数<br>
     * 特別：ステーション臨時停止<br>
     * 駐車場空きあり＋ステーションでバッテリー数が0になるの車<br>
     */
    public int availableCar;
    /**
     * 掲示板のURL
     */
    public String url;
    /**
     * 営業時間
     */
    public String openingDtToday;
    /**
     * 営業メッセージ
     */
    public String openingMessage;
    /**
     * Structured counterpart of openingMessage, with a message key, start and end times, and start
     * and end lists.
     */
    public OpeningMessageInfo openingMessageInfo;

}
