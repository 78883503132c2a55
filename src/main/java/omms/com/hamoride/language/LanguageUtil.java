/*
 * Keeps language definition data and the user's chosen language in one private SharedPreferences
 * file, and decides which language code the app displays and sends with API calls. On first launch
 * or when the version code rises, saveDefaultLanguageFile copies the bundled asset JSON for each
 * default language into preferences. Each copy is wrapped with language_file_data and
 * language_version keys. A display code comes from getDisplayableLanguageList, which gives the
 * zone's languages when a zone ID is given and every global language otherwise, then from
 * getSettingLanguageCode, which tries the stored choice, then the device locale, then
 * getDefaultLanguageInfo. Results go into the LanguageManager singleton, whose code later feeds
 * the lang URL parameter, while version comparisons decide whether a definition file should be
 * downloaded.
 */
package omms.com.hamoride.language;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import omms.com.hamoride.cnst.DivisionCnst;
import omms.com.hamoride.entity.GlobalConfiguration;
import omms.com.hamoride.entity.GlobalConfigurationZone;
import omms.com.hamoride.entity.SupportLanguage;
import omms.com.hamoride.language.cnst.LanguageCnst;
import omms.com.hamoride.model.AppModel;
import omms.com.hamoride.utils.LogUtils;
import omms.com.hamoride.utils.OmmsAppUtils;

import org.json.JSONObject;

public class LanguageUtil {
    private static final String TAG = LanguageUtil.class.getSimpleName();
    /**
     * Name of the private preference file that holds every entry this class uses: per-language
     * data under LANGUAGE_DATA_<code> and the user's choice under LANGUAGE_INFO.
     */
    private static final String LANGUAGE_PREFERENCE_KEY = "language_auth_key";
    /**
     * アプリケーション初回起動・アプリケーションアップデート時に標準言語定義ファイルを保存する
     * @param context アプリケーションコンテキスト
     * @return 正常：true 異常：false
     */
    public static Boolean saveDefaultLanguageFile(Context context) {
        // Any exception below, including stored text that is not valid JSON, ends in false without
        // storing the new version code.
        try {
            /////////////////////////////////////////////////////////////////////////////////
            // アプリケーションバージョンチェック
            /////////////////////////////////////////////////////////////////////////////////
            int saveVer = AppModel.getVersionCode(context);
            int newVer = OmmsAppUtils.getVersionCode(context);
            // Copying runs when the saved version code is -1 or lower than the installed one, and
            // raises the update flag; an equal or higher saved code returns true at once, so the
            // assets are copied only once per installed version.
            if(saveVer == -1 || saveVer < newVer){
                AppModel.setAppUpdateFlag(context,true);
            }else{
                LogUtils.d(TAG, "アプリバージョン一致");
                return true;
            }
            // Languages are handled in map order and the first failure returns false; languages
            // saved before it stay saved, but the version code is not stored, so the whole copy
            // runs again on the next call.
            for (Map.Entry<String, String> entry : LanguageCnst.DEFAULT_LANGUAGE_LIST.entrySet()) {
                String code = entry.getKey();
                String version = entry.getValue();
                // readJsonFile returns an empty string on any read error, so a missing asset is
                // caught by the empty check below.
                String data = readJsonFile(context, code);
                if(data == null || data.isEmpty()) {
                    LogUtils.d(TAG, "デフォルト言語定義ファイルの読み込み失敗");
                    return false;
                }
                if (!saveLanguageFile(context, code, data)) {
                    LogUtils.d(TAG, "言語定義ファイル保存処理失敗");
                    return false;
                }
                // Reads back the entry that saveLanguageFile just wrote and replaces its
                // language_version, which came from the global configuration or "0.0", with the
                // version paired with this code in the default list. SharedPreferences apply
                // updates the in-memory copy at once, so this read sees the new entry.
                String langDataString = getLanguageData(context, code);
                JSONObject langJson = new JSONObject(langDataString);
                langJson.put("language_version", version);
                setLanguageData(context, code, langJson.toString());
            }
            // Stored only after every default language succeeds; the check above relies on it to
            // skip later calls.
            AppModel.setVersionCode(context,newVer);
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
            return false;
        }
        return true;
    }

