/*
 * Holds the top-level global settings: supported languages, division settings, per-zone
 * configurations, a system time zone string and an int version.
 */
package omms.com.hamoride.entity;

import java.util.List;

/**
 * 全グロバール設定情報
 *
 */
public class GlobalConfiguration {

    public List<SupportLanguage> languages;

    public DivisionSettings divisionSettings;

    public List<GlobalConfigurationZone> zones;

    public String sysTimeZone;

    public int naviCooperationVersion;
}
