package omms.com.hamoride.entity;

/**
 * 終了間際メッセージ情報
 *
 */
public class NoticeMessageInfo {
    /**
     * 終了間際メッセージキー
     */
    public String noticeMessageKey;
    /**
     * 終了間際メッセージのタイミング（終了時間の何分前から表示させるか[分]）
     */
    public String noticeMessageTime;

}
