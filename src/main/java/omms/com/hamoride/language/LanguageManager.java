/*
 * Singleton that holds the current display language (code, name, primary type) and a cached,
 * parsed language definition file with the code and version it was loaded for. getWord sends keys
 * starting with GL or LC to getPrimaryWord, which reads guide and help URLs from configuration
 * chosen by primary type. Other keys are looked up in the cached JSON, reloaded from LanguageUtil
 * storage whenever reloadLanguageData finds the cache stale. downloadLanguageData fetches a file
 * over HTTP. initialLanguageManager and postLanguageProcess reset the language from defaults when
 * stored data is missing. A language code must be set before getWord returns anything but "".
 */
package omms.com.hamoride.language;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;

import omms.com.hamoride.language.cnst.LanguageCnst;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageManager {
    private static final String TAG = LanguageManager.class.getSimpleName();

    /**
     * Milliseconds, used for both the connect and the read timeout (60 seconds each).
     */
    private static int TIME_OUT = 60000;

    private String languageCode;
    private String languageName;
    private int primaryType;

    /**
     * Cache of the parsed file; languageDataCode and languageDataVersion record which language and
     * version it came from so reloadLanguageData can detect staleness.
     */
    private JSONObject languageDataJson;
    private String languageDataCode;
    private BigDecimal languageDataVersion;

    /**
     * Created eagerly; every caller shares this one instance and its language state.
     */
    private static LanguageManager instance = new LanguageManager();

    private LanguageManager() {
    }

    /**
     * インスタンスの取得.
     *
     * @return LanguageManager インスタンス
     */
    public static LanguageManager getInstance() {
        return instance;
    }

    /**
     * データ取得.
     * 
     * @param in ストリーム
     * @return String
     * @throws IOException IOエラー
     */
    private static String readStream(InputStream in) throws IOException {
        // Joins lines with no separator, so "{\n\"a\":1\n}" becomes {"a":1}; JSON still parses
        // because the newlines were only whitespace between tokens.
        StringBuffer sb = new StringBuffer();
        BufferedReader br = new BufferedReader(new InputStreamReader(in,
                "UTF-8"));
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        try {
            in.close();
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return sb.toString();
    }

    /**
     * 言語コード取得.
     * 
     * @return 言語コード
     */
    public String getLanguageCode() {
        return this.languageCode;
    }

    /**
     * 言語コード設定.
     * 
     * @param value 言語コード
     */
    public void setLanguageCode(String value) {
        this.languageCode = value;
    }

    /**
     * 言語名取得.
     * 
     * @return 言語名
     */
    public String getLanguageName() {
        return this.languageName;
    }

    /**
     * 言語名設定.
     * 
     * @param value 言語名
     */
    public void setLanguageName(String value) {
        this.languageName = value;
    }

    /**
     * 正副種別取得.
     * 
     * @return 正副種別
     */
    public int getPrimaryType() {
        return this.primaryType;
    }

    /**
     * 正副種別設定.
     * 
     * @param value 正副種別
     */
    public void setPrimaryType(int value) {
        this.primaryType = value;
    }

    /**
     * 表示文言の取得(CDから).
     * 「languageCode」が設定されていない場合、こちらでは取得しない。(空文字を返す)
     * 
     * @param context 画面情報
     * @param key 言語キー
     * @return 言語文字列
     */
    public String getWord(Context context, String key) {
        // Every failure path (no language code, no stored data, missing key, bad JSON) yields "".
        String ret = "";
        try {
            // 言語コードがない場合、空文字を返す
            if (languageCode == null || languageCode.isEmpty()) {
                LogUtils.d(TAG, "言語コードが空");
                return ret;
            }
            // 正副種別を使用して、言語を取得できるか確認
            final String lowerKey = key.toLowerCase(Locale.ENGLISH);
            // Prefix test is case-insensitive, so "gl00006" and "GL00006" both route here; an LC
            // key, or a GL key other than GL00003/GL00006, gets "" from getPrimaryWord.
            if (lowerKey.startsWith("gl".toLowerCase(Locale.ENGLISH))
                    || lowerKey.startsWith("lc".toLowerCase(Locale.ENGLISH))) {
                return getPrimaryWord(context, key);
            }
            // 言語定義ファイルをリロードする必要性がある場合、リロードする
            if (reloadLanguageData(context)) {
                String dataString = LanguageUtil.getLanguageData(context, languageCode);
                if (dataString.isEmpty()) {
                    LogUtils.d(TAG, "言語定義ファイル情報が存在しない");
                    return ret;
                }
                JSONObject json = new JSONObject(dataString);
                // 言語定義ファイルの検索
                if (json.isNull("language_file_data")) {
                    LogUtils.d(TAG, "言語定義ファイルが存在しない");
                    return ret;
                }
                languageDataJson = json.getJSONObject("language_file_data");
                languageDataCode = languageCode;
                // Stored as BigDecimal and compared with compareTo, so versions "1.0" and "1.00"
                // count as equal.
                languageDataVersion = new BigDecimal(json.getString("language_version"));
            }
            // 言語定義ファイルから表示文言の取得
            if (!languageDataJson.isNull(key)) {
                ret = languageDataJson.getString(key);
            } else {
                LogUtils.d(TAG, "言語定義ファイルに「" + key + "」が存在しない");
            }
        } catch (JSONException e) {
            LogUtils.e(TAG,
                    "JSON変換エラー（言語定義ファイルが正しく整形されていない可能性がある）");
            LogUtils.printStackTrace(TAG, e);
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return ret;
    }

    /**
     * 言語データのダウンロード処理.
     *
     * @param languageCode 言語コード
     * @return 言語ファイルが存在する場合：ファイル、存在しない場合：null。同期処理
     */
    public String downloadLanguageData(String languageCode) {
        // Fetches host + code + ".json" (code "en" gives host + "en.json"). The body is returned
        // only for HTTP 200 with a non-empty body; every other case returns null.
        LogUtils.d(TAG, "downloadLanguageData()");
        try {
            URL url = new URL(LanguageCnst.getDownloadDataHost() + languageCode + ".json");
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) url.openConnection();
                con.setReadTimeout(TIME_OUT);
                con.setConnectTimeout(TIME_OUT);
                // メソッド指定(GET/POST)
                con.setRequestMethod("GET");
                // 受信を許可
                con.setDoInput(true);
                con.connect();
                LogUtils.d(TAG, "statusCode=" + con.getResponseCode());
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String reciveStr = readStream(con.getInputStream());
                    if (reciveStr != null && !reciveStr.isEmpty()) {
                        return reciveStr;
                    }
                }
            } catch (SSLException e) {
                LogUtils.printStackTrace(TAG, e);
            } catch (IOException e) {
                LogUtils.printStackTrace(TAG, e);
            } finally {
                // Disconnects on every path, including after the early return of the body.
                if (con != null)
                    con.disconnect();
            }
        } catch (IOException e) {
            LogUtils.printStackTrace(TAG, e);
        }

        return null;
    }

    /**
     * LanguageManagerを初期化.
     * 正副種別「初期(1)」キャッシュデータを使用してLanguageManagerにパラメータを設定する。
     * 
     * @param context 画面情報
     * @param zoneId ゾーンID
     */
    public void initialLanguageManager(Context context, String zoneId) {
        // デフォルト言語の取得
        DispLanguage dispLanguage = LanguageUtil.getDefaultLanguageInfo(context, zoneId);
        // primaryType is always reset to 1 here, whatever the DispLanguage carries.
        languageCode = dispLanguage.code;
        languageName = dispLanguage.name;
        primaryType = 1;
    }

    /**
     * アプリ外から言語設定・表示言語設定が変更されていないか確認し、変更されている場合は設定を反映させる.
     *
     * @param context 画面情報
     */
    public void postLanguageProcess(Context context) {
        // When logged out, resets to the default language if no data is stored for the current
        // code. When logged in, it acts only if the in-app language setting is empty: it resets if
        // needed using the current zone, then saves the current code, name and type as that
        // setting.
        try {
            LogUtils.d(TAG, "postLanguageProcess");
            if (!AppModel.isLogin(context)) {
                LogUtils.d(TAG, "未ログイン");
                String languageData = LanguageUtil.getLanguageData(context, languageCode);
                if (languageData.isEmpty()) {
                    initialLanguageManager(context, null);
                }
            } else {
                LogUtils.d(TAG, "ログイン中");
                // 「アプリ内言語設定」情報を取得する
                String languageInfoStringData = LanguageUtil.getLanguageInfoData(context);
                if (languageInfoStringData.isEmpty()) {
                    LogUtils.d(TAG, "アプリ内言語設定が空");

                    String languageInfo = LanguageUtil.getLanguageData(context, languageCode);

                    // The zone ID is turned into a string because LanguageUtil takes zone IDs as
                    // strings.
                    String zoneId = String.valueOf(AppModel.getZoneInfo(context).zoneId);

                    if (languageInfo.isEmpty()) {
                        initialLanguageManager(context, zoneId);
                    }

                    // 「アプリ内言語設定」が設定されていない場合、設定する
                    LanguageUtil.setLanguageInfoData(context, languageCode, languageName,
                            primaryType);

                    // The returned code is discarded; the call is made only for its effects inside
                    // LanguageUtil.
                    LanguageUtil.getDispLanguageCode(context, zoneId);
                }
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
    }

    /**
     * 正副種別を使用して、表示情報を取得する.
     * 表示情報取得対象：文言ID「GL00003」「GL00006」のみ
     * 
     * @param context 画面情報
     * @param key 文言ID
     * @return 表示文言を取得する文字列
     */
    private String getPrimaryWord(Context context, String key) {
        // 情報保持
        String word = "";
        try {
            // 正副種別が取得できない場合、ログを出す
            if (primaryType != 1 && primaryType != 2) {
                LogUtils.d(TAG, "正副種別取得失敗");
                return word;
            }
            final String lowerKey = key.toLowerCase(Locale.ENGLISH);
            // The key arrives already lowercased by the caller, so it matches the lowercase prefix
            // below.
            if (lowerKey.startsWith("GL00003".toLowerCase(Locale.ENGLISH))) {
                word = getPrimaryWordGuideUrl(context, lowerKey);
            } else if (lowerKey.startsWith("GL00006".toLowerCase(Locale.ENGLISH))) {
                word = getPrimaryWordHelpUrl(context);
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return word;
    }

    /**
     * 正副種別を使用して、表示情報を取得する.(USERGUIDE)
     * 
     * @param context 画面情報
     * @param key 文言ID「GL00003」のみ
     * @return 表示文言を取得する文字列
     */
    private String getPrimaryWordGuideUrl(Context context, String key) {
        // 情報保持
        String word = "";
        try {
            // ユーザーガイド（文言IDの後ろに続く数値がゾーンID）
            String zoneIdString = key.replace("GL00003".toLowerCase(Locale.ENGLISH), "");
            Map<String, String> userguideUrls;
            int zoneId = Integer.parseInt(zoneIdString);
            if (zoneId > 0) {
                userguideUrls = AppModel.getGlobalConfigurationZoneById(context, zoneId).linkInfo.guideUrls;
            } else {
                userguideUrls = AppModel.getGlobalConfiguration(context).divisionSettings.guideUrls;
            }

            // URL取得
            if ((languageCode != null && !languageCode.isEmpty())
                    && userguideUrls.containsKey(languageCode)) {
                word = userguideUrls.get(languageCode);
            }
            if (word == null || word.isEmpty()) {
                // defaultを取得
                word = userguideUrls.get("default");
            }
            if (word == null) {
                word = "";
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return word;
    }

    /**
     * 正副種別を使用して、表示情報を取得する.(Help)
     * 
     * @param context 画面情報
     * @return 表示文言を取得する文字列
     */
    private String getPrimaryWordHelpUrl(Context context) {
        // 情報保持
        String word = "";
        try {
            // ヘルプ
            String urlSub = AppModel.getZoneConfigurationData(context).menuSettings.help.urlSub;
            // 正副種別が「2」でurlSubが取得できない場合、通常URLを取得する
            boolean isGetUrlMain = false;
            // Type 1 always uses url; type 2 uses urlSub, falling back to url when urlSub is null
            // or empty.
            if ((primaryType == 2 && (urlSub == null || urlSub
                    .isEmpty()))) {
                isGetUrlMain = true;
            }
            // URL取得
            if ((primaryType == 1) || (isGetUrlMain)) {
                word = AppModel.getZoneConfigurationData(context).menuSettings.help.url;
            } else if (primaryType == 2) {
                word = urlSub;
            }
            if (word == null) {
                word = "";
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return word;
    }

    /**
     * 言語定義ファイルのリロード確認.
     * 言語定義ファイルのリロード必要条件
     * ・言語定義ファイルが未設定の場合
     * ・言語定義ファイル対象言語コードが未設定の場合
     * ・言語定義ファイル対象言語コードと「言語コード」が不一致の場合
     * ・言語バージョンが、設定されている言語コードに対応する「言語定義ファイルバージョン」と異なる場合
     * 
     * @param context 画面情報
     * @return 言語定義ファイルのリロードの有無
     */
    private boolean reloadLanguageData(Context context) {
        // Returns false only when the cache is complete, was built for the current languageCode
        // and its version equals the stored file version, e.g. cached 1.2 against stored 1.3
        // forces a reload.
        boolean isReloadData = true;
        // 言語定義ファイルが存在する場合、言語バージョンを確認する
        if (languageDataJson != null && languageDataCode != null && !languageDataCode.isEmpty()
                && languageDataVersion != null) {
            // ・言語定義ファイル対象言語コードと「言語コード」が一致
            if (languageDataCode.equals(languageCode)) {
                // ・言語バージョンが、設定されている言語コードに対応する「言語定義ファイルバージョン」と一致
                BigDecimal languageFileVersion = LanguageUtil.getLanguageFileVersion(context,
                        languageCode);
                if (languageDataVersion.compareTo(languageFileVersion) == 0) {
                    isReloadData = false;
                }
            }
        }
        return isReloadData;
    }

}
