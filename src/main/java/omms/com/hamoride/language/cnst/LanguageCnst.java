/*
 * Holds shared constants for language handling: the primary and secondary type values, the default
 * language, placeholder tokens, the base location of downloadable language JSON files, and the
 * keys for locally stored language info. The only logic is in getDownloadDataHost, which chooses
 * between a development base built from UrlConst and the fixed release base. DEFAULT_LANGUAGE_LIST
 * seeds the codes en, ja and th with the version 0.00.
 */
package omms.com.hamoride.language.cnst;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import omms.com.hamoride.cnst.UrlConst;
import omms.com.hamoride.utils.LogUtils;

/**
 * Language処理定数
 */

public class LanguageCnst {

    /******************* 汎用情報 *******************/
    // primaryタイプ
    public static final int TYPE_PRIMARY = 1;
    // secondaryタイプ
    public static final int TYPE_SECONDARY = 2;


    /******************* システム固有情報 *******************/
    // デフォルトの言語コード
    public static final String DEFAULT_LANGUAGE_CODE = "en";
    // 上記に対応する名称
    public static final String DEFAULT_LANGUAGE_NAME = "English";

    public static final String PRIMARY_PREFIX_GL = "gl";
    public static final String PRIMARY_PREFIX_LC = "lc";
    public static final String PRIMARY_GUIDE_URL = "GL00003";
    public static final String PRIMARY_HELP_URL = "GL00006";

    public static final String LANGUAGE_REPLACE_S1 = "{%s1}";
    public static final String LANGUAGE_REPLACE_S2 = "{%s2}";
    public static final String LANGUAGE_REPLACE_S3 = "{%s3}";

    /** 言語コード別バージョンの初期値 */
    public static final Map<String, String> DEFAULT_LANGUAGE_LIST;
    static {
        // A LinkedHashMap keeps insertion order, so iterating the list yields en, ja, th in that
        // order.
        Map<String, String> map = new LinkedHashMap<String, String>();
        // 英語
        map.put(DEFAULT_LANGUAGE_CODE, "0.00");
        // 日本語
        map.put("ja", "0.00");
        // タイ
        map.put("th", "0.00");
        // Wrapping the map as unmodifiable makes the shared list read-only; any put or remove on
        // it throws UnsupportedOperationException, so callers that track versions have to work on
        // a copy.
        DEFAULT_LANGUAGE_LIST =  Collections.unmodifiableMap(map);
    }
    /**
     * サーバ環境を判定して、言語Jsonファイルのダウンロードベースを取得します
     * @return 言語ファイルのベースURL
     */
    public static String getDownloadDataHost() {
        // LANGUAGE_FILE_BASE_URL_RELEASE can be read in this method even though it is declared
        // further down, because it is a compile-time String constant.
        String url;

        // Both sides are fixed, differing literals, so this test is false and the release base is
        // returned; the development branch is reached only when the left literal equals "debug".
        if ("release".equals("debug")) {
            // デバッグ時
            url = getLanguageFileBaseUrlDevelop();
            LogUtils.d("getDownloadDataHost()", "接続先は開発サーバ: " + url);
        } else {
            // リリース時は本番ベースURLを使用
            url = LANGUAGE_FILE_BASE_URL_RELEASE;
            LogUtils.d("getDownloadDataHost()", "接続先は本番サーバ: " + url);
        }

        return url;
    }

    /**
     * 開発サーバの言語ファイルＵＲＬを取得します
     * @return 同上
     */
    private static String getLanguageFileBaseUrlDevelop() {
        // The development base is the UrlConst develop host with "/la/language." appended, so it
        // ends in the same "language." stem as the release base.
        String url = UrlConst.getHostDefaultDevelopUrl();
        url = url + "/la/language.";
        return url;
    }

    /**
     * モックサーバの言語ファイルＵＲＬを取得します
     * @return 同上
     */
    private static String getLanguageFileBaseUrlMock() {
        String url = UrlConst.getHostDefaultDevelopUrl();
        url = url + "/la/language.";
        return url;
    }

    /** 本番サーバ：言語ファイルのベースURL */
    public static final String LANGUAGE_FILE_BASE_URL_RELEASE = "https://app-host.example/omsp/la/language.";
    /** 言語ファイルのベースファイル名 */
    public static final String LANGUAGE_FILE_BASE_NAME = "language.";
    /** 言語ファイルの拡張子 */
    public static final String LANGUAGE_FILE_EXTENSION = ".json";



    /******************* ローカル保存情報 *******************/
    /*
     * key: LANGUAGE_INFO
     */
    public static final String LANGUAGE_INFO_KEY = "LANGUAGE_INFO";

    /*
     * [localStorage Value Json管理用]
     * value: {
     *     "language_version" : 言語ファイルのバージョン
     *     "language_code" : 言語コード
     *     "language_name" : 言語の名前
     *     "language_file_data" : 言語DataのKEY
     * }
     */
    public static final String LANGUAGE_VERSION_KEY = "language_version";
    public static final String LANGUAGE_CODE_KEY = "language_code";
    public static final String LANGUAGE_NAME_KEY = "language_name";
    public static final String LANGUAGE_FILE_DATA_KEY = "language_file_data";

    /**
     * 言語Data保存キーの共通Prefix
     */
    public static final String LANGUAGE_DATA_KEY = "LANGUAGE_DATA_";

    public static final String PRIMARY_TYPE_KEY = "primary_type";
}
