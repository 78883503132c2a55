/*
 * Keeps per-zone Firebase settings stored through FirebaseUtils, creates one named FirebaseApp per
 * sender ID, and runs an asynchronous two-phase token sync across the stored zones. initialize
 * records the login zone's settings. syncFirebase then validates each zone's stored token; an
 * invalid token leads to user validation and instance deletion for the login zone, or straight to
 * deletion for other zones. Once every validation chain has finished, updateDeviceToken fetches a
 * token per zone and registers it where needed. mProcessCount counts the chains still running in
 * the current phase, and isFirebaseTask is cleared when the last chain of phase two ends or a step
 * fails.
 */
package omms.com.hamoride.firebase;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.util.ArrayList;
import java.util.Iterator;

import omms.com.hamoride.entity.Firebase;
import omms.com.hamoride.entity.User;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Firebase関連のマネージャクラス
 */
public class FirebaseManager {

    /**
     * ログ出力用のタグ属性
     */
    private static final String TAG = FirebaseManager.class.getSimpleName();

    /**
     * Firebaseタスク実行判定フラグ
     */
    public static Boolean isFirebaseTask = false;

    /**
     * Firebase関連のタスク実行カウント
     */
    private int mProcessCount = 0;

    /**
     * FirebaseValidateTokenTaskListenerオブジェクト
     */
    private FirebaseValidateTokenTask.FirebaseValidateTokenTaskListener validateTokenTaskListener =
            new FirebaseValidateTokenTask.FirebaseValidateTokenTaskListener() {
                // Ends or extends one phase-one chain. A valid token finishes the chain at once.
                // An invalid token hands off to further tasks whose listeners end in
                // commonAfterTaskProcess, so each zone counted in validateDeviceToken is
                // decremented once.
                @Override
                public void onPostExecute(Firebase firebaseData, Context context, Boolean isTokenValid) {

                    if (!isTokenValid) {
                        if (firebaseData.loginZoneId.equals(firebaseData.zoneId)) {
                            // For the login zone, the user list is replaced with only the
                            // logged-in user. The zone's stored token, which
                            // setFirebaseDataValidateToken put in newToken, is copied to oldToken
                            // before user validation.
                            firebaseData.userIdList = new ArrayList<>();
                            firebaseData.userIdList.add(firebaseData.loginUserId);

                            // 現在のトークンを保持
                            firebaseData.oldToken = firebaseData.newToken;

                            new FirebaseValidateUserTask(validateUserTaskListener, context, firebaseData).execute();

                        } else {
                            // Any other zone with an invalid token is deleted without user
                            // validation, and the delete task removes its stored entry.
                            new FirebaseDeleteInstanceTask(deleteInstanceTaskListener, context, firebaseData).execute();
                        }
                    } else {
                        commonAfterTaskProcess(context);
                    }
                }
            };

    /**
     * FirebaseValidateUserTaskListenerオブジェクト
     */
    private FirebaseValidateUserTask.FirebaseValidateUserTaskListener validateUserTaskListener =
            new FirebaseValidateUserTask.FirebaseValidateUserTaskListener() {
                // A failed user validation ends the chain without deleting the instance. A
                // successful one goes on to deletion, whose listener ends the chain.
                @Override
                public void onPostExecute(Firebase firebaseData, Context context, Boolean isSuccess) {
                    if (isSuccess) {
                        new FirebaseDeleteInstanceTask(deleteInstanceTaskListener, context, firebaseData).execute();
                    } else {
                        commonAfterTaskProcess(context);
                    }
                }
            };

    /**
     * FirebaseDeleteInstanceTaskListenerオブジェクト
     */
    private FirebaseDeleteInstanceTask.FirebaseDeleteInstanceTaskListener deleteInstanceTaskListener =
            new FirebaseDeleteInstanceTask.FirebaseDeleteInstanceTaskListener() {
                @Override
                public void onPostExecute(Context context) {
                    // This is the last link of every chain that reaches instance deletion.
                    commonAfterTaskProcess(context);
                }
            };

    /**
     * FirebaseGetTokenTaskListenerオブジェクト
     */
    private FirebaseGetTokenTask.FirebaseGetTokenTaskListener getTokenTaskListener =
            new FirebaseGetTokenTask.FirebaseGetTokenTaskListener() {
                @Override
                public void onPostExecute(Firebase firebaseData, Context context) {
                    // A non-null context means FirebaseGetTokenTask found something to register,
                    // so registration starts with the same data, and its listener does the
                    // decrement. A null context ends this zone's chain here.
                    if (context != null) {
                        FirebaseRegistTokenTask rt = new FirebaseRegistTokenTask(registTokenTaskListener, context, firebaseData);
                        rt.execute();
                    } else  {
                        mProcessCount--;
                        // When the last outstanding zone of phase two finishes, the sync is over
                        // and the flag is cleared. The registration listener below applies the
                        // same rule.
                        if (mProcessCount == 0) {
                            FirebaseManager.isFirebaseTask = false;
                        }
                    }
                }
            };

