/*
 * Lists the result codes the app compares against. RESULT_CODE is the key text a result code is
 * read under. SUCCESS and SUCCESS_000 express success as an int and as a three-digit string, and
 * the ERROR_ constants name the numeric error codes. The class holds only public constants and has
 * no instance state.
 */
package omms.com.hamoride.cnst;

/**
 * リザルトコード
 *
 */
public class ResultCode {
    public static final String RESULT_CODE = "result_code";

    // 処理成功
    public static final int SUCCESS     = 0;
    /**
     * Success has two forms, 0 and "000". An int compared with SUCCESS and a string compared with
     * SUCCESS_000 are not interchangeable, so the comparison has to match the type of the value
     * received.
     */
    public static final String SUCCESS_000     = "000";

    /**
     * ERROR_1 and ERROR_2 carry no description here. The numbers are sparse, with gaps such as 9,
     * 10, 18 and 19, so the codes cannot be treated as a contiguous range.
     */
    public static final int ERROR_1     = 1 ;

    public static final int ERROR_2     = 2 ;

    //ネットワーク未接続
    public static final int ERROR_3     = 3 ;

    //セッションタイムアウト
    public static final int ERROR_4     = 4 ;

    //サーバ停止
    public static final int ERROR_5     = 5 ;

    //API修正前ログイン状態異常
    public static final int ERROR_6     = 6 ;

    //セッション不正
    public static final int ERROR_7     = 7;

    //システムエラー
    public static final int ERROR_8     = 8;

    //重複ログインエラー
    public static final int ERROR_11     = 11;

    //モバイル画面ポイント送信エラー ユーザ未登録
    public static final int ERROR_12     = 12;

    //DBアクセスエラー
    public static final int ERROR_13     = 13;

    //当日クーポン交換回数超過エラー
    public static final int ERROR_14     = 14;

    //抽選回数超過エラー
    public static final int ERROR_15     = 15;

    //利用者情報取得エラー
    public static final int ERROR_16     = 16;

    //当選後クーポンあり
    public static final int ERROR_17     = 17;

    //ポイント片道加算、付与前ボーナスポイント交換消費エラー
    public static final int ERROR_20     = 20;

    //ポイントモバイル再発行エラー
    public static final int ERROR_21     = 21;

    //無効ユーザ
    public static final int ERROR_22     = 22;

    // 仮登録中ユーザ
    public static final int ERROR_23     = 23;

    //期限切れのユーザ
    public static final int ERROR_24     = 24 ;

    //利用者重複ログインエラー
    public static final int ERROR_25     = 25 ;

    //サービス無効
    public static final int ERROR_26     = 26;

    //初回場所設定をしていない
    public static final int ERROR_27     = 27 ;

    //ホーム駐車場以外での返却ではありません。ホーム駐車場を選択してください。
    public static final int ERROR_30 = 30;

    //現在予約、利用している車があります
    public static final int ERROR_31 = 31;

    //変更しようとしている後の車を利用中
    public static final int ERROR_32 = 32;

    //予約を完了してください
    public static final int ERROR_33 = 33;

    //利用者が重複しています。
    public static final int ERROR_34 = 34;

    //変更目的地ステーション定休日のご案内
    public static final int ERROR_35 = 35;

    //変更目的地ステーション臨時休/設置工事のご案内
    public static final int ERROR_36 = 36;

    //変更目的地ステーションサービスなしのご案内
    public static final int ERROR_37 = 37;

    //駐車場返却時に発生したエラー
    public static final int ERROR_38 = 38;

    //本登録特定エラー
    public static final int ERROR_40 = 40 ;

    //会員情報変更エラー
    public static final int ERROR_41 = 41 ;

    //確認メール送信エラー
    public static final int ERROR_42 = 42 ;

    //ポイントプログラム規約確認未
    public static final int ERROR_43 = 43;

    /**
     * ERROR_80 and the codes 91, 92, 98 and 99 have no description here; only ERROR_90 falls under
     * the "other errors" comment.
     */
    public static final int ERROR_80 = 80 ;

    /** その他エラー */
    public static final int ERROR_90    = 90;
    public static final int ERROR_91    = 91;
    public static final int ERROR_92    = 92 ;
    public static final int ERROR_98    = 98;
    public static final int ERROR_99    = 99 ;
}
