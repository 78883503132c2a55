/*
 * Holds the analytics start and end dates as strings that are not parsed.
 */
package omms.com.hamoride.entity;

public class GoogleAnalyticsSetting {
    public String analyticsStartDate;
    public String analyticsEndDate;
}
