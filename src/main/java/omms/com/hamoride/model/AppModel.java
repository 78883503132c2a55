/*
 * Keeps the app's persistent state in one private SharedPreferences file and turns server and
 * asset JSON into entity objects. Most setters store a JSONObject as text through save, and the
 * matching getters read it back through load and parse it again on every call, so no parsed copy
 * is kept except the static user. Global and zone configuration fall back to bundled asset JSON
 * when nothing valid is stored. setLogin stores a login response piece by piece and must run
 * before the user, zone, reservation and favorite getters return data; clear and clearAll undo it.
 * The private getString, getInt and getBoolean helpers map missing or null JSON values to null, 0
 * and false.
 */
package omms.com.hamoride.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import omms.com.hamoride.R;
import omms.com.hamoride.cnst.AppModelCnst;
import omms.com.hamoride.cnst.DivisionCnst;
import omms.com.hamoride.database.LoginHistoryDBController;
import omms.com.hamoride.entity.Area;
import omms.com.hamoride.entity.AvailableCar;
import omms.com.hamoride.entity.AvailableStation;
import omms.com.hamoride.entity.BeaconInfo;
import omms.com.hamoride.entity.Car;
import omms.com.hamoride.entity.CarPreserve;
import omms.com.hamoride.entity.CarType;
import omms.com.hamoride.entity.CommonDatetime;
import omms.com.hamoride.entity.CommonSetting;
import omms.com.hamoride.entity.DivisionSettings;
import omms.com.hamoride.entity.Favorite;
import omms.com.hamoride.entity.GlobalConfiguration;
import omms.com.hamoride.entity.GlobalConfigurationZone;
import omms.com.hamoride.entity.GoogleAnalyticsSetting;
import omms.com.hamoride.entity.LinkInfo;
import omms.com.hamoride.entity.LoginHistory;
import omms.com.hamoride.entity.MenuSetting;
import omms.com.hamoride.entity.NoticeMessageInfo;
import omms.com.hamoride.entity.OpeningMessageInfo;
import omms.com.hamoride.entity.PointInfo;
import omms.com.hamoride.entity.PreserveInfo;
import omms.com.hamoride.entity.PreserveUpdateErrorMessageInfo;
import omms.com.hamoride.entity.RecommendInfo;
import omms.com.hamoride.entity.RecommendStation;
import omms.com.hamoride.entity.Reservation;
import omms.com.hamoride.entity.Station;
import omms.com.hamoride.entity.StationConfirmation;
import omms.com.hamoride.entity.StationDetail;
import omms.com.hamoride.entity.SupportInfo;
import omms.com.hamoride.entity.SupportLanguage;
import omms.com.hamoride.entity.UiComponentStrings;
import omms.com.hamoride.entity.UrgentMessage;
import omms.com.hamoride.entity.User;
import omms.com.hamoride.entity.Zone;
import omms.com.hamoride.entity.ZoneConfiguration;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.service.ServiceManager;
import omms.com.hamoride.utils.CryptUtil;
import omms.com.hamoride.utils.DateUtils;
import omms.com.hamoride.utils.LogUtils;
import omms.com.hamoride.utils.OmmsAppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder that is never instantiated. Nearly every method takes a Context because it
 * reads or writes the same preference file, so a caller without a Context can use only the JSON
 * parsing helpers that take a JSONObject.
 */
public class AppModel {
  private final static String TAG = "AppModel";

  /**
   * Codes stored by setBluetoothStatus: zero means Bluetooth LE is usable, and each negative value
   * names a different reason it is not.
   */
  public class BluetoothStatus {
    public static final int BLUETOOTH_LE_SUPPORTED = 0;
    public static final int BLUETOOTH_LE_NOT_SUPPORT = -10;
    public static final int BLUETOOTH_NOT_SUPPORT = -20;
    public static final int BLUETOOTH_OFF = -30;
  }

  /**
   * Name of the single private preference file that every method here reads and writes; clearAll
   * wipes all of it at once.
   */
  private static final String PREFERENCE_KEY = "r3_auth_key";
  /**
   * Last User built by getUserData. Each successful read overwrites it and clear sets it to null;
   * getUserData returns it unchanged when no user JSON is stored.
   */
  private static User user;
  /**
   * Preference keys shared by the paired setters and getters below, so a setter and its getter
   * must keep using the same constant.
   */
  private static final String PREF_BLUETOOTH_STATUS_KEY = "BLUETOOTH_STATUS";
  private static final String PREF_BEACON_SERVICE_RUNNING_STATUS_KEY = "BEACON_SERVICE_RUNNING_STATUS";
  private static final String PREF_CURRENT_STATION_KEY = "APP_CURRENT_STATION";
  private static final String PREF_FIREBASE_INFO_KEY = "LOGIN_FIREBASE_INFO";

  /**
   * Private so the class is used only through its static methods.
   */
  private AppModel() {
  }

  /**
   * Returns a random UUID created on the first call and kept in preferences. It stays the same
   * across calls until the preference file is cleared, after which the next call makes and stores
   * a new one.
   */
  public static String getUUID(Context context) {
    SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    String ret = pref.getString("key_device_id_uuid", "");
    if (TextUtils.isEmpty(ret)) {
      // Saved with apply, so the value is visible to later reads in this process at once even
      // though the disk write is asynchronous.
      ret = UUID.randomUUID().toString();
      pref.edit().putString("key_device_id_uuid", ret).apply();
    }
    return ret;
  }

  /**
   * Returns the stored hashed user id. The hash is built from the current user id and saved only
   * when it comes back non-empty; otherwise an empty string is returned and nothing is saved, so
   * the next call tries again.
   */
  public static String getHashUserId(Context context) {
    SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    String ret = pref.getString("key_hash_user_id_key", "");

    // IDがリセットされていれば作り直し
    if (TextUtils.isEmpty(ret)) {
      ret = CryptUtil.userHashing(getUserId(context));
      if (ret != null && !TextUtils.isEmpty(ret)) {
        setHashUserId(context, ret);
      } else {
        ret = "";
      }
    }
    return ret;
  }

  /**
   * Writing null, as clear does, removes the key, so the next getHashUserId call hashes the user
   * id again.
   */
  public static void setHashUserId(Context context, String value) {
    SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    pref.edit().putString("key_hash_user_id_key", value).apply();
  }

  /**
   * mapviewの作り直しステータスを設定する
   * @param context
   * @param status 作り直し状態
   */
  public static void setRemakeMapViewStatus(Context context, boolean status) {
    SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    pref.edit().putBoolean("key_mapview_remake_status", status).apply();
  }

  /**
   * mapviewは作り直しか伝える
   * @param context
   * @return true:作り直し状態 / false：作り直しではない状態
   */
  public static boolean isRemakeMapView(Context context) {
    return context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
        .getBoolean("key_mapview_remake_status", false);
  }

  /**
   * スプラッシュに予約選択画面のエラーステータスを設定する
   * @param context
   * @param status スプラッシュに予約選択画面のエラーステータス
   */
  public static void setSplashReserveSelectErrorStatus(Context context, int status) {
    SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    pref.edit().putInt("key_reserve_select_error_status", status).apply();
  }

  /**
   * スプラッシュに予約選択画面のエラーステータス状態を伝える
   * @param context
   * @return ステータス
   */
  public static int getSplashReserveSelectErrorStatus(Context context) {
    // Reads 0 when the status was never set; clear writes 0 back.
    return context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
        .getInt("key_reserve_select_error_status", 0);
  }

  /**
   * Bluetooth設定補助無効にするステータスを設定する
   * @param context
   * @param status 無効ステータス
   */
  public static void setBluetoothSettingConfirmDisable(Context context, boolean status) {
    SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    pref.edit().putBoolean("key_bt_setting_confirm_disable", status).apply();
  }

  /**
   * Bluetooth設定補助が無効状態と伝える
   * @param context
   * @return true:無効状態 / false：無効ではない状態
   */
  public static boolean getBluetoothSettingConfirmDisable(Context context) {
    return context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
        .getBoolean("key_bt_setting_confirm_disable", false);
  }

  /**
   * Bluetoothステータスを設定する
   *
   * @param context
   * @param status
   */
  public static void setBluetoothStatus(Context context, int status) {
    SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    pref.edit().putInt(PREF_BLUETOOTH_STATUS_KEY, status).apply();
  }

  /**
   * Bluetoothステータスの状態を伝える
   *
   * @param context
   * @return int の状態
   */
  public static int getBluetoothStatus(Context context) {
    // Defaults to BLUETOOTH_NOT_SUPPORT, so a status that was never saved reads as no Bluetooth
    // support rather than as supported.
    return context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
        .getInt(PREF_BLUETOOTH_STATUS_KEY, BluetoothStatus.BLUETOOTH_NOT_SUPPORT);
  }

  /**
   * 最寄り駅情報を保存する
   * @param context
   * @param currentStationInfo 最寄り駅情報
   */
  public static void setCurrentStationInfo(Context context, String currentStationInfo) {
    SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);

