/*
 * Carries a user id list or a zone id for notifications, plus old and new tokens and the login
 * user and zone.
 */
package omms.com.hamoride.entity;

import java.util.List;

public class Firebase {
    //ユーザー毎通知:
    public List<String> userIdList;
    //ゾーン毎通知:
    public String zoneId;//必須：ゾーンID

    public String oldToken;
    public String newToken;
    public String serverKey;
    public String senderId;
    public String loginUserId;
    public String loginZoneId;

}
