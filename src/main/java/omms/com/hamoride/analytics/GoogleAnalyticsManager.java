/*
 * Sends screen and event hits to Google Analytics, but only for zones whose configured collection
 * window includes the current time. readSendParameter must run first: it turns the global
 * configuration into a zone ID to settings map. Until then that map is empty and nothing is sent.
 * Each send method resolves the zone, checks permission, fills custom dimensions 1 to 5 and then
 * adds the caller's extra dimensions. All exceptions are caught and logged, so tracking never
 * throws into the calling screen.
 */
package omms.com.hamoride.analytics;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import omms.com.hamoride.BaseApplication;
import omms.com.hamoride.entity.GlobalConfiguration;
import omms.com.hamoride.entity.GlobalConfigurationZone;
import omms.com.hamoride.entity.GoogleAnalyticsSetting;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.utils.DateUtils;
import omms.com.hamoride.utils.LogUtils;
import omms.com.hamoride.utils.OmmsAppUtils;

public class GoogleAnalyticsManager {

    /**
     * TAG.
     */
    private static final String TAG = GoogleAnalyticsManager.class.getSimpleName();

    /**
     * Eagerly created singleton. The private constructor makes getInstance the only way to get it.
     */
    private static GoogleAnalyticsManager instance = new GoogleAnalyticsManager();
    public static boolean isLoginUrgent = false;

    /**
     * Analytics settings per zone ID.
     */
    private static Map<Integer, GoogleAnalyticsSetting> googleAnalyticsSettings = new HashMap<Integer, GoogleAnalyticsSetting>();

    private GoogleAnalyticsManager() {
    }

    public static GoogleAnalyticsManager getInstance() {
        return instance;
    }

    /**
     * スクリーントラッキング送信メッソド
     *
     * @param screenName          スクリーン名 null:送信しない
     * @param customDimensionList 拡張カスタムディメンジョン
     */
    public void sendScreenTracking(Activity activity, String screenName, Map<Integer, String> customDimensionList) {
        // Passing a null zone makes the send fall back to the logged-in user's zone.
        sendScreenTracking(activity, screenName, customDimensionList, null);
    }

