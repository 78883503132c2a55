package omms.com.hamoride.entity;

/**
 * ゾーン設定情報のComponent文字情報
 *
 */
public class UiComponentStrings {


    /**
     * 本日の車デイズロックエラーなどによる使用禁止の場合マージンメッセージ
     */
    public String carStartMessage;

    /**
     * 車使用中のエラーメッセージ
     */
    public String carUsingMessage;

    /**
     * DSR車が停止中のエラーメッセージ
     */
    public String carStopMessage;

    /**
     * 駐車時のメッセージ
     */
    public String carStopoverMessage;

    /**
     * 駐車完了時のメッセージ
     */
    public String carStopoverCompleteMessage;

    /**
     * DSRピンコード入力メッセージ
     */
    public String pincodeMessage;

    /**
     * 車再利用エラーメッセージ
     */
    public String carReRideMessage;

    /**
     * iroadが駐車完了になるフラグ
     */
    public boolean carStopButtonEnable;
}
