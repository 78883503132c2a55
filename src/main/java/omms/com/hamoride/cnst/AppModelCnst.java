/*
 * Defines the key texts under which the app stores and looks up its model entries, session values,
 * configuration fields and preferences, with a few numeric limits and type codes mixed in. Every
 * member is a static final constant, so callers read the values directly without creating an
 * object. DivisionCnst chooses between the point limits and between the two navi-version keys here
 * according to the build flavor. Several names share one string value. Any of those names then
 * addresses the same entry wherever it is used as a key.
 */
package omms.com.hamoride.cnst;

/**
 * データモデルのメモリ内キー情報
 *
 * 使用方法
 * String key = AppModelCnst.DIVISION_CODE_KEY;
 * --- sample ---
 */
public class AppModelCnst {

    /**
     * The private constructor keeps the class from being instantiated; it only holds static
     * constants.
     */
    private AppModelCnst() {}
    /** アプリアップデートフラグ*/
    public static final String APP_UPDATE_FLAG = "app_update_flag";
    /** ログインユーザーIDハッシュのプリファレンスキー */
    public static final String PREF_HASH_USER_ID_KEY = "key_hash_user_id_key";

    /** セッション情報のメモリ内キー */
    public final static String ACCESS_TOKEN_INFO = "confirm_access_token_info";
    public final static String DIVISION_CODE_KEY = "division_code";
    public final static String DIVISION_SETTINGS_KEY = "division_settings";
    public final static String SERVICE_TYPE_KEY = "service_type";
    /**
     * AREA_MAP_LAT/LNG and AREA_LAT/LNG are distinct texts, so the two coordinate pairs sit under
     * separate keys and never overwrite each other.
     */
    public final static String AREA_KEY = "areas";
    public final static String AREA_ID = "area_id";
    public final static String AREA_NAME = "area_name";
    public final static String AREA_MAP_LAT = "area_map_lat";
    public final static String AREA_MAP_LNG = "area_map_lng";
    public final static String AREA_LAT = "area_lat";
    public final static String AREA_LNG = "area_lng";
    /**
     * ZONE_MAP_LEVEL holds "map_level", the same text as AREA_MAP_LEVEL, so both names read and
     * write the same entry of any container they are used on.
     */
    public final static String ZONE_KEY = "zone";
    public final static String ZONE_NAME = "zone_name_key";
    public final static String ZONE_MAP_LEVEL = "map_level";
    public final static String ZONE_LAT = "zone_lat";
    public final static String ZONE_LNG = "zone_lng";
    /**
     * ST_KEY names the station collection and the ST_ constants name its fields;
     * ST_OPENING_MESSAGE shares "opening_message" with STATION_DETAIL_OPENING_MESSAGE.
     */
    public final static String ST_KEY = "stations";
    public final static String ST_STATION_ID = "station_id";
    public final static String ST_NAME = "station_name";
    public final static String ST_STATION_LAT = "station_lat";
    public final static String ST_STATION_LNG = "station_lng";
    public final static String ST_SERVICE_FLAG = "service_flag";
    public final static String ST_OPENING_MESSAGE = "opening_message";
    public final static String ST_OPENING_FLAG_TODAY = "opening_flag_today";
    public final static String ST_OPENING_DATETIME_TODAY = "opening_dt_today";
    /**
     * EV_STAION_ID_DST and EV_STATION_ID_ORG carry the same texts as the STATION_CONFIRMATION_KEY_
     * and FAV_ station-id keys, so a destination or origin id is found under one key whichever of
     * these names is used.
     */
    public final static String EV_OMMS_ID = "omms_id";
    public final static String EV_CAR_ID = "car_id";
    public final static String EV_NUMBER_PLATE = "number_plate";
    public final static String EV_EXPIRED_DATETIME = "expired_dt";
    public final static String EV_STAION_ID_DST = "station_id_dst";
    public final static String EV_STATION_NAME_DST = "station_name_dst";
    public final static String EV_PARKING_SPACE_ID_DST = "parking_space_id_dst";
    public final static String EV_PARKING_SPACE_NAME_DST = "parking_space_name_dst";
    public final static String EV_STATUS = "status";
    // 車種/特殊区分
    public final static String EV_CAR_CODE = "car_code";
    public final static String EV_CAR_NAME = "car_name";
    // 車種/特殊区分キーここまで
    public final static String EV_CAR_ECU_ID = "car_ecu_id";
    public final static String EV_CAR_SHARE_ID = "car_chare_id";
    public final static String EV_RESERVE_KEY = "EV_reserve";
    public final static String EV_FAV_KEY = "EV_favorite";
    public final static String EV_STATION_ID_ORG = "station_id_org";
    public final static String EV_PARKING_SPACE_ID_ORG = "parking_space_id_org";
    public final static String EV_STATION_NAME_ORG = "station_name_org";
    public final static String EV_PARKING_SPACE_NAME_ORG = "parking_space_name_org";
    public final static String EV_DISTANCE = "distance";
    public final static String EV_RUNNING_STATUS = "running_status";
    public final static String EV_STATION_CLOSE_MESSAGE = "station_closing_message";
    public final static String EV_STATION_CLOSING_WARN_ORG = "station_closing_warn_org";

