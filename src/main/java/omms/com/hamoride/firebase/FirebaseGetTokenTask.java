/*
 * Fetches the current device token for one zone in the background and decides whether that zone
 * must be registered again. It records the stored token and the fetched token on the shared
 * Firebase object. It then calls the listener with the context when the tokens differ or any
 * listed user is not in state 1. Otherwise it passes a null context, which also happens on a
 * failed request or any exception. The manager reads a non-null context as the signal to start
 * FirebaseRegistTokenTask.
 */
package omms.com.hamoride.firebase;

import android.content.Context;
import android.os.AsyncTask;

import omms.com.hamoride.entity.Firebase;
import omms.com.hamoride.service.ServiceManager;
import omms.com.hamoride.service.ServiceResponse;
import omms.com.hamoride.utils.LogUtils;

public class FirebaseGetTokenTask extends AsyncTask<String, ServiceResponse, ServiceResponse> {

    /**
     * ログ出力用のタグ属性
     */
    private static final String TAG = FirebaseGetTokenTask.class.getSimpleName();

    /**
     * Firebaseデバイストークン関連のリスナー
     */
    private FirebaseGetTokenTaskListener listener;
    public interface FirebaseGetTokenTaskListener {
        public abstract void onPostExecute(Firebase firebaseData, Context context);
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
     * FirebaseGetTokenTaskのコンストラクタ
     * @param listener FirebaseGetTokenTaskListener
     * @param context コンテキスト
     * @param firebaseData Firebaseのデータ
     */
    public FirebaseGetTokenTask(FirebaseGetTokenTaskListener listener, Context context, Firebase firebaseData) {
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
        return ServiceManager.getToken(this.firebaseData);
    }

    /**
     * 後処理の実行
     * @param result 処理結果判定
     */
    @Override
    protected void onPostExecute(ServiceResponse result) {
        try {
            if (result.exception == null) {
                // 現在のトークンを取得
                String oldToken = FirebaseUtils.getKeyValue(context, this.firebaseData.zoneId, "token");
                // The fetched token comes back in the response message.
                String newToken = result.message;

                // Both tokens are kept on firebaseData so that the registration task can later
                // save newToken once a user is registered.
                this.firebaseData.oldToken = oldToken;
                this.firebaseData.newToken = newToken;

                // １．現在保持しているトークンと、取得したトークンが一致しない場合
                // ２．現在保持しているユーザIDリストのうち、１件でも登録に失敗しているユーザIDがある場合
                if (!oldToken.equals(newToken)) {
                    this.listener.onPostExecute(this.firebaseData, this.context);
                    return;
                } else {
                    // A single user whose stored state is not 1 is enough to register the whole
                    // list. If every state is 1, the loop falls through to the null-context call.
                    for (int i = 0; i < this.firebaseData.userIdList.size(); i++) {
                        if (FirebaseUtils.getUserIdState(context, this.firebaseData.zoneId,
                                this.firebaseData.userIdList.get(i)) != 1) {
                            this.listener.onPostExecute(this.firebaseData, this.context);
                            return;
                        }
                    }
                }
            }

            // A null context tells the manager that nothing needs registering, so it only counts
            // this zone as done.
            this.listener.onPostExecute(this.firebaseData, null);
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
            this.listener.onPostExecute(this.firebaseData, null);
        }
    }
}
