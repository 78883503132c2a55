/*
 * Handles intents from BeaconApplication and the background beacon service one at a time on an
 * IntentService worker thread, and turns them into stored state, notifications and local
 * broadcasts. onHandleIntent branches on the action: Bluetooth-support actions store a status
 * code, station exit clears the stored entry, and car and re-sensing events are forwarded. Any
 * other action counts as a beacon detection, and its target extra selects station or car handling.
 * A station detection finds the station that owns the beacon, records it through
 * setCurrentStationInfo, posts a notification when it is the reservation's origin or destination,
 * and broadcasts the entry. The static helpers build BeaconRegion objects and identifiers from
 * optional major and minor values.
 */
package omms.com.hamoride.beacon;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import jp.abidarma.android.ble.beacon.BeaconRegion;

import omms.com.hamoride.MainActivity;
import omms.com.hamoride.R;
import omms.com.hamoride.entity.BeaconInfo;
import omms.com.hamoride.entity.Reservation;
import omms.com.hamoride.entity.Station;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.utils.LogUtils;

import org.json.JSONObject;

/**
 * バックグラウンドサービスから各サービスクラスへ通知するIntentService
 */
public class BeaconIntentService extends IntentService {
    /**
     * One fixed id, so each new station notification replaces the one shown before.
     */
    private static final int BEACON_NOTIFICATION_ID = Integer.MAX_VALUE - 1;
    private static final String TAG = BeaconIntentService.class.getSimpleName();
    /**
     * Marks major or minor as not given in the region helpers; since they only test for values >=
     * 0, any negative value acts the same way.
     */
    public static final int INVALID_VALUE = -999;

    /**
     * ビーコン情報のキー
     */
    public static final String BEACON_KEY = "omms.com.hamoride.BEACON_KEY";
    /**
     * The int extra carries a Target id, and the boolean extra below asks for an extra
     * re-sensing-complete broadcast after handling.
     */
    public static final String BEACON_TARGET_KEY = "omms.com.hamoride.BEACON_TARGET";
    public static final String RE_SENSING_FLAG_KEY = "omms.com.hamoride.RE_SENSING_FLAG_KEY";

    /**
     * agentのイベント通知用
     */
    public class BeaconIntentEvent {
        public static final String EVENT_ENTER_STATION  = "omms.com.hamoride.EVENT_ENTER_STATION";
        public static final String EVENT_EXIT_STATION   = "omms.com.hamoride.EVENT_EXIT_STATION";
        public static final String EVENT_ENTER_CAR      = "omms.com.hamoride.EVENT_ENTER_CAR";
        public static final String EVENT_EXIT_CAR       = "omms.com.hamoride.EVENT_EXIT_CAR";
        public static final String EVENT_STOP_RANGING_CAR = "omms.com.hamoride.EVENT_STOP_RANGING_CAR";
        public static final String EVENT_TOUCH_CAR      = "omms.com.hamoride.EVENT_TOUCH_CAR";
        public static final String EVENT_RE_SENSING_STATION = "omms.com.hamoride.EVENT_RE_SENSING_STATION";
    }

    /**
     * 言語管理
     */
    private LanguageManager languageManager = LanguageManager.getInstance();

