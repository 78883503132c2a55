/*
 * Holds guide URLs keyed by string and link strings for id recovery, password recovery and
 * registration.
 */
package omms.com.hamoride.entity;

import java.util.Map;

public class LinkInfo {
    public Map<String, String> guideUrls;
    public String idRecovery;
    public String passwordRecovery;
    public String register;
}
