/*
 * Holds one CommonSetting per menu entry, each giving that entry's visibility flag and URLs;
 * ZoneConfiguration keeps one instance.
 */
package omms.com.hamoride.entity;

/**
 * メニュー設定情報
 *
 */
public class MenuSetting {
    public CommonSetting information;
    public CommonSetting news;
    public CommonSetting promotion;

    public CommonSetting prerequest;

    public CommonSetting point;

    public CommonSetting memberSite;

    public CommonSetting usageHistory;

    public CommonSetting feedback;

    public CommonSetting help;

    public CommonSetting evFavorite;

}
