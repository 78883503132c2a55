/*
 * Describes one settings row: a title with either a status text or a switch state; each
 * constructor sets only one of the two.
 */
package omms.com.hamoride.entity;

/**
 * 設定情報
 *
 */
public class SettingInfo {
    public String title;
    public String status;

    public boolean switchStatus;//スイッチの状態

    public SettingInfo(String title, String status) {
        this.title = title;
        this.status = status;
    }

    public SettingInfo(String title, boolean switchStatus) {
        this.title = title;
        this.switchStatus = switchStatus;
    }
}
