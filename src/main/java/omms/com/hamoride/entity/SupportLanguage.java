package omms.com.hamoride.entity;

/**
 * 言語情報
 *
 */
public class SupportLanguage {

    /**
     * 言語コード
     */
    public String code;

    /**
     * バージョン
     */
    public String version;

    /**
     * 言語名
     */
    public String name;
}
