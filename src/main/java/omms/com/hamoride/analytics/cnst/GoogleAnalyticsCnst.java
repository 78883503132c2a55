/*
 * Holds the fixed values used for Google Analytics tracking: screen names, event action names
 * keyed by a section-screen-event code, environment prefixes, custom dimension indices and the
 * coded string values that go with some of those dimensions. The only logic builds a screen name.
 * getScreenName asks getPrefix for a prefix chosen from the Android build type, appends the bare
 * screen constant, and by default stores the result in one static field that getCurrentScreenName
 * reads back later. That field is shared by every caller with no locking, so it always holds
 * whatever the most recent recording call stored. Callers pass the unprefixed constant, because
 * the prefix is added here.
 */
package omms.com.hamoride.analytics.cnst;

import omms.com.hamoride.BuildConfig;
import omms.com.hamoride.utils.LogUtils;

/**
 * Every member is static, so callers use the class name directly and never need an instance. Many
 * event constants share the same string value, for example "BackGround", "MenuHome" or
 * "OkButtonClicked" under several codes. The constant name only records which screen and step the
 * event belongs to. The sent value alone does not tell those screens apart.
 */
public class GoogleAnalyticsCnst {

    /**
     * A single category string. It is kept apart from the per-event action constants below, which
     * change from event to event while this value does not.
     */
    public static final String GA_CATEGORY_NAME = "Event";
    /**
     * Starts as the empty string, so getCurrentScreenName returns "" until getScreenName has run
     * at least once with recording turned on. Once set, it holds the full prefixed name, such as
     * "PROD_Home", not the bare screen constant.
     */
    private static String currentScreenName = "";

    /*
        画面名の定義
     */
    // スプラッシュ（Splash）
    public static final String SCREEN_SPLASH = "Splash";
    // ログイン（Login）
    public static final String SCREEN_LOGIN = "Login";
    // ログアウト（Logout）
    public static final String SCREEN_LOGOUT = "Logout";
    // PINコード入力（PinCodeInput）
    public static final String SCREEN_PIN_CODE_INPUT = "PinCodeInput";
    // セッションタイムアウト（SessionTimeout）
    public static final String SCREEN_SESSION_TIMEOUT = "SessionTimeout";
    // TOP（Top）
    public static final String SCREEN_TOP = "Top";
    // ホーム（Home）
    public static final String SCREEN_HOME = "Home";
    // 車両選択（VehicleSelection）
    public static final String SCREEN_VEHICLE_SELECTION = "VehicleSelection";
    // 車両選択-エラー（ReservationError1:条件）
    public static final String SCREEN_RESERVATION_ERROR1 = "ReservationError1";
    // 車両予約（VehicleReservation）
    public static final String SCREEN_VEHICLE_RESERVATION = "VehicleReservation";
    // 車両予約-マップ画面（VehicleReservationSelectFromMap:マップ画面）
    public static final String SCREEN_VEHICLE_RESERVATION_SELECT_FROM_MAP = "VehicleReservationSelectFromMap";
    // 車両予約完了（ReservationCompletion:予約完了）
    public static final String SCREEN_RESERVATION_COMPLETION = "ReservationCompletion";
    // 車両予約完了（VehicleReserved:車両確保）
    public static final String SCREEN_VEHICLE_RESERVED= "VehicleReserved";
    // 確認画面（ReservationConfirmation:確認）
    public static final String SCREEN_RESERVATION_CONFIRMATION = "ReservationConfirmation";
    // 予約完了（RequestCompletion:車両のご利用が完了しました。）
    public static final String SCREEN_REQUEST_COMPLETION = "RequestCompletion";
    // 事前予約（AdvanceReservation）
    public static final String SCREEN_ADVANCE_RESERVATION = "AdvanceReservation";
    // 事前予約-マップ画面（AdvanceReservationSelectFromMap:マップ画面）
    public static final String SCREEN_ADVANCE_RESERVATION_SELECT_FROM_MAP = "AdvanceReservationSelectFromMap";
    // 確認画面（AdvanceReservationConfirmation:送信完了）
    public static final String SCREEN_ADVANCE_RESERVATION_CONFIRMATION = "AdvanceReservationConfirmation";
    // 事前予約変更（AdvanceReservationChange:予約変更）
    public static final String SCREEN_ADVANCE_RESERVATION_CHANGE = "AdvanceReservationChange";
    // 予約情報（ReservationInformation）
    public static final String SCREEN_RESERVATION_INFORMATION = "ReservationInformation";
    // 予約情報なし（ReservationInformationNotFound）
    public static final String SCREEN_RESERVATION_INFORMATION_NOT_FOUND = "ReservationInformationNotFound";
    // 予約変更（ReservationChange）
    public static final String SCREEN_RESERVATION_CHANGE= "ReservationChange";
    // 車両予約変更-Map（ReservationChangeSelectFromMap:マップ画面）
    public static final String SCREEN_RESERVATION_CHANGE_SELECT_FROM_MAP = "ReservationChangeSelectFromMap";
    // 予約変更完了（ReservationChangeCompletion:予約完了）
    public static final String SCREEN_RESERVATION_CHANGE_COMPLETION = "ReservationChangeCompletion";
    // 確認画面（ReservationChangeConfirmation:確認）
    public static final String SCREEN_RESERVATION_CHANGE_CONFIRMATION = "ReservationChangeConfirmation";
    // 予約変更-エラー（ReservationChangeError）
    public static final String SCREEN_RESERVATION_CHANGE_ERROR = "ReservationChangeError";
    // 予約キャンセル完了-エラー（ReservationCancelError:予約処理失敗）
    public static final String SCREEN_RESERVATION_CANCEL_ERROR = "ReservationCancelError";
    // 予約キャンセル完了（ReservationCancelCompletion:予約キャンセル完了）
    public static final String SCREEN_RESERVATION_CANCEL_COMPLETION = "ReservationCancelCompletion";
    // 確認画面（ReservationCancelConfirmation:確認）
    public static final String SCREEN_RESERVATION_CANCEL_CONFIRMATION = "ReservationCancelConfirmation";
    // 車両返却（TransmissionToCenter:車両後位）
    public static final String SCREEN_TRANSMISSION_TO_CENTER = "TransmissionToCenter";
    // 返却完了（TransmissionCompletion:transmisionCompletion）
    public static final String SCREEN_TRANSMISSION_COMPLETION = "TransmissionCompletion";
    // エラー（TransmissionError:車両返却エラー）
    public static final String SCREEN_TRANSMISSION_ERROR = "TransmissionError";
    // ステーション絞り込み（StationFilter:駐車場・充電スタンド）
    public static final String SCREEN_STATION_FILTER = "StationFilter";

