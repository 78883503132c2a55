/*
 * Supplies the server addresses the app talks to: fixed host and global-configuration URLs for
 * release and two development servers, relative endpoint paths, and methods that choose among
 * them. getApiHost starts from the release host, or for debug builds from the development host
 * chosen by OmmsCnst.DEBUG_DEV_MODE. It then replaces that host with the base URL the global
 * configuration from AppModel lists for the given zone. getGlobalConfigHost makes the same
 * build-type choice for the configuration URL.
 */
package omms.com.hamoride.cnst;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import omms.com.hamoride.BuildConfig;
import omms.com.hamoride.entity.GlobalConfigurationZone;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.utils.LogUtils;

/**
 * URL定数
 *
 */
public class UrlConst {

    public static final String HOST_DEFAULT_RELEASE = "https://api.example/omsp";
    public static final String HOST_DEFAULT_DEVELOP = "https://dev-api.example/omsp";
    public static final String HOST_DEFAULT_DEVELOP2 = "https://dev2-api.example/omsp";

    /** 本番用DNS接続時URL */
    public static final String URL_GLOBAL_CONFIGURATION_RELEASE = "https://api.example/omsp/common/get_global_config";
    /** 開発用DNS接続時URL */
    public static final String URL_GLOBAL_CONFIGURATION_DEVELOP = "https://dev-api.example/omsp/common/get_global_config";
    /** システム開発２接続時URL */
    public static final String URL_GLOBAL_CONFIGURATION_DEVELOP2 = "https://dev2-api.example/omsp/common/get_global_config";

    /** HAMO HOST URL */
    public static final String HAMO_HOST_URL = "https://sign.example";



    /** バナー用URL */
    public static final String URL_BANNER = "http://www.portal.example/portal/bnr2.html";

    /**
     * Endpoint paths start with a slash and the hosts end without one, so host plus path joins
     * with exactly one separator.
     */
    public static final String URL_LOG_IN = "/login";
    public static final String URL_LOG_OUT = "/logout";

    public static final String URL_FEEDBACK = "/service/feedback";

    public static final String URL_AVAILABLE_CAR_STATION = "/station/available/list";
    public static final String URL_STATION_DETAIL = "/station/authenticate/detail";

    public static final String URL_RESERVE_INSERT = "/reserve/insert";
    public static final String URL_RESERVE_EV_DELETE = "/reserve/delete";
    public static final String URL_RESERVE_UPDATE = "/reserve/update";
    public static final String URL_RESERVE_SELECT = "/reserve/select";

    public static final String URL_PRESERVE_INSERT = "/advance_reserve/insert";
    public static final String URL_PRESERVE_UPDATE = "/advance_reserve/update";
    public static final String URL_PRESERVE_DELETE = "/advance_reserve/delete";

    public static final String URL_CHANGE_DESTINATION_VALIDATE = "/reserve/update/check";

    public static final String URL_FAVORITE_EV_SAVE = "/favorite/update";

    /**
     * Ends with "temp_passcode=", so a passcode value is appended after it.
     */
    public static final String URL_HAMO_POINT = "/point/exchangemenu/reqscreen?temp_passcode=";
    public static final String URL_STATION_CONFIRMATION = "/station/confirmation";

    public static final String URL_TEMP_PASSCODE_ISSUE = "/point/passcode/issue";

    public static final String URL_PRESERVE_AVAILABLE_CARS = "/car/advance_reserve";
    public static final String URL_CAR = "/car";
    public static final String URL_USE_CAR_START = "/car/start";
    public static final String URL_USE_CAR_STOPOVER = "/car/stopover";
    public static final String URL_USE_CAR_END = "/car/end";
    public static final String URL_AGREEMENT = "/agreement";

    // FireBase関連
    public static final String URL_FIREBASE_INSTANCE_INFO = "https://iid.googleapis.com/iid/info/";
    public static final String URL_FIREBASE_TOKEN_REGIST = "/firebase/devicetoken_regist";

    /**
     * ゾーンIDから適切なAPI接続先を返す
     * @return API接続先ホスト
     */
    public static String getApiHost(Context context, String zone) {
        String host;
        // Only the exact build type "debug" selects a development host; any other build type
        // starts from the release host.
        if (BuildConfig.BUILD_TYPE.equals("debug")) {
            host = getHostDefaultDevelopUrl();
        } else {
            host = HOST_DEFAULT_RELEASE;
        }
        List<GlobalConfigurationZone> zoneDataList = AppModel.getGlobalConfigurationZone(context);
        for (GlobalConfigurationZone globalConfigurationZone: zoneDataList) {
            // The zone text is parsed on each pass. A zone that is not a decimal integer,
            // including null, makes Integer.valueOf throw NumberFormatException once the list has
            // an entry. An empty list returns the default host.
            if (globalConfigurationZone.id != Integer.valueOf(zone)) {
                continue;
            }
            if (!TextUtils.isEmpty(globalConfigurationZone.spBaseUrl)) {
                // The "/omsp" suffix gives a zone base URL the same shape as the default hosts;
                // for example, a base of "B" yields "B/omsp".
                host = globalConfigurationZone.spBaseUrl + "/omsp";
            } else {
                LogUtils.w("getApiHost(zone="+zone+")", "sp_base_url" + "が設定されていないのでデフォルト値を使用します");
            }
            // The loop stops at the first entry whose id matches, even when its base URL is empty.
            // A later entry with the same id is never consulted, and the default host stands.
            break;
        }
        LogUtils.d("getApiHost(zone="+zone+")", "接続先: " + host);
        return host;
    }


    /**
     * グローバル設定の取得先URLを返す
     * @return グローバル設定取得先URL
     */
    public static String getGlobalConfigHost() {
        String host;
        if (BuildConfig.BUILD_TYPE.equals("debug")) {
            host = getGlobalConfigurationDevelopUrl();
            LogUtils.d("getGlobalConfigHost()", "接続先は開発サーバ: " + host);
        } else {
            host = URL_GLOBAL_CONFIGURATION_RELEASE;
            LogUtils.d("getGlobalConfigHost()", "接続先は本番サーバ: " + host);
        }
        return host;
    }

    public static String getHostDefaultDevelopUrl() {
        // With DEBUG_DEV_MODE equal to DEBUG_DEV_MODE_2 this returns HOST_DEFAULT_DEVELOP2; any
        // other mode value returns HOST_DEFAULT_DEVELOP.
        return OmmsCnst.DEBUG_DEV_MODE == OmmsCnst.DEBUG_DEV_MODE_2 ?
                HOST_DEFAULT_DEVELOP2 : HOST_DEFAULT_DEVELOP;
    }

    private static String getGlobalConfigurationDevelopUrl() {
        return OmmsCnst.DEBUG_DEV_MODE == OmmsCnst.DEBUG_DEV_MODE_2 ?
                URL_GLOBAL_CONFIGURATION_DEVELOP2 : URL_GLOBAL_CONFIGURATION_DEVELOP;
    }
}
