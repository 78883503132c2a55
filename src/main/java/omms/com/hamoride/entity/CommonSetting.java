/*
 * Pairs a visibility flag with a main and a secondary URL; banner and menu entries each hold one.
 */
package omms.com.hamoride.entity;

/**
 * 共通設定情報
 *
 */
public class CommonSetting {
    /**
     * 表示フラグ
     */
    public boolean visible;

    /**
     * URL
     */
    public String url;

    public String urlSub;

    /**
     * コンストラクタ
     */
    public CommonSetting(boolean visible, String url, String urlSub) {
        this.visible = visible;
        this.url = url;
        this.urlSub = urlSub;
    }
}
