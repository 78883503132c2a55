package omms.com.hamoride.entity;

/**
 * ログイン履歴
 * One row of the login_histories table: the user, the zone and the language used at login. The
 * language code may be null.
 */
public class LoginHistory {

    /** 行ID(_id) */
    private int rowid;
    /** ユーザID */
    private String ommsId;
    /** ゾーンID */
    private String zoneId;
    /** ゾーン名 */
    private String zoneName;
    /** 言語コード */
    private String languageCode;

    public int getRowid() {
        return rowid;
    }

    public void setRowid(int rowid) {
        this.rowid = rowid;
    }

    public String getOmmsId() {
        return ommsId;
    }

    public void setOmmsId(String ommsId) {
        this.ommsId = ommsId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }
}
