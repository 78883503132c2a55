/*
 * Keeps one JSON object, stored as a string through AppModel, that maps each zone ID to that
 * zone's Firebase project settings, its current and previous device token and a "user_id" array.
 * Every method reads the whole string, parses it, changes one zone's entry and writes the whole
 * string back, so the edits are read-modify-write. A zone entry has to be created by saveZoneInfo
 * before addDeviceToken or addUserId will change anything for it. Exceptions are logged and
 * swallowed, so callers get no signal when a write fails.
 */
package omms.com.hamoride.firebase;

import android.content.Context;

import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirebaseUtils {

    /**
     * Codes returned by getUserIdState; addUserId only writes for NO_EXIST_USER_ID and
     * NO_EXIST_USER_ARRAY.
     */
    public static final int EXIST_USER_ID = 1;
    public static final int NO_EXIST_USER_ID = 2;
    public static final int NO_EXIST_USER_ARRAY = 3;
    public static final int NO_OBJECT = 4;
    private static final String TAG = FirebaseUtils.class.getSimpleName();

    /**
     * Firebase情報取得
     *
     * @param context 画面情報
     * @return Firebase情報
     */
    public static String getZoneInfo(Context context) {
        // Every method here treats an empty string from this call as "nothing stored yet".
        return AppModel.getFirebaseInfoString(context);
    }

    /**
     * Firebase情報保存
     *
     * @param context                   画面情報
     * @param zoneId                    ゾーンId
     * @param firebaseApiKey            Firebaseプロジェクト情報api_key
     * @param firebaseApplicationId     Firebaseプロジェクト情報application_id
     * @param firebaseDatabaseUrl       Firebaseプロジェクト情報database_url
     * @param firebaseGcmSenderId       Firebaseプロジェクト情報sender_id
     * @param firebaseStorageBucket     Firebaseプロジェクト情報storage_bucket
     * @param firebaseServerKey         Firebaseプロジェクト情報server_key
     */
    public static void saveZoneInfo(Context context,
                                     String zoneId,
                                     String firebaseApiKey,
                                     String firebaseApplicationId,
                                     String firebaseDatabaseUrl,
                                     String firebaseGcmSenderId,
                                     String firebaseStorageBucket,
                                     String firebaseServerKey) {

        // Other zones are kept, but the entry for zoneId is replaced by a fresh object, so any
        // token, token_pre or user_id already saved for that zone is dropped.
        try {
            String firebaseZoneInfo = FirebaseUtils.getZoneInfo(context);
            JSONObject object;
            // With nothing stored yet, a new root object is started instead of parsing "".
            if (firebaseZoneInfo.isEmpty()) {
                object = new JSONObject();
            } else {
                object = new JSONObject(firebaseZoneInfo);
            }

            JSONObject child = new JSONObject();
            child.put("api_key", firebaseApiKey);
            child.put("application_id", firebaseApplicationId);
            child.put("database_url", firebaseDatabaseUrl);
            child.put("sender_id", firebaseGcmSenderId);
            child.put("storage_bucket", firebaseStorageBucket);
            child.put("server_key", firebaseServerKey);
            object.put(zoneId, child);

            AppModel.setFirebaseInfoString(context, object.toString());
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }

    }

    /**
     * Rotates the device token for an existing zone: the old value moves to token_pre and the new
     * one goes into token, so tokens "A" then "B" leave token "B" and token_pre "A".
     */
    public static void addDeviceToken(Context context, String zoneId, String token) {
        try {
            LogUtils.d(TAG, "デバイストークン: " + token);

            String firebaseZoneInfo = FirebaseUtils.getZoneInfo(context);
            // With nothing stored, nothing is written; an unknown zoneId leaves the content
            // unchanged but still rewrites it.
            if (!firebaseZoneInfo.isEmpty()) {
                JSONObject object = new JSONObject(firebaseZoneInfo);
                if (object.has(zoneId)) {
                    JSONObject o = object.getJSONObject(zoneId);
                    if (o.has("token")) {
                        o.put("token_pre", o.getString("token"));
                    } else {
                        // On the first token for a zone, token_pre becomes "" so the key always
                        // exists after this call.
                        o.put("token_pre", "");
                    }
                    o.put("token", token);
                    object.put(zoneId, o);
                }
                AppModel.setFirebaseInfoString(context, object.toString());
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
    }

    /**
     * Adds userId to the zone's user_id array at most once, deciding the action from
     * getUserIdState. NO_OBJECT (nothing stored, unknown zone or parse error) and EXIST_USER_ID
     * both leave storage untouched.
     */
    public static void addUserId(Context context, String zoneId, String userId) {
        try {
            int check = getUserIdState(context, zoneId, userId);
            if (check != NO_OBJECT && check != EXIST_USER_ID) {
                String firebaseZoneInfo = FirebaseUtils.getZoneInfo(context);
                JSONObject object = new JSONObject(firebaseZoneInfo);
                JSONObject o = object.getJSONObject(zoneId);
                // NO_EXIST_USER_ID means the array exists, so the ID is appended;
                // NO_EXIST_USER_ARRAY means the key is missing, so a one-element array is created.
                if (check == NO_EXIST_USER_ID) {
                    o.getJSONArray("user_id").put(userId);
                } else if (check == NO_EXIST_USER_ARRAY) {
                    JSONArray array = new JSONArray();
                    array.put(userId);
                    o.put("user_id", array);
                }
                object.put(zoneId, o);
                AppModel.setFirebaseInfoString(context, object.toString());
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
    }

    /**
     * Classifies userId against stored data: NO_OBJECT if nothing is stored or the zone is
     * missing, NO_EXIST_USER_ARRAY if the zone has no user_id key, EXIST_USER_ID on a match,
     * otherwise NO_EXIST_USER_ID.
     */
    public static int getUserIdState(Context context, String zoneId, String userId) {
        int result = NO_OBJECT;
        try {
            String firebaseZoneInfo = FirebaseUtils.getZoneInfo(context);
            if (!firebaseZoneInfo.isEmpty()) {
                JSONObject o = new JSONObject(firebaseZoneInfo);
                if (o.has(zoneId)) {
                    JSONObject object = o.getJSONObject(zoneId);
                    if (object.has("user_id")) {
                        // Returns on the first equal element; matching uses equals on the stored
                        // element, so only an element that equals the given string counts.
                        for (int i = 0; i < object.getJSONArray("user_id").length(); i++) {
                            if (object.getJSONArray("user_id").get(i).equals(userId)) {
                                result = EXIST_USER_ID;
                                return result;
                            }
                        }
                        result = NO_EXIST_USER_ID;
                    } else {
                        result = NO_EXIST_USER_ARRAY;
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
            // Any parse failure is reported as NO_OBJECT, which makes addUserId do nothing.
            result = NO_OBJECT;
        }
        return result;
    }

    /**
     * Rebuilds the zone's user_id array without every element whose string form equals userId, so
     * duplicates are all removed at once.
     */
    public static void deleteUserId(Context context, String zoneId, String userId) {
        try {
            String firebaseZoneInfo = FirebaseUtils.getZoneInfo(context);
            if (!firebaseZoneInfo.isEmpty()) {
                JSONObject o = new JSONObject(firebaseZoneInfo);
                if (o.has(zoneId)) {
                    JSONObject object = o.getJSONObject(zoneId);
                    if (object.has("user_id")) {
                        JSONArray array = new JSONArray();
                        for (int i = 0; i < object.getJSONArray("user_id").length(); i++) {
                            String oldValue = object.getJSONArray("user_id").get(i).toString();
                            if (!(oldValue.equals(userId))) {
                                array.put(oldValue);
                            }
                        }
                        // Removing the last ID deletes the key, e.g. ["u1","u2"] minus "u1" gives
                        // ["u2"], then minus "u2" removes user_id, and getUserIdState reports
                        // NO_EXIST_USER_ARRAY afterwards.
                        if (array.length() == 0) {
                            object.remove("user_id");
                        } else {
                            object.put("user_id", array);
                        }
                    }
                    o.put(zoneId, object);
                    AppModel.setFirebaseInfoString(context, o.toString());
                }
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
    }

    public static void deleteZoneInfo(Context context, String zoneId) {
        try {
            // When nothing is stored, parsing "" throws a JSONException, which is logged, and
            // nothing is written; removing an absent zone is a no-op.
            JSONObject object = new JSONObject(FirebaseUtils.getZoneInfo(context));
            object.remove(zoneId);
            AppModel.setFirebaseInfoString(context, object.toString());
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
    }

    /**
     * Reads one string field of a zone's entry; returns "" when the key is absent, the zone is
     * missing (getJSONObject throws) or nothing is stored.
     */
    public static String getKeyValue(Context context, String zoneId, String key) {
        String value = "";
        try {
            String firebaseInfo = getZoneInfo(context);
            JSONObject object = new JSONObject(firebaseInfo);
            JSONObject firebase = object.getJSONObject(zoneId);
            if (firebase.has(key)) value = firebase.getString(key);
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return value;
    }

}