    // お問い合わせ：お客様対応センター（客対-Help）
    public static final String SCREEN_CONTACT= "Contact";
    // 改善要望（RequestForImprovement）
    public static final String SCREEN_REQUEST_FOR_IMPROVEMENT = "RequestForImprovement";
    // 確認画面（RequestConfirmation:キャッシュ送信）
    public static final String SCREEN_REQUEST_CONFIRMATION = "RequestConfirmation";
    // 共通メニューメニュー
    public static final String SCREEN_OPTION_MENU = "OptionMenu";
    // ステーション到着通知（駐車場・充電スタンド）
    public static final String SCREEN_STATION_APPROACHING_NOTIFICATION = "StationApproachingNotification";
    // お気に入り登録（FavoritesRegistration:お気に入り登録）
    public static final String SCREEN_FAVORITE_REGISTRATION = "FavoritesRegistration";
    //  お気に入り登録完了（FavoritesRegistrationCompletion）
    public static final String SCREEN_FAVORITE_REGISTRATION_COMPLETION = "FavoritesRegistrationCompletion";
    // お気に入り登録確認（FavoritesRegistrationConfirmation:確認）
    public static final String SCREEN_FAVORITE_REGISTRATION_CONFIRMATION = "FavoritesRegistrationConfirmation";
    // お気に入り登録画面-Map（FavoritesRegistrationSelectFromMap:マップ画面）
    public static final String SCREEN_FAVORITES_REGISTRATION_SELECT_FROM_MAP = "FavoritesRegistrationSelectFromMap";
    // 利用規約確認（TermsOfService :利用規約確認）
    public static final String SCREEN_TERMS_OF_SERVICE = "TermsOfService";
    // 設定画面
    public static final String SCREEN_SETTINGS = "Settings";


    /*
        イベント名の定義
     */
    // 00.共通
    // 00-01-01：アプリ起動
    public static final String GA_00_01_01 = "Launch";
    // 00-02-01：現在地選択
    public static final String GA_00_02_01 = "CurrentPlace";
    // 00-02-02：BackGroundクリック
    public static final String GA_00_02_02 = "BackGround";
    // 00-02-03：アプリアイコン選択（アプリ終了）
    public static final String GA_00_02_03 = "Exit";
    // 00-02-04：Tマークタップ
    public static final String GA_00_02_04 = "Login";
    // 00-02-05：上部の「設定」タップ
    public static final String GA_00_02_05 = "Settings";