    /**
     * 言語定義ファイル保存
     * @param context アプリケーションコンテキスト
     * @param code 言語コード
     * @param data 言語定義ファイルデータ
     * @return 正常：true 異常：false
     */
    public static Boolean saveLanguageFile(Context context, String code, String data) {
        try {
            // Kept when the code is not among the global configuration languages;
            // getSupportLanguageVersion also returns 0.0 in that case, so
            // judgeDownloadLanguageFile sees equal versions and asks for no download.
            String version = "0.0";
            // 言語定義ファイルが読み込めていることを確認
            if(data == null || data.isEmpty()) {
                LogUtils.d(TAG, "言語定義ファイルが空");
                return false;
            }
            // バージョン情報をセットする
            GlobalConfiguration gc = AppModel.getGlobalConfiguration(context);
            for (int i = 0; i < gc.languages.size(); i++) {
                if(gc.languages.get(i).code.equals(code)) {
                    version = gc.languages.get(i).version;
                    break;
                }
            }
            // Stored layout is {"language_file_data": parsed data, "language_version": version};
            // data is parsed first, so malformed JSON throws and nothing is written.
            JSONObject langJson = new JSONObject();
            langJson.put("language_file_data", new JSONObject(data));
            langJson.put("language_version", version);
            setLanguageData(context, code, langJson.toString());
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
            return false;
        }
        return true;
    }

    private static void setLanguageData(Context context, String code, String data) {
        // Example: code "ja" is stored under "LANGUAGE_DATA_ja", with the whole wrapped JSON
        // string as the value.
        String key = "LANGUAGE_DATA_" + code;
        SharedPreferences sharedPref = context.getSharedPreferences(LANGUAGE_PREFERENCE_KEY, Context.MODE_PRIVATE);
        sharedPref.edit().putString(key, data).apply();
    }

    public static String getLanguageData(Context context, String code) {
        String key = "LANGUAGE_DATA_" + code;
        SharedPreferences sharedPref = context.getSharedPreferences(LANGUAGE_PREFERENCE_KEY, Context.MODE_PRIVATE);
        // Returns an empty string when nothing is stored for the code; JSONObject rejects that, so
        // callers that parse it end up in their catch branches.
        return sharedPref.getString(key, "");
    }

