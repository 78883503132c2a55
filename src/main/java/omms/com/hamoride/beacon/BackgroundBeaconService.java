/*
 * Runs a bound Android service that turns beacon monitoring and ranging callbacks from
 * BeaconLocationManager into intents for BeaconIntentService, for two kinds of targets: charging
 * stations and a car. Callers start monitoring through the binder, and each region is stored under
 * its identifier plus a suffix in invokeTriggers and monitorTarget. The listener looks those
 * entries up to decide what a callback means. A region reported Inside starts ranging, ranging
 * results fire car touch events or station entry events, and any other state fires exit handling.
 * Station entries are tracked per beacon, and an optional re-sensing mode counts down a list of
 * UUIDs before reporting that it is done. setupManager must have run, which onBind does, before
 * the stop and dispose methods touch the manager.
 */
package omms.com.hamoride.beacon;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.abidarma.android.ble.beacon.Beacon;
import jp.abidarma.android.ble.beacon.BeaconLocationListener;
import jp.abidarma.android.ble.beacon.BeaconLocationManager;
import jp.abidarma.android.ble.beacon.BeaconRegion;

import omms.com.hamoride.entity.BeaconInfo;
import omms.com.hamoride.entity.Station;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.utils.LogUtils;

public class BackgroundBeaconService extends Service {

    private static final String TAG = BackgroundBeaconService.class.getSimpleName();

    /* Trigger Event */
    private static final int EVENT_ON_EXIT = 0x00000002;

    /**
     * Each event is one bit, so several can be ORed into a TriggerEvent.trigger and
     * hasInvokeTrigger can test any subset with a single AND: enter is 0x1, exit 0x2, and the four
     * ranging proximities run from 0x4 to 0x20.
     */
    private static final int EVENT_ON_ENTER = 0x00000001;
    
    private static final int EVENT_ON_RANGE_IMM = 0x00000004;
    
    private static final int EVENT_ON_RANGE_NEAR = 0x00000008;
    
    private static final int EVENT_ON_RANGE_FAR = 0x00000010;
    
    private static final int EVENT_ON_RANGE_UNKNOWN = 0x00000020;
    
    /**
     * Immediate or Near, 0x4 | 0x8 = 0xC. The car ranging trigger is registered and checked with
     * this mask.
     */
    private static final int EVENT_MASK_IMM_RANGE = (EVENT_ON_RANGE_IMM | EVENT_ON_RANGE_NEAR);
    
    /**
     * All four proximity bits, 0xC | 0x10 | 0x20 = 0x3C. Station ranging is registered and checked
     * with this mask, so a station trigger passes for any proximity.
     */
    private static final int EVENT_MASK_RANGE = (EVENT_MASK_IMM_RANGE | EVENT_ON_RANGE_FAR | EVENT_ON_RANGE_UNKNOWN);

    /**
     * Kind of object a region is watched for. The id is what goes into the BEACON_TARGET extra
     * built by build.
     */
    public enum Target {
        MONITOR_UNKNOWN(-1),
        MONITOR_STATION(0),
        MONITOR_CAR(1);

        private final int id;
        Target(int id) { this.id = id; }
        public int getId() { return id; }
        /**
         * Maps an id back to a constant: 0 gives MONITOR_STATION, 1 gives MONITOR_CAR, and any
         * other value, such as -1 or 7, gives MONITOR_UNKNOWN.
         */
        public static Target convert(int id) {
            Target ret;
            switch(id) {
                case 0:
                    ret = MONITOR_STATION;
                    break;
                case 1:
                    ret = MONITOR_CAR;
                    break;
                default:
                    ret = MONITOR_UNKNOWN;
            }
            return ret;
        }
    }

    /**
     * Trigger bits and target stored for one region. The suffixes keep a region's monitoring entry
     * and ranging entry apart in invokeTriggers, so region "R" can have both "R_monitor" and
     * "R_ranging".
     */
    private class TriggerEvent {

        public static final String POST_FIX_MONITOR = "_monitor";
        public static final String POST_FIX_RANGING = "_ranging";

        public Integer trigger;
        public Target target;

        public TriggerEvent(int trigger, Target target) {
            this.trigger = trigger;
            this.target = target;
        }
    }

    /**
     * Returned from every onBind, so all bound clients share this one service instance.
     */
    private final IBinder binder = new BeaconBinder();

    /**
     * Lets code inside the listener class pass the service as the Context for new intents, where a
     * plain this would be the listener.
     */
    private final BackgroundBeaconService self = this;

    /**
     * Created lazily by setupManager and kept until the service is destroyed. The stop and dispose
     * methods read it directly, so they depend on onBind having run first.
     */
    private BeaconLocationManager beaconLocationManager;

    /**
     * Registered with the manager in setupManager. disposeManager sets it to null after detaching
     * it.
     */
    private BeaconLocationListener beaconLocationListener = new BeaconLocationListenerImpl();
    
    /**
     * Keyed by region identifier plus "_monitor" or "_ranging". Callbacks ignore a region whose
     * key is absent here, so removing an entry silences that region even if the manager still
     * reports it.
     */
    private final HashMap<String, TriggerEvent> invokeTriggers = new HashMap<String, TriggerEvent>();

    /**
     * Holds only "_monitor" keys, with the region objects, so failedMonitoringForRegion can
     * restart every monitor and the enter and exit callbacks can check a region is still wanted.
     */
    private final Map<String, BeaconRegion> monitorTarget = new HashMap<String, BeaconRegion>();

