/*
 * Holds one display language's code, name and primary/secondary type.
 */
package omms.com.hamoride.language;

public class DispLanguage {
    /** 言語コード. */
    public String code;
    /** 言語名. */
    public String name;
    /** 正副種別. */
    public int primaryType;
}
