package omms.com.hamoride.entity;

/**
 * サポート情報
 *
 */
public class SupportInfo {

    /**
     * 管理者アカウント名
     */
    public String name;

    /**
     * 電話番号
     */
    public String phone;

    /**
     * メールアドレス
     */
    public String mail;

    /**
     * メールタイトル
     */
    public String mailTitle;

    /**
     * メール本文
     */
    public String mailMessage;

    /**
     * 受け付け時間
     */
    public String businessHours;

    /**
     * 受付時間の注釈
     */
    public String businessHoursNote;
}
