/*
 * Holds a point in time parsed from a string, together with a TimeZone and an int type for that
 * time zone.
 */
package omms.com.hamoride.entity;

import java.util.Date;
import java.util.TimeZone;

import omms.com.hamoride.utils.DateUtils;

/**
 * ISODatetime化されたISOTimeをTimeZone化する
 *
 */
public class CommonDatetime {
    /**
     * 元'ISODatetime'
     */
    public Date date;
    /**
     * 元時間をTimeZoneに合わせるTimeZone
     */
    public TimeZone timeZone;
    /**
     * 元時間Timezone種類
     */
    public int timeZoneType;

    public CommonDatetime(String date, TimeZone timeZone, int timeZoneType) {
        // Parsing is done by DateUtils.str2Time when the object is built, so the original string
        // is not kept.
        this.date = DateUtils.str2Time(date);
        this.timeZone = timeZone;
        this.timeZoneType = timeZoneType;
    }
}