    /**
     * PRESERVE_NOTICE_MESSAGE and PRESERVE_NOTICE_FLAG have the same texts as
     * RESERVE_NOTICE_MESSAGE and RESERVE_NOTICE_FLAG, and PRESERVE_NOTICE_MESSAGE_KEY holds
     * "error_message_key", which both PRESERVE_UPDATE_ERROR_MESSAGE_KEY and _INFO also hold.
     */
    public final static String PRESERVE_KEY = "advance_reserve";
    public final static String PRESERVE_ERROR_MESSAGE = "error_message";
    public final static String PRESERVE_NOTICE_MESSAGE = "notice_message";
    public final static String PRESERVE_NOTICE_FLAG = "notice_flag";
    public final static String PRESERVE_NOTICE_MESSAGE_KEY = "error_message_key";


    /**
     * Holds "notice_message_key", the same text as NOTICE_MESSAGE_KEY, so both names address one
     * entry.
     */
    public final static String RESERVE_UPDATE_NOTICE_MESSAGE_KEY = "notice_message_key";
    /** 変更目的地/変更後ステーション */
    public final static String STATION_CONFIRM_NOTICE_MESSAGE_DST_KEY = "notice_message_dst_key";
    /** 変更前ステーション */
    public final static String STATION_CONFIRM_NOTICE_MESSAGE_ORG_KEY = "notice_message_org_key";

    /**  変更後ステーション */
    public final static String STATION_CONFIRMATION_KEY_STATION_ID_DST = "station_id_dst";

    /**  変更前ステーション */
    public final static String STATION_CONFIRMATION_KEY_STATION_ID_ORG = "station_id_org";

    /**  ゾーンID */
    public final static String STATION_CONFIRMATION_KEY_ZONE_ID = "zone_id";

    /**  開始・終了時間 */
    public final static String STATION_CONFIRMATION_KEY_PLAN_START_DT = "plan_start_dt";

    /**
     * Unlike its neighbours this is an int value, not a key text.
     */
    public static final int DEFAULT_MAP_LEVEL = 12;

    public final static String RESERVE_KEY = "reserve";
    public final static String RESERVE_NOTICE_MESSAGE = "notice_message";
    public final static String RESERVE_NOTICE_FLAG = "notice_flag";

    /**
     * NOTICE_MESSAGE_DST and NOTICE_MESSAGE_ORG differ from STATION_CONFIRM_NOTICE_MESSAGE_DST_KEY
     * and _ORG_KEY only by the "_key" suffix, so the two pairs name separate entries.
     */
    public final static String NOTICE_MESSAGE_KEY = "notice_message_key";
    public final static String NOTICE_MESSAGE_DST = "notice_message_dst";
    public final static String NOTICE_MESSAGE_ORG = "notice_message_org";
    public final static String NOTICE_MESSAGE_TIME = "notice_message_time";

    public static final String FAV_STATION_ID_DST = "station_id_dst";
    public static final String FAV_STATION_ID_ORG = "station_id_org";

    public final static String EV_QUESTIONNAIRE_ANS = "questionnaire_ans";
    public final static String EV_SHARING_UID = "sharing_uid";
    public final static String EV_START_SOC = "start_soc";
    public final static String EV_START_DATETIME = "start_dt";
    public final static String EV_REGISTERED_DATETIME = "registered_dt";
    public final static String EV_IS_USING = "is_using";
    /**
     * Point limits come in two pairs: DivisionCnst returns 1 and 1000 for division "002" and 10
     * and 500 otherwise, so reading these fields directly skips that division choice.
     */
    public static final int USE_POINT_MIN = 10;     // 利用ポイント下限
    public static final int USE_POINT_MAX = 500;    // 利用ポイント上限
    public static final int USE_POINT_MIN_TH = 1;     // 利用ポイント下限 TH用
    public static final int USE_POINT_MAX_TH = 1000;    // 利用ポイント上限 TH用
    public static final int USE_POINT_TYPE_EXPENSE = 0;     // ポイント消費
    public static final int USE_POINT_TYPE_USE = 1;         // ポイント利用
    public static final int USE_POINT_TYPE_NO_USE = 2;      // ポイント未利用