    /**
     * One entry per beacon of a ranged station. It is true for the beacon that was last seen at
     * Immediate or Near range and false for its sibling beacons.
     */
    private final Map<BeaconInfo, Boolean> enteredStationBeacons = new HashMap<BeaconInfo, Boolean>();
    
    /**
     * Guards car entry so repeated Inside reports start car ranging and send EVENT_ENTER_CAR only
     * once. It is cleared on car exit or stopMonitorCar.
     */
    private boolean enteredCarBeaconRegion = false;
    
    // タッチ動作制約緩和状態
    private boolean easeTouchCondition = false;

    // ステーション再検知通知フラグ
    private boolean reSensingNotificationFlag = false;

    //ステーション再検知UUIDリスト
    private List<String> reSensingUuidList;

    @Override
    public IBinder onBind(Intent intent) {
        // Lazy setup, so binding again reuses the same manager and listener.
        setupManager();
        // サービスの起動状態を設定
        AppModel.setRunningBeaconService(this, true);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false tells Android not to call onRebind for later binds.
        return false;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onDestroy() {
        // Stops all ranging and monitoring and clears the running flag before the service goes
        // away.
        disposeManager();
        super.onDestroy();
    }

    /**
     * getService hands bound clients the outer service so they can call the public start and stop
     * methods directly.
     */
    class BeaconBinder extends Binder {
        BackgroundBeaconService getService() {
            return BackgroundBeaconService.this;
        }
    }

    private BeaconLocationManager setupManager() {
        // Only the first call creates the manager and attaches the listener; later calls return
        // the same instance.
        if (beaconLocationManager == null) {
            beaconLocationManager = new BeaconLocationManager(this);
            beaconLocationManager.setListener(beaconLocationListener);
        }
        return beaconLocationManager;
    }

    /**
     * タッチ動作制約緩和処理を有効にする<br>
     * ・近接度Near検知時にもタッチイベントを発行する
     */
    public void enableEaseTouchCondition() {
        // Stays set until stopRangingCar clears it. The car ranging branch reads it to decide
        // whether a Near beacon counts as a touch.
        easeTouchCondition = true;
    }

    /**
     * ステーション再検知通知を行う
     */
    public void setReSensingNotificationFlag() {
        reSensingNotificationFlag = true;
        // Starts with an empty list, discarding any UUIDs still pending from an earlier re-sensing
        // round. UUIDs are added when station regions report Inside.
        reSensingUuidList = new ArrayList<String>();
    }

    /**
     * 充電ステーションのモニタリングを有効にする<br>
     * サービスからの監視範囲解除はステーション退場を示す<br>
     */
    public void startMonitorStations(List<BeaconRegion> regions) {
        // Each region gets enter and exit bits and a station target. A region whose identifier is
        // already stored is overwritten.
        for (BeaconRegion region : regions) {
            startMonitor(region, EVENT_ON_ENTER | EVENT_ON_EXIT, Target.MONITOR_STATION);
        }
    }
    
    /**
     * 充電ステーションのモニタリングを無効にする
     * 
     */
    public void stopMonitorStation() {
        // Station ranging is stopped first, because the ranging callbacks for these regions would
        // otherwise keep firing entry events after monitoring ends.
        stopRangingStations();
        // Goes through every region the manager is monitoring, but removes only those whose stored
        // trigger has the station target, so car monitoring keeps running.
        Set<BeaconRegion> regions = beaconLocationManager.getMonitoredRegions();
        if (!regions.isEmpty()) {
            BeaconRegion region;
            for (Iterator<BeaconRegion> iterator = regions.iterator(); iterator.hasNext();) {
                region = iterator.next();
                String key = region.getIdentifier() + TriggerEvent.POST_FIX_MONITOR;
                if (hasInvokeTrigger(key , EVENT_ON_ENTER | EVENT_ON_EXIT)) {
                    TriggerEvent event = invokeTriggers.get(key);
                    if (event != null && Target.MONITOR_STATION.equals(event.target)) {
                        LogUtils.d(TAG, "[D] [Monitoring] Remove Station Beacon : " + key);
                        invokeTriggers.remove(key);
                        monitorTarget.remove(key);
                        stopMonitor(region);
                    }
                }
            }
        }
    }
    
    /**
     * 車両のモニタリングを有効にする<br>
     * サービスからの監視範囲解除は車両退場を示す<br>
     */
    public void startMonitorCar(BeaconRegion region) {
        // Uses the same enter and exit bits as stations; the car target is what makes
        // notifyDeterminedStateForRegion start car ranging and send car intents.
        startMonitor(region, EVENT_ON_ENTER | EVENT_ON_EXIT, Target.MONITOR_CAR);
    }

    /**
     * 車両のモニタリングを無効にする
     * 
     */
    public void stopMonitorCar() {
        // Car ranging is stopped and the entry guard is reset, so a later Inside report starts
        // ranging and sends the enter intent again.
        stopRangingCar();
        enteredCarBeaconRegion = false;
        
        // Same walk as stopMonitorStation, but only regions whose trigger has the car target are
        // dropped.
        Set<BeaconRegion> regions = beaconLocationManager.getMonitoredRegions();
        if (!regions.isEmpty()) {
            BeaconRegion region;
            for (Iterator<BeaconRegion> iterator = regions.iterator(); iterator.hasNext();) {
                region = iterator.next();
                String key = region.getIdentifier() + TriggerEvent.POST_FIX_MONITOR;
                if (hasInvokeTrigger(key , EVENT_ON_ENTER | EVENT_ON_EXIT)) {
                    TriggerEvent event = invokeTriggers.get(key);
                    if (event != null && Target.MONITOR_CAR.equals(event.target)) {
                        LogUtils.d(TAG, "[Monitoring] Remove Car Beacon : " + key);
                        invokeTriggers.remove(key);
                        monitorTarget.remove(key);
                        stopMonitor(region);
                    }
                }
            }
        }
    }
    
    /**
     * 車両のRangingを無効にする
     * 
     */
    public void stopRangingCar() {
        // A relaxed touch condition applies only to the current car session and is cleared here.
        easeTouchCondition = false;
        Set<BeaconRegion> regions = beaconLocationManager.getRangedRegions();
        if (!regions.isEmpty()) {
            BeaconRegion region;
            for (Iterator<BeaconRegion> iterator = regions.iterator(); iterator.hasNext();) {
                region = iterator.next();
                String key = region.getIdentifier() + TriggerEvent.POST_FIX_RANGING;
                // Car ranging was registered with EVENT_MASK_IMM_RANGE (0xC), so testing that mask
                // finds it. The target check then skips any station ranging entry.
                if (hasInvokeTrigger(key , EVENT_MASK_IMM_RANGE)) {
                    TriggerEvent event = invokeTriggers.get(key);
                    if (event != null && Target.MONITOR_CAR.equals(event.target)) {
                        LogUtils.d(TAG, "[D] Remove Car Beacon : " + key);
                        invokeTriggers.remove(key);
                        // The trigger entry is removed before ranging stops, so any ranging
                        // callback still in flight finds no trigger and is only logged.
                        stopRange(region);
                    }
                }
            }
        }        
    }
    
    /**
     * 1つの充電ステーションのRangingを無効にする
     * 
     */
    public void stopRangingStation(final BeaconRegion region) {
        // Skips regions with no "_ranging" entry or whose entry belongs to the car, so this is a
        // no-op for anything but a ranged station.
        String key = region.getIdentifier() + TriggerEvent.POST_FIX_RANGING;
        if (hasInvokeTrigger(key , EVENT_MASK_RANGE)) {
            TriggerEvent event = invokeTriggers.get(key);
            if (event != null && Target.MONITOR_STATION.equals(event.target)) {
                LogUtils.d(TAG, "[Ranging] Remove Station Beacon : " + key);
                invokeTriggers.remove(key);
                stopRange(region);
            }
        }
    }
    
    /**
     * 全ての充電ステーションのRangingを無効にする
     * 
     */
    public void stopRangingStations() {
        // Passes every ranged region to stopRangingStation, which filters out car regions itself.
        Set<BeaconRegion> regions = beaconLocationManager.getRangedRegions();
        if (!regions.isEmpty()) {
            for (Iterator<BeaconRegion> iterator = regions.iterator(); iterator.hasNext();) {
                stopRangingStation(iterator.next());
            }
        }
    }
    
    /**
     * モニタリングの開始
     * 
     * @param region モニタリングを行うビーコンが存在する領域オブジェクト
     * @param invokeTrigger トリガーイベント/条件
     * @param target トリガーイベント/対象
     * 
     */
    private void startMonitor(BeaconRegion region, int invokeTrigger, Target target) {
        // The trigger and region are stored before monitoring starts, so a callback that arrives
        // right away can already find them.
        String key = region.getIdentifier() + TriggerEvent.POST_FIX_MONITOR;
        invokeTriggers.put(key, new TriggerEvent(invokeTrigger, target));
        monitorTarget.put(key, region);
        setupManager().startMonitoringForRegion(region);
    }

    /**
     * Leaves invokeTriggers and monitorTarget untouched; callers remove those entries themselves
     * when they need to.
     */
    private void stopMonitor(BeaconRegion region) {
        setupManager().stopMonitoringForRegion(region);
    }

    /**
     * Rangingの開始
     * 
     * @param region レンジングを行うビーコンが存在する領域オブジェクト
     * @param invokeTrigger トリガーイベント/条件
     * @param target トリガーイベント/対象
     * 
     */
    private void startRange(BeaconRegion region, int invokeTrigger, Target target)  {
        // Only invokeTriggers gets a "_ranging" entry; monitorTarget keeps monitored regions
        // alone.
        String key = region.getIdentifier() + TriggerEvent.POST_FIX_RANGING;
        invokeTriggers.put(key, new TriggerEvent(invokeTrigger, target));
        setupManager().startRangingBeaconsInRegion(region);
    }

    /**
     * Stops the manager's ranging only; the "_ranging" trigger entry stays unless the caller
     * removes it.
     */
    private void stopRange(BeaconRegion region) {
        setupManager().stopRangingBeaconsInRegion(region);
    }
    
    /**
     * アプリケーション終了後処理
     * 
     */
    public void disposeManager() {
        LogUtils.w(TAG, "Terminate All Monitoring or Ranging Region");
        // The listener is detached first, so stopping regions below cannot trigger callbacks into
        // a service that is shutting down.
        beaconLocationManager.setListener(null);
        beaconLocationListener = null;
        
        // Every ranged region is stopped, whatever its target, and removed through the iterator of
        // the set the manager returned.
        Set<BeaconRegion> regions = beaconLocationManager.getRangedRegions();
        if(regions.size() > 0) {
            BeaconRegion region;
            Iterator<BeaconRegion> rangeIterator = regions.iterator();
            while (rangeIterator.hasNext()) {
                region = rangeIterator.next();
                stopRange(region);
                rangeIterator.remove();
            }
        }

        // Then every monitored region, car and station alike, is stopped the same way.
        regions = beaconLocationManager.getMonitoredRegions();
        if(regions.size() > 0) {
            BeaconRegion region;
            for (Iterator<BeaconRegion> iterator = regions.iterator(); iterator.hasNext();) {
                region = iterator.next();
                stopMonitor(region);
                iterator.remove();
            }
        }

        // Records that the service is no longer running, matching the true set in onBind.
        AppModel.setRunningBeaconService(this,false);
    }
    
    /**
     * トリガーイベントの存在チェック
     * 
     * @param regionName BeaconRegionの名前(領域名)
     * @return 有無
     */
    private boolean hasInvokeTrigger(String regionName, int event) {
        // Looks up the stored trigger and ANDs it with the requested bits. For a monitor entry
        // holding 0x3, asking for EVENT_ON_ENTER gives 0x3 & 0x1 = 1, so the result is true.
        // Asking for EVENT_MASK_RANGE gives 0x3 & 0x3C = 0, so it is false. A missing key or a
        // null trigger also gives false.
        if (invokeTriggers != null) {
            TriggerEvent triggerEvent = invokeTriggers.get(regionName);
            LogUtils.w(TAG, "regionName=" + regionName+",triggerEvent=" + (triggerEvent!=null?"あり":"なし"));
            if (triggerEvent != null && triggerEvent.trigger != null) {
                LogUtils.d(TAG, "Trigger: " + triggerEvent.trigger);
                return ((triggerEvent.trigger & event) != 0);
            }
        }
        return false;
    }
    
    /**
     * Receives all manager callbacks. Entry and exit decisions come from
     * notifyDeterminedStateForRegion, which calls notifyExitRegion for station exits. Touch and
     * station entry decisions come from notifyRangeBeaconsInRegion.
     */
    private final class BeaconLocationListenerImpl implements BeaconLocationListener {

        @Override
        public void notifyStartedMonitoringForRegion(
                BeaconLocationManager beaconLocationManager,
                BeaconRegion beaconRegion) {
            /* 何もしない */
        }

        @Override
        public void notifyEnterRegion(
                BeaconLocationManager beaconLocationManager,
                BeaconRegion beaconRegion) {
            // Only checks that the region is still monitored with an enter bit. The switch has no
            // target cases, so an enter callback sends nothing; entry work happens in
            // notifyDeterminedStateForRegion.
            String key = beaconRegion.getIdentifier() + TriggerEvent.POST_FIX_MONITOR;
            if (monitorTarget.get(key) != null && hasInvokeTrigger(key , EVENT_ON_ENTER)){
                TriggerEvent triggerEvent = invokeTriggers.get(key);
                if (triggerEvent != null) {
                    switch (triggerEvent.target) {
                    default:
                        break;
                    }
                } else {
                    LogUtils.w(TAG, key + " is Not Found Trigger [ENTER]");
                }
            }
        }

        @Override
        public void notifyExitRegion(
                BeaconLocationManager beaconLocationManager,
                BeaconRegion beaconRegion) {
            // Reached from the manager's exit callback and from notifyDeterminedStateForRegion.
            // Both need a live "_monitor" entry with the exit bit.
            String key = beaconRegion.getIdentifier() + TriggerEvent.POST_FIX_MONITOR;
            if (monitorTarget.get(key) != null && hasInvokeTrigger(key , EVENT_ON_EXIT)){
                TriggerEvent triggerEvent = invokeTriggers.get(key);
                if (triggerEvent != null) {
                    switch (triggerEvent.target) {
                    case MONITOR_STATION:
                        // The region's own UUID, major and minor are compared with the tracked
                        // station beacons and are also sent in the exit intent.
                        String uuid = beaconRegion.getUuid().toString();
                        int major = beaconRegion.getMajor();
                        int minor = beaconRegion.getMinor();

                        // 対象UUIDが存在しないもしくは、UUIDのBeacon全てが対象外の場合は退場
                        Set<BeaconInfo> stationBeaconKeys = enteredStationBeacons.keySet();
                        Boolean status;

                        // 単独ビーコンEXIT判定
                        for (BeaconInfo info : stationBeaconKeys) {
                            LogUtils.d(TAG, "[D] BeaconInfo : " + info.uuid + ":" + info.major
                                    + ":" + info.minor);
                            LogUtils.d(TAG, "[D] Compare Beacon : " + uuid + ":" + major + ":"
                                    + minor);
                            // The last clause alone makes status true whenever the UUIDs match,
                            // ignoring case, so the major and minor clauses never change the
                            // result. Every tracked beacon with the region's UUID is marked false.
                            // Putting a value for a key that is already present does not change
                            // the key set being iterated.
                            status = ((info.uuid.equalsIgnoreCase(uuid) && info.major == major && info.minor == minor) ||
                                    (info.uuid.equalsIgnoreCase(uuid) && info.major == major) ||
                                    (info.uuid.equalsIgnoreCase(uuid)));
                            if (status) {
                                LogUtils.d(TAG, "[D] EXIT Beacon : " + uuid + ":" + major
                                        + ":" + minor);
                                enteredStationBeacons.put(info, !status);
                            }
                        }

                        boolean isExistStatus = false;
                        // ORs the flags of every tracked beacon sharing the region's UUID; with no
                        // such beacon it stays false. For example, with A:1:1 true and A:1:2 false
                        // and region UUID a, the loop above sets both false, this gives false, and
                        // the region counts as exited.
                        for (BeaconInfo info : stationBeaconKeys) {
                            if (info.uuid.equalsIgnoreCase(uuid)) {
                                LogUtils.d(TAG, "[D] " + info.uuid + ":" + info.major + ":"
                                        + info.minor + ": status : " + enteredStationBeacons.get(info));
                                isExistStatus |= enteredStationBeacons.get(info);
                            }
                        }
                        if (!isExistStatus) {
                            LogUtils.d(TAG, "[D] Station領域は退場と判定");

                            // Drops one same-UUID entry and breaks at once, since iterating the
                            // key set further after removing from the map would throw
                            // ConcurrentModificationException.
                            for (BeaconInfo info : stationBeaconKeys) {
                                if (info.uuid.equalsIgnoreCase(uuid)) {
                                    enteredStationBeacons.remove(info);
                                    break;
                                }
                            }
                            LogUtils.d(TAG, "領域内ステーションビーコン情報 enteredStationBeacons：" + enteredStationBeacons.size());

                            // ステーション再検知対象かどうかを判定
                            Boolean isReSensingNotification = stationReSensingNotification( uuid, false);

                            Intent intentService = new Intent(self, BeaconIntentService.class);
                            intentService.setAction("omms.com.hamoride.EVENT_EXIT_STATION");

                            Bundle b = new Bundle();
                            // The region carries no live reading, so the exit beacon is sent with
                            // Unknown proximity and an RSSI of 0.
                            InnerBeacon n = new InnerBeacon(
                                    uuid,
                                    major,
                                    minor,
                                    InnerBeacon.convertProximity(Beacon.Proximity.Unknown),
                                    0
                            );
                            b.putParcelable("omms.com.hamoride.BEACON_KEY", n);
                            // ステーション再検知の終了フラグを設定
                            b.putBoolean("omms.com.hamoride.RE_SENSING_FLAG_KEY",isReSensingNotification);
                            intentService.putExtras(b);
                            startService(intentService);
                        } else {
                            LogUtils.d(TAG, "[D] Station領域は入場と判定");
                        }
                        break;
                    case MONITOR_UNKNOWN:
                        LogUtils.d(TAG, "[D] Exit UNKNOWN Event");
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        @Override
        public void failedMonitoringForRegion(
                BeaconLocationManager beaconLocationManager,
                BeaconRegion beaconRegion, BeaconLocationManager.Error error) {
            /* タイムアウトエラーのみ再監視実行 */
            if (-3 == error.getErrorCode()) {
                LogUtils.d(TAG, "Timeout Monitoring. Restart Monitoring.");
                // タイムアウト再監視
                Set<String> keys = monitorTarget.keySet();
                Iterator<String> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    BeaconRegion region = monitorTarget.get(key);
                    // Every stored region is restarted with its own triggers and target. Re-putting
                    // an existing key into monitorTarget changes no keys, so iterating its key set
                    // stays valid.
                    TriggerEvent event = invokeTriggers.get(key);
                    startMonitor(region, event.trigger, event.target);
                }
            }
        }

        /**
         * Sends the touch as a car-target beacon intent and then asks BeaconIntentService to stop
         * car ranging. Ranging of this region is stopped right away so later results in the same
         * session do not fire again.
         */
        private void firedBeaconTouch(BeaconRegion beaconRegion, Beacon beacon) {
            LogUtils.d(TAG, "[D] 再近接イベントを検知");
            // タッチイベントをFire
            stopRange(beaconRegion);
            Intent intentService = BackgroundBeaconService.build(self,beacon,Target.MONITOR_CAR.getId(), false);
            startService(intentService);
            Intent stopRangingIntent = new Intent(self, BeaconIntentService.class);
            stopRangingIntent.setAction("omms.com.hamoride.EVENT_STOP_RANGING_CAR");
            startService(stopRangingIntent);
        }

        @Override
        public void notifyRangeBeaconsInRegion(
                BeaconLocationManager beaconLocationManager,
                ArrayList<Beacon> beacons,
                BeaconRegion beaconRegion) {
            // An empty beacon list has no candidate to act on; returning here also keeps get(0) in
            // the station branch from seeing an empty list.
            if (beacons.isEmpty() || invokeTriggers == null){
                return;
            }
            String key = beaconRegion.getIdentifier() + TriggerEvent.POST_FIX_RANGING;
            TriggerEvent triggerEvent = invokeTriggers.get(key);
            if (triggerEvent != null){
                Integer trigger = triggerEvent.trigger;
                switch(triggerEvent.target) {
                case MONITOR_CAR:
                    // A car ranging trigger must hold Immediate or Near bits; anything else drops
                    // the whole callback.
                    if (trigger == null || (trigger & EVENT_MASK_IMM_RANGE) == 0){
                        return;
                    }
                    // Beacons are checked in the order the manager supplied them. A Far or Unknown
                    // beacon does not stop the loop, so a later Immediate beacon in the same list
                    // can still fire.
                    for (Beacon beacon: beacons) {
                        switch(beacon.getProximity()){
                        case Immediate:
                            // Immediate fires one touch and ends the callback. Near fires only
                            // while easeTouchCondition is set, and then also ends the callback.
                            firedBeaconTouch(beaconRegion, beacon);
                            return; // loop抜け
                        case Near:
                            if (easeTouchCondition){
                                LogUtils.d(TAG, "[D] タッチ動作条件緩和中");
                                firedBeaconTouch(beaconRegion, beacon);
                                return; // loop抜け
                            }
                            break;
                        case Far:
                        case Unknown:
                        default:
                            LogUtils.d(TAG, "[D] 車両ビーコン: " + beacon.getProximity());
                            break;
                        }
                    }
                    break;
                case MONITOR_STATION:
                    // Station ranging is registered with all proximity bits (0x3C), so this passes
                    // for any ranging entry created by notifyDeterminedStateForRegion.
                    if (trigger == null || (trigger & EVENT_MASK_RANGE) == 0){
                        return;
                    }
                    // 充電ステーション領域内に複数ステーションが設置されている場合、優先ステーション判定を行う
                    ArrayList<Beacon> stationRangeBeacon = sortStationListByPriority(beacons);
                    // After sorting, index 0 is the strongest Immediate or Near beacon if there is
                    // one. Otherwise it is the first beacon as supplied, which then falls to the
                    // Far or Unknown branch.
                    Beacon beacon = stationRangeBeacon.get(0);
                    switch(beacon.getProximity()){
                    case Immediate:
                    case Near:
                        // A beacon that matches no known station is not treated as an entry; it
                        // only counts down the re-sensing list as a non-detection.
                        Station stationInfo = getStation(getApplicationContext(), beacon);
                        if (stationInfo != null) {
                            // Computed before the intent is built so the entry intent carries
                            // whether this station finished a re-sensing round.
                            Boolean isReSensingNotification = stationReSensingNotification( beacon.getUuid().toString(), false);

                            // ランジング停止
                            stopRangingStation(beaconRegion);

                            Intent intentService = BackgroundBeaconService.build(self,beacon,Target.MONITOR_STATION.getId(), isReSensingNotification);
                            startService(intentService);

                            LogUtils.d(TAG, "[D] Station Name : " + stationInfo.stationName);
                            // Clears one old entry sharing this UUID before the station's beacons
                            // are written again below.
                            Set<BeaconInfo> stationBeaconKeys = enteredStationBeacons.keySet();
                            for (BeaconInfo info : stationBeaconKeys) {
                                if (info.uuid.equalsIgnoreCase(beacon.getUuid().toString())) {
                                    enteredStationBeacons.remove(info);
                                    break;
                                }
                            }
                            // Marks the beacon that was actually seen as entered and adds each
                            // other beacon of the station as not entered. A sibling already
                            // present keeps its stored value.
                            for(BeaconInfo beaconInfo : stationInfo.beacons) {
                                if (beaconInfo.uuid.equalsIgnoreCase(beacon.getUuid().toString()) &&
                                        beaconInfo.major == beacon.getMajor() &&
                                        beaconInfo.minor == beacon.getMinor()) {
                                    LogUtils.d(TAG, "[D] ENTERED : " + beaconInfo.uuid + ":" + beaconInfo.major + ":" + beaconInfo.minor);
                                    enteredStationBeacons.put(beaconInfo, true);
                                    continue;
                                }
                                Boolean stationBeakonEnterStatus = enteredStationBeacons.get(beaconInfo);
                                if (stationBeakonEnterStatus == null) {
                                    enteredStationBeacons.put(beaconInfo, false);
                                }
                            }
                        }else{
                            // A close beacon with no known station counts as a non-detection, so
                            // the completion intent may be sent.
                            stationReSensingNotification(beacon.getUuid().toString(), true);
                        }
                        break;
                    case Far:
                    case Unknown:
                    default:
                        // A Far or Unknown nearest beacon is a non-detection for re-sensing, with
                        // the completion intent allowed.
                        stationReSensingNotification(beacon.getUuid().toString(), true);
                        break;
                    }
                    break;
                default:
                    break;
                }
            }else{
                LogUtils.w(TAG, key + " is Not Found Trigger [RANGING]");
            }
        }

        @Override
        public void failedRangingBeaconsInRegion(
                BeaconLocationManager beaconLocationManager,
                BeaconRegion beaconRegion,
                BeaconLocationManager.Error error) {
            // Ranging failures are only logged; unlike monitoring, nothing is restarted.
            LogUtils.w(TAG, "Failed Ranging Beacons. "
                    + beaconRegion.getIdentifier() + " ["
                    + beaconRegion.getMajor() + ":" + beaconRegion.getMinor() + "]");
        }

        @Override
        public void notifyDeterminedStateForRegion(
                BeaconLocationManager beaconLocationManager,
                BeaconRegion.RegionState regionState,
                BeaconRegion beaconRegion) {
            LogUtils.w(TAG, "[D] Determine State for Region. "
                    + beaconRegion.getIdentifier() + " ["
                    + beaconRegion.getMajor() + ":" + beaconRegion.getMinor() + "]"
                    + ", status : " + regionState.name());
            // Every state report runs through here. Regions with no "_monitor" entry, for example
            // after stopMonitorStation, are ignored.
            String key = beaconRegion.getIdentifier() + TriggerEvent.POST_FIX_MONITOR;
            if (monitorTarget.get(key) != null){
                // Inside is handled as entry. Every other state is handled as exit.
                if (regionState.equals(BeaconRegion.RegionState.Inside)) {
                    /**
                     * ENTER処理
                     */
                    if (hasInvokeTrigger(key , EVENT_ON_ENTER)){
                        TriggerEvent triggerEvent = invokeTriggers.get(key);
                        if (triggerEvent != null) {
                            switch(triggerEvent.target) {
                            case  MONITOR_CAR:
                                // The guard makes repeated Inside reports harmless: ranging starts
                                // and EVENT_ENTER_CAR is sent only on the first one until an exit
                                // resets it.
                                if (!enteredCarBeaconRegion) {
                                    enteredCarBeaconRegion = true;
                                    // Ranging is registered with Immediate and Near bits only,
                                    // matching the mask notifyRangeBeaconsInRegion and
                                    // stopRangingCar check for the car.
                                    startRange(beaconRegion, EVENT_MASK_IMM_RANGE, Target.MONITOR_CAR);
                                    Intent intentService = new Intent(self, BeaconIntentService.class);
                                    intentService.setAction("omms.com.hamoride.EVENT_ENTER_CAR");
                                    startService(intentService);
                                }
                                break;
                            case MONITOR_STATION:
                                LogUtils.d(TAG, "Station Ranging Start: " + beaconRegion.toString());
                                // ステーションレンジングかつ再検知の場合はリストを作成
                                if ( reSensingNotificationFlag ) {
                                    // Starts a fresh list when none exists or the last round
                                    // emptied it. Then each Inside station UUID is queued, and a
                                    // UUID reported Inside twice is queued twice and needs two
                                    // countdowns.
                                    if (reSensingUuidList == null || reSensingUuidList.size() == 0) {
                                        reSensingUuidList = new ArrayList<String>();
                                    }
                                    reSensingUuidList.add( beaconRegion.getUuid().toString() );
                                    LogUtils.d(TAG, "ステーション再検知UUID：" + beaconRegion.getUuid().toString());
                                }
                                // Each Inside report restarts station ranging with all proximity
                                // bits, rewriting the "_ranging" entry.
                                startRange(beaconRegion, EVENT_MASK_RANGE, Target.MONITOR_STATION);
                                break;
                            default:
                                break;
                            }
                        } else {
                            LogUtils.w(TAG, key + " is Not Found Trigger [ENTER]");
                        }
                    }
                } else {
                    /**
                     * EXIT処理
                     */
                    if (hasInvokeTrigger(key , EVENT_ON_EXIT)){
                        TriggerEvent triggerEvent = invokeTriggers.get(key);
                        if (triggerEvent!= null) {
                            switch(triggerEvent.target) {
                            case MONITOR_CAR:
                                // Clearing the guard lets the next Inside report start car ranging
                                // and send the enter intent again. stopRangingCar also clears
                                // easeTouchCondition.
                                enteredCarBeaconRegion = false;
                                stopRangingCar();
                                Intent intentService = new Intent(self, BeaconIntentService.class);
                                intentService.setAction("omms.com.hamoride.EVENT_EXIT_CAR");
                                startService(intentService);
                                break;
                            case MONITOR_STATION:
                                LogUtils.d(TAG,"[D] fire NotifyExitRegion " + beaconRegion.toString());
                                // 退場判定
                                this.notifyExitRegion(beaconLocationManager, beaconRegion);
                                break;
                            default:
                                break;
                            }
                        } else {
                            LogUtils.w(TAG, key + " is Not Found Trigger [EXIT]");
                        }
                    }
                }
            }
        }
    }

    /**
     * 充電ステーション再検知の有無を判定し動作切り換えを行う
     *<br>
     * 1.ステーションビーコン入場/退場時：sendFlg=false / 2.ステーションビーコン未検知時：sendFlg=true
     * @return ステーション再検知が完了した場合true
     */
    private Boolean stationReSensingNotification(String notificationUuid, Boolean sendFlg) {

        // Returns true only when this call empties the pending UUID list. For a list ["A","B"],
        // passing "A" leaves ["B"] and returns false; passing "B" then empties it, clears
        // reSensingNotificationFlag and returns true.
        Boolean isEndReSensing = false;

        try {
            // ステーション再検知の有無を判定
            if (reSensingNotificationFlag) {
                // ステーション再検知対象リストよりステーション再検知対象UUIDを削除
                if (reSensingUuidList.contains(notificationUuid)){
                    // remove(Object) drops one occurrence, so a UUID queued twice needs two calls
                    // before it disappears.
                    reSensingUuidList.remove(notificationUuid);
                    LogUtils.d(TAG, "ステーション再検知終了UUID：" + notificationUuid);
                }
                // ステーション再検知対象リスト内要素数が0件の場合
                // ＝ステーション検知の全UUID再検知が終了した場合
                if (reSensingUuidList.size() == 0) {
                    LogUtils.d(TAG, "全UUIDのステーション再検知完了");
                    reSensingNotificationFlag = false;
                    isEndReSensing = true;
                    // 送信フラグがONの場合はステーション再検知終了通知を送信
                    if (sendFlg) {
                        Intent intentService = new Intent(self, BeaconIntentService.class);
                        intentService.setAction("omms.com.hamoride.EVENT_RE_SENSING_STATION");
                        startService(intentService);
                    }
                }
            }
        }catch(Exception e){
            // Any exception is logged and the method returns the value reached so far, false
            // unless the list was already found empty.
            LogUtils.printStackTrace(TAG, e);
        }
        return isEndReSensing;
    }

    /**
     * 充電ステーション領域内に複数ステーションが設置されている場合、優先ステーション判定を行う
     * 優先ステーションを入れ替え後ArrayListを返却
     *
     * @param stationRangeBeacon
     * @return sortResultBeaconList
     */
    private ArrayList<Beacon> sortStationListByPriority(ArrayList<Beacon> stationRangeBeacon) {
        // A list of zero or one beacon is returned as the same object, unchanged.
        ArrayList<Beacon> sortResultBeaconList = stationRangeBeacon;

        try {
            // 検知ステーション数が1より大きい場合、優先ステーション判定を行う
            if (stationRangeBeacon.size() > 1) {
                ArrayList<Beacon> mergedList = new ArrayList<Beacon>();
                ArrayList<Beacon> targetStationList = new ArrayList<Beacon>();
                ArrayList<Beacon> exclusionStationList = new ArrayList<Beacon>();

                LogUtils.d(TAG, "[優先度判定]検知ステーション数：" + stationRangeBeacon.size());

                // ①ステーション領域内のステーションのうち近接度Immediate/Nearのもののみを
                // 判定対象としターゲットリストに追加
                for (Beacon info : stationRangeBeacon) {
                    // Immediate and Near beacons go first, and all others keep their original
                    // order after them. For example, [Far -50, Near -70, Immediate -60] becomes
                    // [Immediate -60, Near -70, Far -50].
                    switch (info.getProximity()) {
                        case Immediate:
                        case Near:
                            targetStationList.add(info);
                            LogUtils.d(TAG, "[優先度判定]入場ステーション対象リストに追加 major：" + info.getMajor() + ", rssi：" + info.getRssi());
                            break;
                        default:
                            exclusionStationList.add(info);
                            LogUtils.d(TAG, "[優先度判定]入場ステーション対象外リストに追加 major：" + info.getMajor() + ", 近接度：" + info.getProximity().toString() + ", rssi：" + info.getRssi());
                            break;
                    }
                }

                // ②判定対象リストのステーション数が2以上の場合は電波強度の高い順に並べ替える
                if (targetStationList.size() > 1) {
                    Collections.sort(targetStationList, new Comparator<Beacon>() {
                        public int compare(Beacon o1, Beacon o2) {
                            // Sorts by RSSI, highest first. For -60 and -75 the result is -75 -
                            // (-60) = -15, which puts -60 first, so the stronger signal leads.
                            return o2.getRssi() - o1.getRssi();
                        }
                    });
                }

                // ソート済みリストとソート対象外のリストを結合
                mergedList.addAll(targetStationList);
                mergedList.addAll(exclusionStationList);
                sortResultBeaconList = mergedList;
            }
        }catch(Exception e){
            LogUtils.printStackTrace(TAG, e);
        }
        return sortResultBeaconList;
    }

    /**
     * ビーコンIDを元に充電ステーションを取得
     * 
     * @return Station 該当なしの場合null
     */
    private static Station getStation(Context context, Beacon beacon) {
        Station result = null;

        // Linear search over every station and its beacons. UUIDs match ignoring case, and major
        // and minor must be equal.
        HashMap<String, Station> stationMap = AppModel.getAllStationMap(context);
        Set<String> idSets = stationMap.keySet();

        boolean loopEnd = false;
        // loopEnd stops both loops at the first match. If two stations list the same beacon, which
        // one is found depends on HashMap iteration order.
        for (Iterator<String> iterator = idSets.iterator(); iterator.hasNext() && !loopEnd;) {
            String stationId = iterator.next();
            Station station = stationMap.get(stationId);
            if (station == null) {
                continue;
            }
            Iterator<BeaconInfo> it = station.beacons.iterator();
            while (it.hasNext() && !loopEnd) {
                boolean isUuidMach, isMajorMach, isMinorMach;
                BeaconInfo info = it.next();
                isUuidMach = (beacon.getUuid().toString().compareToIgnoreCase(info.uuid) == 0);
                isMajorMach = beacon.getMajor() == info.major;
                isMinorMach = beacon.getMinor() == info.minor;
                if (isUuidMach && isMajorMach && isMinorMach ) {
                    result = station;
                    loopEnd = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * インテントオブジェクトを作成
     * 
     * @param context
     * @param target Intent送信先の情報
     * @param beacon 検知したビーコン
     * @param isReSensingNotification <code>Boolean</code> ステーション再検知完了判定
     * @return Intentオブジェクト
     */
    private static Intent build(Context context, Beacon beacon, int target, Boolean isReSensingNotification) {
        // Packs the detected beacon, converted proximity and RSSI, the target id (0 for station, 1
        // for car) and the re-sensing result into one bundle for BeaconIntentService.
        Intent intentService = new Intent(context, BeaconIntentService.class);
        Bundle bundle = new Bundle();
        InnerBeacon n = new InnerBeacon(beacon.getUuid().toString(), beacon.getMajor(), beacon.getMinor(),
                InnerBeacon.convertProximity(beacon.getProximity()), beacon.getRssi());
        bundle.putInt("omms.com.hamoride.BEACON_TARGET", target);
        bundle.putParcelable("omms.com.hamoride.BEACON_KEY", n);
        // ステーション再検知対象/対象外に関わらずフラグ設定
        bundle.putBoolean("omms.com.hamoride.RE_SENSING_FLAG_KEY",isReSensingNotification);
        intentService.putExtras(bundle);
        return intentService;
    }
}