    /**
     * Returns the stored choice as JSON text, or an empty string when none was saved;
     * getSettingLanguageCode and setDivisionInitialLanguageCode test for that empty string.
     */
    public static String getLanguageInfoData(Context context) {
        String key = "LANGUAGE_INFO";
        SharedPreferences sharedPref = context.getSharedPreferences(LANGUAGE_PREFERENCE_KEY, Context.MODE_PRIVATE);
        return sharedPref.getString(key, "");
    }
    /**
     * Overwrites the single LANGUAGE_INFO entry with the chosen code, display name and primary
     * type; only language_code is read back by this class.
     */
    public static void setLanguageInfoData(Context context, String code, String name, int primary) {
        try {
            String key = "LANGUAGE_INFO";
            JSONObject languageJson = new JSONObject();
            languageJson.put("language_code", code);
            languageJson.put("language_name", name);
            languageJson.put("primary_type", primary);
            SharedPreferences sharedPref = context.getSharedPreferences(LANGUAGE_PREFERENCE_KEY, Context.MODE_PRIVATE);
            sharedPref.edit().putString(key, languageJson.toString()).apply();
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
    }
    /**
     * Assetに保存しているJsonファイルの読み込み
     * @param context アプリケーションコンテキスト
     * @param fileName 言語コード（ファイル名の一部）
     * @return file内容の文字列
     */
    private static String readJsonFile(Context context, String fileName) {

        String strJson = "";
        InputStream is = null;
        BufferedReader br = null;
        String sFileName = "";
        try {
            // Example: code "en" gives "language.en.json", which is then placed under a language
            // folder inside json/ in the assets.
            sFileName = "language." + fileName + ".json";
            // ファイルのフルパスを組み立てる（ビルドタイプ release / beta はリリース用）
            if ("release".equals("release") ||
                    "beta".equals("release")) {
                sFileName = "json/release/language/" + sFileName;
            } else {
                sFileName = "json/dev2/language/" + sFileName;
            }
            is = context.getAssets().open(sFileName);
            br = new BufferedReader(new InputStreamReader(is));
            StringBuffer buffer = new StringBuffer();
            String str;
            // A newline is appended after each line, so the returned text keeps its line breaks.
            while ((str = br.readLine()) != null) {
                buffer.append(str);
                buffer.append("\n");
            }
            strJson = buffer.toString();
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        } finally {
            try {
                // Both streams are closed in finally, so the asset is released whether reading
                // succeeded or threw; an error while closing is only logged, and the text already
                // read is still returned.
                if (is != null) {
                    is.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
                LogUtils.printStackTrace(TAG, e);
            }
        }
        // Empty string when the asset could not be opened or read.
        return strJson;
    }

    /**
     * 言語コードを取得してLanguageManagerにセットする
     * @param context
     */
    public static void settingGlobalConfigLanguageCode(Context context) {
        // Stays null when not logged in, which makes the displayable list cover all global
        // languages and skips the zone defaults.
        String zoneId = null;
        try {
            if (AppModel.isLogin(context)) {
                zoneId = String.valueOf(AppModel.getZoneInfo(context).zoneId);
            }
            GlobalConfiguration gc = AppModel.getGlobalConfiguration(context);
            // Only the code is updated here; the name and primary type in LanguageManager keep
            // their earlier values, unlike getDispLanguageCode. Any exception leaves
            // LanguageManager unchanged.
            List<String> languagesWithinScope = getDisplayableLanguageList(gc, zoneId);
            String code = getSettingLanguageCode(context, languagesWithinScope, zoneId);
            LanguageManager languageManager = LanguageManager.getInstance();
            languageManager.setLanguageCode(code);
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
    }

    /**
     * 画面表示に関する言語情報を取得する
     * 設定済みの言語コード、未設定の場合は端末のロケールの言語コードが表示可能な言語に含まれていればそれを使用する
     * 含まれていない場合は基本言語情報を使用する
     * 取得した言語情報はLanguageManagerにセットする
     * @param context
     * @param zoneId ゾーンID
     * @return DispLanguage 言語情報クラス
     */
    public static DispLanguage getDispLanguageCode(Context context, String zoneId) {
        // Fields not set before an exception keep the defaults of a new DispLanguage until the
        // catch fills them from getDefaultLanguageInfo.
        DispLanguage dispLanguage = new DispLanguage();
        try {
            /////////////////////////////////////////////////////////////////////////////////
            // GlobalConfigurationデータ取得
            // 画面に表示可能な言語情報を取得する
            /////////////////////////////////////////////////////////////////////////////////
            GlobalConfiguration gc = AppModel.getGlobalConfiguration(context);
            List<String> languagesInScope = getDisplayableLanguageList(gc, zoneId);
            /////////////////////////////////////////////////////////////////////////////////
            // 画面表示される言語コードを決定する
            // 1. 言語情報に言語コードが設定されている場合はその言語コードを使用する
            // 2. 設定されていない場合は端末のロケールの言語コードを使用する
            // 3. 「1」または「2」の言語コードが表示可能な言語に含まれていない場合は
            //    基本言語の言語コードを使用する
            /////////////////////////////////////////////////////////////////////////////////
            dispLanguage.code = getSettingLanguageCode(context, languagesInScope, zoneId);
            /////////////////////////////////////////////////////////////////////////////////
            // 言語名称リスト
            // データ重複防止のためMap形式で設定する
            // GlobalConfigurationから実際に設定されている言語名称を取得する
            /////////////////////////////////////////////////////////////////////////////////
            if (gc.languages != null && gc.languages.size() > 0) {
                // Keyed by code, so when a code appears twice in the configuration, only the last
                // name listed for it is kept.
                Map<String, String> languagesMst = new HashMap<String, String>();
                for (int i = 0; i < gc.languages.size(); i++) {
                    languagesMst.put(gc.languages.get(i).code, gc.languages.get(i).name);
                }
                /////////////////////////////////////////////////////////////////////////////////
                // 言語名称リストに言語コードに該当する言語名称が存在している場合には
                // 画面に表示される言語名称を設定する
                /////////////////////////////////////////////////////////////////////////////////
                if (languagesMst.containsKey(dispLanguage.code)) {
                    // 表示言語コードに該当する表示言語名を設定する
                    dispLanguage.name = languagesMst.get(dispLanguage.code);
                } else {
                    // 言語名称リストに言語コードに該当する言語名称が存在しない場合は、その旨をLogCatに出力する
                    LogUtils.e(TAG, "言語名称リストに該当する言語名称がない");
                    // A chosen code outside the configured languages gets an empty name, not one
                    // borrowed from another language.
                    dispLanguage.name = "";
                }
            } else {
                // 言語名称リストが取得できていないのでログを出力し、表示する言語名称にはとりあえず英語を設定する
                LogUtils.e(TAG, "言語名称リストが取得できていない");
                // With no configured languages, the name falls back to English whatever the chosen
                // code is.
                dispLanguage.name = "English";
            }
            // 表示する言語情報の優先順位を判定する
            String primaryLanguage = "";
            // ログインしている場合
            if (zoneId != null && !zoneId.isEmpty()) {
                // スコープ内言語情報を取得できている場合
                if (languagesInScope != null && languagesInScope.size() > 0) {
                    // The first zone language is the primary one: primaryType becomes 1 when the
                    // chosen code matches it and 2 when it differs. Example: zone languages [ja,
                    // en] with chosen "en" gives 2, and chosen "ja" gives 1. Without a zone ID, or
                    // with an empty zone list, primaryType is 1.
                    primaryLanguage = languagesInScope.get(0);
                } else {
                    // スコープ内にサポート言語がない場合
                    dispLanguage.primaryType = 1;
                }
            } else {
                // ログインしていない場合
                dispLanguage.primaryType = 1;
            }
            // スコープ設定上の第一言語と決定した言語が一致しているかを判定する
            // この処理は上のスコープ内の第一言語が取得されている前提
            if (!primaryLanguage.isEmpty()) {
                if (dispLanguage.code.equals(primaryLanguage)) {
                    // 第一言語と一致する場合
                    dispLanguage.primaryType = 1;
                } else {
                    // 第一言語と一致しない場合
                    dispLanguage.primaryType = 2;
                }
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
            // On any error, the default language replaces code and name, and primaryType is forced
            // to 1.
            DispLanguage defaultLangData = getDefaultLanguageInfo(context, zoneId);
            dispLanguage.code = defaultLangData.code;
            dispLanguage.name = defaultLangData.name;
            dispLanguage.primaryType = 1;
        } finally {
            /////////////////////////////////////////////////////////////////////////////////
            // 画面に表示する言語コード、言語名称をLanguageManagerにセットしておく
            /////////////////////////////////////////////////////////////////////////////////
            LanguageManager languageManager = LanguageManager.getInstance();
            // Runs in finally, so LanguageManager receives the values whether the normal path or
            // the fallback produced them.
            languageManager.setLanguageCode(dispLanguage.code);
            languageManager.setLanguageName(dispLanguage.name);
            languageManager.setPrimaryType(dispLanguage.primaryType);
        }
        return dispLanguage;
    }

    /**
     * 画面に表示可能な言語リストを取得する
     * ゾーンIDが指定されている場合はゾーンのサポート言語、指定されていない場合はGlobalConfigurationのサポート言語を対象とする
     * @return 画面に表示可能な言語コードリスト
     * @param zoneId ゾーンID
     */
    private static List<String> getDisplayableLanguageList(GlobalConfiguration gc, String zoneId) throws Exception {
        // A null configuration throws at the first field access and the exception goes to the
        // caller.
        List<String> displayableLanguageCodeList = new ArrayList<>();
        //ログインしている場合
        if(zoneId != null && !zoneId.isEmpty()) {
            //ゾーン定義内言語情報を取得
            if(gc.zones != null && gc.zones.size() > 0) {
                for(int i = 0; i < gc.zones.size(); i++) {
                    // Integer.parseInt throws NumberFormatException for a non-numeric zone ID, and
                    // that also goes to the caller's catch.
                    if(gc.zones.get(i).id == Integer.parseInt(zoneId)) {
                        if(gc.zones.get(i).zoneUserSupportLanguage != null && gc.zones.get(i).zoneUserSupportLanguage.size() > 0) {
                            // Uses the zone's own list object; if several zones share the ID, the
                            // last one with a non-empty list wins.
                            displayableLanguageCodeList = gc.zones.get(i).zoneUserSupportLanguage;
                        }
                    }
                }
                if(displayableLanguageCodeList == null || displayableLanguageCodeList.size() == 0) {
                    LogUtils.e(TAG, "ゾーン別表示可能言語が取得できていない");
                }
            } else {
                LogUtils.e(TAG, "ゾーン別表示可能言語が取得できていない");
            }
            //ログインしていない場合(ログイン前処理含む)
        } else {
            //サポート言語定義内言語情報に該当するものを取得
            if(gc.languages != null && gc.languages.size() > 0) {
                for(int i = 0; i < gc.languages.size(); i++) {
                    // When logged out, every configured code is added in configuration order, so
                    // the first global language stays first.
                    displayableLanguageCodeList.add(gc.languages.get(i).code);
                }
            } else {
                LogUtils.e(TAG, "OMMSサポート言語が取得できていない");
            }
        }
        // May be empty, in which case getSettingLanguageCode goes straight to the default
        // language.
        return displayableLanguageCodeList;
    }
    /**
     * 画面表示される言語コードを決定する
     * 設定済みの言語コード、未設定の場合は端末のロケールの言語コードが表示可能な言語に含まれていればそれを返す
     * 含まれていない場合は基本言語の言語コードを返す
     * @param context
     * @param displayableLanguageCodeList 画面に表示可能な言語コードリスト
     * @param zoneId ゾーンID
     * @return 言語コード
     */
    private static String getSettingLanguageCode(Context context, List<String> displayableLanguageCodeList, String zoneId) throws Exception {
        String code = "";
        boolean supportLanguage = false;
        if(displayableLanguageCodeList != null && displayableLanguageCodeList.size() > 0) {
            // 設定済み言語情報を取得する
            String useLanguageCode = "";
            // 言語設定
            String languageData = getLanguageInfoData(context);
            // 設定されている言語情報を取得する
            if (!languageData.isEmpty()) {
                JSONObject langJson = new JSONObject(languageData);
                // isNull is true for a missing key as well as a JSON null, so either case leaves
                // the code empty and falls to the locale.
                if (!langJson.isNull("language_code")) {
                    // A stored choice comes before the locale; if it is present but not
                    // displayable, the locale is not tried and the default language is used.
                    useLanguageCode = langJson.getString("language_code");
                }
            }
            // 言語コードが取得できなかった場合は、
            // 端末のロケール情報を取得する
            if (useLanguageCode.isEmpty()) {
                useLanguageCode = Locale.getDefault().toString();
                // Example: locale "ja_JP" gives "ja", "en_US" gives "en", and a language-only
                // locale such as "fr" stays "fr".
                useLanguageCode = useLanguageCode.split("_")[0];
            }
            //取得した言語コードが表示可能な言語コードに含まれているかを確認する
            for (int i = 0; i < displayableLanguageCodeList.size(); i++) {
                // Exact, case-sensitive comparison, so list entries must have the same form as the
                // stored or locale code; "en" does not match "en_US".
                if(displayableLanguageCodeList.get(i).equals(useLanguageCode)) {
                    //言語コードが一致した際にcodeの値を設定
                    code = displayableLanguageCodeList.get(i);
                    supportLanguage = true;
                    break;
                }
            }
        }
        /////////////////////////////////////////////////////////////////////////////////
        //言語コードが一致しなかった場合は、基本言語の言語コードを設定
        /////////////////////////////////////////////////////////////////////////////////
        if(!supportLanguage) {
            // Reached when the list is empty or nothing matched; zoneId lets the zone's first
            // language win where one exists.
            DispLanguage defLangData = getDefaultLanguageInfo(context, zoneId);
            code = defLangData.code;
        }
        return code;
    }
    /**
     * APIリクエスト時にLanguageManagerの言語コードを付加する
     * @param url 加工前URL
     * @return 加工後URL
     */
    public static String addURLLanguageParameter(Context context, String url) {
        LogUtils.d(TAG,"addURLLanguageParameter()");
        // ret starts as the input URL, so any exception returns it unchanged; a null url throws on
        // contains, and null is returned.
        String ret = url;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(url);
            // Chooses the separator: "/api/items" becomes "/api/items?lang=ja", and
            // "/api/items?id=3" becomes "/api/items?id=3&lang=ja".
            if(url.contains("?")) {
                sb.append("&");
            } else {
                sb.append("?");
            }
            LanguageManager languageManager = LanguageManager.getInstance();
            String langCode = languageManager.getLanguageCode();
            // When LanguageManager has no code yet, the default language of the logged-in zone is
            // used, or the global default when logged out.
            if(langCode == null || langCode.isEmpty()) {
                String zoneId = null;
                if (AppModel.isLogin(context)) {
                    //ログイン済みの場合はzoneIdを取得する
                    zoneId = String.valueOf(AppModel.getZoneInfo(context).zoneId);
                }
                // スコープ設定されている言語情報がない場合は基本設定言語を取得する
                langCode = getDefaultLanguageInfo(context, zoneId).code;
            }
            sb.append("lang=");
            sb.append(langCode);

            LogUtils.d(TAG,"ret=" + sb.toString());
            ret = sb.toString();
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return ret;
    }
    /**
     * APIリクエスト時に指定された言語コードを付加する
     * @param url 加工前URL
     * @param languageCode 言語コード
     * @return 加工後URL
     */
    public static String addURLLanguageParameter(Context context, String url, String languageCode) {
        LogUtils.d(TAG,"addURLLanguageParameter()");
        String ret = url;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(url);
            if(url.contains("?")) {
                sb.append("&");
            } else {
                sb.append("?");
            }
            // Builds the URL the same way as the one-argument overload, except that the caller's
            // code replaces the LanguageManager code; null or empty triggers the same default
            // lookup.
            String langCode = languageCode;
            if(langCode == null || langCode.isEmpty()) {
                String zoneId = null;
                if (AppModel.isLogin(context)) {
                    //ログイン済みの場合はzoneIdを取得する
                    zoneId = String.valueOf(AppModel.getZoneInfo(context).zoneId);
                }
                // スコープ設定されている言語情報がない場合は基本設定言語を取得する
                langCode = getDefaultLanguageInfo(context, zoneId).code;
            }
            sb.append("lang=");
            sb.append(langCode);

            LogUtils.d(TAG,"ret=" + sb.toString());
            ret = sb.toString();
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return ret;
    }

    /**
     * 言語定義ファイルダウンロード判定
     * 対象言語定義ファイルのバージョンを比較して言語定義ファイルをダウンロードすべきかを判定する
     * GlobalConfigurationのサポート言語のversionよりも言語定義ファイルのversionのほうが小さい場合は言語定義ファイルをダウンロードする
     * @param context
     * @param code 対象言語コード
     * @return boolean ダウンロードする場合：true、ダウンロードしない場合：false
     */
    public static boolean judgeDownloadLanguageFile(Context context, String code) {
        boolean ret = false;
        try {
            BigDecimal fileVersion = getLanguageFileVersion(context, code);
            BigDecimal gcVersion = getSupportLanguageVersion(context, code);
            // -1 means nothing usable is stored, and 0.0 means the code is absent from the
            // configuration. Examples: nothing stored against "1.2" gives -1 < 1.2, so true;
            // stored "1.0" against "1.0" gives false; both missing gives -1 < 0, so true.
            // compareTo ignores scale, so "1.0" and "1.00" count as equal.
            if(fileVersion.compareTo(gcVersion) < 0) {
                //ファイルバージョンが小さい場合はダウンロードする
                ret = true;
            }
        } catch (Exception e) {
            // ret stays false, so an error never triggers a download.
            LogUtils.printStackTrace(TAG, e);
            //取得処理中の例外時はダウンロードしない
        }
        return ret;
    }
    /**
     * 言語定義ファイルからバージョンを取得する
     * @param context
     * @param code 言語コード
     * @return BigDecimal 言語定義ファイルのバージョン
     */
    public static BigDecimal getLanguageFileVersion(Context context, String code) {
        // Stays -1 when nothing is stored, the text is not JSON, the key is missing, or the value
        // is not a decimal number; this places it below any configured version in
        // judgeDownloadLanguageFile.
        BigDecimal ret = new BigDecimal("-1.0");
        try {
            String data = getLanguageData(context, code);
            JSONObject langJson = new JSONObject(data);
            // Reads the wrapper written by saveLanguageFile or saveDefaultLanguageFile; for
            // example "1.2" becomes BigDecimal 1.2.
            String version = langJson.getString("language_version");
            ret = new BigDecimal(version);
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
            //取得処理中の例外はエラーとはせずdownload対象にするためバージョンを(-1)とする
        }
        return ret;
    }
    /**
     * GlobalConfigurationのサポート言語から該当言語のバージョン取得
     * 該当言語が存在しない場合には(0)を返す
     * @param context
     * @param code 言語コード
     * @return BigDecimal 該当言語のバージョン
     */
    private static BigDecimal getSupportLanguageVersion(Context context, String code) {
        // Stays 0.0 when the code is not listed; a null configuration or list, or a non-numeric
        // version, also ends at 0.0 through the catch.
        BigDecimal ret = new BigDecimal("0.0");
        try {
            GlobalConfiguration gc = AppModel.getGlobalConfiguration(context);
            List<SupportLanguage> languages = gc.languages;
            for(SupportLanguage language : languages) {
                if(language.code.equals(code)) {
                    String version = language.version;
                    ret = new BigDecimal(version);
                    break;
                }
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
            //取得処理中の例外はエラーとはせず、該当データ無しの状態と同じくするためバージョンを(0)とする
        }
        return ret;
    }

    /**
     * 区分コードが"002"で言語情報が未設定の場合は、初期言語として英語を設定する
     * @param context
     */
    public static void setDivisionInitialLanguageCode(Context context) {
        // Acts only when the division code is "002" and no choice is stored yet, so an existing
        // choice is never replaced; storing "en" makes getSettingLanguageCode prefer English over
        // the device locale.
        if (DivisionCnst.getDivisionCode().equals("002")) {
            // 言語情報が設定済みかどうかチェックする
            String languageData = getLanguageInfoData(context);
            if (languageData.isEmpty()) {
                // Stores an empty name and primary type 0; only the code is read back in this
                // class.
                setLanguageInfoData(context, "en", "", 0);
            }
        }
    }
    /**
     * スコープ外の場合に使用する基本言語情報を取得する
     * ゾーンのサポート言語の第一言語、取得できない場合はGlobalConfigurationのサポート言語の第一言語、
     * それも取得できない場合は英語とする
     * @param context
     * @param zoneId ゾーンID
     * @return DispLanguage 言語情報クラス
     */
    public static DispLanguage getDefaultLanguageInfo(Context context, String zoneId) {
        DispLanguage dispLanguage = new DispLanguage();
        // primaryType is 1 on every path through this method.
        dispLanguage.primaryType = 1;
        try {
            GlobalConfiguration gc = AppModel.getGlobalConfiguration(context);
            if(gc == null) {
                dispLanguage.code = "en";
                dispLanguage.name = "English";
            } else {
                if(zoneId != null && !zoneId.isEmpty()) {
                    GlobalConfigurationZone currentZone = null;
                    // With a zone ID, a null zones list throws here, and the catch returns English
                    // without trying the global list; a non-numeric ID ends the same way through
                    // parseInt.
                    for(GlobalConfigurationZone zone : gc.zones) {
                        if(zone.id == Integer.parseInt(zoneId)) {
                            currentZone = zone;
                            break;
                        }
                    }
                    // ゾーンの定義が正しく行われていることを確認
                    if(currentZone != null && currentZone.zoneUserSupportLanguage.size() > 0) {
                        // スコープに定義された言語コードを取得
                        String defaultLanguageCode = currentZone.zoneUserSupportLanguage.get(0);
                        String defaultLanguageName = "";
                        // スコープ内の言語情報リスト
                        for(int i = 0; i < gc.languages.size(); i++){
                            // The name comes from the global list; a zone language missing there
                            // keeps an empty name. Example: zone [th, en] with global [en, ja]
                            // gives code th; an unknown zone gives en from the first global entry.
                            if(gc.languages.get(i).code.equals(defaultLanguageCode)){
                                defaultLanguageName = gc.languages.get(i).name;
                                break;
                            }
                        }
                        //スコープに定義された言語情報が取得できていたら、その言語情報を設定する
                        //取得できていない場合は次のGlobalConfigurationの定義内の第一言語を取得する
                        if(defaultLanguageCode != null && !defaultLanguageCode.isEmpty()) {
                            dispLanguage.code = defaultLanguageCode;
                            dispLanguage.name = defaultLanguageName;
                            return dispLanguage;
                        }
                    }
                }
                // An empty global list throws IndexOutOfBoundsException, and the catch sets
                // English.
                String defaultLanguageCode = gc.languages.get(0).code;
                String defaultLanguageName = gc.languages.get(0).name;
                //言語情報が取得できていたら、その言語情報を設定する
                //取得できていない場合は基本言語を設定
                if(defaultLanguageCode != null && !defaultLanguageCode.isEmpty()) {
                    dispLanguage.code = defaultLanguageCode;
                    dispLanguage.name = defaultLanguageName;
                } else {
                    dispLanguage.code = "en";
                    dispLanguage.name = "English";
                }
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
            //処理中の例外はエラーとはせず基本言語とする
            dispLanguage.code = "en";
            dispLanguage.name = "English";
        }

        return dispLanguage;
    }

    /**
     * ログイン画面表示時点での言語情報を取得する
     * 設定済みの言語コード、未設定の場合は端末の言語コードが表示可能な言語に含まれていればそれを設定する
     * 含まれていない場合は基本言語を設定する
     * @param context
     * @param zoneId ゾーンID
     * @return DispLanguage 言語情報クラス
     */
    public static DispLanguage getLoginLanguage(Context context, String zoneId) {
        // On success only the code is set, so name and primaryType keep the defaults of a new
        // DispLanguage; on error the whole default info replaces it, with primaryType 1. Unlike
        // getDispLanguageCode, LanguageManager is not updated here.
        DispLanguage dispLanguage = new DispLanguage();
        try {
            GlobalConfiguration gc = AppModel.getGlobalConfiguration(context);
            List<String> languagesInScope = getDisplayableLanguageList(gc, zoneId);
            dispLanguage.code = getSettingLanguageCode(context, languagesInScope, zoneId);
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
            //処理中の例外はエラーとはせず基本とする
            dispLanguage = getDefaultLanguageInfo(context, zoneId);
        }
        return dispLanguage;
    }
}
