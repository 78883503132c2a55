package omms.com.hamoride.entity;

/**
 * 利用可能ステーション情報
 *
 */
public class AvailableStation {

    /**
     * 対象ステーションID
     */
    public String stationId;
    /**
     * サービスの利用可能状況<br>
     * 0：サービス不可能<br>
     * 1：車の貸出のみ<br>
     * 2：駐車場のみ<br>
     * 3：車の貸出と駐車場両方<br>
     */
    public int availableService;
}
