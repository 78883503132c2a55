/*
 * Registers the Firebase token with the server in the background through
 * ServiceManager.registToken, then decides success from the response and hands it to the listener
 * on the main thread. A response that passes check() succeeds when the first "detail" element's
 * regist_result_code is 0. Code 7 also counts as success but clears firebaseData.loginZoneId. Any
 * other code, a failed check() or a JSON parsing error is reported as failure. The listener is
 * called from finally, with the possibly modified firebaseData.
 */
package omms.com.hamoride.firebase;

import android.content.Context;
import android.os.AsyncTask;

import omms.com.hamoride.entity.Firebase;
import omms.com.hamoride.service.ServiceManager;
import omms.com.hamoride.service.ServiceResponse;
import omms.com.hamoride.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Firebaseユーザー有効確認処理タスククラス
 */
public class FirebaseValidateUserTask extends AsyncTask<String, ServiceResponse, ServiceResponse> {

    private static final String TAG = FirebaseValidateUserTask.class.getSimpleName();

    private FirebaseValidateUserTaskListener listener;
    private Context context;
    private Firebase firebaseData;

    /**
     * コンストラクタ
     * @param context 画面情報
     * @param firebaseData Firebaseデータ
     */
    public FirebaseValidateUserTask(FirebaseValidateUserTaskListener listener, Context context, Firebase firebaseData) {
        this.listener = listener;
        this.context = context;
        this.firebaseData = firebaseData;
    }

    @Override
    protected ServiceResponse doInBackground(String... params) {
        // Uses the constructor's context and firebaseData; the execute() parameters are not read.
        return ServiceManager.registToken(context, firebaseData);
    }

    @Override
    protected void onPostExecute(ServiceResponse serviceResponse) {
        // True is kept only when the response passes check() and the result code is 0 or 7; every
        // other outcome sets it to false.
        Boolean success = true;
        try {
            JSONObject json = serviceResponse.json;
            if (serviceResponse.check()) {
                // Requires a "detail" array with at least one object; a missing key or empty array
                // throws JSONException and is reported as failure.
                JSONArray array = json.getJSONArray("detail");
                JSONObject object = array.getJSONObject(0);
                if (object.getInt("regist_result_code") != 0) {
                    // 結果コード7の場合はログインゾーンIDをクリアし、成功扱いとする
                    if (object.getInt("regist_result_code") == 7) {
                        // Changes the caller's own Firebase object, so the listener sees the
                        // cleared zone ID.
                        firebaseData.loginZoneId = "";
                    } else {
                        success = false;
                    }
                }
            } else {
                success = false;
            }
        } catch (JSONException e) {
            LogUtils.printStackTrace(TAG, e);
            success = false;
        } finally {
            listener.onPostExecute(firebaseData, context, success);
        }
    }

    /**
     * Firebaseユーザー有効確認処理タスクのインターフェース
     */
    public interface FirebaseValidateUserTaskListener {
        /**
         * 呼び出し共通完了処理
         * @param firebaseData Firebaseデータ
         * @param context 画面情報
         * @param success 成功の有無
         */
        void onPostExecute(Firebase firebaseData, Context context, Boolean success);
    }

}
