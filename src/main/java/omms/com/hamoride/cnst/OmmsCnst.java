/*
 * Collects constants shared across the app: OS and app-state codes, user and station status codes,
 * store link prefixes, navigation-app package and launch names with their minimum valid versions,
 * and the switch that picks a development server. DivisionCnst reads the two navi valid versions,
 * and UrlConst reads DEBUG_DEV_MODE.
 */
package omms.com.hamoride.cnst;

/**
 * OMMS共通定数
 *
 * 使用方法
 * int os = OmmsCnst.OS_TYPE_ANDROID;
 * --- sample ---
 */
public class OmmsCnst {

    /**
     * The private constructor blocks instantiation; all members are static.
     */
    private OmmsCnst() {}

    // チェック用タグ
    /** onResume() メソッドのログ出力 タグ名定数 */
    public enum tagName {MapViewerFragment,MainActivity,useContainerFragment};

    /** OSタイプ(Android) */
    public static final int OS_TYPE_ANDROID = 1;
    /** 前面表示 ⇒ バックグラウンド */
    public static final int STATE_BACKGROUND = 1;
    /** バックグラウンド ⇒ 前面表示 */
    public static final int STATE_RETURNED_TO_FOREGROUND = 2;
    /** 前面表示 ⇒ 前面表示*/
    public static final int STATE_FOREGROUND = 3;
    /** ユーザー状態コード 有効可用（0：有効） **/
    public static final int USER_STATUS_ENABLE = 0;
    /** ユーザー状態コード 無効（1：無効） **/
    public static final int USER_STATUS_DISABLE = 1;
    /** ユーザー状態コード 有効だが本登録未（2：仮登録中-有効期限切れ）**/
    public static final int USER_STATUS_EXPIRED_LICENSE = 2;
    /** ユーザー状態コード 有効だが本登録未（3：仮登録中） **/
    public static final int USER_STATUS_PREMEMBER = 3;

    /** 正常状態 **/
    public static final int STATION_STATUS_NORMAL = 0;
    /** 閉店WARN状態 **/
    public static final int STATION_STATUS_WARN_CLOSE = 1;
    /** 営業時間外 **/
    public static final int STATION_STATUS_OUT_OPENINT_TIME = 2;

    /**
     * Both store link prefixes end in "id=", so a package name has to be appended to complete the
     * link. URL_GOOGLE_PLAY is a web link, and GOOGLE_PLAY_APP_URL uses the market scheme.
     */
    public static final String URL_GOOGLE_PLAY = "http://play.google.com/store/apps/details?id=";
    public static final String GUIDE_URL_KEY_DEFAULT = "default";

    /** Google Playのアプリ起動URL */
    public static final String GOOGLE_PLAY_APP_URL = "market://details?id=";

    /**
     * SELECT_STATION_EV is an int code, while the other three are key texts. "station_dst" and
     * "station_org" differ from the "station_id_dst" and "station_id_org" keys in AppModelCnst.
     */
    public static final int SELECT_STATION_EV = 100;
    public static final String SELECT_STATION_KIND = "kind";
    public static final String SELECT_STATION_DST = "station_dst";
    public static final String SELECT_STATION_ORG = "station_org";

    /** TCSP-Navi.パッケージ名 */
    public static final String APP_PKG_TC_SP_NAVI = "jp.co.toyota_ms.TcSpNavi";
    /** CUハモナビ.パッケージ名 */
    public static final String APP_PKG_CU_HAMO_NAVI = "jp.co.toyota_ms.HamoSpNaviThai";

    /** CUハモナビ.起動Activity名 */
    public static final String CU_HAMO_NAVI_LAUNCH_ACTIVITY_NAME = "MainActivity";
    /** TC-Sp-Navi.起動Activity名 */
    public static final String TC_SP_NAVI_LAUNCH_ACTIVITY_NAME = "LoginSplashActivity";
    /** CU-HAMO-NAVI.起動有効バージョン */
    public static final int CU_HAMO_NAVI_VALID_VERSION = 1;
    /** TC-Sp-Navi.起動有効バージョン */
    public static final int TC_SP_NAVI_VALID_VERSION = 8;

    // デバッグ用接続先設定用定数
    public static final int DEBUG_DEV_MODE_1 = 0x01; //システム開発1
    /**
     * DEBUG_DEV_MODE is fixed to DEBUG_DEV_MODE_2, so UrlConst points debug builds at the second
     * development host and global-config URL. Setting it to DEBUG_DEV_MODE_1 switches both.
     */
    public static final int DEBUG_DEV_MODE_2 = 0x02; //システム開発2
    // デバッグ用接続先設定
    public static final int DEBUG_DEV_MODE = DEBUG_DEV_MODE_2;
}
