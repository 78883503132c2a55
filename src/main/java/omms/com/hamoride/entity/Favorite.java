package omms.com.hamoride.entity;

import android.content.Context;

import java.util.List;

import omms.com.hamoride.model.AppModel;

/**
 * お気に入り情報
 * Holds the favorite origin and destination station ids; null means not set.
 */
public class Favorite {

    /** 出発ステーションID */
    public String stationIdOrg;
    /** 到着ステーションID */
    public String stationIdDst;

    /**
     * 出発ステーションのスピナー位置を取得する
     *
     * @param context     コンテキスト
     * @param serviceType ステーション一覧の絞り込みに使うサービス種別（スピナーのアダプターと同じ値）
     * @return スピナー位置（位置0は「未選択」のため、ステーション一覧の位置+1）。未設定・該当なしは0
     */
    public int getStationIdOrgIndex(Context context, int serviceType) {
        return getStationIndex(context, stationIdOrg, serviceType);
    }

    /**
     * 到着ステーションのスピナー位置を取得する
     *
     * @param context     コンテキスト
     * @param serviceType ステーション一覧の絞り込みに使うサービス種別（スピナーのアダプターと同じ値）
     * @return スピナー位置（位置0は「未選択」のため、ステーション一覧の位置+1）。未設定・該当なしは0
     */
    public int getStationIdDstIndex(Context context, int serviceType) {
        return getStationIndex(context, stationIdDst, serviceType);
    }

    /**
     * Position 0 of the station spinners is the "unchosen" row, so a station at list index i sits
     * at spinner position i + 1.
     */
    private static int getStationIndex(Context context, String stationId, int serviceType) {
        if (stationId == null) {
            return 0;
        }
        List<Station> stations = AppModel.getStationList(context, serviceType);
        for (int i = 0; i < stations.size(); i++) {
            if (stationId.equals(stations.get(i).stationId)) {
                return i + 1;
            }
        }
        return 0;
    }
}
