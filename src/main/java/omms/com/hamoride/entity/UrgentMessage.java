package omms.com.hamoride.entity;

/**
 * 緊急メッセージ
 *
 */
public class UrgentMessage {
    /**
     * メッセージID
     */
    public String messageId;
    /**
     * メッセージURL
     */
    public String messageUrl;

    /**
     * buttonType
     */
    public String buttonType;

    /**
     * rank
     */
    public int rank;

    /**
     * 肯定ボタンのLabel
     */
    public String buttonPositiveLabel;

    /**
     * 否定ボタンのLabel
     */
    public String buttonNegativeLabel;

}
