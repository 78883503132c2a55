package omms.com.hamoride.entity;

/**
 * 事前予約変更エラーメッセージ
 *
 */
public class PreserveUpdateErrorMessageInfo {
    /**
     * エラーメッセージのキー
     */
    public String errorMessageKey;
    /**
     * エラーメッセージの最大日付
     */
    public String errorMessageMaxDate;
    /**
     * エラーメッセージの最大時刻
     */
    public String errorMessageMaxTime;
    /**
     * エラーメッセージの最低分
     */
    public String errorMessageLowestMinute;

}
