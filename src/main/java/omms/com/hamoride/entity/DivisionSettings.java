/*
 * Holds division-wide settings: guide URLs keyed by string, a banner setting, a departure guide
 * message, a division code and the target zone ids.
 */
package omms.com.hamoride.entity;

import java.util.List;
import java.util.Map;

public class DivisionSettings {
    /**
     * 利用ガイド（手順）の表示設定
     */
    public Map<String, String> guideUrls;

    /**
     * バナー表示メッセージ
     */
    public CommonSetting bannerSetting;

    /**
     * 車出発時利用指針表示
     */
    public String guideMessage;

    /**
     * 区分コード
     */
    public String divisionCode;

    /**
     * 表示対象ゾーン
     */
    public List<Integer> displayTargetZone;

}
