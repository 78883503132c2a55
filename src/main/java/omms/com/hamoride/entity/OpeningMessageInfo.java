/*
 * Holds an opening-hours message key with start and end times as strings, plus string lists of
 * start and end data; StationDetail holds one.
 */
package omms.com.hamoride.entity;

import java.util.ArrayList;

/**
 * 営業メッセージ情報
 *
 */
public class OpeningMessageInfo {
    /**
     * 営業メッセージキー
     */
    public String messageKey;
    /**
     * 開始時間
     */
    public String openingStartTime;
    /**
     * 終了時間
     */
    public String openingEndTime;

    public ArrayList<String> openingStartData;
    public ArrayList<String> openingEndData;

}
