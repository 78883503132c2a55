/*
 * Carries string messages inside the app process over one private action through
 * LocalBroadcastManager. The static sendBroadcastIntent puts the message in an extra and sends it.
 * Each instance registers itself in its constructor and passes every received message to its
 * listener. Messages that arrive before a listener is set are dropped, and an instance keeps
 * receiving until destroy unregisters it.
 */
package omms.com.hamoride.beacon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import omms.com.hamoride.utils.LogUtils;

/**
 * ビーコンサービス用ブロードキャストレシーバーBase
 */
public class BeaconBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = BeaconBroadcastReceiver.class.getSimpleName();

    /**
     * サービスを判別するためのキー
     */
    private static final String ACTION_KEY = TAG + "_ACTION";

    /**
     * Intentに格納するメッセージのキー
     */
    private static final String EXTRA_KEY = "message";

    /**
     * コンテキスト
     */
    private Context context;

    /**
     * レシーバー登録用
     */
    private IntentFilter intentFilter;

    /**
     * ビーコンレシーバーイベントリスナー
     */
    private OnBeaconBroadcastReceiverListener beaconBroadcastReceiverListener;

    /**
     * コンストラクタ（Context）
     */
    public BeaconBroadcastReceiver(Context context) {
        this.context = context;
        this.intentFilter = new IntentFilter();
        this.intentFilter.addAction(ACTION_KEY);
        // Registering in the constructor starts delivery at once, even before
        // setOnBeaconBroadcastReceiverListener is called.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this, intentFilter);
    }

    /**
     * reception onReceive
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.d(TAG, "onReceive()");
        // The message is read from the same EXTRA_KEY that sendBroadcastIntent writes.
        String message = intent.getExtras().getString(EXTRA_KEY);
        // Without a listener the message is simply discarded.
        if(beaconBroadcastReceiverListener != null){
            beaconBroadcastReceiverListener.onReceive(message);
        }
    }

    /**
     * ビーコンレシーバースナーを設定
     * @param listener listener
     */
    public void setOnBeaconBroadcastReceiverListener(OnBeaconBroadcastReceiverListener listener){
        this.beaconBroadcastReceiverListener = listener;
    }

    /**
     * ビーコンイベントリスナー
     */
    public interface OnBeaconBroadcastReceiverListener{
        public void onReceive(String message);
    }

    /**
     * ブロードキャストインテント送信
     * @param context context
     * @param message message
     */
    public static void sendBroadcastIntent(Context context, String message) {
        LogUtils.d(TAG, "sendBroadcastIntent()");

        LogUtils.d(TAG, "message=" + message);

        final Intent intent2 = new Intent();
        intent2.putExtra(EXTRA_KEY, message);
        intent2.setAction(ACTION_KEY);
        // The local broadcast only reaches receivers registered through LocalBroadcastManager in
        // this process, and it is delivered asynchronously.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
    }

    /**
     * ブロードキャスト停止
     */
    public void destroy() {
        // After this the instance gets no more messages; the listener reference is kept.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

}
