package omms.com.hamoride.entity;

/**
 * おすすめステーション
 *
 */
public class RecommendStation {
    /**
     * ステーションID
     */
    public String stationId;
    /**
     * ステーション名
     */
    public String stationName;
    /**
     * URL
     */
    public String url;
}