    public final static String CURRENT_STATION_ID = "current_station_id";
    public final static String CURRENT_STATION_UUID = "current_station_uuid";
    public final static String CURRENT_STATION_RSSI = "current_station_rssi";

    // キー接頭辞
    public static final String PREFIX_AREA = "area_";
    /**
     * Prefixes are lowercase and end in an underscore, so a prefix plus an id gives, for example,
     * "station_" + "12" = "station_12". Java string comparison is case-sensitive, so
     * EV_RESERVE_KEY ("EV_reserve") never equals PREFIX_EV + "reserve".
     */
    public static final String PREFIX_EV = "ev_";
    public static final String PREFIX_STATION = "station_";
    public static final String PREFIX_ZONE = "zone_";

    /**
     * GLOBAL_CONFIGURATION_VERSION is kept under its own key, apart from the configuration body
     * under GLOBAL_CONFIGURATION.
     */
    public static final String GLOBAL_CONFIGURATION_VERSION = "global_configuration_version";
    public static final String GLOBAL_CONFIGURATION = "global_configuration";
    public static final String ZONE_CONFIGURATION = "zone_configuration";
    public static final String GOOGLE_ANALYTICS_SETTING = "google_analytics_setting";
    /**
     * DivisionCnst.getDivisionGlobalConfigNaviVersionKey returns the _TH key for division "002"
     * and the plain key for any other division, so each flavor reads the navi version from a
     * different configuration field.
     */
    public static final String GLOBAL_CONFIGURATION_NAVI_APP_VERSION = "navi_cooperation_version";
    public static final String GLOBAL_CONFIGURATION_NAVI_APP_VERSION_TH = "navi_cooperation_version_th";
    public static final String ZONE_CONFIGURATION_DATA_CAR_START_MESSAGE = "car_start_message_key";
    /**
     * Holds the generic "message_key", the same text as
     * STATION_DETAIL_OPENING_MESSAGE_INFO_MESSAGE_KEY, so the two names can only be told apart by
     * the object they are looked up in.
     */
    public static final String ZONE_CONFIGURATION_DATA_CAR_STOP_MESSAGE = "message_key";
    public static final String ZONE_CONFIGURATION_DATA_CAR_STOP_BUTTON_ENABLE = "button_enable";
    public static final String ZONE_CONFIGURATION_DATA_CAR_STOP = "car_stop";
    public static final String ZONE_CONFIGURATION_DATA_CAR_USING_MESSAGE = "car_using_message_key";
    public static final String ZONE_CONFIGURATION_DATA_CAR_STOPOVER_MESSAGE = "car_stopover_message_key";
    public static final String ZONE_CONFIGURATION_DATA_CAR_STOPOVER_COMPLETE_MESSAGE = "car_stopover_complete_message_key";
    public static final String ZONE_CONFIGURATION_DATA_PINCODE_MESSAGE = "pincode_message_key";
    public static final String ZONE_CONFIGURATION_DATA_CAR_RERIDE_MESSAGE = "car_reride_message_key";
    public static final String ZONE_CONFIGURATION_DATA_MENU_SETTINGS = "menu_settings";
    public static final String ZONE_CONFIGURATION_DATA_NOTICE = "notice_key";
    public static final String ZONE_CONFIGURATION_DATA_SUPPORT = "support_key";
    public static final String ZONE_CONFIGURATION_DATA_BANNER_SETTING = "banner_setting";
    public static final String DIVISION_GLOBAL_BANNER_SETTING_KEY = "global_banner_setting";
    public static final String DIVISION_GLOBAL_BANNER_SETTING_VISIBLE_KEY = "visible";
    public static final String DIVISION_GLOBAL_BANNER_SETTING_URL_KEY = "url";
    public static final String ZONE_CONFIGURATION_DATA_UICOMPONENT_SETTINGS = "uicomponent_strings";
    /**
     * These keys start with "EV_advance_reserve", which differs from PRESERVE_KEY's
     * "advance_reserve", so they never collide with it.
     */
    public static final String PRESERVE_LOGIN_RESERVE_KEY = "EV_advance_reserve";
    public static final String PRESERVE_LOGIN_NOTICE_MESSAGE = "EV_advance_reserve_notice_message_key";
    public static final String LOCAL_ERROR_MESSAGES = "error_messages_key";
    public static final String ACCESS_TOKEN_ERROR_MESSAGES_KEY = "access_token_error_messages_key";
    public static final String ACCESS_TOKEN_RESULT_CODE = "access_token_result_code";
    public static final String TIMEZONE_TYPE = "timezone_type";
    public static final String TIMEZONE = "timezone";
    public static final String AVAILABLE_CARS = "available_cars";
    public static final String STATION_DETAIL_OPENING_MESSAGE = "opening_message";
    public static final String DIVISION_GUIDE_MESSAGE = "guide_message";
    /**
     * DIVISION_GUIDE_URL_KEY and DIVISION_GUIDE_URL_PREFIX_KEY carry the same texts as
     * LINKS_GUIDE_URL_KEY and LINKS_GUIDE_URL_PREFIX_KEY. The prefix form ends in an underscore,
     * so appending OmmsCnst.GUIDE_URL_KEY_DEFAULT gives "guide_url_default".
     */
    public static final String DIVISION_GUIDE_URL_KEY = "guide_url";
    public static final String URGENT_MESSAGE_KEY_URGENT_MESSAGE = "urgent_message";
    public static final String URGENT_MESSAGE_MESSAGE_ID = "message_id";
    public static final String URGENT_MESSAGE_BUTTON_INFO_NEGATIVE_LABEL = "negative_label_key";
    public static final String URGENT_MESSAGE_BUTTON_INFO_POSITIVE_LABEL = "positive_label_key";
    public static final String URGENT_MESSAGE_BUTTON_INFO_TYPE = "type";
    public static final String APP_VERSION_CODE = "app_version_code";
    public static final String INSTALLED_VERSION_CODE = "installed_version_code";
    public static final String INSTALLED_VERSION_NAME = "installed_version_name";
    /**
     * FIREBASE_TOKEN ("token") and FIREBASE_TOKEN_PRE ("token_pre") are separate keys, so two
     * tokens can be held side by side.
     */
    public static final String FIREBASE_TOKEN = "token";
    public static final String AREA_MAP_LEVEL = "map_level";
    public static final String DIVISION_GUIDE_URL_PREFIX_KEY = "guide_url_";