    // 01.ログイン画面
    // 01-02-02：ゾーン選択
    public static final String GA_01_02_02 = "ZoneSelection";
    // 01-02-03：ID入力
    public static final String GA_01_02_03 = "InputId";
    // 01-02-04：パスワード入力
    public static final String GA_01_02_04 = "InputPassword";
    // 01-02-05：ログイン成功
    public static final String GA_01_02_05 = "LoginSuccess";
    // 01-02-06：ログイン失敗
    public static final String GA_01_02_06 = "LoginFailure";
    // 01-02-07：BackGroundクリック
    public static final String GA_01_02_07 = "BackGround";
    // 01-02-08：確認画面のキャンセルボタンクリック
    public static final String GA_01_02_08 = "CancelButtonClicked";

    // 02.ホーム画面
    // 02-01-02：メニュー（ホーム）
    public static final String GA_02_01_02 = "MenuHome";
    // 02-01-03：メニュー（予約）
    public static final String GA_02_01_03 = "MenuReservation";
    // 02-01-04：メニュー（変更・キャンセル）
    public static final String GA_02_01_04 = "MenuChangeCancel";
    // 02-01-05：エリアアイコンクリック
    public static final String GA_02_01_05 = "AreaIconClicked";
    // 02-01-06：ステーションアイコンクリック
    public static final String GA_02_01_06 = "StationIconClicked";
    // 02-01-07：ステーションアイコン-実車アイコンクリック
    public static final String GA_02_01_07 = "StationCarClicked";
    // 02-01-08：ステーションアイコン-駐車場アイコンクリック
    public static final String GA_02_01_08 = "StationParkingClicked";
    // 02-01-09：ステーションアイコン-詳細ボタンクリック
    public static final String GA_02_01_09 = "StationInformationClicked";
    // 02-01-10：ステーションアイコン-×ボタンクリック
    public static final String GA_02_01_10 = "StationPopupClosed";
    // 02-01-11：MAP「フィルターアイコン」クリック
    public static final String GA_02_01_11 = "FilterButtonClicked";
    // 02-01-12：現在地選択
    public static final String GA_02_01_12 = "CurrentPlace";
    // 02-01-13：自宅選択
    public static final String GA_02_01_13 = "HomePlace";
    // 02-01-14：BackGroundクリック
    public static final String GA_02_01_14 = "BackGround";
    // 02-01-15：アプリアイコン選択（アプリ終了）
    public static final String GA_02_01_15 = "Exit";

    // 03.車両選択
    // 03-01-02：メニュー（ホーム）
    public static final String GA_03_01_02 = "MenuHome";
    // 03-01-03：メニュー（予約）
    public static final String GA_03_01_03 = "MenuReservation";
    // 03-01-04：メニュー（変更・キャンセル）
    public static final String GA_03_01_04 = "MenuChangeCancel";
    // 03-01-05：出発ステーション地図指定クリック
    public static final String GA_03_01_05 = "DepartStationByMap";
    // 03-01-06：地図指定画面で出発ステーション選択時の戻る
    public static final String GA_03_01_06 = "DepartStationByMapBack";
    // 03-01-07：出発ステーション選択時の決定
    public static final String GA_03_01_07 = "DepartStationSelected";
    // 03-01-08：到着ステーション地図指定クリック
    public static final String GA_03_01_08 = "ArrivalStationByMap";
    // 03-01-09：地図指定画面で到着ステーション選択時の戻る
    public static final String GA_03_01_09 = "ArrivalStationByMapBack";
    // 03-01-10：到着ステーション選択時の決定
    public static final String GA_03_01_10 = "ArrivalStationSelected";



    // 03-01-11：出発到着逆転
    public static final String GA_03_01_11 = "ReverseDepartureArrival";
    // 03-01-12：入力（確定）ボタンの選択
    public static final String GA_03_01_12 = "ConfirmButtonClicked";
    // 03-01-13：おすすめ出発ステーション選択時の決定
    public static final String GA_03_01_13 = "RecommendDepartStationSelected";
    // 03-01-14：おすすめ到着ステーション選択時の決定
    public static final String GA_03_01_14 = "RecommendArrivalStationSelected";
    // 03-01-15：BackGroundクリック
    public static final String GA_03_01_15 = "BackGround";
    // 03-01-16：アプリアイコン選択（アプリ終了）
    public static final String GA_03_01_16 = "Exit";
    
