/*
 * Holds the global settings for one zone: name, time zone, locale and date and time formats, base
 * URL, login hints, links, analytics window and language lists.
 */
package omms.com.hamoride.entity;

import java.util.List;

/**
 * グロバールゾーン設定情報
 *
 */
public class GlobalConfigurationZone {

    /**
     * 空白ゾーンIDの値
     */
    public static final int EMPTY_ZONE_ID = -99;

    /**
     * Starts at EMPTY_ZONE_ID (-99), so an instance whose id was never assigned reports true from
     * isZoneIdEmpty().
     */
    public int id = EMPTY_ZONE_ID;
    public String name;
    public String timeZone;
    public String localeSpApp;
    public String yyyymmddSpApp;
    public String hhmmSpApp;
    public String spBaseUrl;
    public String passwordHint;
    public String idHint;
    public LinkInfo linkInfo;
    public GoogleAnalyticsSetting googleAnalyticsSetting;
    public List<String> zoneSupportLanguage;
    public List<String> zoneUserSupportLanguage;


    public boolean isZoneIdEmpty(){
        return id == EMPTY_ZONE_ID;
    }
}
