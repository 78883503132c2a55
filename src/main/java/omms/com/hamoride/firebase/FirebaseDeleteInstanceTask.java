/*
 * Deletes one zone's Firebase instance through ServiceManager on a background thread. Back on the
 * main thread, it removes that zone's stored settings unless it is the zone the user is logged
 * into. The listener is called after success and after failure, so the manager can count this
 * chain as finished.
 */
package omms.com.hamoride.firebase;

import android.content.Context;
import android.os.AsyncTask;

import omms.com.hamoride.entity.Firebase;
import omms.com.hamoride.service.ServiceManager;
import omms.com.hamoride.service.ServiceResponse;
import omms.com.hamoride.utils.LogUtils;

public class FirebaseDeleteInstanceTask extends AsyncTask<String, ServiceResponse, ServiceResponse> {

    /**
     * ログ出力用のタグ属性
     */
    private static final String TAG = FirebaseDeleteInstanceTask.class.getSimpleName();

    /**
     * Firebaseデバイストークン関連のリスナー
     */
    private FirebaseDeleteInstanceTaskListener listener;
    public interface FirebaseDeleteInstanceTaskListener {
        public abstract void onPostExecute(Context context);
    }

    /**
     * FCMを実行する際に利用したコンテキスト
     */
    private Context context;

    /**
     * Firebaseのデータ
     */
    private Firebase firebaseData;


    /**
     * FirebaseDeleteInstanceTaskのコンストラクタ
     * @param listener FirebaseDeleteInstanceTaskListener
     * @param context コンテキスト
     * @param firebaseData Firebaseのデータ
     */
    public FirebaseDeleteInstanceTask(FirebaseDeleteInstanceTaskListener listener, Context context, Firebase firebaseData) {
        this.listener = listener;
        this.context = context;
        this.firebaseData = firebaseData;
    }

    /**
     * バックグランドでの処理実装
     * @param params 任意のパラメータ
     * @return 処理結果判定
     */
    @Override
    protected ServiceResponse doInBackground(String... params) {
        // Only the sender ID goes to the service call; the rest of firebaseData is used afterwards
        // in onPostExecute.
        return ServiceManager.deleteInstance(this.firebaseData.senderId);
    }

    /**
     * 後処理の実行
     * @param result 処理結果判定
     */
    @Override
    protected void onPostExecute(ServiceResponse result) {
        if (result.exception == null) {
            // The login zone's stored entry is kept. Any other zone is removed, so
            // updateDeviceToken, which reads the stored zones again, no longer visits it.
            if (!this.firebaseData.loginZoneId.equals(this.firebaseData.zoneId)) {
                FirebaseUtils.deleteZoneInfo(context, this.firebaseData.zoneId);
            }
        } else {
            LogUtils.d(TAG, "Firebaseインスタンス削除失敗：" + result.exception);
        }

        // Reached on both branches, so the manager's outstanding-chain count drops by one.
        this.listener.onPostExecute(this.context);
    }
}
