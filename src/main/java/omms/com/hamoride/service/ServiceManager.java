/*
 * Performs the app's HTTP calls with HttpURLConnection and returns every outcome as a
 * ServiceResponse holding the status code, parsed JSON or raw text, and any caught exception, so
 * callers inspect fields rather than catch errors. Request bodies are either form-encoded by
 * getQuery from KeyValuePair lists or, for token registration, a JSON document; responses are read
 * line by line as UTF-8 by readStream. Session cookies travel through two stores: login, send and
 * passcode each install a fresh java.net.CookieManager as the process-wide CookieHandler, and when
 * a response passes check() syncCookie copies what it captured into the WebView CookieManager,
 * from which send and passcode build the Cookie header of later requests. The remaining helpers
 * fetch, delete and look up Firebase tokens and manage the WebView cookie store across API levels.
 */
package omms.com.hamoride.service;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import omms.com.hamoride.cnst.OmmsCnst;
import omms.com.hamoride.cnst.UrlConst;
import omms.com.hamoride.entity.Firebase;
import omms.com.hamoride.language.LanguageUtil;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.utils.CryptUtil;
import omms.com.hamoride.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; the timeout fields are class-wide and read by every request method,
 * so changing one affects every call that uses it.
 */
public class ServiceManager {
    public static final String TAG = "ServiceManager";
    private static final String COOKIES_HEADER = "Set-Cookie";
    // タイムアウト
    private static int TIME_OUT = 60000;    // 現1分
    /**
     * Milliseconds; send picks this for the reserve insert, update and delete paths, for both the
     * connect and the read timeout.
     */
    private static int TIME_OUT_MIDDLE = 90000; // 現1分30秒
    /**
     * Milliseconds; send picks this for the car start, end and stopover paths, while every other
     * request uses TIME_OUT.
     */
    private static int TIME_OUT_LONG = 120000;  // 現2分

    /**
     * ストリームをStringにコンバート
     *
     * @param stream ストリーム
     */
    private static String readStream(InputStream stream) throws IOException {
        // Passes no separator, so line breaks are dropped: a body of the two lines "{" and "}"
        // comes back as "{}", which is all the JSON parsing in the callers needs.
        return readStream(stream, null);
    }

    /**
     * ストリームをStringにコンバート
     *
     * @param stream ストリーム
     */
    private static String readStream(InputStream stream, String addString) throws IOException {
        // readLine strips each line terminator, so the result holds only the text of the lines
        // plus any addString appended after each.
        StringBuffer sb = new StringBuffer();
        BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        String str;
        while ((str = br.readLine()) != null) {
            sb.append(str);
            // The separator follows every line including the last: lines "a" and "b" with "\n"
            // give "a\nb\n"; a null or empty addString adds nothing.
            if (!TextUtils.isEmpty(addString)) {
                sb.append(addString);
            }
        }

        // The stream is closed here on the caller's behalf; a close failure is only logged so the
        // text already read is still returned. If readLine throws, this step is skipped and the
        // IOException reaches the caller.
        try {
            stream.close();
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }

        return sb.toString();
    }

