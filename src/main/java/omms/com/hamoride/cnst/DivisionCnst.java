/*
 * Derives division-specific settings from the build flavor. getDivisionCode maps the "appTh"
 * flavor to "002" and any other flavor to "001". Each other method calls getDivisionCode and picks
 * one of a pair of values from AppModelCnst or OmmsCnst. Nothing is cached, so every call repeats
 * the flavor switch.
 */
package omms.com.hamoride.cnst;

import omms.com.hamoride.BuildConfig;

public class DivisionCnst {
    public static final String DIVISION_CODE_JP = "001";
    public static final String DIVISION_CODE_TH = "002";
    public static final String DIVISION_TH_INITIAL_LANGUAGE_CODE = "en";
    /*------------------------------------------------------------------------------
        デバッグ用設定
    ------------------------------------------------------------------------------*/
    private static final boolean DIVISION_NAVI_APP_SETTING_JP = true;
    private static final boolean DIVISION_NAVI_APP_SETTING_TH = true;

    public static String getDivisionCode() {
        switch (BuildConfig.FLAVOR) {
            case "appTh":
                return DIVISION_CODE_TH;
            default:
                return DIVISION_CODE_JP;
        }
    }

    /**
     * Both navi flags are compile-time debug settings set to true, so this returns true for either
     * division.
     */
    public static boolean getDivisionNaviAppSetting () {
        String divisionCode = getDivisionCode();
        if (divisionCode.equals(DIVISION_CODE_JP)) {
            return DIVISION_NAVI_APP_SETTING_JP;
        } else if (divisionCode.equals(DIVISION_CODE_TH)) {
            return DIVISION_NAVI_APP_SETTING_TH;
        } else {
            return false;
        }
    }

    /**
     * Example: an "appTh" build gets 1 to 1000 from getDivisionPointMin and getDivisionPointMax,
     * and any other flavor gets 10 to 500.
     */
    public static int getDivisionPointMax() {
        String divisionCode = getDivisionCode();
        return (divisionCode.equals(DIVISION_CODE_TH)) ?
                AppModelCnst.USE_POINT_MAX_TH : AppModelCnst.USE_POINT_MAX;
    }
    public static int getDivisionPointMin() {
        String divisionCode = getDivisionCode();
        return (divisionCode.equals(DIVISION_CODE_TH)) ?
                AppModelCnst.USE_POINT_MIN_TH : AppModelCnst.USE_POINT_MIN;
    }

    /**
     * Returns CU_HAMO_NAVI_VALID_VERSION (1) for "002" and TC_SP_NAVI_VALID_VERSION (8) otherwise.
     */
    public static int getDivisionNaviAppVersion() {
        String divisionCode = getDivisionCode();
        return (divisionCode.equals(DIVISION_CODE_TH)) ?
                OmmsCnst.CU_HAMO_NAVI_VALID_VERSION : OmmsCnst.TC_SP_NAVI_VALID_VERSION;
    }

    public static String getDivisionGlobalConfigNaviVersionKey() {
        String divisionCode = getDivisionCode();
        return (divisionCode.equals(DIVISION_CODE_TH)) ?
                AppModelCnst.GLOBAL_CONFIGURATION_NAVI_APP_VERSION_TH : AppModelCnst.GLOBAL_CONFIGURATION_NAVI_APP_VERSION;
    }
}