    /**
     * FirebaseRegistTokenTaskListenerオブジェクト
     */
    private FirebaseRegistTokenTask.FirebaseRegistTokenTaskListener registTokenTaskListener =
            new FirebaseRegistTokenTask.FirebaseRegistTokenTaskListener() {
                @Override
                public void onPostExecute() {
                    // Each registration ends one phase-two chain whatever its outcome, because the
                    // task calls this listener from a finally block.
                    mProcessCount--;
                    if (mProcessCount == 0) {
                        FirebaseManager.isFirebaseTask = false;
                    }
                }
            };

    /**
     * Firebaseインスタンスを生成する
     * @param context コンテキスト
     * @param zoneObject 対象のゾーン設定情報
     */
    private void makeInstance(Context context, JSONObject zoneObject) {
        // A missing key in the zone object throws an exception, which is only logged, so no
        // instance is created for that zone and the caller carries on.
        try {
            String senderId = zoneObject.getString("sender_id");

            // アプリ毎のFirebaseインスタンスが生成されていない場合
            if (!this.exists(senderId)) {
                String apikey = zoneObject.getString("api_key");
                String applicationId = zoneObject.getString("application_id");
                String databaseUrl = zoneObject.getString("database_url");
                String storageBucket = zoneObject.getString("storage_bucket");

                FirebaseOptions firebaseOptions = setFirebaseOptions(apikey,
                        applicationId, databaseUrl, senderId, storageBucket);

                // The app is named after the sender ID, which is the name exists checks for, so
                // each sender ID is initialized only once.
                setNewFirebaseInstance(context, firebaseOptions);
            }

        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
    }

    /**
     * アプリ毎に生成したFirebaseインスタンスが存在するかどうかを確認する
     * @param sender_id 送信先のSenderID
     * @return true / false
     */
    public static boolean exists(String sender_id) {
        boolean isExists = true;
        try {
            // FirebaseApp.getInstance throws when no app of that name has been initialized. Any
            // exception here is read as "does not exist".
            FirebaseApp.getInstance(sender_id);
        } catch (Exception e) {
            isExists = false;
            LogUtils.d(TAG, "Firebaseインスタンスが生成されていない");
        }
        return isExists;
    }

    /**
     * アプリ毎に生成するFirebaseOptionsを作成する
     * @param api_key API_KEY
     * @param applicationId applicationId
     * @param databaseUrl FirebaseのデータベースURL
     * @param gcmSenderId gcmSenderId
     * @param storageBucket storageBucket
     * @return FirebaseOptions
     */
    public static FirebaseOptions setFirebaseOptions(String api_key, String applicationId
            , String databaseUrl, String gcmSenderId, String storageBucket) {
        FirebaseOptions fOptions = new FirebaseOptions.Builder()
                .setApiKey(api_key)
                .setApplicationId(applicationId)
                .setDatabaseUrl(databaseUrl)
                .setGcmSenderId(gcmSenderId)
                .setStorageBucket(storageBucket)
                .build();

        return fOptions;
    }

    /**
     * 新しくFirebaseインスタンスを作成する
     * @param context コンテキスト
     * @param fOptions アプリ毎に生成するFirebaseOptions
     * @return FirebaseApp
     */
    public static FirebaseApp setNewFirebaseInstance(Context context, FirebaseOptions fOptions) {
        // インスタンス名にSender IDを使用する
        return FirebaseApp.initializeApp(context, fOptions, fOptions.getGcmSenderId());
    }

    /**
     * FirebaseManagerの初期化処理を行う
     * - 未登録のZONE_IDのFirebase情報を保存する
     * @param context コンテキスト
     * @param firebaseObject Firebase情報
     * @param loginZoneId ログイン中のZONE_ID
     */
    public void initialize(Context context, JSONObject firebaseObject, String loginZoneId) throws Exception {

        // firebase_info arrives as a JSON string nested in the object and is parsed separately,
        // while server_key is read from the outer object.
        String firebase_info = firebaseObject.getString("firebase_info");
        JSONObject firebaseInfo = new JSONObject(firebase_info);
        String loginServerKey = firebaseObject.getString("server_key");
        JSONArray clientArray = firebaseInfo.getJSONArray("client");
        int targetIndex = -1;

        // パッケージ名に応じたclientのindexを取得する
        for (int i = 0; i < clientArray.length(); i++) {
            String package_name = clientArray.getJSONObject(i)
                    .getJSONObject("client_info")
                    .getJSONObject("android_client_info")
                    .getString("package_name");

            // If several clients list this app's package, the last one wins. If none does,
            // targetIndex stays -1.
            if (package_name.equals(context.getPackageName())) {
                targetIndex = i;
            }
        }

        // A client for this app's package must exist. With targetIndex at -1 this lookup throws,
        // and initialize exits before saving anything.
        JSONObject client = clientArray.getJSONObject(targetIndex);
        JSONObject projectInfo = firebaseInfo.getJSONObject("project_info");
        // Only the first API key entry is used.
        String api_key = client.getJSONArray("api_key")
                .getJSONObject(0)
                .getString("current_key");
        String applicationId = client.getJSONObject("client_info")
                .getString("mobilesdk_app_id");
        String databaseUrl = projectInfo.getString("firebase_url");
        String projectNumber = projectInfo.getString("project_number");
        String storageBucket = projectInfo.getString("storage_bucket");

        // 保存済みのゾーン情報を取得する
        String zoneInfoStr = FirebaseUtils.getZoneInfo(context);

        // Zone settings are written only when nothing is stored yet or the login zone is absent. A
        // zone that is already stored keeps its earlier values.
        if (zoneInfoStr.isEmpty()) {
            // Firebase情報が無い場合
            FirebaseUtils.saveZoneInfo(context, loginZoneId, api_key, applicationId,
                    databaseUrl, projectNumber, storageBucket, loginServerKey);
        } else {
            // Firebase情報が存在する場合
            JSONObject zoneArray = new JSONObject(zoneInfoStr);

            // ZONE_ID情報が無い場合
            boolean isUnRegisterZone = !zoneArray.has(loginZoneId);
            if (isUnRegisterZone) {
                FirebaseUtils.saveZoneInfo(context, loginZoneId, api_key, applicationId,
                        databaseUrl, projectNumber, storageBucket, loginServerKey);
            }
        }
    }

    /**
     * FirebaseManagerを同期処理する
     * - validateDeviceToken
     * - updateDeviceToken
     * @param context コンテキスト
     */
    public void syncFirebase(Context context) {
        try {
            // Starting from zero lets the counter return to zero exactly when this run's
            // validation chains have all finished.
            mProcessCount = 0;

            String zoneInfoStr = FirebaseUtils.getZoneInfo(context);

            // With no stored zones there is nothing to validate or update, so the sync ends at
            // once.
            if (!zoneInfoStr.isEmpty()) {
                JSONObject zoneArray = new JSONObject(zoneInfoStr);

                // トークンを検証する
                this.validateDeviceToken(context, zoneArray);
            } else {
                FirebaseManager.isFirebaseTask = false;
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
            // Any failure clears the flag so that the sync is not left marked as running.
            FirebaseManager.isFirebaseTask = false;
        }
    }

    /**
     * 各ゾーンIDのデバイストークン検証を行う
     * @param context コンテキスト
     * @param zoneArray ゾーン情報のJSONObject
     */
    private void validateDeviceToken(Context context, JSONObject zoneArray) {
        try {
            // トークンを更新する対象を判別する
            Iterator<String> keys = zoneArray.keys();

            while (keys.hasNext()) {
                String zoneId = keys.next();
                Firebase firebaseData = setFirebaseDataValidateToken(context, zoneArray, zoneId);

                // バックグラウンドでデバイストークン検証を実行
                if (firebaseData.newToken != null) {
                    // Zones with no stored token are skipped and never counted, since there is
                    // nothing to validate. The same happens when setFirebaseDataValidateToken
                    // failed before reading the token.
                    mProcessCount++;
                    FirebaseValidateTokenTask tv = new FirebaseValidateTokenTask(validateTokenTaskListener, context, firebaseData);
                    tv.execute();
                }
            }

            // If no zone had a token, no chain will call commonAfterTaskProcess, so phase two
            // starts directly.
            if (mProcessCount == 0) {
                this.updateDeviceToken(context);
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
            FirebaseManager.isFirebaseTask = false;
        }
    }

    /**
     * 各種タスクの展開後、後処理を実行する
     * @param context コンテキスト
     */
    private void commonAfterTaskProcess(Context context) {
        // Called once at the end of each phase-one chain. Example: three zones with tokens raise
        // the count to 3. After the third chain ends the count is 0 and updateDeviceToken runs,
        // reusing the same counter for phase two.
        mProcessCount--;
        if (mProcessCount == 0) {
            this.updateDeviceToken(context);
        }
    }

    /**
     * デバイストークンを最新の情報に更新する
     * @param context コンテキスト
     */
    private void updateDeviceToken(Context context) {
        try {
            // ZONE_ID情報を取得
            String zoneInfoStr = FirebaseUtils.getZoneInfo(context);
            // The stored zones are read again instead of reusing phase one's object, because
            // deletion tasks may have removed zones in the meantime.
            JSONObject zoneArray = new JSONObject(zoneInfoStr);
            Iterator<String> keys = zoneArray.keys();

            while (keys.hasNext()) {
                String zoneId = keys.next();
                Firebase firebaseData = setFirebaseDataUpdateToken(context, zoneArray, zoneId);
                // Every stored zone gets a token fetch, including zones skipped in phase one
                // because they had no stored token.
                mProcessCount++;
                new FirebaseGetTokenTask(getTokenTaskListener, context, firebaseData).execute();
            }

            // Zero here means the stored object held no zones, so no callback will ever clear the
            // flag.
            if (mProcessCount == 0) {
                FirebaseManager.isFirebaseTask = false;
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
            FirebaseManager.isFirebaseTask = false;
        }
    }

    /**
     * FirebaseのValidateToken系で使うFirebaseDataをセットする
     * @param context コンテキスト
     * @param zoneArray ゾーン情報のJSONObject
     * @param zoneId ZONE_ID
     * @return Firebase
     */
    private Firebase setFirebaseDataValidateToken(Context context, JSONObject zoneArray, String zoneId) {
        // Fields are filled in order. An exception part-way through is only logged, so the
        // returned object may lack later fields such as newToken, and validateDeviceToken then
        // skips it.
        Firebase firebaseData = new Firebase();
        try {
            firebaseData.loginZoneId = String.valueOf(AppModel.getZoneInfo(context).zoneId);

            User userData = AppModel.getUserData(context);
            // An empty ID stands for no logged-in user.
            firebaseData.loginUserId = "";
            if (userData != null) {
                firebaseData.loginUserId = AppModel.getUserData(context).ommsId;
            }
            firebaseData.zoneId = zoneId;
            JSONObject zone = zoneArray.getJSONObject(firebaseData.zoneId);

            // newToken holds the token stored for the zone, not a freshly fetched one. It stays
            // null when the zone has none.
            if (zone.has("token")) {
                firebaseData.newToken = zone.getString("token");
            }
            firebaseData.senderId = zone.getString("sender_id");
            firebaseData.serverKey = zone.getString("server_key");

            // Firebaseインスタンスを生成する
            this.makeInstance(context, zone);
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return firebaseData;
    }

    /**
     * トークン更新で使うFirebaseDataをセットする
     * @param context コンテキスト
     * @param zoneArray ゾーン情報のJSONObject
     * @param zoneId ZONE_ID
     * @return Firebase
     */
    private Firebase setFirebaseDataUpdateToken(Context context, JSONObject zoneArray, String zoneId) {
        Firebase firebaseData = new Firebase();
        try {
            String loginZoneId = String.valueOf(AppModel.getZoneInfo(context).zoneId);

            User userData = AppModel.getUserData(context);
            String loginUserId = "";
            if (userData != null) {
                loginUserId = AppModel.getUserData(context).ommsId;
            }
            firebaseData.zoneId = zoneId;
            JSONObject zone = zoneArray.getJSONObject(firebaseData.zoneId);

            // Firebaseインスタンスを生成する
            this.makeInstance(context, zone);

            // SenderID
            firebaseData.senderId = zone.getString("sender_id");

            // 対象ZONE_IDのUserID情報を配列に格納
            // また、ログイン中のユーザのuserIdを配列に保持しているかを判定する
            Boolean isNewLoginUser = true;
            // The list starts empty so that a zone without a user_id array still yields a usable
            // list.
            firebaseData.userIdList = new ArrayList<>();

            if (zone.has("user_id")) {
                for (int i = 0; i < zone.getJSONArray("user_id").length(); i++) {
                    // Stored IDs are copied in order, and the flag records whether the logged-in
                    // user is already among them.
                    String userId = zone.getJSONArray("user_id").get(i).toString();

                    firebaseData.userIdList.add(userId);

                    // ユーザが格納済かどうかを判定
                    if (loginUserId.equals(userId)) {
                        isNewLoginUser = false;
                    }
                }
            }

            // 1. ログイン中のユーザのuserIdを配列に保持していない
            // 2. 対象のZONE_IDがログイン中のZONE_IDと一致する
            if (loginZoneId.equals(firebaseData.zoneId) && isNewLoginUser) {
                // Example: stored ["u1"] with logged-in user "u2" in the login zone gives ["u1",
                // "u2"]. In any other zone the list stays ["u1"].
                firebaseData.userIdList.add(loginUserId);
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return firebaseData;
    }
}