    /**
     * スクリーントラッキング送信メッソド
     *
     * @param screenName          スクリーン名 null:送信しない
     * @param customDimensionList 拡張カスタムディメンジョン
     * @param zoneId              ゾーンID:ない場合はnullを指定する
     */
    public void sendScreenTracking(Activity activity, String screenName, Map<Integer, String> customDimensionList, String zoneId) {
        // Anything thrown here, such as a non-numeric zone ID failing parseInt in
        // checkSendPermission, is caught below and only logged.
        try {
            Context context = activity.getApplicationContext();
            if (screenName == null || screenName.isEmpty()) {
                LogUtils.d(TAG, "スクリーン名が未設定");
                LogUtils.d(TAG, "送信しない");
                return;
            }

            //dimension1 データ取得おしてのJST時間
            String jstDate = DateUtils.getOSDateTimeJST();
            // An explicit zone ID wins. Otherwise the stored zone is used when logged in, else
            // null, which blocks the send.
            String effZoneId = getZoneId(context, zoneId);
            if (!checkSendPermission(jstDate, effZoneId)) {
                return;
            }

            //dimension4 ユーザーID
            String userId = AppModel.getHashUserId(context);
            //dimension3 アプリケーションのバージョン
            String appVersion = OmmsAppUtils.getVersionName(context);
            //dimension2 AndroidのID
            String androidId = AppModel.getUUID(context);

            // Assumes the activity's Application is a BaseApplication, which supplies the shared
            // Tracker; any other type throws ClassCastException, which the catch logs.
            BaseApplication application = (BaseApplication) (activity.getApplication());
            // Obtain the shared Tracker instance.
            Tracker tracker = application.getDefaultTracker();
            tracker.setScreenName(screenName);

            // Dimensions 1 to 5 are the send time in JST, the device UUID, the app version, the
            // hashed user ID and the zone. Dimension 4 is set only when a hashed user ID exists.
            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
            //ゾーンID
            builder.setCustomDimension(5, effZoneId);
            //アプリバージョン
            builder.setCustomDimension(3, appVersion);
            //UUID
            builder.setCustomDimension(2, androidId);
            //JST日付
            builder.setCustomDimension(1, jstDate);

            //ユーザーID
            if (userId != null) {
                builder.setCustomDimension(4, userId);
            }

            //拡張カスタムディメンジョン
            if (customDimensionList != null) {
                // The caller's extra dimensions are set after the fixed ones, in the map's
                // iteration order.
                for (Integer n : customDimensionList.keySet()) {
                    builder.setCustomDimension(n, customDimensionList.get(n));
                }
            }
            tracker.send(builder.build());

            LogUtils.d(TAG, "スクリーントラッキング送信：" + screenName);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    public void sendEventTracking(Activity activity, String action, Map<Integer, String> customDimensionList) {
        // Passing a null zone makes the send fall back to the logged-in user's zone.
        sendEventTracking(activity, action, customDimensionList, null);
    }

    public void sendEventTracking(Activity activity, String action, Map<Integer, String> customDimensionList, String zoneId) {
        try {
            Context context = activity.getApplicationContext();
            if (action == null || action.isEmpty()) {
                LogUtils.d(TAG, "アクション名が未設定");
                LogUtils.d(TAG, "送信しない");
                return;
            }

            //dimension1 データ取得おしてのJST時間
            String jstDate = DateUtils.getOSDateTimeJST();
            String effZoneId = getZoneId(context, zoneId);
            if (!checkSendPermission(jstDate, effZoneId)) {
                return;
            }

            //dimension4 ユーザーID
            String userId = AppModel.getHashUserId(context);
            //dimension3 アプリケーションのバージョン
            String appVersion = OmmsAppUtils.getVersionName(context);
            //dimension2 AndroidのID
            String androidId = AppModel.getUUID(context);

            BaseApplication application = (BaseApplication) (activity.getApplication());
            // Obtain the shared Tracker instance.
            Tracker tracker = application.getDefaultTracker();

            // Every event is sent under the category "Event", with the caller's text as the
            // action.
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
            // カテゴリ
            builder.setCategory("Event");
            //アクション名
            builder.setAction(action);
            //ゾーンID
            builder.setCustomDimension(5, effZoneId);
            //アプリバージョン
            builder.setCustomDimension(3, appVersion);
            //UUID
            builder.setCustomDimension(2, androidId);
            //JST日付
            builder.setCustomDimension(1, jstDate);

            //ユーザーID
            if (userId != null) {
                builder.setCustomDimension(4, userId);
            }

            //拡張カスタムディメンジョン
            if (customDimensionList != null) {
                for (Integer n : customDimensionList.keySet()) {
                    builder.setCustomDimension(n, customDimensionList.get(n));
                }
            }
            tracker.send(builder.build());

            LogUtils.d(TAG, "イベントトラッキング送信：" + action);
        } catch (Exception e) {
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * コンフィグデータの中からアナリティクス送信可否情報を格納する。
     *
     * @param context Application context.
     */
    public void readSendParameter(Context context) {
        // Called after the global configuration is stored. Until then the settings map stays empty
        // and every send is refused.
        GlobalConfiguration gc = AppModel.getGlobalConfiguration(context);

        List<GlobalConfigurationZone> zones = gc.zones;

        // A new map replaces the old one, so zones missing from the latest configuration stop
        // being tracked. If two zones share an ID, the later one wins.
        googleAnalyticsSettings = new HashMap<Integer, GoogleAnalyticsSetting>();

        for (int i = 0; i < zones.size(); i++) {
            GlobalConfigurationZone gcz = zones.get(i);
            // Zones without analytics settings are left out, so sends for them are refused.
            if (gcz.googleAnalyticsSetting == null) {
                continue;
            }

            googleAnalyticsSettings.put(gcz.id, gcz.googleAnalyticsSetting);
        }
    }

    /**
     * Judge whether analytics data will be sent or not.
     *
     * @param currentTime Target date time.
     * @return true send, false not send
     */
    private boolean checkSendPermission(String currentTime, String zoneId) {

        // Checks run in order: zone present, settings with both dates, then current time inside
        // the window. The first failure returns false.
        if (zoneId == null) {
            LogUtils.d(TAG, "zoneIdが未設定かつ、未ログイン");
            LogUtils.d(TAG, "送信しない");
            return false;
        }

        //zoneIdから可否情報を取得
        GoogleAnalyticsSetting googleAnalyticsSetting = getGoogleAnalyticsSetting(Integer.parseInt(zoneId));
        if (googleAnalyticsSetting == null) {
            LogUtils.d(TAG, "送信しない");
            return false;
        }

        if (!checkSendPeriod(currentTime, googleAnalyticsSetting)) {
            LogUtils.d(TAG, "送信しない");
            return false;
        }

        LogUtils.d(TAG, "送信する");
        return true;
    }

    /**
     * Only a null zoneId triggers the fallback; an empty string is passed through as it is.
     */
    private String getZoneId(Context context, String zoneId) {
        String resultZoneId = zoneId;

        if (resultZoneId == null) {
            if (AppModel.isLogin(context)) {
                //ゾーンIDを取得
                resultZoneId = AppModel.getZoneId(context);
            }
        }

        return resultZoneId;
    }

    /**
     * Returns null when the zone has no entry or when either its start date or end date is null or
     * empty, so checkSendPeriod only gets settings with both dates filled.
     */
    private GoogleAnalyticsSetting getGoogleAnalyticsSetting(int zoneId) {

        GoogleAnalyticsSetting googleAnalyticsSetting = null;

        //zoneIdから可否情報を取得
        Iterator itr = googleAnalyticsSettings.keySet().iterator();
        // Goes through the keys one by one and compares each unboxed key with zoneId as an int.
        while (itr.hasNext()) {
            Integer key = (Integer) itr.next();
            if (key == zoneId) {
                googleAnalyticsSetting = googleAnalyticsSettings.get(key);
                break;
            }
        }

        if (googleAnalyticsSetting == null) {
            LogUtils.d(TAG, "送信対象外ゾーン");
            return null;
        }

        if (googleAnalyticsSetting.analyticsStartDate == null || googleAnalyticsSetting.analyticsStartDate.isEmpty()) {
            LogUtils.d(TAG, "送信可否確認パラメータ取得失敗(Googleアナリティクスデータ収集期間開始日付)");
            return null;
        }

        if (googleAnalyticsSetting.analyticsEndDate == null || googleAnalyticsSetting.analyticsEndDate.isEmpty()) {
            LogUtils.d(TAG, "送信可否確認パラメータ取得失敗(Googleアナリティクスデータ収集期間終了日付)");
            return null;
        }

        LogUtils.d(TAG, "送信可否確認パラメータ取得成功");
        return googleAnalyticsSetting;
    }

    /**
     * Judge at the currentTime whether analytics data will be sent or not.
     *
     * @param currentTime         Target date time.
     * @param googleAnalyticsData Contains analyticsStartDate and analyticsEndDate.
     * @return true send, false not send
     */
    private boolean checkSendPeriod(String currentTime, GoogleAnalyticsSetting googleAnalyticsData) {

        // The current time uses dashes in its pattern, while the configured dates use slashes. A
        // start or end date that fails to parse makes the check fail.
        Date currentDate = DateUtils.stringToDate(currentTime, "yyyy-MM-dd HH:mm:ss");
        Date analyticsStartDate = DateUtils.stringToDate(googleAnalyticsData.analyticsStartDate, "yyyy/MM/dd HH:mm:ss");
        Date analyticsEndDate = DateUtils.stringToDate(googleAnalyticsData.analyticsEndDate, "yyyy/MM/dd HH:mm:ss");


        if (analyticsStartDate == null) {
            LogUtils.d(TAG, "Googleアナリティクスデータ収集開始日時フォーマット不正");
            return false;
        }
        if (analyticsEndDate == null) {
            LogUtils.d(TAG, "Googleアナリティクスデータ収集終了日時フォーマット不正");
            return false;
        }

        // The send passes only when compareDateTime returns true for (start, current) and again
        // for (current, end).
        if(!DateUtils.compareDateTime(analyticsStartDate, currentDate)) {
            LogUtils.d(TAG, "Googleアナリティクスデータ収集期間開始前");
            return false;
        }

        if(!DateUtils.compareDateTime(currentDate, analyticsEndDate)) {
            LogUtils.d(TAG, "Googleアナリティクスデータ収集期間終了");
            return false;
        }

        LogUtils.d(TAG, "Googleアナリティクス収集データ収集対象");
        return true;
    }
}
