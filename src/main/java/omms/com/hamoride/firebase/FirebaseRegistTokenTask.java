/*
 * Registers one zone's fetched device token for that zone's user list through ServiceManager in
 * the background, then applies each user's outcome to stored state. Users the server accepted are
 * added to the zone. If at least one was accepted, the new token is saved as the zone's token.
 * Rejected users are passed to deleteUserId. The listener is called on every path, so the manager
 * can count this zone's chain as finished.
 */
package omms.com.hamoride.firebase;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import omms.com.hamoride.entity.Firebase;
import omms.com.hamoride.service.ServiceManager;
import omms.com.hamoride.service.ServiceResponse;
import omms.com.hamoride.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseRegistTokenTask extends AsyncTask<String, ServiceResponse, ServiceResponse> {

    /**
     * ログ出力用のタグ属性
     */
    private static final String TAG = FirebaseRegistTokenTask.class.getSimpleName();

    /**
     * Firebaseデバイストークン関連のリスナー
     */
    private FirebaseRegistTokenTaskListener listener;
    public interface FirebaseRegistTokenTaskListener {
        public abstract void onPostExecute();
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
     * FirebaseRegistTokenTaskのコンストラクタ
     * @param listener FirebaseRegistTokenTaskListener
     * @param context コンテキスト
     * @param firebaseData Firebaseのデータ
     */
    public FirebaseRegistTokenTask(FirebaseRegistTokenTaskListener listener, Context context, Firebase firebaseData) {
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
        // firebaseData carries the zone, sender ID, user list and tokens filled in by the manager
        // and by FirebaseGetTokenTask.
        return ServiceManager.registToken(this.context, this.firebaseData);
    }

    /**
     * 後処理の実行
     * @param result 処理結果判定
     */
    @Override
    protected void onPostExecute(ServiceResponse result) {
        try {
            JSONObject json = result.json;
            // When check() fails, no stored state changes, and the zone keeps its old token and
            // users.
            if (result.check()) {

                // 登録成功リスト
                List<String> addList = new ArrayList<>();

                // 登録失敗リスト
                List<String> deleteList = new ArrayList<>();

                // Each detail entry reports one user: code 0 means registered and any other code
                // means rejected. Example: codes [0, 3] for users u1 and u2 add u1 and delete u2.
                JSONArray detail = json.getJSONArray("detail");

                for (int i = 0; i < detail.length(); i++) {
                    JSONObject registResult = detail.getJSONObject(i);

                    if (registResult.getInt("regist_result_code") == 0) {
                        addList.add(registResult.getString("user_id"));
                    } else {
                        deleteList.add(registResult.getString("user_id"));
                    }
                }

                // ユーザID情報を更新する
                this.updateUserIdInfo(this.context, addList, deleteList);
            }
        } catch (JSONException e) {
            // Only JSON errors are caught here. The finally block still reports completion if
            // anything else is thrown.
            LogUtils.printStackTrace(TAG, e);
        } finally {
            // Runs on every path, including exceptions, so the manager's counter drops for this
            // zone.
            this.listener.onPostExecute();
        }
    }

    /**
     * 登録結果に応じてユーザID情報を追加・削除する
     * @param registSuccessList 登録に成功したUserID
     * @param registErrorList 登録に失敗したUserID
     */
    private void updateUserIdInfo(Context context, List<String> registSuccessList, List<String> registErrorList) {
        // An exception part-way through is only logged, and the updates already made stay in
        // place.
        try {
            // The token is saved only after at least one user is registered. A fully rejected
            // attempt leaves the old token stored, so the next sync sees a mismatch and tries
            // again.
            if (registSuccessList != null && registSuccessList.size() > 0) {
                for (int i = 0; i < registSuccessList.size(); i++) {
                    FirebaseUtils.addUserId(context, this.firebaseData.zoneId, registSuccessList.get(i));
                }

                // 登録成功時にトークンを更新する
                FirebaseUtils.addDeviceToken(context, this.firebaseData.zoneId, this.firebaseData.newToken);
            }

            // Each rejected ID is passed to deleteUserId for this zone, one at a time.
            if (registErrorList != null && registErrorList.size() > 0) {
                for (int i = 0; i < registErrorList.size(); i++) {
                    FirebaseUtils.deleteUserId(context, this.firebaseData.zoneId, registErrorList.get(i));
                }
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
    }
}