    // 03-02：車両選択
    // 03-02-02：メニュー（ホーム）
    public static final String GA_03_02_02 = "MenuHome";
    // 03-02-03：メニュー（予約）
    public static final String GA_03_02_03 = "MenuReservation";
    // 03-02-04：メニュー（変更・キャンセル）
    public static final String GA_03_02_04 = "MenuChangeCancel";
    // 03-02-05：車両選択（地図選択画面）
    public static final String GA_03_02_05 = "VehicleSelected";
    // 03-02-06：戻るページ（地図選択画面）
    public static final String GA_03_02_06 = "BackButtonClicked";
    // 03-02-07：BackGround
    public static final String GA_03_02_07 = "BackGround";

    // 03-03：車両確保
    // 03-03-02：メニュー（ホーム）
    public static final String GA_03_03_02 = "MenuHome";
    // 03-03-03：メニュー（予約）
    public static final String GA_03_03_03 = "MenuReservation";
    // 03-03-04：メニュー（変更・キャンセル）
    public static final String GA_03_03_04 = "MenuChangeCancel";
    // 03-03-05：ビーコンが検出（近づきの確定通知）
    public static final String GA_03_03_05 = "BeaconDetected";
    // 03-03-06：リトライ選択
    public static final String GA_03_03_06 = "RetryButtonClicked";
    // 03-03-07：ナビ選択
    public static final String GA_03_03_07 = "NaviButtonClicked";
    // 03-03-08：利用終了選択
    public static final String GA_03_03_08 = "EndOfUseButtonClicked";
    // 03-03-09：退車選択
    public static final String GA_03_03_09 = "GetOffButtonClicked";
    // 03-03-10：キャンセル選択
    public static final String GA_03_03_10 = "CancelButtonClicked";
    // 03-03-11：BackGroundクリック
    public static final String GA_03_03_11 = "BackGround";
    // 03-03-12：アプリアイコン選択（アプリ終了）
    public static final String GA_03_03_12 = "Exit";

    // 03-04：ポイント管理
    //03-04-02：ハモポイント利用種別選択
    public static final String GA_03_04_02 = "HamoPointButtonClicked";
    //03-04-03：キャンセルボタンクリック
    public static final String GA_03_04_03 = "CancelButtonClicked";
    //03-04-04：登録ボタンクリック
    public static final String GA_03_04_04 = "RegisterButtonClicked";
    //03-04-05：BackGroundクリック
    public static final String GA_03_04_05 = "BackGround";

    // 03-05：車両確保（車種選択 ポップアップ画面）
    // 03-05-02：OK選択
    public static final String GA_03_05_02 = "OkButtonClicked";
    // 03-05-03：BackGroundクリック
    public static final String GA_03_05_03 = "BackGround";

    // 03-06：車両確保（車種選択 地図画面）
    // 03-06-02：車種選択
    public static final String GA_03_06_02 = "ConfirmButtonClicked";
    // 03-06-03：メニュー（ホーム）
    public static final String GA_03_06_03 = "MenuHome";
    // 03-06-04：メニュー（予約）
    public static final String GA_03_06_04 = "MenuReservation";
    // 03-06-05：メニュー（変更・キャンセル）
    public static final String GA_03_06_05 = "MenuChangeCancel";
    // 03-06-06：BackGround
    public static final String GA_03_06_06= "BackGround";

    // 04.車両予約情報
    // 04-01-02：メニュー（ホーム）
    public static final String GA_04_01_02 = "MenuHome";
    // 04-01-03：メニュー（予約）
    public static final String GA_04_01_03 = "MenuReservation";
    // 04-01-04：メニュー（変更・キャンセル）
    public static final String GA_04_01_04 = "MenuChangeCancel";
    // 04-01-05：BackGround
    public static final String GA_04_01_05 = "BackGround";
    // 04-01-06：アプリアイコン選択（アプリ終了）
    public static final String GA_04_01_06 = "Exit";

    // 04-02：キャンセル確認
    // 04-02-02：DoCancel
    public static final String GA_04_02_02 = "DoCancelButtonClicked";
    // 04-02-03：変更ボタン
    public static final String GA_04_02_03 = "ChangeButtonClicked";
    // 04-02-04：メニュー（ホーム）
    public static final String GA_04_02_04 = "MenuHome";
    // 04-02-05：メニュー（予約）
    public static final String GA_04_02_05 = "MenuReservation";
    // 04-02-06：メニュー（変更・キャンセル）
    public static final String GA_04_02_06 = "MenuChangeCancel";
    // 04-02-07：BackGround
    public static final String GA_04_02_07 = "BackGround";
    // 04-02-08：アプリアイコン選択（アプリ終了）
    public static final String GA_04_02_08 = "Exit";