    public BeaconIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        if (BeaconApplication.BluetoothSupport.NOT_SUPPORT.equals(action)) { // ビーコン対応端末じゃない
            AppModel.setBluetoothStatus(this, -20);
        } else if (BeaconApplication.BluetoothSupport.DISABLE.equals(action)) { // bluetoothが無効
            AppModel.setBluetoothStatus(this, -30);
            // Only the disabled case is broadcast to listeners; the two unsupported cases just
            // store their status.
            BeaconBroadcastReceiver.sendBroadcastIntent(getBaseContext(), action);
        } else if (BeaconApplication.BluetoothSupport.NOT_SUPPORT_LE.equals(action)) { // ble非対応
            AppModel.setBluetoothStatus(this, -10);
        } else if(BeaconIntentEvent.EVENT_EXIT_STATION.equals(action)) { // ステーション退場
            // deleteCurrentStationInfo sends the exit broadcast itself, and only when the stored
            // UUID matches this beacon.
            final InnerBeacon beaconInfo = intent.getParcelableExtra(BEACON_KEY);
            // SharedPreferencesにある入場時ステーションを削除
            deleteCurrentStationInfo(this, beaconInfo);
            // 再検知完了フラグを取得
            Boolean isNotification = intent.getBooleanExtra(RE_SENSING_FLAG_KEY, false);
            LogUtils.d(TAG, "ステーション退場 再検知完了フラグ：" + isNotification);
            // The re-sensing broadcast is sent whether or not the stored entry was actually
            // deleted.
            if (isNotification) { // 再検知完了フラグ
                LogUtils.d(TAG, "ステーション再検知完了通知（ステーション退場）");
                // ステーション再検知完了通知
                BeaconBroadcastReceiver.sendBroadcastIntent(getBaseContext(), BeaconIntentEvent.EVENT_RE_SENSING_STATION);
            }
        } else if(BeaconIntentEvent.EVENT_ENTER_CAR.equals(action)) { // カー入場
            BeaconBroadcastReceiver.sendBroadcastIntent(getBaseContext(), BeaconIntentEvent.EVENT_ENTER_CAR);
        } else if(BeaconIntentEvent.EVENT_EXIT_CAR.equals(action)) { // カー退場
            BeaconBroadcastReceiver.sendBroadcastIntent(getBaseContext(), BeaconIntentEvent.EVENT_EXIT_CAR);
        } else if(BeaconIntentEvent.EVENT_STOP_RANGING_CAR.equals(action)) { // カーのレンジング停止
            BeaconBroadcastReceiver.sendBroadcastIntent(getBaseContext(), BeaconIntentEvent.EVENT_STOP_RANGING_CAR);
        } else if(BeaconIntentEvent.EVENT_RE_SENSING_STATION.equals(action)) { // ステーション再検知
            LogUtils.d(TAG, "ステーション再検知完了通知（ステーション再検知）");
            // ステーション再検知完了通知
            BeaconBroadcastReceiver.sendBroadcastIntent(getBaseContext(), BeaconIntentEvent.EVENT_RE_SENSING_STATION);
        }
        else {
            // Every action not matched above ends up here, resets the status to 0 and is treated
            // as a beacon detection.
            AppModel.setBluetoothStatus(this, 0);
            final InnerBeacon beaconInfo = intent.getParcelableExtra(BEACON_KEY);
            final int targetId = intent.getIntExtra(BEACON_TARGET_KEY, -1);
            // 計測元を取得
            final BackgroundBeaconService.Target target = BackgroundBeaconService.Target.convert(targetId);
            switch (target) {
            case MONITOR_STATION:
                {
                    // ========== ステーション処理
                    final Station currentStation = getStation(this, beaconInfo);
                    // A beacon that belongs to no known station ends handling here, with no
                    // storage, notification or broadcast.
                    if(currentStation == null) break;
                    // 通過したステーションの情報をSharedPreferencesに格納
                    setCurrentStationInfo(this, currentStation, beaconInfo);
                    // ステーション入場の通知をする
                    // 予約情報があるとき
                    final Reservation reservation = AppModel.getEvReserveInfo(this);
                    if (reservation != null) {
                        String contentText;
                        final Intent intent1 = new Intent(this, MainActivity.class);
                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The origin notification is shown only before use starts and the
                        // destination one only while in use; for example, reaching the origin
                        // station while isUsing is true gives no notification, but the entry is
                        // still broadcast.
                        if (reservation.stationOrg.stationId.equals(currentStation.stationId) && !reservation.isUsing) {
                            contentText = languageManager.getWord(getApplicationContext(),
                                getString(R.string.notification_station_message));
                            // The "{%s1}" placeholder in the localized message is replaced with
                            // the station name.
                            contentText = contentText.replace("{%s1}", currentStation.stationName);

                            // The same localized title is passed both as the notification title
                            // and as its content info.
                            final Notification notification = createNotification(this,
                                languageManager.getWord(getApplicationContext(),
                                getString(R.string.notification_original_station_title)),
                                languageManager.getWord(getApplicationContext(),
                                getString(R.string.notification_original_station_title)),
                                contentText, intent1);
                            final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
                            notificationManagerCompat.notify(BEACON_NOTIFICATION_ID, notification);

                        } else if (reservation.stationDst.stationId.equals(currentStation.stationId) && reservation.isUsing) {
                            contentText = languageManager.getWord(getApplicationContext(),
                                getString(R.string.notification_station_message));
                            contentText = contentText.replace("{%s1}", currentStation.stationName);

                            final Notification notification = createNotification(this,
                                languageManager.getWord(getApplicationContext(),
                                getString(R.string.notification_destination_station_title)),
                                languageManager.getWord(getApplicationContext(),
                                getString(R.string.notification_destination_station_title)),
                                contentText, intent1);
                            final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
                            notificationManagerCompat.notify(BEACON_NOTIFICATION_ID, notification);
                        }
                    }
                    LogUtils.d(TAG, "[D] Station入場を通知");
                    // The entry is broadcast for every matched station, even when
                    // setCurrentStationInfo kept an older, stronger entry.
                    BeaconBroadcastReceiver.sendBroadcastIntent(getBaseContext(), BeaconIntentEvent.EVENT_ENTER_STATION);
                    // 再検知完了フラグを取得
                    Boolean isNotification = intent.getBooleanExtra(RE_SENSING_FLAG_KEY, false);
                    LogUtils.d(TAG, "ステーション入場 再検知完了フラグ：" + isNotification);
                    if (isNotification) { // 再検知完了フラグ
                        LogUtils.d(TAG, "ステーション再検知完了通知（ステーション入場）");
                        // ステーション再検知完了通知
                        BeaconBroadcastReceiver.sendBroadcastIntent(getBaseContext(), BeaconIntentEvent.EVENT_RE_SENSING_STATION);
                    }
                    break;
                }
            case MONITOR_CAR:
                // ========== カー処理
                final Reservation reservation = AppModel.getEvReserveInfo(this);
                // Car touches are only checked when the reservation has a car beacon, and a match
                // needs the UUID equal ignoring case plus exactly equal major and minor.
                if (reservation != null && reservation.carBeacon != null) {
                    BeaconInfo carBeacon = reservation.carBeacon;
                    {
                        if (  (beaconInfo.uuid.compareToIgnoreCase(carBeacon.uuid) == 0)
                           && (beaconInfo.major == carBeacon.major)
                           && (beaconInfo.minor == carBeacon.minor)
                           ) {
                            BeaconBroadcastReceiver.sendBroadcastIntent(getBaseContext(), BeaconIntentEvent.EVENT_TOUCH_CAR);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * ノーティフィケーションを作成
     *
     * @param context     context
     * @param title       title
     * @param info        info
     * @param contentText contentText
     * @param intent      intent
     * @return mComleteCompat.build()
     */
    protected static Notification createNotification(Context context, String title, String info, String contentText, Intent intent) {
        // With request code 0 and FLAG_UPDATE_CURRENT, repeated calls reuse one PendingIntent and
        // replace its extras with those of the newest intent.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder mComleteCompat = new NotificationCompat.Builder(context);
        mComleteCompat.setSmallIcon(R.drawable.icon_app)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_app))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentInfo(info)
                .setContentText(contentText);
        return mComleteCompat.build();
    }

    /**
     * ビーコン範囲生成
     *
     * @param uuid  uuid
     * @param major major
     * @param minor minor
     * @return region
     */
    public static BeaconRegion createBeaconRegion(String uuid, int major, int minor) {
        BeaconRegion region;
        final String identifier = createIdentifier(uuid, major, minor);
        // Picks the most specific region the non-negative values allow: minor >= 0 uses both major
        // and minor, else major >= 0 uses major, else the UUID alone. For example,
        // createBeaconRegion(u, 5) gives a major-5 region named u + "5". UUID.fromString throws
        // IllegalArgumentException on a malformed string.
        if (minor >= 0) {
            region = new BeaconRegion(UUID.fromString(uuid), major, minor, identifier);
        } else if (major >= 0) {
            region = new BeaconRegion(UUID.fromString(uuid), major, identifier);
        } else {
            region = new BeaconRegion(UUID.fromString(uuid), identifier);
        }
        return region;
    }

    /**
     * ビーコン範囲生成
     *
     * @param uuid  uuid
     * @param major major
     * @return region
     */
    public static BeaconRegion createBeaconRegion(String uuid, int major) {
        return createBeaconRegion(uuid, major, INVALID_VALUE);
    }

    /**
     * ビーコン範囲生成
     *
     * @param uuid uuid
     * @return region
     */
    public static BeaconRegion createBeaconRegion(String uuid) {
        return createBeaconRegion(uuid, INVALID_VALUE, INVALID_VALUE);
    }

    /**
     * @param uuid  UUID
     * @param major major
     * @param minor minor
     * @return uuid
     */
    public static String createIdentifier(String uuid, int major, int minor) {
        // Uses the same minor-then-major tests as createBeaconRegion, appending the numbers
        // without a separator; for example, major 12 and minor 3 append "123".
        if (minor >= 0) {
            uuid = uuid + major + minor;
        } else if (major >= 0) {
            uuid = uuid + major;
        }
        return uuid;
    }

    /**
     * @param context context
     * @param beaconInfo beaconInfo
     * @return Station
     */
    private static Station getStation(Context context, InnerBeacon beaconInfo) {
        // Scans every station's beacon list and returns the first match, comparing the UUID
        // ignoring case; HashMap iteration order is unspecified, so when two stations list the
        // same beacon either one may be returned.
        final HashMap<String, Station> stationMap = AppModel.getAllStationMap(context);
        final Set<String> idSets = stationMap.keySet();
        Station station = null;
        for (String id : idSets) {
            station = stationMap.get(id);
            if (station == null) continue;
            for (BeaconInfo beacon : station.beacons) {
                if (   (beaconInfo.uuid.compareToIgnoreCase(beacon.uuid) == 0)
                    && (beaconInfo.major == beacon.major)
                    && (beaconInfo.minor == beacon.minor)
                    ) {
                    return station;
                }
            }
        }
        return null;
    }

    /**
     * ステーションの入場を記録する。<br>
     * 唯一の入場のみを保存する。
     *
     * @param context        context
     * @param currentStation station
     * @param beaconInfo     beacon
     */
    private void setCurrentStationInfo(Context context, Station currentStation, InnerBeacon beaconInfo) {
        try {
            // Overwrites the stored entry when nothing is stored, when the stored UUID equals this
            // one, or when this RSSI is higher. For example, a stored -80 and a new -70 from
            // another UUID replaces it because -70 > -80. Stored JSON without a UUID key is never
            // replaced.
            Boolean isSave = false;
            final String admissionStationInfo = AppModel.getCurrentStationInfo(context);
            if (!TextUtils.isEmpty(admissionStationInfo)) {

                JSONObject object = new JSONObject(admissionStationInfo);
                if (!object.isNull("current_station_uuid")) {
                    // -- 保存してあるビーコン = 現在のビーコンなら条件にかかわらず保存する。
                    final String admissionStationUuid = object.getString("current_station_uuid");
                    // This comparison is case-sensitive, unlike the case-insensitive match in
                    // getStation.
                    if (admissionStationUuid.equals(beaconInfo.uuid)) {
                        // 同じUUIDの場合、
                        isSave = true;
                    } else {
                        // -- 受け取ったRSSIが保存しているRSSIより高い場合にステーションを上書き
                        if (!object.isNull("current_station_rssi")) {
                            final int admissionStationRssi = object.getInt("current_station_rssi");
                            if (beaconInfo.rssi > admissionStationRssi) {
                                isSave = true;
                            }
                        }
                    }
                }
            } else {
                isSave = true;
            }
            if (isSave) {
                JSONObject object = new JSONObject();
                object.put("current_station_id", currentStation.stationId);
                object.put("current_station_uuid", beaconInfo.uuid);
                object.put("current_station_rssi", beaconInfo.rssi);

                LogUtils.d(TAG, "入場ステーション保存 ステーションID：" + currentStation.stationId);
                LogUtils.d(TAG, "入場ステーション保存 major：" + beaconInfo.major + ", rssi：" + beaconInfo.rssi);

                // Stored as one JSON string with the id, uuid and rssi keys that the checks above
                // and deleteCurrentStationInfo read back.
                AppModel.setCurrentStationInfo(context, object.toString());
            }

        } catch (Exception e) {
            // A failure such as unparsable stored JSON is only logged, and the stored entry stays
            // as it was.
            LogUtils.printStackTrace(TAG, e);
        }
    }

    /**
     * ステーション退場を記録する。<br>
     * 消す入場情報はスキャンしたものと一致するもののみ消す。<br>
     * @param context    context
     * @param beaconInfo beaconInfo
     */
    private void deleteCurrentStationInfo(Context context, InnerBeacon beaconInfo) {
        try {
            final String admissionStationInfo = AppModel.getCurrentStationInfo(context);
            if (!TextUtils.isEmpty(admissionStationInfo)) {
                JSONObject object = new JSONObject(admissionStationInfo);

                if (!object.isNull("current_station_uuid")) {
                    // 同じUUIDの場合、
                    final String admissionStationUuid = object.getString("current_station_uuid");
                    // Only the UUID is compared, so an exit from any beacon sharing the stored
                    // UUID clears the entry, while an exit under another UUID changes nothing and
                    // sends no broadcast.
                    if (admissionStationUuid.equals(beaconInfo.uuid)) {
                        LogUtils.d(TAG, "入場ステーション削除 UUID：" + beaconInfo.uuid);
                        // The empty string means no entry, and setCurrentStationInfo then saves
                        // the next detection without comparing.
                        AppModel.setCurrentStationInfo(context, "");
                        LogUtils.d(TAG, "ステーションからほんとに退場");

                        BeaconBroadcastReceiver.sendBroadcastIntent(getBaseContext(), BeaconIntentEvent.EVENT_EXIT_STATION);
                    }
                }
            }

        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
    }
}
