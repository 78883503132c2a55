/*
 * Checks in the background whether a Firebase device token is still accepted, by calling
 * ServiceManager.getInstaceInfo with the given Firebase data, then turns the HTTP result into a
 * yes/no for the listener on the main thread. Only a 404 whose JSON body has an "error" field
 * marks the token invalid; any other non-200 status is logged and the token is still reported as
 * valid. The listener is called from a finally block, so it gets a result even when reading the
 * response throws.
 */
package omms.com.hamoride.firebase;

import android.content.Context;
import android.os.AsyncTask;

import omms.com.hamoride.entity.Firebase;
import omms.com.hamoride.service.ServiceManager;
import omms.com.hamoride.service.ServiceResponse;
import omms.com.hamoride.utils.LogUtils;

import org.json.JSONObject;

/**
 * Firebaseデバイストークン有効確認処理タスククラス
 */
public class FirebaseValidateTokenTask extends AsyncTask<String, ServiceResponse, ServiceResponse> {

    private static final String TAG = FirebaseValidateTokenTask.class.getSimpleName();

    private FirebaseValidateTokenTaskListener listener;
    private Context context;
    private Firebase firebaseData;

    /**
     * コンストラクタ
     * @param context 画面情報
     * @param firebaseData Firebaseデータ
     */
    public FirebaseValidateTokenTask(FirebaseValidateTokenTaskListener listener, Context context, Firebase firebaseData) {
        this.listener = listener;
        this.context = context;
        this.firebaseData = firebaseData;
    }

    @Override
    protected ServiceResponse doInBackground(String... params) {
        // Runs off the main thread; the execute() parameters are ignored, and everything comes
        // from the constructor's firebaseData.
        return ServiceManager.getInstaceInfo(firebaseData);
    }

    @Override
    protected void onPostExecute(ServiceResponse serviceResponse) {
        // Starts as valid so that network or server failures other than the 404 case never make
        // the caller discard a token; an exception while reading the response also leaves it true.
        Boolean validToken = true;
        try {
            int statusCode = serviceResponse.statusCode;
            if (statusCode != 200) {
                JSONObject json = serviceResponse.json;
                // ステータスコード404でエラー情報がある場合はトークン無効、それ以外はエラーログのみ
                if (statusCode == 404 && json != null && json.has("error")) {
                    validToken = false;
                } else {
                    LogUtils.e(TAG, "デバイストークン有効確認処理失敗 ステータスコード：" + serviceResponse.statusCode);
                }
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        } finally {
            // 呼び出し共通完了処理
            listener.onPostExecute(firebaseData, context, validToken);
        }
    }

    /**
     * Receives the same firebaseData and context passed to the constructor, together with the
     * verdict.
     */
    public interface FirebaseValidateTokenTaskListener {
        /**
         * 呼び出し共通完了処理
         * @param firebaseData Firebaseデータ
         * @param context 画面情報
         * @param validToken トークンの有効有無
         */
        void onPostExecute(Firebase firebaseData, Context context, Boolean validToken);
    }

}