    // 04-03：到着ステーション再選択（駐車場）
    // 04-03-02：地図指定クリック
    public static final String GA_04_03_02 = "ArrivalStationByMap";
    // 04-03-03：地図指定画面で到着ステーション選択時の戻る
    public static final String GA_04_03_03 = "ArrivalStationByMapBack";
    // 04-03-04：到着ステーション選択時の決定
    public static final String GA_04_03_04 = "ArrivalStationSelected";
    // 04-03-05：確認ボタンクリック
    public static final String GA_04_03_05 = "ConfirmButtonClicked";
    // 04-03-06：キャンセルボタンクリック
    public static final String GA_04_03_06 = "CancelButtonClicked";
    // 04-03-07：BackGroundクリック
    public static final String GA_04_03_07 = "BackGround";

    // 04-04：変更完了
    // 04-04-02：確認ボタンクリック
    public static final String GA_04_04_02 = "ConfirmButtonClicked";
    // 04-04-03：戻るボタンクリック
    public static final String GA_04_04_03 = "BackButtonClicked";
    // 04-04-04：BackGroundクリック
    public static final String GA_04_04_04 = "BackGround";

    // 04-05：車両予約情報（予約なし画面）
    // 04-05-02：戻る選択
    public static final String GA_04_05_02 = "CloseButtonClicked";
    // 04-05-03：BackGroundクリック
    public static final String GA_04_05_03 = "BackGround";



    // 04-07：車両予約キャンセル
    // 04-07-02：DoCancel
    public static final String GA_04_07_02 = "DoCancelButtonClicked";
    // 04-07-03：キャンセル
    public static final String GA_04_07_03 = "CancelButtonClicked";
    // 04-07-04：BackGround
    public static final String GA_04_07_04 = "BackGround";

    // 04-08：車両確保
    // 04-08-02：戻る選択
    public static final String GA_04_08_02 = "CloseButtonClicked";

    // 05.車両コンテキストメニュー
    // 05-01-01：車両予約（メニュー）
    public static final String GA_05_01_01 = "MenuButtonClicked";
    // 05-01-02：車両予約（予約）
    public static final String GA_05_01_02 = "ReservationButtonClicked";
    // 05-01-03：車両予約（お気に入り）
    public static final String GA_05_01_03 = "FavoriteButtonClicked";
    // 05-01-04：車両予約（利用ガイド）
    public static final String GA_05_01_04 = "InformationButtonClicked";
    // 05-01-05：車両予約（ご利用履歴）
    public static final String GA_05_01_05 = "HistoryButtonClicked";
    // 05-01-06：車両予約（会員情報）
    public static final String GA_05_01_06 = "MembershipInformationButtonClicked";
    // 05-01-07：車両予約（ハモポイント）
    public static final String GA_05_01_07 = "HamoPointButtonClicked";
    // 05-01-08：車両予約（ヘルプ）
    public static final String GA_05_01_08 = "HelpButtonClicked";
    // 05-01-09：車両予約（お問い合わせ）
    public static final String GA_05_01_09 = "ContactButtonClicked";
    // 05-01-10：車両予約（改善要望）
    public static final String GA_05_01_10 = "RequestForImprovementButtonClicked";
    // 05-01-11：車両予約（ログアウト）
    public static final String GA_05_01_11 = "LogoutButtonClicked";
    // 05-01-12：車両予約（設定）
    public static final String GA_05_01_12 = "SettingButtonClicked";


    // 06.車両予約
    // 06-01-02：地図指定クリック（出発ステーション）
    public static final String GA_06_01_02 = "DepartStationByMap";
    // 06-01-03：地図指定画面で出発ステーション選択時の戻る
    public static final String GA_06_01_03 = "DepartStationByMapBack";
    // 06-01-04：出発ステーション選択
    public static final String GA_06_01_04 = "DepartStationSelected";
    // 06-01-05：地図指定クリック（到着ステーション）
    public static final String GA_06_01_05 = "ArrivalStationByMap";
    // 06-01-06：地図指定画面で到着ステーション選択時の戻る
    public static final String GA_06_01_06 = "ArrivalStationByMapBack";
    /**
     * 06-01-07: the arrival station is chosen on the vehicle reservation screen, which completes
     * the pair with departure step 06-01-04. It has the same value as GA_03_01_10, GA_04_03_04 and
     * GA_20_01_07.
     */
    public static final String GA_06_01_07 = "ArrivalStationSelected";

