package omms.com.hamoride.entity;

/**
 * 日付フォーマットオブジェクト
 *
 */
public class DateFormatData {

    /**
     * アプリローカル（Locale文字列）
     */
    public String localeSpApp;

    /**
     * ゾーンタイムゾーン
     */
    public String zoneTimeZone;

    /**
     * システムタイムゾーン
     */
    public String sysTimeZone;

    /**
     * 日付フォーマット文字列(yyyyMMdd)
     */
    public String yyyymmddFormat;

    /**
     *時刻のフォーマット文字列(HHmm)
     */
    public String hhmmFormat;

}
