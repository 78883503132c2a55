/*
 * Keeps the app bound to BackgroundBeaconService whenever Bluetooth can be used, and rebinds or
 * unbinds as the adapter turns on and off. onCreate makes the first bind attempt and then
 * registers a receiver for adapter state changes. bindBackgroundService checks, in order, that an
 * adapter exists, that it is enabled and that BLE is supported; on the first failed check it sends
 * the reason to BeaconIntentService as the intent action and returns without binding. The bound
 * flag is shared by these paths, and the service reference is only set once the connection
 * callback arrives.
 */
package omms.com.hamoride.beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;

import omms.com.hamoride.BaseApplication;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.utils.LogUtils;

/**
 * ビーコン管理基底クラス.
 */
public class BeaconApplication extends BaseApplication {
    public static final String TAG = BeaconApplication.class.getName();
    /**
     * Set in onServiceConnected and cleared on disconnect or when Bluetooth turns off, so it stays
     * null between the bind request and the connection.
     */
    private BackgroundBeaconService backgroundBeaconService;
    /**
     * Becomes true when bindService is requested, not when the connection completes; the receiver
     * and rebindBackgroundService test it to avoid a second bind.
     */
    private boolean bound = false;
    /**
     * Action strings that tell BeaconIntentService why binding was skipped; BLUETOOTH_STATE_ON is
     * instead broadcast locally once the service connects.
     */
    public static class BluetoothSupport {
        // ビーコン対応端末じゃない
        public static final String NOT_SUPPORT = "omms.com.hamoride.beacon.NOT_SUPPORT";
        // bluetoothが無効
        public static final String DISABLE = "omms.com.hamoride.beacon.DISABLE";
        // bluetoothがOn状態
        public static final String BLUETOOTH_STATE_ON = "omms.com.hamoride.beacon.STATE_ON";
        // ble非対応
        public static final String NOT_SUPPORT_LE = "omms.com.hamoride.beacon.NOT_SUPPORT_LE";
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // 管理サービスを取得、処理を開始
            backgroundBeaconService = ((BackgroundBeaconService.BeaconBinder)service).getService();
            // Broadcasting only after the binder arrives means listeners that react to this
            // message already get a non-null getBackgroundBeaconService.
            BeaconBroadcastReceiver.sendBroadcastIntent(getBaseContext(), BluetoothSupport.BLUETOOTH_STATE_ON);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            backgroundBeaconService = null;
        }
    };
    private BroadcastReceiver bluetoothEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                 // A missing state extra defaults to STATE_OFF, so such an intent takes the unbind
                 // path.
                 final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        LogUtils.d(TAG, "Bluetoothが" + "OFF");
                        // Checking bound keeps unbindService from being called on a connection
                        // that is not registered.
                        if (serviceConnection != null && bound) {
                            unbindService(serviceConnection);
                            bound = false;
                            // A deliberate unbind does not trigger onServiceDisconnected, so the
                            // reference is cleared here instead.
                            backgroundBeaconService = null;
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        LogUtils.d(TAG, "Bluetoothを" + "OFF" + "にしている最中");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        LogUtils.d(TAG, "Bluetoothが" + "ON");
                        // bindBackgroundService can still decline, for example when BLE is
                        // missing, and then leaves bound false, so every later ON event tries
                        // again.
                        if (!bound) {
                            bindBackgroundService();
                            LogUtils.d(TAG, "サービスを再起動しました");
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        LogUtils.d(TAG, "Bluetoothを" + "ON" + "にしている最中");
                        break;
                }

            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // バックグラウンドでビーコン監視を開始
        bindBackgroundService();
        // bluetoothの状態変化を検知して、変化があった場合にbackgroundBeaconServiceサービスの再起動を行う
        registerReceiver(bluetoothEventReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * バックグラウンドサービスbindメソッド
     */
    public void bindBackgroundService() {
        // getDefaultAdapter returns null on a device without Bluetooth, which is the first case
        // handled below.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            LogUtils.d(TAG, "This Device is Not Support Bluetooth");
            // ビーコン非対応端末
            Intent intent = new Intent(this, BeaconIntentService.class);
            intent.setAction(BluetoothSupport.NOT_SUPPORT);
            startService(intent);
            return;
        } else if (!bluetoothAdapter.isEnabled()) {
            LogUtils.d(TAG, "Bluetooth is disabled");
            // ビーコン無効タイミング
            Intent intent = new Intent(this, BeaconIntentService.class);
            intent.setAction(BluetoothSupport.DISABLE);
            startService(intent);
            return;
        } else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            LogUtils.d(TAG, "This Device is not support Bluetooth LE");
            // ビーコン非LE対応端末
            Intent intent = new Intent(this, BeaconIntentService.class);
            intent.setAction(BluetoothSupport.NOT_SUPPORT_LE);
            startService(intent);
            return;
        }
        // Bluetooth状態を正常に設定します
        AppModel.setBluetoothStatus(this, 0);

        // あとはサービスを開始
        bindService(new Intent(BeaconApplication.this, BackgroundBeaconService.class),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        );
        // Set right after the request, before onServiceConnected, so an ON event arriving in
        // between does not bind twice.
        bound = true;

        LogUtils.d(TAG, "Start Application and Binding Service");
    }

    /**
     * バックグラウンドサービスbindメソッド(既にbindされていればスキップします)
     */
    public void rebindBackgroundService() {
        if (!bound) {
            bindBackgroundService();
        }
    }

    /**
     * Unbinds, clears the flag and then unregisters the receiver, so no later state event can
     * rebind after teardown.
     */
    @Override
    public void onTerminate() {
        // アプリケーション終了時にビーコン監視を停止
        unbindService(serviceConnection);
        bound = false;
        // bluetoothイベントレシーバーを削除
        unregisterReceiver(bluetoothEventReceiver);
        super.onTerminate();

        LogUtils.d(TAG, "Stop Application and Binding Service");
    }

    /**
     * バックグラウンドビーコンサービスを取得します。<br>
     * BeaconApplication beaconApp = (BeaconApplication)getApplication();<br>
     * BackgroundBeaconService backgroundBeaconService = beaconApp.getBackgroundBeaconService();<br>
     * @return backgroundBeaconService
     */
    public BackgroundBeaconService getBackgroundBeaconService() {
        // Returns null before the connection completes or after Bluetooth was turned off, so
        // callers have to check.
        return backgroundBeaconService;
    }
}