    /**
     * The START and END constants split each bound into separate date and time keys, and
     * "message_key" appears here once more.
     */
    public static final String STATION_DETAIL_OPENING_MESSAGE_INFO = "opening_message_info";
    public static final String STATION_DETAIL_OPENING_MESSAGE_INFO_MESSAGE_KEY = "message_key";
    public static final String STATION_DETAIL_OPENING_MESSAGE_INFO_OPENING_START_DATA = "opening_start_data";
    public static final String STATION_DETAIL_OPENING_MESSAGE_INFO_OPENING_START_TIME = "opening_start_time";
    public static final String STATION_DETAIL_OPENING_MESSAGE_INFO_OPENING_END_DATA = "opening_end_data";
    public static final String STATION_DETAIL_OPENING_MESSAGE_INFO_OPENING_END_TIME = "opening_end_time";


    public static final String LINKS_GUIDE_URL_PREFIX_KEY = "guide_url_";
    public static final String LINKS_GUIDE_URL_KEY = "guide_url";
    public static final String URGENT_MESSAGE_BUTTON_INFO = "button_info";
    public static final String URGENT_MESSAGE_MESSAGE_URL = "message_url";
    public static final String ANALYTICS_COLLECTION_START_DATE = "collection_start_date";
    public static final String ANALYTICS_COLLECTION_END_DATE = "collection_end_date";

    // Firebase関連
    public static final String FIREBASE_TOKEN_PRE = "token_pre";
    public static final String FIREBASE_APP_ID = "application_id";
    public static final String FIREBASE_API_KEY = "api_key";
    public static final String FIREBASE_DB_URL = "database_url";
    public static final String FIREBASE_STORAGE_BUCKET = "storage_bucket";
    public static final String FIREBASE_USER_ID = "user_id";
    public static final String FIREBASE_SENDER_ID = "sender_id";
    public static final String FIREBASE_SERVER_KEY = "server_key";
    /**
     * This key, PRESERVE_UPDATE_ERROR_MESSAGE_INFO and PRESERVE_NOTICE_MESSAGE_KEY all hold
     * "error_message_key" and so read one entry; MAX_DATE, MAX_TIME and LOWEST_MINUTE are separate
     * entries beside it.
     */
    public static final String PRESERVE_UPDATE_ERROR_MESSAGE_KEY = "error_message_key";
    public static final String PRESERVE_UPDATE_ERROR_MESSAGE_INFO = "error_message_key";
    public static final String PRESERVE_UPDATE_ERROR_MESSAGE_MAX_DATE = "error_message_max_date";
    public static final String PRESERVE_UPDATE_ERROR_MESSAGE_MAX_TIME = "error_message_max_time";
    public static final String PRESERVE_UPDATE_ERROR_MESSAGE_LOWEST_MINUTE = "error_message_lowest_minute";

    public static final String DATE = "date";

    public static final String DIVISION_DISPLAY_TARGET_ZONE = "display_target_zone";
}
