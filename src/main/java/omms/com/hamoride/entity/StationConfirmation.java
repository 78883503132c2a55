package omms.com.hamoride.entity;

/**
 * OPEN here is 0, whereas Station.OPEN is 1, so these constants are not interchangeable with
 * Station's.
 */
public class StationConfirmation {

    /**
     * 終了間際フラグ <br>
     * 0：開店<br>
     */
    public static final int OPEN = 0;

    /**
     * 終了間際フラグ <br>
     * 1：終了間際<br>
     */
    public static final int JUST_BEFORE_CLOSE = 1;

    /**
     * 終了間際フラグ <br>
     * 2：営業時間外<br>
     */
    public static final int OFF_HOURS = 2;
    /**
     * 出発：終了間際フラグ<br>
     * 0：開店<br>
     * 1：終了間際<br>
     * 2：営業時間外<br>
     */
    public int noticeFlagOrg;
    /**
     * 目的：終了間際フラグ<br>
     * 0：開店<br>
     * 1：終了間際<br>
     * 2：営業時間外<br>
     */
    public int noticeFlagDst;
    /**
     * 出発：終了間際メッセージ
     */
    public String noticeMessageOrg;
    /**
     * 目的：終了間際メッセージ
     */
    public String noticeMessageDst;
    /**
     * Message key objects for the origin and destination, next to the plain message Strings.
     */
    public NoticeMessageInfo noticeMessageOrgKey;
    public NoticeMessageInfo noticeMessageDstKey;

}
