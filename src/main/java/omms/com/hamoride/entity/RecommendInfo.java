/*
 * Pairs a flag saying whether to recommend with the list of recommended stations.
 */
package omms.com.hamoride.entity;

import java.util.List;

public class RecommendInfo {
    /**
     * 推薦フラグ<br>
     * true：推薦する<br>
     * false:推薦しない<br>
     */
    public boolean orgStationFlag;
    /**
     * おすすめステーション情報
     */
    public List<RecommendStation> recommendStationList;

}