    /**
     * 06-01-08: the confirm button on the vehicle reservation screen. The value
     * "ConfirmButtonClicked" is also used by codes in sections 03, 04, 09 and 20, so only the
     * screen name separates them.
     */
    public static final String GA_06_01_08 = "ConfirmButtonClicked";

    // 06-01-09：メニュー（ホーム）
    public static final String GA_06_01_09 = "MenuHome";

    // 06-01-10：メニュー（予約）
    public static final String GA_06_01_10 = "MenuReservation";

    // 06-01-11：メニュー（変更・キャンセル）
    public static final String GA_06_01_11 = "MenuChangeCancel";

    // 06-01-12：BackGroundクリック
    public static final String GA_06_01_12 = "BackGround";

    /**
     * 06-02-02: the register button in section 06-02, which has no header comment of its own. The
     * next constant, 06-02-03, belongs to the same group.
     */
    public static final String GA_06_02_02 = "RegisterButtonClicked";
    // 06-02-03：BackGroundクリック
    public static final String GA_06_02_03 = "BackGround";

    // 06-03.ポップアップ画面
    public static final String GA_06_03_02 = "OkButtonClicked";

    // 07.制限区域侵入
    // 07-01-01：エリア退出
    public static final String GA_07_01_01 = "CancelButtonClicked";
    // 07-01-02：ログアウト
    public static final String GA_07_01_02 = "LogoutButtonClicked";

    // 09.問い合わせ
    public static final String GA_09_01_02 = "ConfirmButtonClicked";

    // 09-02-02：キャンセルボタンクリック
    public static final String GA_09_02_02 = "CancelButtonClicked";
    // 09-02-03：送信ボタンクリック
    public static final String GA_09_02_03 = "SendButtonClicked";

    /**
     * 09-03-02: the OK button in step 03 of the contact section. It has the same value as the
     * other OK constants, such as GA_06_03_02 and GA_12_03_02.
     */
    public static final String GA_09_03_02 = "OkButtonClicked";

    // 12.利用規約
    public static final String GA_12_03_02 = "OkButtonClicked";

    // 14.車両案内（車両コンテキストメニュー）
    public static final String GA_14_01_02 = "OkButtonClicked";

    /**
     * 14-02-02: the OK button in step 02 of section 14. Its value matches GA_14_01_02 exactly, so
     * the two steps send the same action string.
     */
    public static final String GA_14_02_02 = "OkButtonClicked";

    // 15
    // 15-01-02：キャンセルボタンクリック
    public static final String GA_15_01_02 = "CancelButtonClicked";
    // 15-01-03：送信ボタンクリック
    public static final String GA_15_01_03 = "SendButtonClicked";

    // 16
    // 16-01-01：通知の受信
    public static final String GA_16_01_01 = "NotificationReceived";
    // 16-01-02：通知のクリック
    public static final String GA_16_01_02 = "NotificationClicked";

    // 17.設定画面
    // 17-01-02：戻るボタン選択
    public static final String GA_17_01_02 = "BackButtonClicked";

    // 19.ステーション絞り込み
    // 19-01-01：フィルターボタンクリック
    public static final String GA_19_01_01 = "FilterButtonClicked";

    // 20
    // 20-01
    // 20-01-02：地図指定クリック（出発ステーション）
    public static final String GA_20_01_02 = "DepartStationByMap";
    // 20-01-03：地図指定画面で出発ステーション選択時の戻る
    public static final String GA_20_01_03 = "DepartStationByMapBack";
    // 20-01-04：出発ステーション選択
    public static final String GA_20_01_04 = "DepartStationSelected";
    // 20-01-05：地図指定クリック（到着ステーション）
    public static final String GA_20_01_05 = "ArrivalStationByMap";
    // 20-01-06：地図指定画面で到着ステーション選択時の戻る
    public static final String GA_20_01_06 = "ArrivalStationByMapBack";
    /**
     * 20-01-07: an arrival station is selected in section 20-01. It follows the same departure and
     * arrival pattern as steps 20-01-02 to 20-01-06 above.
     */
    public static final String GA_20_01_07 = "ArrivalStationSelected";
    // 20-01-08：出発到着逆転
    public static final String GA_20_01_08 = "ReverseDepartureArrival";
    // 20-01-09：利用日時を設定する
    public static final String GA_20_01_09 = "SetDate";
    // 20-01-10：車両選択
    public static final String GA_20_01_10 = "VehicleSelected";
    //20-01-11：キャンセル選択
    public static final String GA_20_01_11 = "CancelButtonClicked";
    //20-01-12：確認ボタンクリック
    public static final String GA_20_01_12 = "ConfirmButtonClicked";
    // 20-01-13：BackGroundクリック
    public static final String GA_20_01_13 = "BackGround";

