package omms.com.hamoride.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.util.List;
import java.util.Locale;

import omms.com.hamoride.R;
import omms.com.hamoride.cnst.DivisionCnst;
import omms.com.hamoride.cnst.OmmsCnst;
import omms.com.hamoride.entity.GlobalConfiguration;
import omms.com.hamoride.entity.Station;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.manager.AlertManager;
import omms.com.hamoride.model.AppModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for app status checks, station error messages, launching the partner navigation
 * apps, and reading this app's version. It cannot be instantiated.
 */
public final class OmmsAppUtils {
    public static final String TAG = "OmmsAppUtils";

    // 緯度経度が未設定であることを示す値
    private static final double VALUE_LAT_LNG_INVALID = 9.999999E06;

    /**
     * From Lollipop on, the drawable is resolved against the context's theme. Older versions use
     * the theme-less overload, which is the only one they have.
     */
    public static Drawable getDrawable(Context context, int drawableResId) {
        Drawable drawable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = context.getResources().getDrawable(drawableResId,
                    context.getTheme());
        } else {
            drawable = context.getResources().getDrawable(drawableResId);
        }
        return drawable;
    }

    /**
     * Return codes of validateUserStatus. The caller chooses between a dialog, an inline message
     * or nothing.
     */
    public static final int SHOW_ALERT_DLG = 0;
    public static final int SHOW_ALERT_MSG = 1;
    public static final int SHOW_NOTHING = 2;
    private OmmsAppUtils() {
    }

    /**
     * Returns SHOW_NOTHING when logged out and for any status other than 1, 2 or 3. Statuses 1 and
     * 2 flag only the use_ev view with a message. Status 3 flags both registered_ev and use_ev
     * with a dialog.
     */
    public static int validateUserStatus(Activity ac, int viewid) {
        int retVal = SHOW_NOTHING;
        if (AppModel.isLogin(ac)) {
            int status = AppModel.getUserStatus(ac);
            switch (status) {
                case OmmsCnst.USER_STATUS_DISABLE:
                    if (viewid == R.id.use_ev)
                        retVal = SHOW_ALERT_MSG;
                    break;

                case OmmsCnst.USER_STATUS_EXPIRED_LICENSE:
                    if (viewid != R.id.use_ev){
                    }
                    else
                        retVal = SHOW_ALERT_MSG;
                    break;

                case OmmsCnst.USER_STATUS_PREMEMBER:
                    if (viewid == R.id.registered_ev)
                        retVal = SHOW_ALERT_DLG;

                    if (viewid == R.id.use_ev)
                        retVal = SHOW_ALERT_DLG;
                    break;

                default:
                    break;
            }
        }
        return retVal;
    }

    /**
     * Hàm để lấy và dựng ra Message khi gặp lỗi Station timeout
     * (khi mà trạm ko trong thời gian mở cửa cho ng dùng sử dụng)
     *
     * @param ac         Activity
     * @param orgStnId   ID Trạm khởi hành
     * @param dstStnId   ID Trạm đến
     * @param stationArr Danh sách trạm
     * @return Message ko nằm trong thời gian hoạt động
     */
    public static String buildStationTimeoutMessage(Activity ac,
                                                    String orgStnId,
                                                    String dstStnId,
                                                    List<Station> stationArr) {
        // Spinner positions are list index + 1, so the first station maps to 1. -1 means the id
        // was empty or not found in the list.
        int orgSpinnerIdx = -1;
        Station station;
        if (!TextUtils.isEmpty(orgStnId)) {
            for (int i = 0; i < stationArr.size(); i++) {
                station = stationArr.get(i);
                // Every stationId in the list must be non-null, or this comparison throws.
                if (station.stationId.equals(orgStnId)) {
                    orgSpinnerIdx = i + 1;
                    break;
                }
            }
        }

        int dstSpinnerIdx = -1;

        if (!TextUtils.isEmpty(dstStnId)) {
            for (int i = 0; i < stationArr.size(); i++) {
                station = stationArr.get(i);
                if (station.stationId.equals(dstStnId)) {
                    dstSpinnerIdx = i + 1;
                    break;
                }
            }
        }

        // Delegates with 1-based positions. The index overload subtracts 1 again before reading
        // the list.
        return buildStationTimeoutMessage(ac, orgSpinnerIdx, dstSpinnerIdx, stationArr);
    }

    /**
     * Hàm để lấy và dựng ra Message khi gặp lỗi Station timeout
     * (khi mà trạm ko trong thời gian mở cửa cho ng dùng sử dụng,trạm ở SpinnerIndex)
     *
     * @param ac          Activity
     * @param orgStnId    ID Trạm khởi hành
     * @param dstIndex    Vị trí trạm đến trong Spinner
     * @param stationList Danh sách trạm
     * @return Message ko nằm trong thời gian hoạt động
     */
    public static String buildStationTimeoutMessage(Activity ac,
                                                    String orgStnId,
                                                    int dstIndex, List<Station> stationList) {
        int orgSpinnerIdx = -1;
        Station station;
        for (int i = 0; i < stationList.size(); i++) {
            station = stationList.get(i);
            if (station.stationId.equals(orgStnId)) {
                orgSpinnerIdx = i;
                break;
            }
        }
        // Adds 1 so the origin is on the same 1-based spinner scale as dstIndex; -1 (not found) stays -1.
        return buildStationTimeoutMessage(ac, orgSpinnerIdx == -1 ? -1 : orgSpinnerIdx + 1, dstIndex, stationList);
    }

    /**
     * Hàm để lấy và dựng ra Message khi gặp lỗi Station timeout
     * (khi mà trạm ko trong thời gian mở cửa cho ng dùng sử dụng)
     *
     * @param ac            Activity
     * @param orgSpinnerIdx Vị  trí trạm khởi hành trong Spinner (Trạm khởi hành)
     * @param dstSpinnerIdx Vị  trí trạm đến trong Spinner (Trạm đến)
     * @param stationArr    Danh sách trạm
     * @return Message ko nằm trong thời gian hoạt động
     */
    public static String buildStationTimeoutMessage(Activity ac,
                                                    int orgSpinnerIdx, int dstSpinnerIdx,
                                                    List<Station> stationArr) {
        // -1 means no station for that side. When origin and destination positions are equal, the
        // station is reported once. Example: org=2, dst=2 gives one line; org=2, dst=3 gives two
        // lines joined by "\n".
        StringBuilder builder = new StringBuilder();
        Station station;
        LanguageManager lManager = LanguageManager.getInstance();
        if (orgSpinnerIdx != -1) {
            station = stationArr.get(orgSpinnerIdx - 1);
            String errMsg = lManager.getWord(ac.getApplicationContext(),
                    ac.getString(R.string.error_timeout_open));
            // String.replace substitutes every "{%s1}" in the localized text with the station
            // name.
            errMsg = errMsg.replace("{%s1}", station.stationName);
            builder.append(errMsg);
        }

        if (dstSpinnerIdx != orgSpinnerIdx) {
            if (builder.length() != 0)
                builder.append("\n");

            if (dstSpinnerIdx != -1) {
                station = stationArr.get(dstSpinnerIdx - 1);
                String errMsg = lManager.getWord(ac.getApplicationContext(),
                        ac.getString(R.string.error_timeout_open));
                errMsg = errMsg.replace("{%s1}", station.stationName);
                builder.append(errMsg);
            }
        }
        return builder.toString();
    }

    /**
     * Hàm để lấy và dựng ra Message khi gặp lỗi Station timeout
     * (khi mà trạm ko trong thời gian mở cửa cho ng dùng sử dụng)
     * Khi trạm đến trùng trạm khởi hành thì Message được nối tiếp mà ko xuống dòng.
     *
     * @param ac            Activity
     * @param orgSpinnerIdx Vị  trí trạm khởi hành trong Spinner (Trạm khởi hành)
     * @param dstSpinnerIdx Vị  trí trạm đến trong Spinner (Trạm đến)
     * @param stationArr    Danh sách trạm
     * @return Message ko nằm trong thời gian hoạt động
     */
    public static String buildStationTimeoutMessageNoNewLine(Activity ac,
                                                             int orgSpinnerIdx, int dstSpinnerIdx,
                                                             List<Station> stationArr) {
        // Unlike buildStationTimeoutMessage, the destination text is appended even when it is the
        // same station. Example: org=dst=2 gives the same sentence twice with nothing between.
        StringBuilder builder = new StringBuilder();
        Station station;
        LanguageManager lManager = LanguageManager.getInstance();
        if (orgSpinnerIdx != -1) {
            station = stationArr.get(orgSpinnerIdx - 1);
            String errMsg = lManager.getWord(ac.getApplicationContext(),
                    ac.getString(R.string.error_timeout_open));
            errMsg = errMsg.replace("{%s1}", station.stationName);
            builder.append(errMsg);
        }

        if (dstSpinnerIdx != -1) {

            // A newline separates only two different stations that both produced text.
            if (dstSpinnerIdx != orgSpinnerIdx) {
                if (builder.length() != 0)
                    builder.append("\n");
            }

            station = stationArr.get(dstSpinnerIdx - 1);
            String errMsg = lManager.getWord(ac.getApplicationContext(),
                    ac.getString(R.string.error_timeout_open));
            errMsg = errMsg.replace("{%s1}", station.stationName);
            builder.append(errMsg);
        }
        return builder.toString();
    }

    /**
     * Hàm để lấy và dựng ra Message khi gặp lỗi Station = Out-of-service
     *
     * @param ac         Activity
     * @param orgStnId   ID Trạm khởi hành
     * @param dstStnId   ID Trạm đến
     * @param stationArr Danh sách trạm
     * @return Message trạm ngừng hoạt động
     */
    public static String buildStationServiceStopMessage(Activity ac,
                                                        String orgStnId,
                                                        String dstStnId,
                                                        List<Station> stationArr) {
        int orgSpinnerIdx = -1;
        Station station;
        if (!TextUtils.isEmpty(orgStnId)) {
            for (int i = 0; i < stationArr.size(); i++) {
                station = stationArr.get(i);
                if (station.stationId.equals(orgStnId)) {
                    orgSpinnerIdx = i + 1;
                    break;
                }
            }
        }

        int dstSpinnerIdx = -1;

        if (!TextUtils.isEmpty(dstStnId)) {
            for (int i = 0; i < stationArr.size(); i++) {
                station = stationArr.get(i);
                if (station.stationId.equals(dstStnId)) {
                    dstSpinnerIdx = i + 1;
                    break;
                }
            }
        }

        // Same id-to-position lookup as the timeout variant, feeding the out-of-service text.
        return buildStationServiceStopMessage(ac, orgSpinnerIdx, dstSpinnerIdx, stationArr);
    }

    /**
     * Hàm để lấy và dựng ra Message khi gặp lỗi Station = Out-of-service
     *
     * @param ac            Activity
     * @param orgStnId      ID Trạm khởi hành
     * @param dstSpinnerIdx Vị  trí trạm đến trong Spinner (Trạm đến)
     * @param stationList   Danh sách trạm
     * @return Message trạm ngừng hoạt động
     */
    public static String buildStationServiceStopMessage(Activity ac,
                                                        String orgStnId,
                                                        int dstSpinnerIdx,
                                                        List<Station> stationList) {
        int orgIndext = -1;
        Station station;
        for (int i = 0; i < stationList.size(); i++) {
            station = stationList.get(i);
            if (station.stationId.equals(orgStnId)) {
                orgIndext = i;
                break;
            }
        }
        // Converts the list index to a 1-based spinner position before delegating; -1 (not found) stays -1.
        return buildStationServiceStopMessage(ac, orgIndext == -1 ? -1 : orgIndext + 1, dstSpinnerIdx, stationList);
    }

    /**
     * Hàm để lấy và dựng ra Message khi gặp lỗi Station = Out-of-service
     *
     * @param ac            Activity
     * @param orgSpinnerIdx Vị  trí trạm khởi hành trong Spinner (Trạm khởi hành)
     * @param dstSpinnerIdx Vị  trí trạm đến trong Spinner (Trạm đến)
     * @param stationArr    Danh sách trạm
     * @return Message trạm ngừng hoạt động
     */
    public static String buildStationServiceStopMessage(Activity ac,
                                                        int orgSpinnerIdx, int dstSpinnerIdx,
                                                        List<Station> stationArr) {
        // Same merge rules as buildStationTimeoutMessage, using the out-of-service text.
        StringBuilder builder = new StringBuilder();
        Station station;
        LanguageManager lManager = LanguageManager.getInstance();
        if (orgSpinnerIdx != -1) {
            station = stationArr.get(orgSpinnerIdx - 1);
            String errMsg = lManager.getWord(ac.getApplicationContext(),
                    ac.getString(R.string.error_service_stop));
            errMsg = errMsg.replace("{%s1}", station.stationName);
            builder.append(errMsg);
        }

        if (dstSpinnerIdx != orgSpinnerIdx) {
            if (builder.length() != 0)
                builder.append("\n");

            if (dstSpinnerIdx != -1) {
                station = stationArr.get(dstSpinnerIdx - 1);
                String errMsg = lManager.getWord(ac.getApplicationContext(),
                        ac.getString(R.string.error_service_stop));
                errMsg = errMsg.replace("{%s1}", station.stationName);
                builder.append(errMsg);
            }
        }
        return builder.toString();
    }

    /**
     * Lấy và dựng ra Message khi Station đang chuẩn bị
     *
     * @param ac            Activity
     * @param orgSpinnerIdx Vị  trí trạm khởi hành trong Spinner (Trạm khởi hành)
     * @param dstSpinnerIdx Vị  trí trạm đến trong Spinner (Trạm đến)
     * @param stationList   Danh sách trạm
     * @return Message trạm đang chuẩn bị
     */
    public static String buildStationInPreparationMessage(Activity ac,
                                                          int orgSpinnerIdx, int dstSpinnerIdx,
                                                          List<Station> stationList) {
        // Same merge rules as buildStationTimeoutMessage, using the in-preparation text.
        LanguageManager lManager = LanguageManager.getInstance();
        StringBuilder builder = new StringBuilder();

        Station station;
        if (orgSpinnerIdx != -1) {
            station = stationList.get(orgSpinnerIdx - 1);
            String errMsg = lManager.getWord(ac.getApplicationContext(),
                    ac.getString(R.string.error_in_preparation));
            errMsg = errMsg.replace("{%s1}", station.stationName);
            builder.append(errMsg);
        }

        if (dstSpinnerIdx != orgSpinnerIdx) {
            if (builder.length() != 0)
                builder.append("\n");

            if (dstSpinnerIdx != -1) {
                station = stationList.get(dstSpinnerIdx - 1);
                String errMsg = lManager.getWord(ac.getApplicationContext(),
                        ac.getString(R.string.error_in_preparation));
                errMsg = errMsg.replace("{%s1}", station.stationName);
                builder.append(errMsg);
            }
        }
        return builder.toString();
    }

    /**
     * Lấy và dựng ra Message khi Station đang chuẩn bị
     *
     * @param ac         Activity
     * @param orgStnId   ID Trạm khởi hành
     * @param dstStnId   ID Trạm đến
     * @param stationArr Danh sách trạm
     * @return Message trạm đang chuẩn bị
     */
    public static String buildStationInPreparationMessage(Activity ac,
                                                          String orgStnId,
                                                          String dstStnId,
                                                          List<Station> stationArr) {
        // Empty or unknown ids stay -1 and are left out of the message.
        int orgSpinnerIdx = -1;
        Station station;
        if (!TextUtils.isEmpty(orgStnId)) {
            for (int i = 0; i < stationArr.size(); i++) {
                station = stationArr.get(i);
                if (station.stationId.equals(orgStnId)) {
                    orgSpinnerIdx = i + 1;
                    break;
                }
            }
        }

        int dstSpinnerIdx = -1;

        if (!TextUtils.isEmpty(dstStnId)) {
            for (int i = 0; i < stationArr.size(); i++) {
                station = stationArr.get(i);
                if (station.stationId.equals(dstStnId)) {
                    dstSpinnerIdx = i + 1;
                    break;
                }
            }
        }

        return buildStationInPreparationMessage(ac, orgSpinnerIdx, dstSpinnerIdx, stationArr);
    }

    /**
     * Hàm gọi tới ứng dụng TC-SP Navi
     *
     * @param activity     Context gọi
     * @param stationArray Danh sách trạm
     */
    public static void openTCSpNavi(Context activity, List<Station> stationArray) {
        // There are three outcomes. If the app is not installed, an install dialog is shown. If
        // its versionCode is below the required version, an update dialog is shown. Otherwise its
        // LoginSplashActivity is started; if no such activity is found, nothing happens.
        LanguageManager lManager = LanguageManager.getInstance();
        String TCSPNAVI_APP_ID = "jp.co.toyota_ms.TcSpNavi";
        // インストールチェック
        PackageInfo packageInfo = installedAppPackageInfo(activity, TCSPNAVI_APP_ID);
        int requiredVersion = getNaviAppVersion(activity);
        if (packageInfo == null) {
            //「TC-SPナビ」がインストールされていない場合、TC-SPナビインストールダイアログを表示
            openStore(activity, TCSPNAVI_APP_ID, lManager.getWord(activity.getApplicationContext(), activity.getString(R.string.navi_confirm_dialog_not_install_message)));

        } else if (packageInfo.versionCode < requiredVersion) {
            //「TC-SPナビ」がインストールされているが要求バージョンより小さい場合、TC-SPナビアップデートダイアログを表示
            openStore(activity, TCSPNAVI_APP_ID, lManager.getWord(activity.getApplicationContext(), activity.getString(R.string.navi_confirm_dialog_update_required_message)));

        } else {
            //「TC-SPナビ」を起動
            ActivityInfo actInfo = getActivityInfo(packageInfo, "LoginSplashActivity");
            if (actInfo != null) {
                Intent intent = new Intent();
                intent.setClassName(packageInfo.packageName, actInfo.name);
                // TC-SPナビ連携用のextraを設定
                putTCSpNaviExtra(intent, stationArray);
                // getExtras() is non-null here because putTCSpNaviExtra always sets mode, model
                // and appname before anything that can fail.
                Log.d(TAG, intent.getExtras().toString());
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Returns the first activity whose class name ends with "." + activityName, or null. The
     * leading dot keeps "XLoginSplashActivity" from matching. packageInfo.activities is filled
     * because the package was queried with GET_ACTIVITIES.
     */
    private static ActivityInfo getActivityInfo(PackageInfo packageInfo,
                                                String activityName) {

        ActivityInfo retVal = null;

        String endStr = "." + activityName;

        for (ActivityInfo actInfo : packageInfo.activities) {
            if (actInfo.name.endsWith(endStr)) {
                retVal = actInfo;
                break;
            }
        }

        return retVal;
    }

    /**
     * TC-SP ナビ連携 extra 設定
     */
    private static void putTCSpNaviExtra(Intent intent,
                                         List<Station> stationArray) {

        // These three extras are set outside the try, so they are present even if the JSON build
        // fails.
        intent.putExtra("mode", "navigate-json");
        intent.putExtra("model", "hamo");
        intent.putExtra("appname", "hamoride");

        try {

            String poiType;
            JSONArray poilist = new JSONArray();

            Station station;
            JSONObject jsonObj;
            int poilistLen = 0;

            int arrLen = stationArray.size();

            // Null entries still take a position for depa/pass/dist, but poi_seq_no counts only
            // the entries written. Example: [A, null, C] gives A as depa seq 1 and C as dist seq
            // 2. A one-station list yields only depa.
            for (int i = 0; i < arrLen; i++) {

                // 最初を出発地、最後を目的地、それ以外を経由地とする。
                poiType = "pass";
                if (i == 0) {
                    poiType = "depa";
                } else if (i == arrLen - 1) {
                    poiType = "dist";
                }

                station = stationArray.get(i);
                if (station != null) {
                    poilistLen = poilistLen + 1;

                    jsonObj = new JSONObject();
                    jsonObj.put("poi_type", poiType);
                    jsonObj.put("poi_seq_no", "" + poilistLen);
                    jsonObj.put("poi_name", station.stationName);
                    jsonObj.put("poi_lat",
                            String.format(Locale.US, "%.6f", station.stationLat));
                    jsonObj.put("poi_lon",
                            String.format(Locale.US, "%.6f", station.stationLng));

                    poilist.put(jsonObj);
                }
            }

            // poinum is always sent, even as "0". The poilist extra is added only when at least
            // one station was written.
            intent.putExtra("poinum", "" + poilist.length());

            if (poilist.length() > 0) {
                JSONObject poijson = new JSONObject();
                poijson.put("poilist", poilist);
                intent.putExtra("poilist", poijson.toString());
            }

        } catch (JSONException err) {
            // On a JSON error, only the extras set so far reach the intent.
            Log.d(TAG, err.toString());
        }
    }

    /**
     * Returns true after showing a store dialog, or when no MainActivity is found, as well as
     * after a launch. Returns false only when the coordinate extras cannot be built or an
     * exception is thrown, including from startActivity.
     */
    public static Boolean openCUHamoNavi(Context context,
                                         List<Station> stations) {
        Boolean retVal;

        try {
            LanguageManager lManager = LanguageManager.getInstance();
            String CUNAVI_APP_ID = "jp.co.toyota_ms.HamoSpNaviThai";
            // インストールチェック
            PackageInfo packageInfo = installedAppPackageInfo(context,
                    CUNAVI_APP_ID);
            int requiredVersion = getNaviAppVersion(context);
            if (packageInfo == null) {
                // 未インストール
                openStore(context, CUNAVI_APP_ID, lManager.getWord(context.getApplicationContext(), context.getString(R.string.thai_navi_not_install)));

            } else if (packageInfo.versionCode < requiredVersion) {
                // バージョン低い
                openStore(context, CUNAVI_APP_ID, lManager.getWord(context.getApplicationContext(), context.getString(R.string.thai_navi_need_to_update)));

            } else {
                // CU HAMO Naviを起動
                ActivityInfo actInfo = getActivityInfo(packageInfo,
                        "MainActivity");

                if (actInfo != null) {
                    Intent intent = new Intent();

                    // Extras are built first so that a route without valid coordinates never
                    // launches the app.
                    if (!putCUHamoNaviExtra(intent, stations)) {
                        return false;
                    }

                    intent.setClassName(packageInfo.packageName, actInfo.name);

                    // NEW_TASK is needed because context may not be an Activity. CLEAR_TOP reuses
                    // an existing MainActivity instance.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    Log.d(TAG, intent.getExtras().toString());

                    context.startActivity(intent);
                }
            }
            retVal = true;

        } catch (Exception err) {
            Log.d(TAG, err.toString());
            retVal = false;
        }

        return retVal;
    }

    /**
     * CU HAMO Navi 連携 extra 設定
     */
    private static Boolean putCUHamoNaviExtra(Intent intent,
                                              List<Station> stations) {
        // Only the first and last entries are read, as start and destination. A one-element list
        // sets only the start, so the result is false. A null first or last entry leaves the
        // sentinel in place, giving false. So does a real coordinate equal to
        // VALUE_LAT_LNG_INVALID.
        Boolean retVal = false;

        double slat = VALUE_LAT_LNG_INVALID;
        double slon = VALUE_LAT_LNG_INVALID;
        double dlat = VALUE_LAT_LNG_INVALID;
        double dlon = VALUE_LAT_LNG_INVALID;

        try {

            Station station;
            for (int i = 0; i < stations.size(); i++) {

                station = stations.get(i);
                if (station == null)
                    continue;

                if (i == 0) {
                    slat = station.stationLat;
                    slon = station.stationLng;

                } else if (i == stations.size() - 1) {
                    dlat = station.stationLat;
                    dlon = station.stationLng;
                }
            }

            retVal = false;
            if (slat != VALUE_LAT_LNG_INVALID
                    && slon != VALUE_LAT_LNG_INVALID
                    && dlat != VALUE_LAT_LNG_INVALID
                    && dlon != VALUE_LAT_LNG_INVALID) {

                intent.putExtra("slat", slat);
                intent.putExtra("slon", slon);
                intent.putExtra("dlat", dlat);
                intent.putExtra("dlon", dlon);

                retVal = true;
            }

        } catch (Exception err) {
            Log.d(TAG, err.toString());
        }

        return retVal;
    }

    /**
     * 指定アプリケーションがインストールされているか
     * （未インストールの場合は null を返す）
     */
    private static PackageInfo installedAppPackageInfo(Context context,
                                                       String APP_ID) {
        // Any lookup failure, including NameNotFoundException, is logged and returns null, which
        // callers treat as not installed.
        PackageInfo packageInfo = null;
        try {
            PackageManager pm = context.getPackageManager();
            packageInfo = pm.getPackageInfo(APP_ID, (PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA));
        } catch (Exception err) {
            Log.d(TAG, err.toString());
        }
        return packageInfo;
    }

    /**
     * Holds the most recent store dialog so dismissAlertDialog can close it. Each openStore call
     * replaces it.
     */
    private static Dialog alertDialog;

    /**
     * 確認ダイアログから アプリストアを起動させる
     */
    private static void openStore(final Context context, final String storeArg,
                                  String msg) {
        LanguageManager lManager = LanguageManager.getInstance();
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGoogleStore(context, storeArg);
            }
        };

        alertDialog = AlertManager.showStoreConfirmDialog(context,
                lManager.getWord(context.getApplicationContext(), context.getString(R.string.navi_confirm_dialog_title)), msg,
                clickListener);
    }

    /**
     * Tries the Play Store app's market: scheme first. The web URL is used only when no activity
     * handles it.
     */
    private static void openGoogleStore(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            // ストアアプリが無い場合はブラウザで開く
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * get version code
     */
    public static int getVersionCode(Context context) {
        // Returns 0 if this app's own package lookup fails.
        int versionCode = 0;

        final PackageManager pm = context.getPackageManager();
        try {
            final PackageInfo packageInfo = pm.getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;

        } catch (final PackageManager.NameNotFoundException e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return versionCode;

    }

    /**
     * get version name
     */
    public static String getVersionName(Context context) {
        // Returns "" on lookup failure. It may still return null if the manifest has no
        // versionName; getVersionNameCheckNull covers that case.
        String versionName = "";

        final PackageManager pm = context.getPackageManager();
        try {
            final PackageInfo packageInfo = pm.getPackageInfo(
                    context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return versionName;
    }

    public static String getVersionNameCheckNull(Context context) {
        String versionName = "";

        final PackageManager pm = context.getPackageManager();
        try {
            final PackageInfo packageInfo = pm.getPackageInfo(
                    context.getPackageName(), 0);

            if (packageInfo.versionName != null)
                versionName = packageInfo.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return versionName;
    }

    /**
     * GlobalConfiguration.naviCooperationVersion（スマホ・ナビ連携用バージョン）を取得する。
     * 値が 0 以下、または取得に失敗した場合はアプリ内定義値を使う。
     *
     * @return スマホ・ナビ連携用バージョン
     */
    private static int getNaviAppVersion(Context context) {
        // Defaults to the in-app value. A server value replaces it only when greater than 0. A
        // null configuration or any exception falls back to the default.
        int retVal = DivisionCnst.getDivisionNaviAppVersion();

        try {
            GlobalConfiguration globalConfig = AppModel.getGlobalConfiguration(context);
            if (globalConfig.naviCooperationVersion > 0) {
                retVal = globalConfig.naviCooperationVersion;
                LogUtils.d(TAG, "グローバル・コンフィグから取得したスマホナビアプリ対応バージョン：" + retVal + " を使用");
            } else {
                LogUtils.d(TAG, "アプリ内定義値のスマホナビアプリ対応バージョン：" + retVal + " を使用");
            }

        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
            retVal = DivisionCnst.getDivisionNaviAppVersion();
            LogUtils.d(TAG, "アプリ内定義値のスマホナビアプリ対応バージョン：" + retVal + " を使用");
        }

        return retVal;
    }


    /**
     * Dismisses only a dialog that exists and is still showing, so repeated calls do nothing.
     */
    public static void dismissAlertDialog() {
        if (isAlertShowing())
            alertDialog.dismiss();
    }

    private static boolean isAlertShowing() {
        return (alertDialog != null && alertDialog.isShowing());

    }
}
