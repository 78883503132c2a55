/*
 * Groups a zone's support contact, notice setting, banner setting, menu visibility settings and UI
 * message strings; Login carries one.
 */
package omms.com.hamoride.entity;

/**
 * ゾーン設定情報
 *
 */
public class ZoneConfiguration {

    public SupportInfo support;

    /**
     * ユーザーお知らせの表示設定
     */
    public String notice;

    /**
     * バナーの表示設定
     */
    public CommonSetting bannerSetting;

    // 各機能ボタンを表示制御します。
    public MenuSetting menuSettings;

    /**
     * UIコンポーネントの文言
     */
    public UiComponentStrings uiComponentStrings;


}