    // 20-02
    //20-02-02：戻るボタンクリック
    public static final String GA_20_02_02 = "BackButtonClicked";
    //20-02-03：ハモポイント利用種別選択
    public static final String GA_20_02_03 = "HamoPointButtonClicked";
    //20-02-04：登録ボタンクリック
    public static final String GA_20_02_04 = "RegisterButtonClicked";
    //20-02-06：OKボタンクリック
    public static final String GA_20_02_06 = "OkButtonClicked";
    // 20-02-07：BackGroundクリック
    public static final String GA_20_02_07 = "BackGround";

    // 20-03
    // 20-03-01：ハモポイント利用種別選択
    public static final String GA_20_03_01 = "HamoPointButtonClicked";
    /**
     * 20-03-03: DoCancel is selected in section 20-03. GA_20_03_07 below holds the identical
     * string "DoCancelButtonClicked", so both codes send the same action.
     */
    public static final String GA_20_03_03 = "DoCancelButtonClicked";
    /**
     * 20-03-04: the change button in section 20-03. It has the same value as GA_04_02_03 in the
     * cancel-confirmation section.
     */
    public static final String GA_20_03_04 = "ChangeButtonClicked";
    //20-03-06：戻るボタンクリック
    public static final String GA_20_03_06 = "BackButtonClicked";
    //20-03-07：DoCancel選択
    public static final String GA_20_03_07 = "DoCancelButtonClicked";


    /*
        プロダクト(default)の定義
     */
    // サンドボックス(テスト用)
    public static final String DEV1 = "DEV1_";
    // 疎通確認用
    public static final String DEV2 = "DEV2_";
    // 本番
    public static final String PROD = "PROD_";


    /*
        カスタムディメンションの定義
     */
    // タイムスタンプ
    public static final int CUSTOM_DIMENSION_TIME_STAMP = 1;
    // ユニークー利用者ID
    public static final int CUSTOM_DIMENSION_UNIQUE_USER_ID = 2;
    // ハモライドバージョン	
    public static final int CUSTOM_DIMENSION_APP_VERSION = 3;
    // ユーザID
    public static final int CUSTOM_DIMENSION_USER_ID = 4;
    // ゾーンID
    public static final int CUSTOM_DIMENSION_ZONE_ID = 5;
    // エリアID
    public static final int CUSTOM_DIMENSION_AREA_ID = 6;
    // ステーションID
    public static final int CUSTOM_DIMENSION_STATION_ID = 7;
    // 出発ステーション名
    public static final int CUSTOM_DIMENSION_DEPART_STATION = 8;
    // 到着ステーション名
    public static final int CUSTOM_DIMENSION_ARRIVAL_STATION = 9;
    // 車両必要有無
    public static final int CUSTOM_DIMENSION_VEHICLE_EXISTENCE = 10;
    // 駐車場必要有無
    public static final int CUSTOM_DIMENSION_PARKING_EXISTENCE = 11;
    // 車両ID
    public static final int CUSTOM_DIMENSION_VEHICLE_ID = 12;
    // ハモポイント使用有無
    public static final int CUSTOM_DIMENSION_USE_HAMO_POINT = 13;
    // フィルター絞り込み
    public static final int CUSTOM_DIMENSION_STATION_FILTER = 14;

    // 駐車場有無
    public static final String PARKING_NOT_EXISTENCE = "0";
    /**
     * Parking availability codes are strings, not ints, so compare them with equals, not ==. "1"
     * marks that parking exists, which contrasts with PARKING_NOT_EXISTENCE "0" above.
     */
    public static final String PARKING_EXISTENCE = "1";
    /**
     * Parking code "10" is used for the outside-hours case. It is a separate value from both "0"
     * and "1".
     */
    public static final String PARKING_OUTSIDE_HOURS = "10";
    /**
     * Parking code "99" is used when availability is unknown. It stays outside the 0, 1 and 10
     * range so it cannot be mistaken for one of the known states.
     */
    public static final String PARKING_UNKNOWN_EXISTENCE = "99";