    // An empty or null value deletes the key instead of storing an empty string, so
    // getCurrentStationId then reports no station.
    if (TextUtils.isEmpty(currentStationInfo)) {
      pref.edit().remove(PREF_CURRENT_STATION_KEY).apply();
    } else {
      pref.edit().putString(PREF_CURRENT_STATION_KEY, currentStationInfo).apply();
    }
  }

  /**
   * 最寄り駅情報を取得する
   * @param context
   * @return currentStationInfo 最寄り駅情報
   */
  public static String getCurrentStationInfo(Context context) {
    String currentStationInfo = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
        .getString(PREF_CURRENT_STATION_KEY, "");
    return currentStationInfo;
  }

  /**
   * 現在位置からの最寄り駅ID取得
   *
   * @param context
   * @return
   */
  public static String getCurrentStationId(Context context) {
    // Stays empty when nothing is stored, when current_station_id is missing or JSON null, or when
    // parsing fails; errors are logged and never thrown to the caller.
    String currentStationId = "";
    try {
      String currentStationInfo = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
          .getString(PREF_CURRENT_STATION_KEY, "");
      if (!TextUtils.isEmpty(currentStationInfo)) {
        // The stored value is JSON object text, and only its current_station_id field is read from
        // it.
        JSONObject object = new JSONObject(currentStationInfo);
        if (!object.isNull("current_station_id")) {
          currentStationId = object.getString("current_station_id");
        }
      }
      LogUtils.d(TAG, "現在の入場ステーションID=" + (TextUtils.isEmpty(currentStationId) ? "なし" : currentStationId));
    } catch (Exception e) {
      LogUtils.printStackTrace(TAG, e);
    }
    return currentStationId;
  }

  /**
   * ビーコンサービスの実行フラグを保存する
   *
   * @param context
   * @param runningStatus true=実行 false=実行中止
   */
  public static void setRunningBeaconService(Context context, boolean runningStatus) {
    SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    pref.edit().putBoolean(PREF_BEACON_SERVICE_RUNNING_STATUS_KEY, runningStatus).apply();
  }

  /**
   * ビーコンサービスの実行状態を伝える
   *
   * @param context
   * @return true=実行 / false：実行中止ではない状態
   */
  public static boolean isRunningBeaconService(Context context) {
    return context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
        .getBoolean(PREF_BEACON_SERVICE_RUNNING_STATUS_KEY, false);
  }

  /**
   * FireBaseの設定情報を保持
   * @param context
   * @param firebaseInfo
   */
  public static void setFirebaseInfoString(Context context, String firebaseInfo){
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    prefs.edit().putString(PREF_FIREBASE_INFO_KEY,firebaseInfo).apply();
  }

  /**
   * FireBaseの設定情報を返す
   * @param context
   * @return 設定情報
   */
  public static String getFirebaseInfoString(Context context){
    SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    return prefs.getString(PREF_FIREBASE_INFO_KEY,"");
  }

  /**
   * json 中 result_code のリザルトを取得する
   *
   * @param json
   * @return
   * @throws JSONException
   */
  public static int getResultCode(JSONObject json) throws JSONException {
    // 99 is returned when the object is null or has no result_code; a result_code that is JSON
    // null becomes 0 through getInt.
    int code = 99;
    if (json != null && json.has("result_code")) {
      code = getInt(json, "result_code");
    }
    return code;
  }

  /**
   * json 中 access_token_result_code 値取得する
   *
   * @param json
   * @return
   * @throws JSONException
   */
  public static int getAccessTokenResultCode(JSONObject json) throws JSONException {
    // Same defaults as getResultCode: 99 when the object or key is absent, 0 when the value is
    // JSON null.
    int code = 99;
    if (json != null && json.has("access_token_result_code")) {
      code = getInt(json, "access_token_result_code");
    }
    return code;
  }

  public static String getStatus(JSONObject json) throws JSONException {
    // Empty when the key is missing, but null when the value is JSON null, because getString maps
    // that case to null.
    String code = "";
    if (json != null && json.has("status")) {
      code = getString(json, "status");
    }
    return code;
  }

  public static String getTempPasscode(JSONObject json) throws JSONException {
    // Same rule as getStatus: empty when absent, null when JSON null.
    String code = "";
    if (json != null && json.has("temp_passcode")) {
      code = getString(json, "temp_passcode");
    }
    return code;
  }

  public static int getNoticeFlag(JSONObject json) throws JSONException {
    // Reads notice_flag from the top level of the object, since no nested key is given.
    return getNoticeFlag(json, null);
  }

  /**
   * When jsonKey is non-empty and present, the flag is read from that nested object instead of the
   * top level. Returns 0 when notice_flag is missing or JSON null.
   */
  public static int getNoticeFlag(JSONObject json, String jsonKey) throws JSONException {
    int ret = 0;
    if ((jsonKey != null && !jsonKey.isEmpty()) && json.has(jsonKey)) {
      json = json.getJSONObject(jsonKey);
    }
    if (json != null && json.has("notice_flag")) {
      ret = getInt(json, "notice_flag");
    }
    return ret;
  }

  public static String getNoticeMessage(JSONObject json) throws JSONException {
    // Empty when the key is absent, null when the value is JSON null.
    String ret = "";
    if (json != null && json.has("notice_message")) {
      ret = getString(json, "notice_message");
    }
    return ret;
  }

  /**
   * Like the keyed getNoticeFlag: reads notice_message from the nested object when jsonKey is
   * present, otherwise from the top level.
   */
  public static String getNoticeMessage(JSONObject json, String jsonKey) throws JSONException {
    String ret = "";
    if ((jsonKey != null && !jsonKey.isEmpty()) && json.has(jsonKey)) {
      json = json.getJSONObject(jsonKey);
    }
    if (json != null && json.has("notice_message")) {
      ret = getString(json, "notice_message");
    }
    return ret;
  }

  /**
   * Builds a NoticeMessageInfo from the nested object under jsonKey. When the key is null, empty
   * or absent, the object is returned as constructed with no fields set. A non-empty
   * notice_message_time is passed through DateUtils.changeTimeZoneOS with the HH:mm pattern, while
   * a missing or empty time becomes an empty string.
   */
  public static NoticeMessageInfo getNoticeMessageInfo(Context context, JSONObject json, String jsonKey) throws JSONException {
    NoticeMessageInfo noticeMessageInfo = new NoticeMessageInfo();

    if ((jsonKey != null && !jsonKey.isEmpty()) && json.has(jsonKey)) {
      JSONObject noticeMessageInfoJson = json.getJSONObject(jsonKey);
      if (noticeMessageInfoJson != null) {

        if (noticeMessageInfoJson.has("notice_message_key")) {
          noticeMessageInfo.noticeMessageKey = getString(noticeMessageInfoJson, "notice_message_key");
        } else {
          noticeMessageInfo.noticeMessageKey = "";
        }
        if (noticeMessageInfoJson.has("notice_message_time")) {
          if (!noticeMessageInfoJson.getString("notice_message_time").isEmpty()) {
            noticeMessageInfo.noticeMessageTime = DateUtils.changeTimeZoneOS(
                    context,
                    noticeMessageInfoJson.getString("notice_message_time"),
                    "HH:mm");
          } else {
            noticeMessageInfo.noticeMessageTime = "";
          }
        } else {
          noticeMessageInfo.noticeMessageTime = "";
        }
      }
    }
    return noticeMessageInfo;
  }

  public static String getErrorMessage(JSONObject json) throws JSONException {
    // Returns the value under error_message_key: empty when the key is absent, null when the value
    // is JSON null.
    String errorMessage = "";
    if (json != null && json.has("error_message_key")) {
      errorMessage = getString(json, "error_message_key");
    }
    return errorMessage;
  }


  public static String getEvAdvanceReserveNoticeMessageKey(JSONObject json) throws JSONException {
    // Same empty and null rules as getErrorMessage for the EV advance reservation notice key.
    String messageKey = "";
    if (json != null && json.has("EV_advance_reserve_notice_message_key")) {
      messageKey = getString(json, "EV_advance_reserve_notice_message_key");
    }
    return messageKey;
  }

  /**
   * Reads the nested error block under jsonKey, and each missing text field becomes an empty
   * string. The max date and max time are only filled when both are present; otherwise both are
   * set empty together. With no usable jsonKey the object is returned as constructed.
   */
  public static PreserveUpdateErrorMessageInfo getPreserveUpdateErrorMessageInfo(Context context, JSONObject json, String jsonKey) throws JSONException {
    PreserveUpdateErrorMessageInfo preserveUpdateErrorMessageInfo = new PreserveUpdateErrorMessageInfo();
    if ((jsonKey != null && !jsonKey.isEmpty()) && json.has(jsonKey)) {
      JSONObject preserveUpdateErrorMessageInfoJson = json.getJSONObject(jsonKey);
      if (preserveUpdateErrorMessageInfoJson != null) {
        if (preserveUpdateErrorMessageInfoJson.has("error_message_key")) {
          preserveUpdateErrorMessageInfo.errorMessageKey = getString(preserveUpdateErrorMessageInfoJson, "error_message_key");
        } else {
          preserveUpdateErrorMessageInfo.errorMessageKey = "";
        }
        if (preserveUpdateErrorMessageInfoJson.has("error_message_lowest_minute")) {
          preserveUpdateErrorMessageInfo.errorMessageLowestMinute = preserveUpdateErrorMessageInfoJson.getString("error_message_lowest_minute");
        } else {
          preserveUpdateErrorMessageInfo.errorMessageLowestMinute = "";
        }
        if (preserveUpdateErrorMessageInfoJson.has("error_message_max_date")
                && preserveUpdateErrorMessageInfoJson.has("error_message_max_time")) {

          // Date and time are joined with a space and converted as one value with the yyyy-MM-dd
          // HH:mm pattern, then split at the space back into a date part and an HH:mm part, so the
          // two are converted together rather than separately.
          String maxDateTime = preserveUpdateErrorMessageInfoJson.getString("error_message_max_date")
                  + " "
                  + preserveUpdateErrorMessageInfoJson.getString("error_message_max_time");

          String[] dateTime = DateUtils.changeTimeZoneOS(context, maxDateTime, "yyyy-MM-dd HH:mm").split(" ");
          preserveUpdateErrorMessageInfo.errorMessageMaxDate = dateTime[0];
          preserveUpdateErrorMessageInfo.errorMessageMaxTime = dateTime[1];
        } else {
          preserveUpdateErrorMessageInfo.errorMessageMaxDate = "";
          preserveUpdateErrorMessageInfo.errorMessageMaxTime = "";
        }
      }
    }
    return preserveUpdateErrorMessageInfo;
  }


  /**
   * Maps each key of the error_messages_key object, parsed as an integer, to its message text. A
   * key that is not a number makes Integer.valueOf throw NumberFormatException, which this method
   * does not catch. Returns an empty map when the block is absent.
   */
  public static HashMap<Integer, String> getErrorMessages(JSONObject json) throws JSONException {
    HashMap<Integer, String> params = new HashMap<Integer, String>();

    if (json != null && json.has("error_messages_key")) {
      JSONObject objs = json.getJSONObject("error_messages_key");
      Iterator<String> it = objs.keys();
      while(it.hasNext()) {
        String key = it.next();
        String val = objs.getString(key);
        params.put(Integer.valueOf(key), val);
      }
    }
    return params;
  }

  /**
   * Same as getErrorMessages, for the access_token_error_messages_key block.
   */
  public static HashMap<Integer, String> getAccessTokenErrorMessages(JSONObject json) throws JSONException {
    HashMap<Integer, String> params = new HashMap<Integer, String>();

    if (json != null && json.has("access_token_error_messages_key")) {
      JSONObject objs = json.getJSONObject("access_token_error_messages_key");
      Iterator<String> it = objs.keys();
      while(it.hasNext()) {
        String key = it.next();
        String val = objs.getString(key);
        params.put(Integer.valueOf(key), val);
      }
    }
    return params;
  }

  public static void setGlobalConfiguration(Context context, JSONObject json) {
    // A null argument is ignored so the stored configuration is kept; passing null to save would
    // remove it instead.
    if (json != null) {
      save(context, "global_configuration", json);
    }
  }

  /**
   * Parses the stored configuration again on every call. When none is stored, or parsing throws
   * any exception, it falls back to the bundled global_config.json asset; that fallback can itself
   * be null when the asset is empty or fails with a JSONException.
   */
  public static GlobalConfiguration getGlobalConfiguration(Context context) {
    GlobalConfiguration configuration;

    String json = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
            .getString("global_configuration", "");

    if (!TextUtils.isEmpty(json)) {
      try {
        configuration = parseGlobalConfiguration(context, json);
      } catch (Exception e) {
        LogUtils.printStackTrace(TAG, e);
        configuration = getGlobalConfigurationDefault(context);
      }
    } else {
      configuration = getGlobalConfigurationDefault(context);
    }
    return configuration;
  }

  /**
   * Parses global configuration JSON into languages, one division's settings and its zones.
   * support_language is read first because the division's per-language guide URLs are looked up by
   * those language codes. Zones are kept only when their id is in that division's
   * display_target_zone list, so the zones loop needs divisionSettings and its displayTargetZone
   * list to be set by the division loop.
   */
  private static GlobalConfiguration parseGlobalConfiguration(Context context, String json) throws JSONException {
    GlobalConfiguration configuration = new GlobalConfiguration();
    configuration.zones = new ArrayList<GlobalConfigurationZone>();
    configuration.languages = new ArrayList<SupportLanguage>();
    JSONObject info = new JSONObject(json);

    // The key for the navi cooperation version comes from DivisionCnst; a missing or JSON null
    // value yields 0.
    configuration.naviCooperationVersion = getInt(info, DivisionCnst.getDivisionGlobalConfigNaviVersionKey());
    configuration.sysTimeZone = getString(info, "sys_timezone");

    if (info.has("support_language")) {
      JSONArray values = info.getJSONArray("support_language");
      for (int i = 0; i < values.length(); i++) {
        SupportLanguage language = new SupportLanguage();
        JSONObject value = values.getJSONObject(i);

        language.code = getString(value, "code");
        language.name = getString(value, "name");
        language.version = getString(value, "version");

        configuration.languages.add(language);
      }
    }

    if (info.has("division_settings")) {
      JSONArray divisions = info.getJSONArray("division_settings");
      for (int i = 0; i < divisions.length(); i++) {
        JSONObject division = divisions.getJSONObject(i);
        DivisionSettings divisionSettings = new DivisionSettings();
        String divisionCode = getString(division, "division_code");
        // Only the first entry whose division_code equals DivisionCnst.getDivisionCode is used;
        // the break stops the loop after it, and entries for other divisions are skipped.
        if (divisionCode.equals(DivisionCnst.getDivisionCode())) {
          divisionSettings.divisionCode = divisionCode;
          divisionSettings.guideMessage = getString(division, "guide_message");

          if (division.has("global_banner_setting")) {
            JSONObject banner = division.getJSONObject("global_banner_setting");
            boolean visible = getBoolean(banner, "visible");
            String url = getString(banner, "url");
            // Without a global_banner_setting block the banner is hidden with an empty URL.
            divisionSettings.bannerSetting = new CommonSetting(visible, url, "");
          } else {
            divisionSettings.bannerSetting = new CommonSetting(false, "", "");
          }

          // The default guide URL is stored under the key "default"; for each supported language
          // code xx, a guide_url_xx field adds an entry under xx, and languages without such a
          // field get no entry.
          divisionSettings.guideUrls = new HashMap<String, String>();
          divisionSettings.guideUrls.put("default", getString(division, "guide_url"));
          for (int j = 0; j < configuration.languages.size(); j++) {
            SupportLanguage language = configuration.languages.get(j);
            String jsonKey = "guide_url_" + language.code;
            if (division.has(jsonKey)) {
              divisionSettings.guideUrls.put(language.code, getString(division, jsonKey));
            }
          }

          if (division.has("display_target_zone")) {
            JSONArray values = division.getJSONArray("display_target_zone");
            divisionSettings.displayTargetZone = new ArrayList<Integer>();
            for (int j = 0; j < values.length(); j++) {
              divisionSettings.displayTargetZone.add(values.getInt(j));
            }
          }

          configuration.divisionSettings = divisionSettings;
          break;
        }
      }
    }

    if (info.has("zones")) {
      JSONArray values = info.getJSONArray("zones");
      for (int i = 0; i < values.length(); i++) {
        JSONObject value = values.getJSONObject(i);

        int zoneId = getInt(value, "id");

        boolean zoneMatch = false;
        // Linear check of the zone id against the display target list; a zone id not in the list
        // is dropped from the configuration.
        for (int j = 0; j < configuration.divisionSettings.displayTargetZone.size(); j++) {
          if (zoneId == configuration.divisionSettings.displayTargetZone.get(j)) {
            zoneMatch = true;
            break;
          }
        }

        if (zoneMatch) {
          GlobalConfigurationZone zone = new GlobalConfigurationZone();
          zone.zoneUserSupportLanguage = new ArrayList<String>();
          zone.zoneSupportLanguage = new ArrayList<String>();
          zone.id = zoneId;
          zone.spBaseUrl = getString(value, "sp_base_url");
          zone.name = getString(value, "name");
          zone.idHint = getString(value, "id_hint");
          zone.timeZone = getString(value, "timezone");
          zone.yyyymmddSpApp = getString(value, "omsp_yyyymmdd_format");
          zone.hhmmSpApp = getString(value, "omsp_hhmm_format");
          zone.localeSpApp = getString(value, "locale");
          // An empty or missing id hint falls back to the app's login id hint string, and the
          // password hint below follows the same rule.
          if (TextUtils.isEmpty(zone.idHint)) {
            zone.idHint = context.getString(R.string.login_id_hint);
          }
          zone.passwordHint = getString(value, "password_hint");
          if (TextUtils.isEmpty(zone.passwordHint)) {
            zone.passwordHint = context.getString(R.string.login_password_hint);
          }

          // Language lists default to empty lists, created above, when the zone has no such array.
          if (value.has("zone_user_support_language")) {
            JSONArray zoneLanguages = value.getJSONArray("zone_user_support_language");
            for (int j = 0; j < zoneLanguages.length(); j++) {
              zone.zoneUserSupportLanguage.add(zoneLanguages.getString(j));
            }
          }

          if (value.has("zone_support_language")) {
            JSONArray zoneLanguages = value.getJSONArray("zone_support_language");
            for (int j = 0; j < zoneLanguages.length(); j++) {
              zone.zoneSupportLanguage.add(zoneLanguages.getString(j));
            }
          }

          // Link guide URLs follow the division pattern but iterate over the zone's own
          // zone_user_support_language codes, which is why that list is filled before links are
          // read.
          if (value.has("links")) {
            JSONObject links = value.getJSONObject("links");
            zone.linkInfo = new LinkInfo();
            zone.linkInfo.idRecovery = getString(links, "id_recovery");
            zone.linkInfo.passwordRecovery = getString(links, "password_recovery");
            zone.linkInfo.register = getString(links, "register");
            zone.linkInfo.guideUrls = new HashMap<String, String>();
            zone.linkInfo.guideUrls.put("default", getString(links, "guide_url"));

            for (int j = 0; j < zone.zoneUserSupportLanguage.size(); j++) {
              String languageCode = zone.zoneUserSupportLanguage.get(j);
              String jsonKey = "guide_url_" + languageCode;
              if (links.has(jsonKey)) {
                zone.linkInfo.guideUrls.put(languageCode, getString(links, jsonKey));
              }
            }
          }
          if (value.has("google_analytics_setting")) {
            JSONObject googleAnalyticsSettingJson = value.getJSONObject("google_analytics_setting");
            zone.googleAnalyticsSetting = new GoogleAnalyticsSetting();
            zone.googleAnalyticsSetting.analyticsStartDate = getString(googleAnalyticsSettingJson, "collection_start_date");
            zone.googleAnalyticsSetting.analyticsEndDate = getString(googleAnalyticsSettingJson, "collection_end_date");
          }
          configuration.zones.add(zone);
        }
      }

      // 表示対象ゾーンが1つでなければ選択用の項目を先頭に追加する
      if (configuration.divisionSettings.displayTargetZone.size() != 1) {
        GlobalConfigurationZone zone = new GlobalConfigurationZone();
        // -99 marks the placeholder entry: it has no server URL and empty links, and it is
        // inserted at index 0 so it shows first. For example, with display targets 2 and 5 the
        // list becomes the placeholder, then zones 2 and 5 in the order the zones array gives
        // them; with exactly one target no placeholder is added.
        zone.id = -99;
        zone.spBaseUrl = "";
        zone.name = context.getString(R.string.favorite_select);
        zone.idHint = context.getString(R.string.login_id_hint);
        zone.passwordHint = context.getString(R.string.login_password_hint);
        zone.linkInfo = new LinkInfo();
        zone.linkInfo.idRecovery = "";
        zone.linkInfo.passwordRecovery = "";
        zone.linkInfo.register = "";
        zone.linkInfo.guideUrls = new HashMap<String, String>();
        zone.linkInfo.guideUrls.put("default", "");

        configuration.zones.add(0, zone);
      }
    }

    return configuration;
  }

  /**
   * Returns the zone list of a freshly parsed configuration, including the -99 placeholder when
   * one was added.
   */
  public static List<GlobalConfigurationZone> getGlobalConfigurationZone(Context context) {
    GlobalConfiguration conf = getGlobalConfiguration(context);
    return conf.zones;
  }

  /**
   * Linear search of a freshly parsed configuration; returns null when no zone has the id.
   */
  public static GlobalConfigurationZone getGlobalConfigurationZoneById(Context context, int zoneId) {
    GlobalConfiguration conf = getGlobalConfiguration(context);
    for (GlobalConfigurationZone zone : conf.zones) {
      if (zone.id == zoneId) {
        return zone;
      }
    }
    return null;
  }

  /**
   * Parses the bundled global_config.json asset; returns null when the asset text is empty or a
   * JSONException occurs.
   */
  private static GlobalConfiguration getGlobalConfigurationDefault(Context context) {
    GlobalConfiguration configuration = null;
    String text = readJsonFile(context, "global_config.json");

    if (!TextUtils.isEmpty(text)) {
      try {
        configuration = parseGlobalConfiguration(context, text);
      } catch (JSONException e) {
        LogUtils.printStackTrace(TAG, e);
      }
    }
    return configuration;
  }

  public static void setGlobalConfigVersion(Context context, String version) {
    SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    pref.edit().putString("global_configuration_version", version).apply();
  }

  public static String getGlobalConfigVersion(Context context) {
    // Defaults to "0.0" when no version has been saved.
    return context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
            .getString("global_configuration_version", "0.0");
  }

  /**
   * アプリバージョンアップフラグを設定する
   * @param context
   * @param flag フラグ
   */
  public static void setAppUpdateFlag(Context context, Boolean flag) {
    SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    pref.edit().putBoolean("app_update_flag", flag).apply();
  }
  /**
   * アプリバージョンアップフラグ状態を取得する
   * @param context
   * @return Boolean
   */
  public static Boolean getAppUpdateFlag(Context context) {
    return context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
            .getBoolean("app_update_flag", false);
  }

  /**
   * Reads an asset from the json/release/ folder chosen for the release env value and returns its
   * lines, each followed by a newline. Any failure is logged and the text read so far is returned,
   * which is an empty string when the file cannot be opened, so callers test for emptiness to pick
   * their fallback.
   */
  private static String readJsonFile(Context context, String name) {
    String text = "";
    InputStream is = null;
    BufferedReader br = null;
    try {
      String env = "release";
      String filePath;
      if (env.equals("release") || env.equals("beta")) {
        filePath = "json/release/";
      } else {
        filePath = "json/dev2/";
      }

      is = context.getAssets().open(filePath + name);
      br = new BufferedReader(new InputStreamReader(is));
      String str;
      while((str = br.readLine()) != null) {
        text += str + "\n";
      }
    } catch (Exception e) {
      LogUtils.printStackTrace(TAG, e);
    } finally {
      // Errors while closing are only logged, so the text already read is still returned.
      try {
        if (is != null) {
          is.close();
        }
        if (br != null) {
          br.close();
        }
      } catch (Exception e) {
        LogUtils.printStackTrace(TAG, e);
      }
    }
    return text;
  }

  /**
   * Stores a login response in a fixed order. The user and zone must be saved before
   * saveLoginHistory, which reads them back from preferences. Any JSONException, including the one
   * setZoneInfo throws when the zone has no areas, ends the method early, leaving the later steps
   * unrun while the earlier writes stay saved.
   */
  public static void setLogin(Context context, JSONObject json) throws JSONException {
    setUserInfo(context, json.getJSONObject("user"));
    setZoneInfo(context, json);
    setPreserveInfo(context, json);
    // A missing notice key removes the stored notice message rather than keeping an older one.
    if (json.has("EV_advance_reserve_notice_message_key")) {
      setPreserveNoticeMessage(context, json.getString("EV_advance_reserve_notice_message_key"));
    } else {
      setPreserveNoticeMessage(context, null);
    }
    setEvReserveInfo(context, json);
    if (json.has("EV_favorite")) {
      setFavoriteEvInfo(context, json.getJSONObject("EV_favorite"));
    } else {
      // Without EV_favorite the stored EV favorite stations are removed by writing null ids.
      setFavoriteInfo(context, null, null, "ev_");
    }
    // zone_configuration is replaced only when present; otherwise the previously stored value
    // stays.
    if (json.has("zone_configuration")) {
      setZoneConfigurationData(context, json.getJSONObject("zone_configuration"));
    }
    // A missing news_exist stores false, and missing urgent messages clear all five slots.
    setNewsExist(context, json);
    setUrgentMessages(context, json);

    // ログイン履歴保存
    saveLoginHistory(context);
  }

  /**
   * Records the current user id, zone id, translated zone name and language code in the login
   * history database. It reads the user and zone back from preferences, so both must already be
   * stored before it runs.
   */
  public static void saveLoginHistory(Context context) throws JSONException {
    LanguageManager languageManager = LanguageManager.getInstance();
    User user = getUserData(context);
    Zone zone = getZoneInfo(context);
    LoginHistory history = new LoginHistory();
    history.setOmmsId(user.ommsId);
    history.setZoneId(String.valueOf(zone.zoneId));
    history.setZoneName(languageManager.getWord(context, zone.zoneName));
    history.setLanguageCode(languageManager.getLanguageCode());
    LoginHistoryDBController dbController = new LoginHistoryDBController(context);
    dbController.save(history);
  }

  /**
   * Stores up to five urgent messages: JSON keys message1 to message5 go to slots urgent_message0
   * to urgent_message4. A missing or JSON null entry, or a missing urgent_messages block, removes
   * that slot. The method is synchronized on the class like getUrgentMessages, so that getter does
   * not run between the five writes.
   */
  public synchronized static void setUrgentMessages(Context context, JSONObject json) throws JSONException {
    if (json.has("urgent_messages")) {
      JSONObject obj = json.getJSONObject("urgent_messages");
      for (int i = 0; i < 5; i++) {
        String key = "message" + (i + 1);
        if (obj.has(key) && !obj.isNull(key)) {
          save(context, "urgent_message" + i, obj.getJSONObject(key));
        } else {
          save(context, "urgent_message" + i, null);
        }
      }
    } else {
      for (int i = 0; i < 5; i++) {
        save(context, "urgent_message" + i, null);
      }
    }
  }

  /**
   * Clears one slot by rank; ranks outside 0 to 4 are ignored.
   */
  public synchronized static void clearUrgentMessages(Context context, int rank) {
    if (rank >= 0 && rank < 5) {
      save(context, "urgent_message" + rank, null);
    }
  }

  /**
   * Builds messages from slots 0 to 4 in rank order, skipping empty slots. A stored message
   * without message_url, message_id, button_info or its type makes the whole call throw
   * JSONException, so the caller gets no partial list.
   */
  public synchronized static List<UrgentMessage> getUrgentMessages(Context context) throws JSONException {
    LanguageManager languageManager = LanguageManager.getInstance();
    List<UrgentMessage> ret = new ArrayList<UrgentMessage>();
    for (int i = 0; i < 5; i++) {
      JSONObject json = load(context, "urgent_message" + i);
      if (json != null) {
        UrgentMessage msg = new UrgentMessage();
        msg.rank = i;
        msg.messageUrl = getString(json, "message_url");
        if (TextUtils.isEmpty(msg.messageUrl)) {
          ret.clear();
          throw new JSONException("message_url not found!");
        }
        msg.messageId = getString(json, "message_id");
        if (TextUtils.isEmpty(msg.messageId)) {
          ret.clear();
          throw new JSONException("message_id not found!");
        }

        if (!json.has("button_info") || json.isNull("button_info")) {
          ret.clear();
          throw new JSONException("button_info not found!");
        }
        JSONObject info = json.getJSONObject("button_info");
        msg.buttonType = getString(info, "type");
        if (TextUtils.isEmpty(msg.buttonType)) {
          ret.clear();
          throw new JSONException("button_info.type not found!");
        }
        // Labels are keys translated through LanguageManager. An empty positive label falls back
        // to the type 0 resource when the type is "0" and to the other resource for any other
        // type.
        msg.buttonPositiveLabel = languageManager.getWord(
                context.getApplicationContext(),
                getString(info, "positive_label_key"));
        if (TextUtils.isEmpty(msg.buttonPositiveLabel)) {
          if (msg.buttonType.equals("0")) {
            msg.buttonPositiveLabel = languageManager.getWord(
                    context.getApplicationContext(),
                    context.getString(R.string.urgent_message_positive_button_label_0));
          } else {
            msg.buttonPositiveLabel = languageManager.getWord(
                    context.getApplicationContext(),
                    context.getString(R.string.urgent_message_positive_button_label_1));
          }
        }
        msg.buttonNegativeLabel = languageManager.getWord(
                context.getApplicationContext(),
                getString(info, "negative_label_key"));
        // An empty negative label gets a fallback only for type "0", so other types can keep an
        // empty negative label.
        if (TextUtils.isEmpty(msg.buttonNegativeLabel)) {
          if (msg.buttonType.equals("0")) {
            msg.buttonNegativeLabel = languageManager.getWord(
                    context.getApplicationContext(),
                    context.getString(R.string.urgent_message_negative_button_label_0));
          }
        }

        ret.add(msg);
      }
    }
    return ret;
  }

  public static void setNewsExist(Context context, JSONObject json) throws JSONException {
    SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    if (json.has("news_exist")) {
      // A missing news_exist stores false, so a stale true from an earlier response is not kept.
      pref.edit().putBoolean("key_news_exist", getBoolean(json, "news_exist")).apply();
    } else {
      pref.edit().putBoolean("key_news_exist", false).apply();
    }
  }

  public static boolean getNewsExist(Context context) {
    return context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
            .getBoolean("key_news_exist", false);
  }

  /**
   * Returns null when json is null or has no station block. The two notice flags and two notice
   * messages are read directly and throw JSONException when absent, while the two keyed notice
   * infos are optional and come back empty-constructed when missing.
   */
  public static StationConfirmation getStationConfirmation(Context context, JSONObject json) throws JSONException {
    StationConfirmation ret = null;
    if (json != null) {
      if (json.has("station")) {
        JSONObject station = json.getJSONObject("station");
        ret = new StationConfirmation();
        ret.noticeFlagOrg = station.getInt("notice_flag_org");
        ret.noticeFlagDst = station.getInt("notice_flag_dst");
        ret.noticeMessageOrg = station.getString("notice_message_org");
        ret.noticeMessageDst = station.getString("notice_message_dst");

        ret.noticeMessageOrgKey = getNoticeMessageInfo(context, station, "notice_message_org_key");
        ret.noticeMessageDstKey = getNoticeMessageInfo(context, station, "notice_message_dst_key");
      }
    }
    return ret;
  }

  /**
   * Filters available_cars by service type. A type 900 user gets an empty list. Car type 2 is
   * dropped when the user or either station has service type 1, and a type 2 user loses car types
   * 1 and 3. For example, a type 2 user offered car types 1, 2 and 3 between two type 3 stations
   * keeps only type 2; a type 3 user with a type 1 origin keeps types 1 and 3.
   */
  public static CarPreserve getCarPreserve(JSONObject json, int userServiceType, int stationOrgServiceType, int stationDstServiceType) throws JSONException {
    CarPreserve ret = null;
    if (json != null) {
      ret = new CarPreserve();
      ret.availableCars = new ArrayList<CarType>();
      // error_message is copied when present, and the car list is still filled in the same
      // response.
      if (json.has("error_message")) {
        ret.errorMessage = getString(json, "error_message");
      }

      if (json.has("available_cars")) {
        JSONArray array = json.getJSONArray("available_cars");
        for (int i = 0; i < array.length(); i++) {
          JSONObject info = array.getJSONObject(i);
          String carName = info.getString("car_name");
          int carType = info.getInt("car_type");
          if (userServiceType == 900) {
            continue;
          }
          if (carType == 2
                  && (userServiceType == 1
                  || stationOrgServiceType == 1
                  || stationDstServiceType == 1)) {
            continue;
          }
          if (userServiceType == 2 && carType == 3) {
            continue;
          }
          if (userServiceType == 2 && carType == 1) {
            continue;
          }
          CarType item = new CarType();
          item.carName = carName;
          item.carType = carType;
          ret.availableCars.add(item);
        }
      }
    }
    return ret;
  }

  public static void setAvailableCars(Context context, JSONObject json) {
    // Stores the whole response; null removes the stored value.
    save(context, "available_cars", json);
  }

  /**
   * Returns null when nothing is stored or parsing fails, and an empty list when the stored object
   * has no available_cars. Entries without an available_car block are skipped, so every returned
   * Car has availableCar set.
   */
  public static List<Car> getAvailableCars(Context context, int userServiceType, int stationOrgServiceType, int stationDstServiceType) {
    JSONObject info;
    String json = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
            .getString("available_cars", "");

    List<Car> list;
    if (!TextUtils.isEmpty(json)) {
      try {
        info = new JSONObject(json);
        list = new ArrayList<>();
        if (info.has("available_cars")) {
          JSONArray objects = info.getJSONArray("available_cars");
          if (objects != null) {
            for (int i = 0; i < objects.length(); i++) {
              JSONObject object = objects.getJSONObject(i);
              Car car = new Car();
              car.carType = getInt(object, "car_type");
              if (object.has("available_car")) {
                JSONObject available = object.getJSONObject("available_car");
                car.availableCar = new AvailableCar();
                car.availableCar.carId = getString(available, "car_id");
                car.availableCar.carCode = getString(available, "car_code");
                // The car name is read from the carName field, unlike the snake_case keys around
                // it.
                car.availableCar.carName = getString(available, "carName");
                car.availableCar.numberPlate = getString(available, "number_plate");
                car.availableCar.trip = getString(available, "trip");
                car.availableCar.soc = getString(available, "soc");
                car.availableCar.parkingSpaceId = getString(available, "parking_space_id");
                car.availableCar.parkingSpaceName = getString(available, "parking_space_name");
                car.availableCar.parkingSpaceCode = getString(available, "parking_space_code");
                list.add(car);
              }
            }
          }
        }
      } catch (JSONException e) {
        LogUtils.printStackTrace(TAG, e);
        list = null;
      } catch (NullPointerException e) {
        LogUtils.printStackTrace(TAG, e);
        list = null;
      }
    } else {
      list = null;
    }

    return list;
  }

  /**
   * Returns null for null input or a parse failure. Each origin candidate is kept only if
   * getAvailableStationNo finds it in the station list for userServiceType, so stations the user
   * cannot use are dropped. orgStationFlag is set only when the org array exists, and an absent
   * array gives an empty list.
   */
  public static RecommendInfo getOrgRecommendInfo(Context context, JSONObject info, int userServiceType) {
    RecommendInfo recommendInfo;
    if (info != null) {
      try {
        recommendInfo = new RecommendInfo();
        List<RecommendStation> recommendStations = new ArrayList<>();
        if (info.has("org_recommend_stations")) {
          JSONArray orgObjects = info.getJSONArray("org_recommend_stations");
          if (orgObjects != null) {
            recommendInfo.orgStationFlag = true;
            for (int i = 0; i < orgObjects.length(); i++) {
              JSONObject object = orgObjects.getJSONObject(i);
              RecommendStation recommendStation = new RecommendStation();
              recommendStation.stationId = getString(object, "station_id");
              recommendStation.stationName = getString(object, "station_name");
              recommendStation.url = getString(object, "map_url");
              int no = getAvailableStationNo(context, recommendStation.stationId, userServiceType);
              if (no != 0) {
                recommendStations.add(recommendStation);
              }
            }
          }
        }
        recommendInfo.recommendStationList = recommendStations;
      } catch (JSONException e) {
        LogUtils.printStackTrace(TAG, e);
        recommendInfo = null;
      } catch (NullPointerException e) {
        LogUtils.printStackTrace(TAG, e);
        recommendInfo = null;
      }
    } else {
      recommendInfo = null;
    }
    return recommendInfo;
  }

  /**
   * Mirror of getOrgRecommendInfo for dst_recommend_stations; orgStationFlag is set to false when
   * the array exists.
   */
  public static RecommendInfo getDstRecommendInfo(Context context, JSONObject info, int userServiceType) {
    RecommendInfo recommendInfo;
    if (info != null) {
      try {
        recommendInfo = new RecommendInfo();
        List<RecommendStation> recommendStations = new ArrayList<>();
        if (info.has("dst_recommend_stations")) {
          JSONArray dstObjects = info.getJSONArray("dst_recommend_stations");
          if (dstObjects != null) {
            recommendInfo.orgStationFlag = false;
            for (int i = 0; i < dstObjects.length(); i++) {
              JSONObject object = dstObjects.getJSONObject(i);
              RecommendStation recommendStation = new RecommendStation();
              recommendStation.stationId = getString(object, "station_id");
              recommendStation.stationName = getString(object, "station_name");
              recommendStation.url = getString(object, "map_url");
              int no = getAvailableStationNo(context, recommendStation.stationId, userServiceType);
              if (no != 0) {
                recommendStations.add(recommendStation);
              }
            }
          }
        }
        recommendInfo.recommendStationList = recommendStations;
      } catch (JSONException e) {
        LogUtils.printStackTrace(TAG, e);
        recommendInfo = null;
      } catch (NullPointerException e) {
        LogUtils.printStackTrace(TAG, e);
        recommendInfo = null;
      }
    } else {
      recommendInfo = null;
    }
    return recommendInfo;
  }

  public static void setZoneConfigurationData(Context context, JSONObject json) {
    // A null argument removes the stored zone configuration.
    save(context, "zone_configuration", json);
  }

  /**
   * Starts from the asset-based default and replaces it with the stored configuration only when
   * that parses; a JSON or null-pointer failure keeps the default. The default is built on every
   * call, even when stored data exists.
   */
  public static ZoneConfiguration getZoneConfigurationData(Context context) {
    ZoneConfiguration configuration = getZoneConfigurationDataDefault(context);
    String json = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
            .getString("zone_configuration", "");

    if (!TextUtils.isEmpty(json)) {
      try {
        configuration = parseZoneConfigurationData(context, json);
      } catch (JSONException e) {
        LogUtils.printStackTrace(TAG, e);
      } catch (NullPointerException e) {
        LogUtils.printStackTrace(TAG, e);
      }
    }
    return configuration;
  }

  /**
   * Parses zone configuration. Once menu_settings exists, every entry inside it except promotion
   * is required: getJSONObject throws when one is missing and the whole parse fails. Within each
   * menu entry visible is required and url is optional, defaulting to empty.
   */
  private static ZoneConfiguration parseZoneConfigurationData(Context context, String json) throws JSONException {
    JSONObject info = new JSONObject(json);
    JSONObject obj;
    JSONObject menu;
    boolean visible;
    String url;
    ZoneConfiguration configuration = new ZoneConfiguration();
    //support key setting
    if (info.has("support_key")) {
      obj = info.getJSONObject("support_key");
      if (obj != null) {
        configuration.support = new SupportInfo();
        configuration.support.name = getString(obj, "name");
        configuration.support.mail = getString(obj, "mail");
        configuration.support.phone = getString(obj, "phone");
        configuration.support.businessHours = getString(obj, "business_hours");
        configuration.support.businessHoursNote = getString(obj, "business_hours_note");
        configuration.support.mailTitle = getString(obj, "mail_title");
        configuration.support.mailMessage = getString(obj, "mail_message");
      }
    }

    if (info.has("notice_key")) {
      configuration.notice = getString(info, "notice_key");
    }

    if (info.has("menu_settings")) {
      obj = info.getJSONObject("menu_settings");
      if (obj != null) {
        configuration.menuSettings = new MenuSetting();
        menu = obj.getJSONObject("prerequest");
        if (menu != null) {
          visible = menu.getBoolean("visible");
          url = "";
          if (menu.has("url")) {
            url = menu.getString("url");
          }
          configuration.menuSettings.prerequest = new CommonSetting(visible, url, "");
        }
        menu = obj.getJSONObject("ev_favorite");
        if (menu != null) {
          visible = menu.getBoolean("visible");
          url = "";
          if (menu.has("url")) {
            url = menu.getString("url");
          }
          configuration.menuSettings.evFavorite = new CommonSetting(visible, url, "");
        }
        menu = obj.getJSONObject("news");
        if (menu != null) {
          visible = menu.getBoolean("visible");
          url = "";
          if (menu.has("url")) {
            url = menu.getString("url");
          }
          configuration.menuSettings.news = new CommonSetting(visible, url, "");
        }
        menu = obj.getJSONObject("usage_history");
        if (menu != null) {
          visible = menu.getBoolean("visible");
          url = "";
          if (menu.has("url")) {
            url = menu.getString("url");
          }
          configuration.menuSettings.usageHistory = new CommonSetting(visible, url, "");
        }
        menu = obj.getJSONObject("member_site");
        if (menu != null) {
          visible = menu.getBoolean("visible");
          url = "";
          if (menu.has("url")) {
            url = menu.getString("url");
          }
          configuration.menuSettings.memberSite = new CommonSetting(visible, url, "");
        }
        menu = obj.getJSONObject("point");
        if (menu != null) {
          visible = menu.getBoolean("visible");
          url = "";
          if (menu.has("url")) {
            url = menu.getString("url");
          }
          configuration.menuSettings.point = new CommonSetting(visible, url, "");
        }
        menu = obj.getJSONObject("help");
        if (menu != null) {
          visible = menu.getBoolean("visible");
          url = "";
          if (menu.has("url")) {
            url = menu.getString("url");
          }
          // Only the help entry reads a second URL, url_sub, which defaults to empty.
          String urlSub = "";
          if (menu.has("url_sub")) {
            urlSub = menu.getString("url_sub");
          }
          configuration.menuSettings.help = new CommonSetting(visible, url, urlSub);
        }
        menu = obj.getJSONObject("information");
        if (menu != null) {
          visible = menu.getBoolean("visible");
          url = "";
          if (menu.has("url")) {
            url = menu.getString("url");
          }
          configuration.menuSettings.information = new CommonSetting(visible, url, "");
        }
        menu = obj.getJSONObject("feedback");
        if (menu != null) {
          visible = menu.getBoolean("visible");
          url = "";
          if (menu.has("url")) {
            url = menu.getString("url");
          }
          configuration.menuSettings.feedback = new CommonSetting(visible, url, "");
        }
        if (obj.has("promotion")) {
          menu = obj.getJSONObject("promotion");
          if (menu != null) {
            visible = menu.getBoolean("visible");
            url = "";
            if (menu.has("url")) {
              url = menu.getString("url");
            }
            configuration.menuSettings.promotion = new CommonSetting(visible, url, "");
          }
        }
      }
    }

    // A top-level banner_setting here can be replaced by the division banner when the asset
    // default is built.
    if (info.has("banner_setting")) {
      obj = info.getJSONObject("banner_setting");
      if (obj != null) {
        visible = obj.getBoolean("visible");
        url = "";
        if (obj.has("url")) {
          url = obj.getString("url");
        }
        configuration.bannerSetting = new CommonSetting(visible, url, "");
      }
    }

    // UI strings are optional one by one; absent keys leave the fields as constructed.
    if (info.has("uicomponent_strings")) {
      obj = info.getJSONObject("uicomponent_strings");
      if (obj != null) {
        configuration.uiComponentStrings = new UiComponentStrings();
        if (obj.has("pincode_message_key")) {
          configuration.uiComponentStrings.pincodeMessage = getString(obj, "pincode_message_key");
        }
        if (obj.has("car_start_message_key")) {
          configuration.uiComponentStrings.carStartMessage = getString(obj, "car_start_message_key");
        }
        if (obj.has("car_using_message_key")) {
          configuration.uiComponentStrings.carUsingMessage = getString(obj, "car_using_message_key");
        }
        if (obj.has("car_stopover_message_key")) {
          configuration.uiComponentStrings.carStopoverMessage = getString(obj, "car_stopover_message_key");
        }
        if (obj.has("car_stopover_complete_message_key")) {
          configuration.uiComponentStrings.carStopoverCompleteMessage = getString(obj, "car_stopover_complete_message_key");
        }
        if (obj.has("car_reride_message_key")) {
          configuration.uiComponentStrings.carReRideMessage = getString(obj, "car_reride_message_key");
        }
        if (obj.has("car_stop")) {
          menu = obj.getJSONObject("car_stop");
          if (menu != null) {
            if (menu.has("button_enable")) {
              configuration.uiComponentStrings.carStopButtonEnable = getBoolean(menu, "button_enable");
            }
            if (menu.has("message_key")) {
              configuration.uiComponentStrings.carStopMessage = getString(menu, "message_key");
            }
          }
        }
      }
    }
    return configuration;
  }

  /**
   * Builds the default from the local_config.json asset, then overrides its banner with the
   * division banner from the global configuration when one is set, or else with a visible banner
   * at a fixed URL. Returns null when the asset is empty or its JSON is invalid.
   */
  private static ZoneConfiguration getZoneConfigurationDataDefault(Context context) {
    ZoneConfiguration configuration = null;
    String text = readJsonFile(context, "local_config.json");
    if (!TextUtils.isEmpty(text)) {
      try {
        configuration = parseZoneConfigurationData(context, text);
        GlobalConfiguration globalConfiguration = getGlobalConfiguration(context);
        if (globalConfiguration != null && globalConfiguration.divisionSettings.bannerSetting != null) {
          configuration.bannerSetting = new CommonSetting(
                  globalConfiguration.divisionSettings.bannerSetting.visible,
                  globalConfiguration.divisionSettings.bannerSetting.url,
                  "");
        } else {
          configuration.bannerSetting = new CommonSetting(
                  true,
                  "http://www.sharing-portal.example/portal/bnr2.html",
                  "");
        }
      } catch (JSONException e) {
        LogUtils.printStackTrace(TAG, e);
      }
    }
    return configuration;
  }

  /**
   * Shares the reserve_insert_use_point key with setPreserveUsePoint, so either setter overwrites
   * the value the other wrote. commit writes synchronously.
   */
  public static void setReserveUsePoint(Context context, int usePoint) {
    SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    pref.edit().putInt("reserve_insert_use_point",usePoint).commit();
  }

  public static int getReserveUsePoint(Context context) {
    // Defaults to 2 when unset; reads the same key as getPreserveUsePoint.
    return context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
            .getInt("reserve_insert_use_point", 2);
  }

  /**
   * Shares reserve_insert_unit with setPreserveUsePointUnit.
   */
  public static void setReserveUsePointUnit(Context context, int usePointUnit) {
    SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    pref.edit().putInt("reserve_insert_unit",usePointUnit).commit();
  }

  public static int getReserveUsePointUnit(Context context) {
    // Defaults to 0 when unset.
    return context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
            .getInt("reserve_insert_unit", 0);
  }

  /**
   * Same key as setReserveUsePoint.
   */
  public static void setPreserveUsePoint(Context context, int usePoint) {
    SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    pref.edit().putInt("reserve_insert_use_point",usePoint).commit();
  }

  public static int getPreserveUsePoint(Context context) {
    // Same key and default of 2 as getReserveUsePoint.
    return context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
            .getInt("reserve_insert_use_point", 2);
  }

  /**
   * Same key as setReserveUsePointUnit.
   */
  public static void setPreserveUsePointUnit(Context context, int usePointUnit) {
    SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    pref.edit().putInt("reserve_insert_unit",usePointUnit).commit();
  }

  public static int getPreserveUsePointUnit(Context context) {
    // Same key and default of 0 as getReserveUsePointUnit.
    return context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
            .getInt("reserve_insert_unit", 0);
  }

  public static void setPreserveNoticeMessage(Context context, String message) {
    SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    // An empty or null message removes the key, so the getter then returns an empty string.
    if (!TextUtils.isEmpty(message)) {
      pref.edit().putString("preserve_notice_message", message).commit();
    } else {
      pref.edit().remove("preserve_notice_message").commit();
    }
  }

  public static String getPreserveNoticeMessage(Context context) {
    return context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
            .getString("preserve_notice_message", "");
  }

  public static boolean hasPreserveInfo(Context context) {
    // True only when advance reservation JSON is stored; setPreserveInfo removes the key when the
    // response has none.
    return context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
            .contains("preserve_info");
  }

  /**
   * Stores advance_reserve, or EV_advance_reserve when the first is absent. With neither, with
   * null input or on a parse error, null is saved and the stored value is removed.
   */
  public static void setPreserveInfo(Context context, JSONObject json) {
    JSONObject reserve = null;
    try {
      if (json != null) {
        if (json.has("advance_reserve")) {
          reserve = json.getJSONObject("advance_reserve");
        } else if (json.has("EV_advance_reserve")) {
          reserve = json.getJSONObject("EV_advance_reserve");
        }
      }
    } catch (JSONException e) {
      LogUtils.printStackTrace(TAG, e);
    }
    save(context, "preserve_info", reserve);
  }

  /**
   * Returns null when nothing is stored or any required field, such as the ids, station names, car
   * type or car name, is missing or of the wrong type. A closing warn value that is not an int
   * falls back to 0 instead of failing the whole read. Date fields are converted with DateUtils to
   * the yyyy-MM-dd HH:mm:ss pattern.
   */
  public static PreserveInfo getPreserveInfo(Context context) {
    JSONObject info = load(context, "preserve_info");
    try {
      if (info != null) {
        PreserveInfo preserveInfo = new PreserveInfo();
        preserveInfo.ommsId = info.getString("omms_id");
        preserveInfo.reservedUID = info.getInt("reserved_uid");
        preserveInfo.stationIdOrd = info.getInt("station_id_org");
        preserveInfo.stationNameOrg = info.getString("station_name_org");
        if (info.has("station_closing_org")) {
          preserveInfo.stationClosingOrg = info.getString("station_closing_org");
        }
        if (info.has("station_closing_warn_org")) {
          try {
            preserveInfo.stationClosingWarnOrg = info.getInt("station_closing_warn_org");
          } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
            preserveInfo.stationClosingWarnOrg = 0;
          }
        }
        preserveInfo.stationIdDst = info.getInt("station_id_dst");
        preserveInfo.stationNameDst = info.getString("station_name_dst");
        if (info.has("station_closing_dst")) {
          preserveInfo.stationClosingDst = info.getString("station_closing_dst");
        }
        if (info.has("station_closing_warn_dst")) {
          try {
            preserveInfo.stationClosingWarnDst = info.getInt("station_closing_warn_dst");
          } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
            preserveInfo.stationClosingWarnDst = 0;
          }
        }
        preserveInfo.carType = info.getInt("car_type");
        preserveInfo.carName = info.getString("car_name");

        if (info.has("plan_start_dt")) {
          JSONObject reservedObj = info.getJSONObject("plan_start_dt");
          String reservedDate = reservedObj.getString("date");
          preserveInfo.planReservedDatetime = DateUtils.changeTimeZoneOS(context, reservedDate, "yyyy-MM-dd HH:mm:ss");
        }

        if (info.has("committed_dt")) {
          JSONObject commitedObj = info.getJSONObject("committed_dt");
          String commitedDate = commitedObj.getString("date");
          preserveInfo.commitedDatetime = DateUtils.changeTimeZoneOS(context, commitedDate, "yyyy-MM-dd HH:mm:ss");
        }

        if (info.has("first_reserved_dt")) {
          JSONObject commitedObj = info.getJSONObject("first_reserved_dt");
          String commitedDate = commitedObj.getString("date");
          preserveInfo.firstReservedDatetime = DateUtils.changeTimeZoneOS(context, commitedDate, "yyyy-MM-dd HH:mm:ss");
        }

        // use_point defaults to 2 and unit to 0, the same defaults as the use point getters above.
        if (info.has("use_point")) {
          preserveInfo.usePoint = getInt(info, "use_point");
        } else {
          preserveInfo.usePoint = 2;
        }
        if (info.has("unit")) {
          preserveInfo.unit = getInt(info, "unit");
        } else {
          preserveInfo.unit = 0;
        }

        return preserveInfo;
      }
    } catch (JSONException e) {
      LogUtils.printStackTrace(TAG, e);
    }
    return null;
  }

  public static boolean hasEvReservation(Context context) {
    // True when the stored EV reservation parses to a non-null Reservation.
    return hasReservation(context, "ev");
  }

  /**
   * Only the key "ev" is recognized; any other key returns false.
   */
  private static boolean hasReservation(Context context, String key) {
    boolean ret = false;
    if (key.equals("ev")) {
      Reservation reservation = getEvReserveInfo(context);
      ret = reservation != null;
    }
    return ret;
  }

  public static boolean isLogin(Context context) {
    // Login state is the presence of a cookie in ServiceManager, not of stored user data.
    boolean ret = ServiceManager.hasCookie(context);
    LogUtils.d(TAG, "isLogin=" + ret);
    return ret;
  }

  /**
   * Saves the user JSON and its point block; null removes both. The null check below only logs,
   * because the exception it throws is caught in this same method.
   */
  public static void setUserInfo(Context context, JSONObject json) {
    save(context, "user", json);
    setUserPoint(context, json);
    if (json != null) {
      try {
        User user = getUserData(context);
        if (user == null) {
          LogUtils.d(TAG, "ログインレスポンスの会員情報がない！！");
          throw new JSONException("user nothing");
        }
      } catch (JSONException e) {
        LogUtils.printStackTrace(TAG, e);
      }
    }
  }

  public static void setUserPoint(Context context, JSONObject json) {
    // Saves the point sub-object, or removes the stored one when it is absent, when json is null
    // or on a parse error.
    JSONObject pointObj = null;
    try {
      if (json != null && json.has("point")) {
        pointObj = json.getJSONObject("point");
      }
    } catch (JSONException e) {
      LogUtils.printStackTrace(TAG, e);
    }
    save(context, "user_point", pointObj);
  }

  public static String getUserId(Context context) {
    // Returns null when getUserData yields no user or throws.
    String userId = null;
    try {
      User user = getUserData(context);
      if (user != null) {
        userId = user.ommsId;
      }
    } catch (JSONException e) {
      LogUtils.printStackTrace(TAG, e);
    }
    return userId;
  }

  public static int getUserStatus(Context context) {
    // Returns -1 when getUserData yields null or throws.
    int result = -1;
    try {
      User user = getUserData(context);
      int userStatus = -1;
      if (user != null) {
        userStatus = user.userStatus;
      }
      result = userStatus;
    } catch (NullPointerException | JSONException e) {
    }
    return result;
  }

  /**
   * Rebuilds the static user from stored JSON on every call and adds point info when a point block
   * is stored. When no user JSON is stored the static field is returned unchanged: null after
   * clear or before any read, otherwise the last user built.
   */
  public static User getUserData(Context context) throws JSONException {

    JSONObject json = load(context, "user");
    if (json != null) {
      user = new User();
      user.ommsId = getString(json, "omms_id");
      user.userName = getString(json, "user_name");
      user.felicaIdm1 = getString(json, "felica_idm_1");
      user.userStatus = getInt(json, "user_status");
      user.pcomEnable = getInt(json, "pcom_enable");
      user.tcomEnable = getInt(json, "tcom_enable");
      user.iroadEnable = getInt(json, "iroad_enable");

      JSONObject pointJson = load(context, "user_point");
      if (pointJson != null) {
        boolean enable = getBoolean(pointJson, "enable");
        int value = getInt(pointJson, "value");
        user.pointInfo = new PointInfo(enable, value);
      }
    }
    return user;
  }

  /**
   * Derives the service type from the three enable flags. iroad 0 with pcom and tcom both 1 gives
   * 2; iroad 0 with either of them 0 gives 3; iroad 1 with either of them 0 gives 1. iroad 1 with
   * both on, any other flag values, no user, or a parse failure leave 900, which the station and
   * car filters treat as no usable service.
   */
  public static int getUserServiceType(Context context) {

    int serviceType = 900;
    try {
      User user = getUserData(context);
      if (user != null) {
        if (user.iroadEnable == 0 && (user.pcomEnable == 0 || user.tcomEnable == 0)) {
          serviceType = 3;
        }
        if (user.iroadEnable == 0 && user.pcomEnable == 1 && user.tcomEnable == 1) {
          serviceType = 2;
        }
        if (user.iroadEnable == 1) {
          if (user.pcomEnable == 0 || user.tcomEnable == 0) {
            serviceType = 1;
          }
        }
      }
    } catch (JSONException e) {
      LogUtils.printStackTrace(TAG, e);
    }
    return serviceType;
  }

  /**
   * Saves the zone block, or removes the stored zone when json is null or lacks it. It then parses
   * the saved data back and, if no area list results, throws JSONException after the zone is
   * already stored. With null json the parse step is skipped, so the call from clear does not
   * throw.
   */
  public synchronized static void setZoneInfo(Context context, JSONObject json) throws JSONException {
    JSONObject obj = null;
    if (hasZoneInfo(json)) {
      obj = json.getJSONObject("zone");
    }

    save(context, "zone", obj);

    if (obj != null) {
      Zone zone = getZoneInfo(context);
      if (zone.areaList == null) {
        LogUtils.d(TAG, "ログインレスポンスのゾーン情報のareasがない！！");
        throw new JSONException("area nothing");
      }
    }
  }

  public static boolean hasZoneInfo(JSONObject json) {
    boolean ret = false;
    if (json != null) {
      ret = json.has("zone");
    }
    return ret;
  }

  /**
   * Parses the stored zone, or the bundled zone.json asset when none is stored. Any JSONException
   * is logged and the zone is returned with whatever fields were set before the failure. Stations,
   * and their beacons when present, are nested under each area.
   */
  public synchronized static Zone getZoneInfo(Context context) {
    JSONObject json;
    Zone zone = new Zone();
    try {
      json = load(context, "zone");

      // 保存されていなければアセットの既定値を使う
      if (json == null) {
        String text = readJsonFile(context, "zone.json");
        json = new JSONObject(text);
      }

      zone.zoneName = getString(json, "zone_name_key");
      zone.zoneLat = json.getDouble("zone_lat");
      zone.zoneLng = json.getDouble("zone_lng");

      // map_level is optional at both zone and area level and defaults to
      // AppModelCnst.DEFAULT_MAP_LEVEL.
      if (json.has("map_level")) {
        zone.mapLevel = getInt(json, "map_level");
      } else {
        zone.mapLevel = AppModelCnst.DEFAULT_MAP_LEVEL;
      }

      zone.zoneId = getInt(json, "zone_id");

      JSONArray areaEntries = json.getJSONArray("areas");
      List<Area> areaList = new ArrayList<Area>();
      for (int i = 0; i < areaEntries.length(); i++) {
        Area area = new Area();
        JSONObject areaInfo = areaEntries.getJSONObject(i);
        area.areaId = getInt(areaInfo, "area_id");
        area.areaLat = areaInfo.getDouble("area_lat");
        area.areaLng = areaInfo.getDouble("area_lng");
        area.areaName = getString(areaInfo, "area_name");
        area.areaMapLat = areaInfo.getDouble("area_map_lat");
        area.areaMapLng = areaInfo.getDouble("area_map_lng");
        if (areaInfo.has("map_level")) {
          area.mapLevel = getInt(areaInfo, "map_level");
        } else {
          area.mapLevel = AppModelCnst.DEFAULT_MAP_LEVEL;
        }

        JSONArray stationEntries = areaInfo.getJSONArray("stations");
        List<Station> stationList = new ArrayList<Station>();
        for (int j = 0; j < stationEntries.length(); j++) {
          Station station = new Station();
          JSONObject stationInfo = stationEntries.getJSONObject(j);
          station.stationId = stationInfo.getString("station_id");
          station.stationName = stationInfo.getString("station_name");
          station.stationLat = stationInfo.getDouble("station_lat");
          station.stationLng = stationInfo.getDouble("station_lng");
          station.openingMessage = getString(stationInfo, "opening_message");
          station.openingToday = getInt(stationInfo, "opening_flag_today");
          station.openingTodayDatetime = getString(stationInfo, "opening_dt_today");

          station.serviceType = getInt(stationInfo, "service_type");
          station.serviceFlag = getInt(stationInfo, "service_flag");
          if (stationInfo.has("beacons")) {
            JSONArray beaconEntries = stationInfo.getJSONArray("beacons");
            List<BeaconInfo> beaconList = new ArrayList<BeaconInfo>();
            for (int k = 0; k < beaconEntries.length(); k++) {
              JSONObject beaconInfo = beaconEntries.getJSONObject(k);
              String uuid = getString(beaconInfo, "uuid");
              int major = getInt(beaconInfo, "major");
              int minor = getInt(beaconInfo, "minor");
              BeaconInfo beacon = new BeaconInfo(uuid, major, minor);
              beaconList.add(beacon);
            }
            station.beacons = beaconList;
          }
          station.pincode = getString(stationInfo, "pincode");

          stationList.add(station);
        }
        area.stations = stationList;
        areaList.add(area);
      }
      // Assigned only after every area parses, so a failure inside any area leaves areaList null,
      // which setZoneInfo checks for.
      zone.areaList = areaList;

      // ワイルドカード
      if(json.has("beacon_wildcards")) {
        JSONArray wildcardEntries = json.getJSONArray("beacon_wildcards");
        List<BeaconInfo> wildcardList = new ArrayList<BeaconInfo>();
        for (int i = 0; i < wildcardEntries.length(); i++) {
          JSONObject beaconInfo = wildcardEntries.getJSONObject(i);
          String uuid = beaconInfo.getString("uuid");
          // -999 is stored for the minor of every wildcard, and for the major when the entry has
          // none.
          int major = -999;
          if (beaconInfo.has("major")) {
            major = getInt(beaconInfo, "major");
          }
          BeaconInfo beacon = new BeaconInfo(uuid, major, -999);
          wildcardList.add(beacon);
        }
        zone.beaconWildcards = wildcardList;
      }
    } catch (JSONException e) {
      LogUtils.printStackTrace(TAG, e);
    }
    return zone;
  }

  public static String getZoneId(Context context) {
    // Parses the zone again on every call and returns its id as text.
    Zone zone = getZoneInfo(context);
    return String.valueOf(zone.zoneId);
  }

  /**
   * Returns how many user languages the global configuration lists for the stored zone, or -1 when
   * no zone is stored or any step fails, including a zone id the global configuration does not
   * list.
   */
  public static int getZoneSupportLanguageCount(Context context) {
    int i = -1;
    JSONObject json;
    try {
      json = load(context, "zone");
      if (json != null) {
        Zone _zone = AppModel.getZoneInfo(context);
        int zoneId = _zone.zoneId;
        GlobalConfigurationZone zone = AppModel.getGlobalConfigurationZoneById(context,zoneId);
        i=zone.zoneUserSupportLanguage.size();
      }
    } catch (Exception e) {
      LogUtils.printStackTrace(TAG, e);
    }
    return i;
  }

  /**
   * Returns the stations available for serviceType except the one with exceptStationId, which must
   * not be null since equals is called on it.
   */
  public static List<Station> getStationListExceptStation(Context context, String exceptStationId, int serviceType) {
    List<Station> stationList = getStationList(context, serviceType);
    List<Station> resultStationList = new ArrayList<Station>();
    if (stationList != null) {
      for (Station station : stationList) {
        if (!exceptStationId.equals(station.stationId)) {
          resultStationList.add(station);
        }
      }
    }
    return resultStationList;
  }

  // 地域にある全ステーションを返す
  public static HashMap<String, Station> getAllStationMap(Context context) {
    HashMap<String, Station> stationList = new HashMap<String, Station>();
    // Returns the map for service type 3, which includes stations of types 1, 2 and 3.
    List<Station> all_stations = getStationList(context, 3);
    for (Station station : all_stations) {
      stationList.put(station.stationId, station);
    }
    return getAllStationMap(context,3);
  }

  /**
   * Keys stations by id, so a later station with the same id replaces an earlier one.
   */
  public static HashMap<String, Station> getAllStationMap(Context context,int serviceType) {
    HashMap<String, Station> stationList = new HashMap<String, Station>();
    List<Station> all_stations = getStationList(context, serviceType);
    for (Station station : all_stations) {
      stationList.put(station.stationId, station);
    }
    return stationList;
  }

  /**
   * Walks every area of a freshly parsed zone and keeps stations whose type suits the user's
   * service type: user type 3 takes station types 1, 2 and 3, type 1 takes 1 and 3, type 2 takes 2
   * and 3. Type 900 and unknown types only log, giving an empty list. For example, three stations
   * of types 1, 2 and 3 give three results for user type 3 and two for user type 1.
   */
  public static List<Station> getStationList(Context context, int serviceType) {
    List<Station> stationList = new ArrayList<Station>();
    List<Area> areaList = getZoneInfo(context).areaList;
    if (areaList != null) {
      for (Area area : areaList) {
        List<Station> stations = area.stations;
        for (Station station : stations) {
          switch (serviceType) {
            case 3:
              int stationServiceType = station.serviceType;
              if (stationServiceType == 1
                      || stationServiceType == 2
                      || stationServiceType == 3) {
                stationList.add(station);
              }
              break;
            case 1:
              stationServiceType = station.serviceType;
              if (stationServiceType == 1
                      || stationServiceType == 3) {
                stationList.add(station);
              }
              break;
            case 2:
              stationServiceType = station.serviceType;
              if (stationServiceType == 2
                      || stationServiceType == 3) {
                stationList.add(station);
              }
              break;
            case 900:
              LogUtils.d(TAG, "全て利用不可");
              break;
            default:
              LogUtils.d(TAG, "Unknown!!:serviceType=" + serviceType);
              break;
          }
        }
      }
    }
    return stationList;
  }

  /**
   * Same filter as getStationList, but skips the station whose id equals dstStationId, which must
   * not be null.
   */
  public static List<Station> getDestinationStationList(Context context, int serviceType, String dstStationId) {
    List<Station> stationList = new ArrayList<Station>();
    List<Area> areaList = getZoneInfo(context).areaList;
    if (areaList != null) {
      for (Area area : areaList) {
        List<Station> stations = area.stations;
        for (Station station : stations) {
          if (!dstStationId.equals(station.stationId)) {
            switch (serviceType) {
            case 3:
              int stationServiceType = station.serviceType;
              if (stationServiceType == 1
                      || stationServiceType == 2
                      || stationServiceType == 3) {
                stationList.add(station);
              }
              break;
            case 1:
              stationServiceType = station.serviceType;
              if (stationServiceType == 1
                      || stationServiceType == 3) {
                stationList.add(station);
              }
              break;
            case 2:
              stationServiceType = station.serviceType;
              if (stationServiceType == 2
                      || stationServiceType == 3) {
                stationList.add(station);
              }
              break;
            case 900:
              LogUtils.d(TAG, "全て利用不可");
              break;
            default:
              LogUtils.d(TAG, "Unknown!!:serviceType=" + serviceType);
              break;
          }
          }
        }
      }
    }
    return stationList;
  }

  /**
   * Returns the name only if the station is in the list for userServiceType; otherwise an empty
   * string.
   */
  public static String getStationName(String stationId, Context context,int userServiceType) {
    List<Station> stations = getStationList(context, userServiceType);
    for (int i = 0; i < stations.size(); i++) {
      Station station = stations.get(i);
      if (station.stationId.equals(stationId)) {
        return station.stationName;
      }
    }
    return "";
  }

  public static List<AvailableStation> getAvailableStations(JSONObject json) throws JSONException {
    // Returns an empty list when json is null or has no available_stations.
    List<AvailableStation> list = new ArrayList<AvailableStation>();
    if (json != null && json.has("available_stations")) {
      JSONArray availableStations = json.getJSONArray("available_stations");
      for (int i = 0; i < availableStations.length(); i++) {
        JSONObject station = availableStations.getJSONObject(i);
        AvailableStation obj = new AvailableStation();
        obj.stationId = getString(station, "station_id");
        obj.availableService = getInt(station, "available_service");
        list.add(obj);
      }
    }
    return list;
  }

  // 利用可能なステーション一覧での位置（1始まり）を返す。見つからなければ0
  public static int getAvailableStationNo(Context context, String stationId,int userServiceType) {
    // The position comes from the filtered list, so the same station can get different numbers for
    // different service types.
    List<Station> stations = getStationList(context, userServiceType);
    int no = 0;
    for (int i = 0; i < stations.size(); i++) {
      Station station = stations.get(i);
      if (station.stationId.equals(stationId)) {
        no = i + 1;
        break;
      }
    }
    return no;
  }

  /**
   * Returns null when there is no station block, and each field is set only when its key exists.
   * Opening start and end times, and each entry of the start and end arrays, are converted with
   * DateUtils to HH:mm, while an empty or missing single time becomes an empty string.
   */
  public static StationDetail getStationDetail(JSONObject json,Context context) throws JSONException {
    StationDetail detail = null;
    if (json != null && json.has("station")) {
      detail = new StationDetail();
      JSONObject station =  json.getJSONObject("station");
      if (station.has("parking_space_free")) {
        detail.parkingSpaceFree = getInt(station, "parking_space_free");
      }
      if (station.has("available_car")) {
        detail.availableCar = getInt(station, "available_car");
      }
      if (station.has("service_type")) {
        detail.serviceType = getInt(station, "service_type");
      }
      if (station.has("url")) {
        detail.url = getString(station, "url");
      }
      if (station.has("opening_flag_today")) {
        detail.openingFlagToday = getInt(station,"opening_flag_today");
      }
      if (station.has("opening_dt_today")) {
        detail.openingDtToday = getString(station, "opening_dt_today");
      }
      if (station.has("opening_message")) {
        detail.openingMessage = getString(station, "opening_message");
      }
      if (station.has("opening_message_info")) {
        JSONObject stationMessageInfo = station.getJSONObject("opening_message_info");
        OpeningMessageInfo openingMessageInfo = new OpeningMessageInfo();

        if (stationMessageInfo.has("message_key")) {
          openingMessageInfo.messageKey = getString(stationMessageInfo, "message_key");
        } else {
          openingMessageInfo.messageKey = "";
        }

        if (stationMessageInfo.has("opening_start_time")) {
          if (!getString(stationMessageInfo, "opening_start_time").isEmpty()) {
            openingMessageInfo.openingStartTime = DateUtils.changeTimeZoneOS(
                    context,
                    getString(stationMessageInfo, "opening_start_time"),
                    "HH:mm"
            );
          } else {
            openingMessageInfo.openingStartTime = "";
          }
        } else {
          openingMessageInfo.openingStartTime  = "";
        }

        if (stationMessageInfo.has("opening_end_time")) {
          if (!getString(stationMessageInfo, "opening_end_time").isEmpty()) {
            openingMessageInfo.openingEndTime = DateUtils.changeTimeZoneOS(
                    context,
                    getString(stationMessageInfo, "opening_end_time"),
                    "HH:mm"
            );
          } else {
            openingMessageInfo.openingEndTime = "";
          }
        } else {
          openingMessageInfo.openingEndTime = "";
        }

        openingMessageInfo.openingStartData = new ArrayList<String>();
        openingMessageInfo.openingEndData = new ArrayList<String>();
        if (stationMessageInfo.has("opening_start_data")) {
          if (stationMessageInfo.get("opening_start_data") != null) {
            JSONArray openingStartDate = stationMessageInfo.getJSONArray("opening_start_data");
            for (int i = 0; i < openingStartDate.length(); i++ ) {
              String convertTime = DateUtils.changeTimeZoneOS(context, openingStartDate.get(i).toString(), "HH:mm");
              openingMessageInfo.openingStartData.add(convertTime);
            }
          }
        }
        if (stationMessageInfo.has("opening_end_data")) {
          if (stationMessageInfo.get("opening_end_data") != null) {
            JSONArray openingEndDate = stationMessageInfo.getJSONArray("opening_end_data");
            for (int i = 0; i < openingEndDate.length(); i++ ) {
              String convertTime = DateUtils.changeTimeZoneOS(context, openingEndDate.get(i).toString(), "HH:mm");
              openingMessageInfo.openingEndData.add(convertTime);
            }
          }
        }
        detail.openingMessageInfo = openingMessageInfo;
      }
    }
    return detail;
  }

  public static void setFavoriteEvInfo(Context context, String stationIdOrg, String stationIdDst) {
    // Stores both EV favorite stations under the ev_ prefix.
    setFavoriteInfo(context, stationIdOrg, stationIdDst, "ev_");
  }

  /**
   * A parse error is swallowed, so an id not yet read stays null and its key is removed when
   * stored.
   */
  public static void setFavoriteEvInfo(Context context, JSONObject json) {
    String stationIdOrg = null;
    String stationIdDst = null;
    try {
      stationIdOrg = getString(json, "station_id_org");
      stationIdDst = getString(json, "station_id_dst");
    } catch (JSONException e) {
    }
    setFavoriteInfo(context, stationIdOrg, stationIdDst, "ev_");
  }

  /**
   * Writes the origin under prefix plus stationIdOrg, and the destination only for the ev_ prefix.
   * A null id removes its key. commit writes synchronously.
   */
  public static void setFavoriteInfo(Context context, String stationIdOrg, String stationIdDst, String prefix) {
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(prefix + "stationIdOrg", stationIdOrg);
    if (prefix.equals("ev_")) {
      editor.putString(prefix + "stationIdDst", stationIdDst);
    }
    editor.commit();
  }

  /**
   * ev情報を取得するメソッド
   * 出発・到着ステーションが未設定の場合、
   * 現在のステーション情報で補う
   *
   * @param context
   * @return
   */
  public static Favorite getFavoriteEvInfo(Context context) {
    Favorite favorite = getFavoriteInfo(context, "ev_");
    // Read once and used for both ends, so when neither end is saved both origin and destination
    // become the current station.
    String currentStationId = AppModel.getCurrentStationId(context);
    if (favorite != null) {
      // 出発地情報がなければ現在のステーションを設定する
      if (TextUtils.isEmpty(favorite.stationIdOrg)) {
        // An empty string is turned into null first, so the field stays null unless a current
        // station exists.
        favorite.stationIdOrg = null;
        if (!TextUtils.isEmpty(currentStationId)) {
          favorite.stationIdOrg = currentStationId;
        }
      }
      // 到着地情報がなければ現在のステーションを設定する（出発場所と同じ）
      if (TextUtils.isEmpty(favorite.stationIdDst)) {
        favorite.stationIdDst = null;
        if (!TextUtils.isEmpty(currentStationId)) {
          favorite.stationIdDst = currentStationId;
        }
      }
    } else {
        // 現在のステーション情報があれば、それで設定する
        if(!TextUtils.isEmpty(currentStationId)) {
          favorite = new Favorite();
          favorite.stationIdOrg = currentStationId;
          favorite.stationIdDst = currentStationId;
        }
    }
    return favorite;
  }

  /**
   * ev情報を取得するメソッド（現在のステーションによる補完なし）
   * @param context
   * @return
   */
  public static Favorite getFavoriteEvInfoIgnoreBeaconStation(Context context) {
    return getFavoriteInfo(context, "ev_");
  }

  /**
   * Never returns null; empty stored values become null fields.
   */
  private static Favorite getFavoriteInfo(Context context, String prefix) {

    Favorite favorite = new Favorite();
    SharedPreferences preferences =
            context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    favorite.stationIdOrg = preferences.getString(prefix + "stationIdOrg", "");
    if (TextUtils.isEmpty(favorite.stationIdOrg)) {
      favorite.stationIdOrg = null;
    }

    favorite.stationIdDst = preferences.getString(prefix + "stationIdDst", "");
    if (TextUtils.isEmpty(favorite.stationIdDst)) {
      favorite.stationIdDst = null;
    }
    return favorite;
  }

  /**
   * Takes reserve, or EV_reserve when the first is absent, and always stores the result under
   * EV_reserve. When neither exists or parsing fails, the stored reservation is removed.
   */
  public static boolean setEvReserveInfo(Context context, JSONObject json) {
    JSONObject reserve = null;
    try {
      if (json != null) {
        if (json.has("reserve")) {
          reserve = json.getJSONObject("reserve");
        } else if (json.has("EV_reserve")) {
          reserve = json.getJSONObject("EV_reserve");
        }
      }
    } catch (JSONException e) {
      LogUtils.printStackTrace(TAG, e);
    }
    setReserveInfo(context, reserve, "EV_reserve");

    // reserve情報が無い場合はfalseを返す
    boolean ret = true;
    if (reserve == null) {
      ret = false;
    }
    return ret;
  }

  private static void setReserveInfo(Context context, JSONObject json, String key) {
    save(context, key, json);
  }

  /**
   * Returns null for a null context or when nothing is stored. Fields are read in order, and a
   * JSONException part way is logged while the partly filled reservation is still returned.
   * using_minutes is read only while the car is in use.
   */
  public static Reservation getEvReserveInfo(Context context) {

    if (context == null) {
      return null;
    }

    Reservation reservation = null;
    try {
      JSONObject json = load(context, "EV_reserve");
      if (json == null) {
        return null;
      }
      reservation = new Reservation();
      reservation.ommsId = getString(json, "omms_id");
      reservation.sharingUid = getString(json, "sharing_uid");
      reservation.carShareId = getInt(json, "car_share_id");
      reservation.isUsing = json.getBoolean("is_using");
      if (reservation.isUsing) {
        if(json.has("using_minutes")) {
          reservation.usingMinutes = json.getString("using_minutes");
        }
      }
      reservation.status = getInt(json, "status");
      reservation.carId = getInt(json, "car_id");
      reservation.carCode = getString(json, "car_code");
      reservation.startSoc = getInt(json, "start_soc");
      reservation.carType = getInt(json, "car_type");
      reservation.distance = getString(json, "distance");

      // Origin and destination blocks are optional; when one is missing its Station stays unset,
      // and beacons are only listed when present.
      if (json.has("station_org")) {
        JSONObject station = json.getJSONObject("station_org");
        reservation.stationOrg = new Station();
        reservation.stationOrg.stationId = getString(station, "id");
        reservation.stationOrg.stationName = getString(station, "name");
        reservation.stationOrg.parkingSpaceId = getInt(station, "parking_space_id");
        reservation.stationOrg.parkingSpaceName = getString(station, "parking_space_name");
        if (station.has("beacons")) {
            reservation.stationOrg.beacons = new ArrayList<BeaconInfo>();
          JSONArray beacons = station.getJSONArray("beacons");
          for (int i = 0; i < beacons.length(); i++) {
            JSONObject beacon = beacons.getJSONObject(i);
            String uuid = getString(beacon, "uuid");
            int major = getInt(beacon, "major");
            int minor = getInt(beacon, "minor");
            reservation.stationOrg.beacons.add(new BeaconInfo(uuid, major, minor));
          }
        }
      }
      if (json.has("station_dst")) {
        JSONObject station = json.getJSONObject("station_dst");
        reservation.stationDst = new Station();
        reservation.stationDst.stationId = getString(station, "id");
        reservation.stationDst.stationName = getString(station, "name");
        reservation.stationDst.parkingSpaceId = getInt(station,"parking_space_id");
        reservation.stationDst.parkingSpaceName = getString(station,"parking_space_name");
        if (station.has("beacons")) {
            reservation.stationDst.beacons = new ArrayList<BeaconInfo>();
          JSONArray beacons = station.getJSONArray("beacons");
          for (int i = 0; i < beacons.length(); i++) {
            JSONObject beacon = beacons.getJSONObject(i);
            String uuid = getString(beacon, "uuid");
            int major = getInt(beacon, "major");
            int minor = getInt(beacon, "minor");
            reservation.stationDst.beacons.add(new BeaconInfo(uuid, major, minor));
          }
        }
      }
      reservation.questionnaireAns = getString(json,"questionnaire_ans");
      reservation.stationClosingMessage = getString(json,"station_closing_message");
      reservation.stationClosingWarnOrg = getInt(json,"station_closing_warn_org");
      reservation.runningStatus = getInt(json,"running_status");

      if (json.has("start_dt")) {
        // A JSON null start_dt reads back as the text "null", so that case is checked before
        // getJSONObject, which would throw on it.
        if(json.getString("start_dt").equals("null")) {
          reservation.startDatetime = null;
        } else {
          JSONObject date = json.getJSONObject("start_dt");
          String dateStr = date.getString("date");
          if (!TextUtils.isEmpty(dateStr)) {
            reservation.startDatetime = DateUtils.changeTimeZoneOS(context, dateStr, "yyyy-MM-dd HH:mm:ss");
          }
        }
      }
      // Registered and expired times keep the server timezone and its type next to the converted
      // date text.
      if (json.has("registered_dt")) {
        JSONObject registeredObj = json.getJSONObject("registered_dt");
        if (registeredObj != null) {
          String dateStr = getString(registeredObj, "date");
          String tzStr = getString(registeredObj, "timezone");
          int tzType = getInt(registeredObj, "timezone_type");
          TimeZone tz = DateUtils.str2TimeZone(tzStr);
          CommonDatetime datetime = new CommonDatetime(
                  DateUtils.changeTimeZoneOS(context, dateStr, "yyyy-MM-dd HH:mm:ss"),
                  tz,
                  tzType);
          reservation.registeredDatetime = datetime;
        }
      }

      if (json.has("expired_dt")) {
        JSONObject expiredObj = json.getJSONObject("expired_dt");
        if (expiredObj != null) {
          String dateStr = getString(expiredObj, "date");
          String tzStr = getString(expiredObj, "timezone");
          int tzType = getInt(expiredObj, "timezone_type");
          TimeZone tz = DateUtils.str2TimeZone(tzStr);
          CommonDatetime datetime = new CommonDatetime(
                  DateUtils.changeTimeZoneOS(context, dateStr, "yyyy-MM-dd HH:mm:ss"),
                  tz,
                  tzType);
          reservation.expiredDatetime = datetime;
        }
      }

      // car_beacon is used only when it is an object, so a JSON null or any other value is skipped
      // without throwing.
      if (json.has("car_beacon") && json.get("car_beacon") instanceof JSONObject) {
        JSONObject object = json.getJSONObject("car_beacon");
        String uuid = getString(object, "uuid");
        int major = getInt(object, "major");
        int minor = getInt(object, "minor");
        reservation.carBeacon = new BeaconInfo(uuid, major, minor);
      }
      // A missing use_point becomes 0 here, unlike the default of 2 used for advance reservations.
      reservation.usePoint = getInt(json,"use_point");
      if(json.has("unit")) {
        reservation.unit = getInt(json, "unit");
      } else {
        reservation.unit = 0;
      }
    } catch (JSONException e) {
      LogUtils.printStackTrace(TAG, e);
    }
    return reservation;
  }


  /**
   * Appends to the adapter without clearing it: the unchosen label first when given, then station
   * names in list order.
   */
  public static void setStationAdapterData(Context context, ArrayAdapter<String> adapter, String unchosen,int serviceType) {
    List<Station> stations = getStationList(context, serviceType);
    if (unchosen != null) {
      adapter.add(unchosen);
    }
    for (int i = 0; i < stations.size(); i++) {
      Station station = stations.get(i);
      adapter.add(station.stationName);
    }
  }

  /**
   * Clears the adapter, adds the unchosen label, then every station name except the current EV
   * reservation's destination. Position 0 is the label, so station positions are shifted by one.
   */
  public static void setEvChangeStationAdapterData(Context context, ArrayAdapter<String> adapter, String unchosen,int serviceType) {
    List<Station> stations = getStationList(context, serviceType);
    String stationIdDst = null;
    Reservation reservation = getEvReserveInfo(context);
    if (reservation != null && reservation.stationDst != null) {
      stationIdDst = reservation.stationDst.stationId;
    }
    adapter.clear();
    adapter.add(unchosen);
    for (int i = 0; i < stations.size(); i++) {
      Station station = stations.get(i);
      if (stationIdDst != null && stationIdDst.equals(station.stationId)) {
        continue;
      }
      adapter.add(station.stationName);
    }
  }

  /**
   * Returns null when the key is missing or its value reads as "null", which covers JSON null;
   * otherwise the value as text.
   */
  private static String getString(JSONObject json, String key) throws JSONException {
    return (json.has(key) && !json.getString(key).equals("null")) ? json.getString(key) : null;
  }

  /**
   * Returns 0 for a missing or null value; a value that is not a number still throws
   * JSONException.
   */
  private static int getInt(JSONObject json, String key) throws JSONException {
    return (json.has(key) && !json.getString(key).equals("null")) ? json.getInt(key) : 0;
  }

  /**
   * Returns false for a missing or null value.
   */
  private static boolean getBoolean(JSONObject json, String key) throws JSONException {
    return (json.has(key) && !json.getString(key).equals("null")) ? json.getBoolean(key) : false;
  }

  /**
   * Logs the user out locally. Zone removal runs first, and the finally block then removes user,
   * point and EV reservation data, resets the map filter, drops cookies, removes EV favorites,
   * resets the splash error status to 0 and removes the hashed user id. Other preferences, such as
   * the UUID, the configurations and the advance reservation, are kept.
   */
  public static void clear(Context context) {
    user = null;
    try {
      setZoneInfo(context, null);
    } catch (JSONException e) {
      LogUtils.w(TAG, "クリアする処理ではJSONExceptionが発生することはない！");
      LogUtils.printStackTrace(TAG, e);
    } finally {
      setUserInfo(context, null);
      setEvReserveInfo(context, null);
      setFiltered(context, false);
      if (ServiceManager.hasCookie(context)) {
        ServiceManager.removeAllCookie(context);
      }

      setFavoriteInfo(context, null, null, "ev_");

      setSplashReserveSelectErrorStatus(context, 0);
      setHashUserId(context, null);
    }
  }
  /**
   * Runs clear, then wipes the whole preference file and the login history database. Afterwards
   * getUUID makes a new id and isFirstExecuted returns true again.
   */
  public static void clearAll(Context context) {
    clear(context);
    SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    pref.edit().clear().commit();

    // ログイン履歴削除
    LoginHistoryDBController dbController = new LoginHistoryDBController(context);
    dbController.deleteAll();
  }

  /**
   * Saves the running version code and name; isFirstExecuted checks only the saved name.
   */
  public static void setFirstExecuted(Context context) {
    //バージョン番号を保存
    int code = OmmsAppUtils.getVersionCode(context);
    String name = OmmsAppUtils.getVersionName(context);
    SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    pref.edit().putInt("installed_version_code", code).apply();
    //バージョン名称を保存
    pref.edit().putString("installed_version_name", name).apply();
  }

  /**
   * True only when no version name is saved. The version codes are read for logging alone, so an
   * upgrade that keeps a saved name is not reported as a first run.
   */
  public static boolean isFirstExecuted(Context context) {
    SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    boolean status = false;

    int installedCode = pref.getInt("installed_version_code", -1);
    String installedName = pref.getString("installed_version_name", "");
    int currentCode = OmmsAppUtils.getVersionCode(context);
    String currentName = OmmsAppUtils.getVersionName(context);
    LogUtils.d(TAG, "installedCode=" + installedCode + " ,currentCode=" + currentCode);
    LogUtils.d(TAG, "installedName=" + installedName + " ,currentName=" + currentName);
    //保存済みのバージョン名称がなければ初回起動
    if (TextUtils.isEmpty(installedName)) {
      status = true;
    }

    LogUtils.d(TAG, "初回起動判定=" + status);
    return status;
  }

  public static void setVersionCode(Context context, int versionCode) {
    SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    pref.edit().putInt("app_version_code", versionCode).apply();
  }

  public static int getVersionCode(Context context) {
    // Returns -1 when no version code has been saved.
    return context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
            .getInt("app_version_code", -1);
  }

  /**
   * commit writes synchronously; clear resets this to false.
   */
  public static void setFiltered(Context context, boolean filtered) {
    SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    pref.edit().putBoolean("map_filtered", filtered).commit();
  }

  public static boolean isFiltered(Context context) {
    return context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
            .getBoolean("map_filtered", false);
  }

  /**
   * Stores the array as text, or removes the key when json is null.
   */
  public static void setStationStatusList(Context context, JSONArray json) {
    SharedPreferences pref = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    if (json != null) {
      editor.putString("station_status_key", json.toString());
    } else {
      editor.remove("station_status_key");
    }
    editor.commit();
  }

  public static void clearStationStatus(Context context) {
    setStationStatusList(context, null);
  }

  /**
   * Public access to load for keys without a typed getter; returns null when the value is missing
   * or unparsable.
   */
  public static JSONObject getJsonData(Context context, String key) {
    return load(context, key);
  }

  /**
   * Writes JSON text under key, or removes the key for null. Synchronized on the class and using
   * commit, so each write reaches storage before the next save starts. A null context only logs a
   * warning.
   */
  private synchronized static void save(Context context, String key, JSONObject json) {
    if (context == null) {
      LogUtils.w(TAG, "save() context=null");
      return;
    }
    SharedPreferences preferences = context.getSharedPreferences(
            PREFERENCE_KEY,
            Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    if (json != null) {
      editor.putString(key, json.toString());
    } else {
      editor.remove(key);
    }
    editor.commit();
  }

  /**
   * Returns null when the context is null, the key is absent or empty, or the text is not valid
   * JSON; parse errors are dropped without logging.
   */
  private synchronized static JSONObject load(Context context, String key) {
    if (context == null) {
      LogUtils.w(TAG, "load() context=null");
      return null;
    }
    String jsonStr = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE)
            .getString(key, "");
    JSONObject json = null;
    if (!TextUtils.isEmpty(jsonStr)) {
      try {
        json = new JSONObject(jsonStr);
      } catch (JSONException e) {
      }
    }
    return json;
  }
}
