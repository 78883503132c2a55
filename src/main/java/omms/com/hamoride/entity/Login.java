package omms.com.hamoride.entity;

/**
 * Login情報
 *
 */
public class Login {

    /**
     * ユーザー情報
     */
    public User user;
    /**
     * ゾーン情報
     */
    public Zone zone;
    /**
     * ゾーン設定情報
     */
    public ZoneConfiguration zoneConfiguration;

    /**
     * お気に入り情報
     */
    public Favorite evFavorite;

    /**
     * 予約情報
     */
    public Reservation evReserve;

    /**
     * 事前予約情報
     */
    public PreserveInfo evAdvanceReserve;

    /**
     * 事前予約のお知らせメッセージ
     */
    public String evAdvanceReserveNoticeMessage;

    /**
     * Login成功コード<br>
     * 0：Loginに成功しました。<br>
     * 1：Login中エラーが発生しました。<br>
     * 2：利用者IDまたはパスワードが間違っています。<br>
     * 5：TC車両Login中エラーが発生しました。<br>
     * 6：ステーションの名義変更または移設途中です。時間をあけてから再度お試しください。<br>
     */
    public String resultCode;
}