    /**
     * リクエストキーアンドバリューをクエリにコンバート
     *
     * @param params リクエストキーアンドバリュー
     */
    private static String getQuery(List<KeyValuePair> params) throws UnsupportedEncodingException {
        // Builds an application/x-www-form-urlencoded body with each key and value percent-encoded
        // as UTF-8, keeping list order: pairs ("version","1.2 b") and ("zone_id","7") give
        // "version=1.2+b&zone_id=7". An empty list gives an empty string.
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (KeyValuePair pair : params) {
            // The flag puts "&" only between pairs, never before the first.
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Fetches the given URL with GET and keeps the body as plain text in message, restoring line
     * breaks by appending "\n" after each line. The outer catch takes a malformed URL, the inner
     * ones connection and read failures; SSLException is an IOException, so both inner branches
     * record the error the same way.
     */
    public static ServiceResponse getUrgentMessage(Activity activity, String host) {
        LogUtils.d(TAG, "getUrgentMessage()");
        ServiceResponse res = new ServiceResponse();
        try{
            URL url = new URL(host);
            LogUtils.d(TAG, "getUrgentMessage(" + url.toString() + ")");
            HttpURLConnection conn = null;
            try {
                // 接続
                conn = (HttpURLConnection)url.openConnection();
                conn.setReadTimeout(TIME_OUT);
                conn.setConnectTimeout(TIME_OUT);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                // The status code is stored before the body is read, so when getInputStream throws
                // for an error status the response still carries the code alongside the exception,
                // with message left null.
                res.statusCode = conn.getResponseCode();
                LogUtils.d(TAG, "statusCode=" + res.statusCode);
                res.message = readStream(conn.getInputStream(), "\n");
            } catch (SSLException e) {
                res.exception = e;
                LogUtils.printStackTrace(TAG, e);
            } catch (IOException e) {
                res.exception = e;
                LogUtils.printStackTrace(TAG, e);
            } finally {
                // Disconnect runs on success and failure alike, releasing the connection after the
                // body has been fully read.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } catch (IOException e) {
            res.exception = e;
            LogUtils.printStackTrace(TAG, e);
        }
        return res;
    }

    /**
     * Posts the version as a form field to the global configuration host with the language
     * parameter appended. A single catch of Exception records malformed URLs, I/O failures and
     * JSON errors alike; an empty body leaves json null with no exception, so callers need to
     * check both fields.
     */
    public static ServiceResponse getGlobalConfiguration(Activity activity, String version) {
        LogUtils.d(TAG, "getGlobalConfiguration()");
        ServiceResponse res = new ServiceResponse();
        HttpURLConnection conn = null;
        OutputStream os = null;
        try{
            // 言語パラメータ追加
            String host = LanguageUtil.addURLLanguageParameter(activity.getApplicationContext(), UrlConst.getGlobalConfigHost());
            URL url = new URL(host);
            LogUtils.d(TAG, "getGlobalConfiguration(" + url.toString() + ")");

            // 接続
            conn = (HttpURLConnection)url.openConnection();
            conn.setReadTimeout(TIME_OUT);
            conn.setConnectTimeout(TIME_OUT);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            // Output must be enabled before getOutputStream is requested, and the body is written
            // before the status is read because asking for the response code sends the request.
            conn.setDoOutput(true);

            // バージョン情報追加
            List<KeyValuePair> params = new ArrayList<>();
            params.add(new KeyValuePair("version", version));
            // リクエストパラメータ出力
            String query = getQuery(params);
            LogUtils.d(TAG, "params:[" + query + "]");
            // Requesting the output stream already opens the connection, so the later connect()
            // call has no further effect; the query is plain ASCII after encoding, so the default
            // charset used by getBytes leaves it unchanged.
            os = conn.getOutputStream();
            // パラメータ書き出し
            os.write(query.getBytes());

            // フラッシュ後クローズ
            os.flush();
            os.close();

            conn.connect();

            res.statusCode = conn.getResponseCode();
            LogUtils.d(TAG, "statusCode=" + res.statusCode);

            // 結果取得
            String respons = readStream(conn.getInputStream());
            // Parsing is skipped for a null or empty body; any other non-JSON text throws and
            // lands in the catch below.
            if(respons != null && !respons.isEmpty()){
                res.json = new JSONObject(respons);
            }

        } catch (Exception e){
            res.exception = e;
            LogUtils.printStackTrace(TAG, e);
        } finally {
            // Cleanup failures are logged and swallowed so they never replace the outcome already
            // stored in res.
            try{
                if (conn != null) {
                    conn.disconnect();
                }
                if(os != null){
                    os.close();
                }
            } catch (Exception e){
                LogUtils.printStackTrace(TAG, e);
            }
        }
        return res;
    }

    /**
     * Signs in against the API host of the given zone, sending the user id, an MD5 hash of the
     * password, the zone id and the OS type as form fields. A null activity returns at once with
     * sendFlag false and no request made. On a response that passes check(), the WebView cookie
     * store is emptied and refilled from this response, so it then holds only this session.
     */
    public static ServiceResponse login(Activity activity, String userId, String password, String zoneId, String languageCode) {
        LogUtils.d(TAG, "login()");
        ServiceResponse res = new ServiceResponse();
        if (activity == null) {
            res.sendFlag = false;
            return res;
        }

        try{
            // A fresh java.net.CookieManager becomes the process-wide handler, so its store holds
            // only cookies set by this login response when syncCookie later reads it.
            CookieHandler.setDefault(new java.net.CookieManager());
            // 言語パラメータ追加
            String host = LanguageUtil.addURLLanguageParameter(activity.getApplicationContext(), UrlConst.getApiHost(activity, zoneId) + "/login", languageCode);
            URL url = new URL(host);
            LogUtils.d(TAG, "login(" + url.toString() + ")");

            HttpURLConnection conn = null;
            try {
                // 接続
                conn = (HttpURLConnection)url.openConnection();
                conn.setReadTimeout(TIME_OUT);
                conn.setConnectTimeout(TIME_OUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                List<KeyValuePair> params = new ArrayList<>();
                params.add(new KeyValuePair("user_id", userId));
                // The password is hashed before sending; a missing MD5 implementation surfaces as
                // NoSuchAlgorithmException, caught below.
                params.add(new KeyValuePair("password", CryptUtil.md5(password)));
                params.add(new KeyValuePair("zone_id", zoneId));
                params.add(new KeyValuePair("os_type", String.valueOf(OmmsCnst.OS_TYPE_ANDROID)));

                // リクエストパラメータ出力（パスワードを含むためログには出さない）
                String query = getQuery(params);
                OutputStream os = conn.getOutputStream();
                // パラメータ書き出し
                os.write(query.getBytes());

                // フラッシュ後クローズ
                os.flush();
                os.close();

                conn.connect();

                res.statusCode = conn.getResponseCode();
                LogUtils.d(TAG, "statusCode=" + res.statusCode);

                // 結果取得
                String respons = readStream(conn.getInputStream());
                LogUtils.d(TAG, "respons=" + respons);
                // An empty or non-JSON body throws JSONException here, caught below, leaving json
                // null but statusCode set.
                res.json = new JSONObject(respons);

                // クッキー同期
                if (res.check()) {
                    // Clearing must come before syncing; the reverse order would delete the
                    // session cookies just copied in.
                    removeAllCookie(activity);
                    syncCookie(activity, conn);
                }
            } catch (NoSuchAlgorithmException e) {
                res.exception = e;
                LogUtils.printStackTrace(TAG, e);
            } catch (SSLException e) {
                res.exception = e;
                LogUtils.printStackTrace(TAG, e);
            } catch (JSONException e) {
                res.exception = e;
                LogUtils.printStackTrace(TAG, e);
            } catch (IOException e) {
                res.exception = e;
                LogUtils.printStackTrace(TAG, e);
            } catch (URISyntaxException e) {
                res.exception = e;
                LogUtils.printStackTrace(TAG, e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } catch (IOException e) {
            // Reached only for a malformed URL, since the inner block catches every IOException
            // thrown after the URL is built.
            res.exception = e;
            LogUtils.printStackTrace(TAG, e);
        }
        return res;
    }

    /**
     * Posts to the path with no body; the response is handled exactly as in the three-argument
     * form.
     */
    public static ServiceResponse send(Activity activity, String path) {
        return send(activity, path, null);
    }

    /**
     * Posts form fields to a path on the API host of the currently stored zone, carrying the
     * session over through the WebView cookie store. A null activity returns at once with sendFlag
     * false. Errors from URL building, I/O, JSON parsing and cookie syncing are stored in the
     * response rather than thrown.
     */
    public static ServiceResponse send(Activity activity, String path, List<KeyValuePair> params) {
        ServiceResponse servRes = new ServiceResponse();
        if (activity == null) {
            servRes.sendFlag = false;
            return servRes;
        }

        try{
            // Paths must match exactly: "/car/end" gets 120000 ms, "/reserve/delete" gets 90000
            // ms, and anything else, including "/car/end/" or a path with a query, keeps 60000 ms.
            int time = TIME_OUT;
            if (path.equals("/car/start") || path.equals("/car/end") || path.equals("/car/stopover")) {
                time = TIME_OUT_LONG;
            } else if(path.equals("/reserve/insert") || path.equals("/reserve/update")
                    || path.equals("/reserve/delete")){
                time = TIME_OUT_MIDDLE;
            }
            // The zone comes from the value stored through AppModel, not from an argument as in
            // login.
            String host = UrlConst.getApiHost(activity, AppModel.getZoneId(activity)) + path;
            // 言語パラメータ追加
            String urlStr = LanguageUtil.addURLLanguageParameter(activity.getApplicationContext(), host);
            // The java.net handler is replaced on each call, so it holds only cookies from this
            // response; earlier session cookies reach the server through the manual Cookie header
            // below instead.
            CookieHandler.setDefault(new java.net.CookieManager());
            URL url = new URL(urlStr);
            LogUtils.d(TAG, "send(" + url.toString() + ")");
            HttpURLConnection conn = null;
            try {
                // 接続
                conn = (HttpURLConnection)url.openConnection();
                conn.setReadTimeout(time);
                conn.setConnectTimeout(time);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Cookie挿入
                CookieManager cm = CookieManager.getInstance();
                // The WebView store is looked up for the full request URL and its cookies are sent
                // as one header; when it has none, the request goes out without a session cookie.
                String cookie = cm.getCookie(conn.getURL().toString());
                if (!TextUtils.isEmpty(cookie)) {
                    conn.setRequestProperty("Cookie", cookie);
                    LogUtils.d(TAG, "Cookie:[set]");
                }

                // With null params no body is written and connect() opens the request itself.
                if (params != null) {
                    // リクエストパラメータ出力
                    String query = getQuery(params);
                    LogUtils.d(TAG, "params:[" + query + "]");
                    OutputStream os = conn.getOutputStream();
                    // パラメータ書き出し
                    os.write(query.getBytes());

                    // フラッシュ後クローズ
                    os.flush();
                    os.close();
                }
                conn.connect();

                servRes.statusCode = conn.getResponseCode();
                LogUtils.d(TAG, "statusCode=" + servRes.statusCode);

                // 結果取得
                String respons = readStream(conn.getInputStream());
                LogUtils.d(TAG, "respons=" + respons);
                // An empty or non-JSON body throws JSONException, caught below, so json stays null
                // while statusCode is kept.
                servRes.json = new JSONObject(respons);

                // クッキー同期
                if(servRes.check()){
                    // Unlike login, existing WebView cookies are not cleared first; the captured
                    // ones are added on top.
                    syncCookie(activity, conn);
                }
            } catch (SSLException e) {
                servRes.exception = e;
                LogUtils.printStackTrace(TAG, e);
            } catch (JSONException e) {
                servRes.exception = e;
                LogUtils.printStackTrace(TAG, e);
            } catch (IOException e) {
                servRes.exception = e;
                LogUtils.printStackTrace(TAG, e);
            } catch (URISyntaxException e) {
                servRes.exception = e;
                LogUtils.printStackTrace(TAG, e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } catch (IOException e) {
            servRes.exception = e;
            LogUtils.printStackTrace(TAG, e);
        }
        return servRes;
    }

    /*==============================================================================================
    Registration
    ==============================================================================================*/
    /**
     * firebaseデータからトークンを取得する
     *
     * @param firebaseData Firebaseデータ
     * @return ServiceResponse
     */
    public static ServiceResponse getToken(Firebase firebaseData){
        // The Firebase app is looked up by a name equal to the sender id, so it must already have
        // been initialized under that name. The token fetched for that sender with the "FCM" scope
        // is returned in message; only IOException is caught, so any other failure reaches the
        // caller.
        LogUtils.d(TAG, "getToken()");
        ServiceResponse servRes = new ServiceResponse();
        try {
            FirebaseApp app = FirebaseApp.getInstance(firebaseData.senderId);
            FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance(app);
            servRes.message = instanceID.getToken(firebaseData.senderId, "FCM");

        } catch (IOException e) {
            LogUtils.printStackTrace(TAG, e);
            servRes.exception = e;
        }

        return servRes;
    }

    /**
     * firebaseトークンをサービス側に登録する
     *
     * @param context Context
     * @param firebaseData Firebaseデータ
     * @return ServiceResponse
     */
    public static ServiceResponse registToken(Context context, Firebase firebaseData){
        // Registers device tokens with the API host of the zone in firebaseData by posting a JSON
        // document, not form fields, listing every user id with the OS type and version and the
        // old and new tokens. Failures are stored in the response, including an IOException from
        // closing the stream in the finally block, which the outer catch records.
        LogUtils.d(TAG, "registToken()");
        ServiceResponse res = new ServiceResponse();
        try {
            // 言語パラメータ追加
            String host = LanguageUtil.addURLLanguageParameter(context, UrlConst.getApiHost(context, firebaseData.zoneId) + "/firebase/devicetoken_regist");

            URL url = new URL(host);
            HttpURLConnection conn = null;
            DataOutputStream dos = null;
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(TIME_OUT);
                conn.setConnectTimeout(TIME_OUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.connect();

                // リクエストパラメータをセット
                JSONObject json = new JSONObject();
                // The zone id is sent as a number; a non-numeric zoneId throws
                // NumberFormatException, which none of these catch blocks handle, so it reaches
                // the caller.
                json.put("zone_id", Integer.parseInt(firebaseData.zoneId));

                JSONArray array = new JSONArray();
                // User ids are copied in list order; an empty list sends an empty array.
                for(int i = 0; i < firebaseData.userIdList.size(); i++){
                    array.put(firebaseData.userIdList.get(i));
                }
                json.put("user_id", array);
                json.put("os_type", OmmsCnst.OS_TYPE_ANDROID);
                json.put("os_version", Build.VERSION.RELEASE);
                json.put("devicetoken_old", firebaseData.oldToken);
                json.put("devicetoken_new", firebaseData.newToken);

                // リクエストパラメータ出力
                dos = new DataOutputStream(conn.getOutputStream());
                // The JSON text is encoded as UTF-8 explicitly, so non-ASCII values do not depend
                // on the platform charset.
                dos.write(json.toString().getBytes("UTF-8"));

                // Requesting the response code sends the written body and waits for the reply.
                res.statusCode = conn.getResponseCode();
                LogUtils.d(TAG, "statusCode=" + res.statusCode);

                // 結果取得
                String respons = readStream(conn.getInputStream());
                LogUtils.d(TAG, "respons=" + respons);
                res.json = new JSONObject(respons);

            } catch (SSLException e) {
                res.exception = e;
                LogUtils.printStackTrace(TAG, e);
            } catch (JSONException e) {
                res.exception = e;
                LogUtils.printStackTrace(TAG, e);
            }catch (IOException e) {
                res.exception = e;
                LogUtils.printStackTrace(TAG, e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                if (dos != null) {
                    dos.close();
                }
            }
        } catch (IOException e) {
            res.exception = e;
            LogUtils.printStackTrace(TAG, e);
        }

        return res;
    }

    /**
     * Queries the Google Instance ID info service about the new token, passing the server key in
     * an Authorization header of the form key=<serverKey>. Unlike the other requests, an error
     * status reads the error stream, so a JSON error body is parsed into json too.
     */
    public static ServiceResponse getInstaceInfo(Firebase firebaseData){
        LogUtils.d(TAG, "getInstaceInfo()");
        ServiceResponse res = new ServiceResponse();
        try {
            URL url = new URL("https://iid.googleapis.com/iid/info/" + firebaseData.newToken + "?details=true");
            HttpURLConnection conn = null;
            try {
                // 接続
                conn = (HttpURLConnection)url.openConnection();
                conn.setReadTimeout(TIME_OUT);
                conn.setConnectTimeout(TIME_OUT);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", "key="+ firebaseData.serverKey);
                conn.setDoInput(true);
                conn.connect();

                res.statusCode = conn.getResponseCode();
                LogUtils.d(TAG, "statusCode=" + res.statusCode);
                // 結果取得
                String respons;
                // For 200 the normal stream is read; for any other code, say 400, the error stream
                // is read instead, and when that is null respons stays null and json is left
                // unset.
                if(res.statusCode == HttpURLConnection.HTTP_OK){
                    respons = readStream(conn.getInputStream());
                }else{
                    InputStream errorStream = conn.getErrorStream();
                    respons = errorStream != null ? readStream(errorStream) : null;
                }

                LogUtils.d(TAG, "respons=" + respons);
                // A null or empty body skips parsing without recording an exception.
                if(respons != null && !respons.isEmpty()){
                    res.json = new JSONObject(respons);
                }

            } catch (SSLException e) {
                res.exception = e;
                LogUtils.printStackTrace(TAG, e);
            } catch (JSONException e) {
                res.exception = e;
                LogUtils.printStackTrace(TAG, e);
            } catch (IOException e) {
                res.exception = e;
                LogUtils.printStackTrace(TAG, e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } catch (IOException e) {
            res.exception = e;
            LogUtils.printStackTrace(TAG, e);
        }
        return res;
    }

    /**
     * firebaseトークンを削除する
     *
     * @param senderId 送信者ID
     * @return ServiceResponse
     */
    public static ServiceResponse deleteInstance(String senderId){
        // Deletes the "FCM" token for the sender through the Firebase app registered under the
        // sender id as its name. Only the exception field is ever set; statusCode and json are not
        // touched on success or failure.
        LogUtils.d(TAG, "deleteInstance()");
        ServiceResponse res = new ServiceResponse();
        try {
            FirebaseApp app = FirebaseApp.getInstance(senderId);
            FirebaseInstanceId.getInstance(app).deleteToken(senderId, "FCM");

        } catch (IOException e) {
            LogUtils.printStackTrace(TAG, e);
            res.exception = e;
        }

        return res;
    }


    /**
     * Makes the same request as send with params, with the same WebView cookie header and
     * post-success sync without clearing, but always with the 60000 ms timeout whatever the path.
     */
    public static ServiceResponse passcode(Activity activity, String path, List<KeyValuePair> params) {
        String zoneId = AppModel.getZoneId(activity);
        ServiceResponse servRes = new ServiceResponse();
        try{
            CookieHandler.setDefault(new java.net.CookieManager());
            String host = UrlConst.getApiHost(activity, zoneId) + path;
            // 言語パラメータ追加
            String urlStr = LanguageUtil.addURLLanguageParameter(activity.getApplicationContext(), host);
            URL url = new URL(urlStr);
            LogUtils.d(TAG, "passcode(" + url.toString() + ")");
            HttpURLConnection conn = null;
            try {
                // 接続
                conn = (HttpURLConnection)url.openConnection();
                conn.setReadTimeout(TIME_OUT);
                conn.setConnectTimeout(TIME_OUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Cookie挿入
                CookieManager cm = CookieManager.getInstance();
                String cookie = cm.getCookie(conn.getURL().toString());
                if (!TextUtils.isEmpty(cookie)) {
                    conn.setRequestProperty("Cookie", cookie);
                    LogUtils.d(TAG, "Cookie:[set]");
                }

                if (params != null) {
                    // リクエストパラメータ出力
                    String query = getQuery(params);
                    LogUtils.d(TAG, "params:[" + query + "]");
                    OutputStream os = conn.getOutputStream();
                    // パラメータ書き出し
                    os.write(query.getBytes());

                    // フラッシュ後クローズ
                    os.flush();
                    os.close();
                }
                conn.connect();

                servRes.statusCode= conn.getResponseCode();
                LogUtils.d(TAG, "statusCode=" + servRes.statusCode);

                // 結果取得
                String respons = readStream(conn.getInputStream());
                LogUtils.d(TAG, "respons=" + respons);
                servRes.json = new JSONObject(respons);

                // クッキー同期
                if (servRes.check()) {
                    syncCookie(activity, conn);
                }
            } catch (SSLException e) {
                servRes.exception = e;
                LogUtils.printStackTrace(TAG, e);
            } catch (JSONException e) {
                servRes.exception = e;
                LogUtils.printStackTrace(TAG, e);
            } catch (IOException e) {
                servRes.exception = e;
                LogUtils.printStackTrace(TAG, e);
            } catch (URISyntaxException e) {
                servRes.exception = e;
                LogUtils.printStackTrace(TAG, e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } catch (IOException e) {
            servRes.exception = e;
            LogUtils.printStackTrace(e);
        }
        return servRes;
    }

    /**
     * クッキーの同期を行う
     *
     * @param context Context
     * @param conn HttpURLConnection
     */
    private static void syncCookie(Context context, HttpURLConnection conn) throws URISyntaxException {
        // Copies the cookies the java.net handler captured for the request URI into the WebView
        // store. The cast requires the default handler to be a java.net.CookieManager; the callers
        // are login, send and passcode, each of which installs one before connecting.
        LogUtils.d(TAG, "syncCookie()");

        // WebkitのCookieManager
        CookieManager cm = CookieManager.getInstance();
        // JavaのCookieManager
        java.net.CookieManager socketCookieManager = (java.net.CookieManager) CookieHandler.getDefault();
        // Cookie
        List<HttpCookie> cookies = socketCookieManager.getCookieStore().get(conn.getURL().toURI());
        // A null or empty list leaves the WebView store unchanged.
        if(cookies != null && !cookies.isEmpty()){
            for (HttpCookie cookie : cookies) {
                // Each cookie is written twice for its domain: first as name, value and domain,
                // e.g. "s=v; domain=host", then as a bare "path=/; domain=host" entry.
                String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
                cm.setCookie(cookie.getDomain(), cookieString);
                cookieString = "path=/; domain=" + cookie.getDomain();
                cm.setCookie(cookie.getDomain(), cookieString);
                // The value is masked in the log so session values are not written out.
                LogUtils.d(TAG, "cookieString1:[" + cookie.getName() + "=***; domain=" + cookie.getDomain() + "]");
                LogUtils.d(TAG, "cookieString2:[" + "path=/; domain=" + cookie.getDomain() + "]");

                // Persisting happens once per cookie; API 21 and later flush the WebView store,
                // while older levels sync through CookieSyncManager, whose getInstance requires an
                // earlier createInstance call, made in this class only by the other cookie
                // helpers.
                if (Build.VERSION.SDK_INT >= 21) {
                    cm.flush();
                } else {
                    CookieSyncManager.getInstance().sync();
                }
            }
        }
    }


    /**
     * クッキーの削除を行う
     */
    public static void removeAllCookie(Context context) {
        // Empties the WebView cookie store and persists the change. On API 21 and later removal
        // runs with no callback and flush follows; older levels create the sync manager first,
        // since getInstance needs createInstance to have run, then remove and sync.
        LogUtils.d(TAG, "removeAllCookie()");
        // WebkitのCookieManager
        CookieManager cm = CookieManager.getInstance();

        if (Build.VERSION.SDK_INT >= 21) {
            cm.removeAllCookies(null);
            cm.flush();
        } else {
            CookieSyncManager.createInstance(context);
            cm.removeAllCookie();
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * クッキーのチェックを行う
     */
    public static boolean hasCookie(Context context) {
        // Below API 21 the sync manager is created before the WebView store is queried; the result
        // reports whether any cookie exists at all, regardless of domain or name.
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(context);
        }
        // WebkitのCookieManager
        CookieManager cm = CookieManager.getInstance();
        return cm.hasCookies();
    }

    /**
     * クッキーの同期を開始する
     */
    public static void cookieStartSync(Context context) {
        // Only API levels below 21 use CookieSyncManager, so starting the sync is a no-op on later
        // levels.
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(context);
            CookieSyncManager.getInstance().startSync();
        }
    }

    /**
     * クッキーの同期を終了する
     */
    public static void cookieStopSync(Context context) {
        // Mirrors cookieStartSync and is likewise a no-op from API 21 on.
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(context);
            CookieSyncManager.getInstance().stopSync();
        }
    }

    /**
     * クッキー同期マネージャーの初期化を行う
     */
    public static void initWebViewCookieSyncManager(Context context) {
        // Turns on cookie acceptance for the WebView store on every API level, creating the sync
        // manager first on older levels.
        if (Build.VERSION.SDK_INT < 21) {
            CookieSyncManager.createInstance(context);
        }
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
    }

    /**
     * クッキーの強制同期を行う
     */
    public static void forceSyncCookie(Context context) {
        // WebkitのCookieManager
        CookieManager cookieManager = CookieManager.getInstance();

        // Runs the same persistence step that syncCookie performs after each cookie, without
        // changing the store's contents.
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.flush();
        } else {
            CookieSyncManager.createInstance(context);
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Holds one form field for getQuery; key and value are set once in the constructor and never
     * changed, and their position in a list is their position in the query.
     */
    public static class KeyValuePair {
        private String key;
        private String value;

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