    // 車両有無
    public static final String VEHICLE_NOT_EXISTENCE = "0";
    /**
     * Vehicle availability codes use the same string scheme as the parking codes. Here "1" means a
     * vehicle exists and "0" means none.
     */
    public static final String VEHICLE_EXISTENCE = "1";
    /**
     * Vehicle code "10" covers the outside-hours case. It mirrors PARKING_OUTSIDE_HOURS.
     */
    public static final String VEHICLE_OUTSIDE_HOURS = "10";
    /**
     * Vehicle code "99" is used when availability is unknown. It mirrors
     * PARKING_UNKNOWN_EXISTENCE.
     */
    public static final String VEHICLE_UNKNOWN_EXISTENCE = "99";

    // ステーションフィルター
    public static final String STATION_FILTER_OFF = "0";
    /**
     * The station filter codes are strings. "0" (STATION_FILTER_OFF) means no filter is applied,
     * and "1" is the first of the named filter codes.
     */
    public static final String STATION_FILTER_PCOM = "1";
    /**
     * Station filter code "2".
     */
    public static final String STATION_FILTER_IROAD = "2";
    /**
     * Station filter code "3". It is the last of the three consecutive filter codes that sit next
     * to each other.
     */
    public static final String STATION_FILTER_TCOM = "3";
    /**
     * The parking filter uses "101". This keeps it numerically apart from the consecutive 1 to 3
     * filter codes above.
     */
    public static final String STATION_FILTER_PARKING = "101";

    // ポイント利用有無
    public static final String POINT_NO_USE = "0";
    /**
     * Point usage code "1". It sits between POINT_NO_USE "0" and POINT_USE "2".
     */
    public static final String POINT_USING_EXPENSE = "1";
    /**
     * Point usage code "2" (POINT_USE) is the highest value in this group. All three values are
     * strings.
     */
    public static final String POINT_USE = "2";

    /**
     * Returns the last prefixed name that getScreenName recorded, or "" if it has not recorded one
     * yet. Calls to getScreenName with false do not change this value.
     */
    public static String getCurrentScreenName() {
        // The value already includes the environment prefix, for example "DEV2_Top" on a debug
        // build, so callers should not prefix it again.
        return currentScreenName;
    }

    /**
     * Builds the screen name that is sent. For example, on a debug build, name "Home" gives
     * "DEV2_" + "Home" = "DEV2_Home", and on any other build it gives "PROD_Home". Pass false to
     * get the name without changing the value returned by getCurrentScreenName.
     */
    public static String getScreenName(String name, Boolean setCurrentScreenName) {
        // The prefix is worked out again on every call, so each screen name request also writes
        // one debug log line from getPrefix.
        String result = getPrefix();
        // No separator is inserted here, because each prefix constant already ends in an
        // underscore. A null name would be concatenated as the text "null", giving for example
        // "PROD_null".
        result += name;
        // The flag is a boxed Boolean and is unboxed here, so passing null throws
        // NullPointerException before anything is stored.
        if (setCurrentScreenName) {
            // Overwrites the shared static field. Whichever call records last decides what
            // getCurrentScreenName returns.
            currentScreenName = result;
        }
        // The same string is returned whether or not it was recorded. The flag only controls the
        // side effect.
        return result;
    }


    /**
     * A shorthand that always records the result as the current screen. Use the two-argument form
     * with false for names that must not replace the current one.
     */
    public static String getScreenName(String name) {
        // Delegates with true, so the result is built exactly as in the two-argument form.
        return getScreenName(name, true);
    }

    /**
     * Chooses the environment prefix from the build type. A debug build gets DEV2_, and every
     * other build type gets PROD_.
     */
    public static String getPrefix() {
        // Holds the chosen prefix until the single return at the end. Each branch of the if
        // assigns it before it is read.
        String dirStr;
        // BuildConfig.BUILD_TYPE is the Android build constant generated at build time. The test
        // is an exact, case-sensitive match on "debug", so a build type named differently, such as
        // "Debug" or a custom one, takes the PROD_ branch.
        if (BuildConfig.BUILD_TYPE.equals("debug")) {
            // DEV2_ goes to debug builds.
            dirStr = DEV2;
            // Logs the chosen destination through LogUtils.d every time a prefix is requested,
            // which means on every getScreenName call.
            LogUtils.d("getPrefix()", "接続先は検証2");
        } else {
            // Every non-debug build falls through to the production prefix.
            dirStr = PROD;
            // Logs the production choice, which mirrors the debug branch.
            LogUtils.d("getPrefix()", "接続先は本番サーバ");
        }
        // Returns only the prefix, without the screen name. getScreenName adds the screen name
        // afterwards.
        return dirStr;
    }

}
