/*
 * Converts date and time values between the fixed server layouts declared here (Japan locale, such
 * as "yyyy-MM-dd HH:mm:ss") and the display layouts, locale and time zones held by the
 * DateFormatData that DateFormatDataUtil currently returns. Picker values flow through
 * getPreserveDate and getPreserveTime into display strings, which combinationDatetime parses back
 * and joins into one server string. The formatDate*OS methods go from server strings to display
 * strings, and formatDateTimeServer goes the other way. Each call re-reads the format data and
 * builds fresh SimpleDateFormat objects. Parse or format failures are sent to
 * LogUtils.printStackTrace and come back as null or "" rather than as exceptions.
 */
package omms.com.hamoride.utils;

import android.content.Context;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import omms.com.hamoride.R;
import omms.com.hamoride.entity.CommonDatetime;
import omms.com.hamoride.entity.DateFormatData;
import omms.com.hamoride.entity.Reservation;
import omms.com.hamoride.language.LanguageManager;
import omms.com.hamoride.model.AppModel;

/**
 * 日付・時刻に関するユーティリティクラス
 */
public class DateUtils {
    /** TAG */
    public static final String TAG = DateUtils.class.getSimpleName();

    /** 日付形式 */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /** 日付形式 */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** 日付形式 */
    public static final String DATE_TIME_FORMAT_HHMM = "yyyy-MM-dd HH:mm";

    /** 日付形式(スラッシュ区切り) */
    public static final String DATE_TIME_FORMAT_SLASH = "yyyy/MM/dd HH:mm:ss";

    /** 日付形式(時刻) */
    public static final String TIME_FORMAT = "HH:mm";

    /**
     * 日付文字列をDatatimeに変換する
     * @param datetime 日付文字列
     * @return Calendar
     */
    public static Calendar convertDatetime(String datetime) {
        // Stays null when parsing fails, so callers must check for null before using the result.
        Calendar cal = null;
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        try {
            Date date = dateFormat.parse(datetime);
            // The returned Calendar uses the device's default zone and locale; only the instant
            // comes from the parsed text.
            cal = Calendar.getInstance();
            cal.setTime(date);
        } catch (ParseException e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return cal;
    }

    /**
     * 予約日付を取得
     *
     * @return String
     */
    public static String getPreserveDate(int year, int month, int day, Context context) {
        StringBuffer selectDateFormatStr = new StringBuffer();
        // month is zero-based, as Calendar and date pickers give it, so month 0 is written as "1";
        // the numbers are not zero-padded because the "yyyy/MM/dd" parser below accepts single
        // digits.
        selectDateFormatStr.append(year)
        .append("/")
        .append(month + 1)
        .append("/")
        .append(day);


        String date = null;
        // The built slash string is parsed back into a Date and then re-rendered in the current
        // display layout, so the result follows yyyymmddFormat and localeSpApp rather than the
        // slash form.
        DateFormatData dateFormatData = DateFormatDataUtil.getInstance().getFormat();
        Locale lang = new Locale(dateFormatData.localeSpApp);
        try {
            DateFormat defaultDateFormat = new SimpleDateFormat("yyyy/MM/dd");
            Date dates = defaultDateFormat.parse(selectDateFormatStr.toString());

            DateFormat convertDateFormat = new SimpleDateFormat(dateFormatData.yyyymmddFormat, lang);
            date = convertDateFormat.format(dates);
        } catch (ParseException e) {
            LogUtils.printStackTrace(TAG, e);
        }

        // Null when the intermediate string cannot be parsed.
        return date;
    }

    /**
     * 予約時刻を取得
     *
     * @return String
     */
    public static String getPreserveTime(int hour, int minute) {
        // Output is always two-digit "HH:mm", so hour 9 and minute 5 yield "09:05"; values of 10
        // and above are appended as they are.
        StringBuffer str = new StringBuffer();

        // 時刻表記をそろえるため時間が10未満の場合0補完をする
        if (hour < 10) {
            str.append("0")
            .append(hour);
        } else {
            str.append(hour);
        }

        str.append(":");

        // 分も時間と同様に10未満の場合は0補完（13:1→13:01）
        if (minute < 10) {
            str.append("0")
            .append(minute);
        } else {
            str.append(minute);
        }

        return str.toString();
    }
    /**
     * 年月日と時刻文字列よりDatetime文字列を生成する
     * @param date  年月日文字列
     * @param time  時刻文字列
     * @return  Datetime文字列("yyyy-MM-dd HH:mm:ss")
     */
    public static String combinationDatetime(String date, String time, Context context) {
        String datetime = null;
        // Both inputs are expected in the current display layouts (yyyymmddFormat and hhmmFormat),
        // such as the strings getPreserveDate and getPreserveTime produce.
        Calendar dateCal = convertStrToDate(date, context);
        Calendar timeCal = convertStrToTime(time, context);
        // If either part is empty or unparsable the result is null instead of a half-built
        // datetime.
        if (dateCal != null && timeCal != null) {
            datetime = getDatetime(dateCal, timeCal);
        }
        return datetime;
    }

    /**
     * Datetime文字列を取得
     * @param dateCal 年月日カレンダー
     * @param timeCal 時刻カレンダー
     * @return yyyy-MM-dd HH:mm:ss
     */
    public static String getDatetime(final Calendar dateCal, final Calendar timeCal) {
        // 日付フォーマット取得
        SimpleDateFormat formatYmd = new SimpleDateFormat(DATE_FORMAT, Locale.JAPAN);
        // Only the year, month and day are taken from dateCal and only the time of day from
        // timeCal, so the two calendars can carry unrelated other fields.
        SimpleDateFormat formatHms = new SimpleDateFormat("HH:mm:ss", Locale.JAPAN);

        StringBuffer datetime = new StringBuffer();
        datetime.append(formatYmd.format(dateCal.getTime()))
        .append(" ")
        .append(formatHms.format(timeCal.getTime()));

        return datetime.toString();
    }

    /**
     * 日付文字列をCalendarに変換する
     * @param date 日付文字列
     * @return Calendar
     */
    public static Calendar convertStrToDate(String date, Context context) {
        Calendar cal = null;
        // TextUtils.isEmpty is true for both null and "", so such input returns null without
        // attempting a parse.
        if (!TextUtils.isEmpty(date)) {
            DateFormatData dateFormatData = DateFormatDataUtil.getInstance().getFormat();
            Locale spLanguage = new Locale(dateFormatData.localeSpApp);
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormatData.yyyymmddFormat,spLanguage);
            try {
                Date d = sdf.parse(date);
                cal = Calendar.getInstance();
                cal.setTime(d);
            } catch (ParseException e) {
                LogUtils.printStackTrace(TAG, e);
            }
        }
        return cal;
    }

    /**
     * 時刻文字列をCalendarに変換する
     * @param time 時刻文字列
     * @return Calendar
     */
    public static Calendar convertStrToTime(String time, Context context) {
        Calendar cal = null;
        // Same null-on-empty and null-on-failure rules as convertStrToDate, but parsed with the
        // display time layout hhmmFormat.
        if (!TextUtils.isEmpty(time)) {
            DateFormatData dateFormatData = DateFormatDataUtil.getInstance().getFormat();
            Locale spLanguage = new Locale(dateFormatData.localeSpApp);
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormatData.hhmmFormat,spLanguage);
            try {
                Date d = sdf.parse(time);
                cal = Calendar.getInstance();
                cal.setTime(d);
            } catch (ParseException e) {
                LogUtils.printStackTrace(TAG, e);
            }
        }
        return cal;
    }

    /**
     * Builds the expiry message for the reservation that AppModel.getEvReserveInfo returns, or ""
     * when there is none.
     */
    public static String getEvExpiredDateLabel(final Context context) {
        return getExpiredDateLabel(context, "EV_reserve");
    }

    // 有効期限日時メッセージ取得
    private static String getExpiredDateLabel(final Context context , final String type) {
        // 言語マネージャ取得
        LanguageManager lang = LanguageManager.getInstance();
        CommonDatetime expiredDt = null;
        Reservation reserveInfo = null;
        // タイプ別有効期限を抽出
        if (type.equals("EV_reserve")) {
            // Only the type "EV_reserve" loads a reservation; any other type leaves reserveInfo
            // null and the method returns "".
            reserveInfo = AppModel.getEvReserveInfo(context);
        }
        if (reserveInfo != null) {
            expiredDt = reserveInfo.expiredDatetime;
        }

        // Stays "" whenever the reservation, its expiry or the expiry's date is missing.
        String content = "";
        if (expiredDt != null && expiredDt.date != null) {
            // 通知時刻を作成
            String dateExpired = formatDateHHmmOS(context , expiredDt.date);
            // 有効期限日時メッセージを作成
            String useLimitMessage = lang.getWord(context.getApplicationContext(), context.getString(R.string.use_limit));
            // The localized use_limit word holds a "{%s1}" placeholder that is replaced by the
            // expiry time in the display time layout.
            content = useLimitMessage.replace("{%s1}", dateExpired);
        }
        return content;
    }

    /**
     * 年月日時刻文字列をDateに変換する
     * @param datetimeStr  年月日と時刻文字列
     * @return  datetime
     */
    public static Date str2Time(String datetimeStr) {
        Date date = null;
        DateFormat datetime = new SimpleDateFormat(
                DATE_TIME_FORMAT, Locale.JAPAN);
        try {
            // Null is returned if the text does not match "yyyy-MM-dd HH:mm:ss" exactly in its
            // leading part.
            date = datetime.parse(datetimeStr);
        } catch (ParseException e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return date;
    }

    /**
     * タイムゾーンを作成する
     * @param timeZoneStr  タイムゾーン文字列
     * @return  タイムゾーン
     */
    public static TimeZone str2TimeZone(String timeZoneStr) {
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a wrong zone name
        // silently converts against GMT.
        return TimeZone.getTimeZone(timeZoneStr);
    }

    /**
     * 文字列をTimeZoneに合わせて変更する
     */
    public static String changeTimeZoneOS(Context context,
            String convertDateTime, String format) {
        // 日付フォーマット取得
        DateFormatData dateFormatData = DateFormatDataUtil.getInstance().getFormat();
        // Reads the text as sysTimeZone wall-clock time and rewrites it in zoneTimeZone;
        // changeTimeZoneServer below does the reverse.
        return convertTimeZone(convertDateTime,  dateFormatData.sysTimeZone,  dateFormatData.zoneTimeZone, format);
    }

    /**
     * 文字列をTimeZoneに合わせて変更する
     */
    public static String changeTimeZoneServer(Context context,
            String convertDateTime, String format) {
        // 日付フォーマット取得
        DateFormatData dateFormatData = DateFormatDataUtil.getInstance().getFormat();
        return convertTimeZone(convertDateTime,  dateFormatData.zoneTimeZone,  dateFormatData.sysTimeZone, format);
    }

    /**
     * 文字列の日付時刻を変換先のTimeZoneに合わせた文字列として取得する
     */
    private static String convertTimeZone(String convertDateTime,
            String baseTimeZoneStr, String convertTimeZoneStr,String convertFormat) {
        String date = null;

        try {
            TimeZone baseTimeZone = str2TimeZone(baseTimeZoneStr);
            TimeZone convertTimeZone = str2TimeZone(convertTimeZoneStr);
            DateFormat base2Date = new SimpleDateFormat(
                    convertFormat, Locale.JAPAN);
            DateFormat convert2Date = new SimpleDateFormat(
                    convertFormat, Locale.JAPAN);
            // The same pattern is used on both sides, so only the zone changes: "10:00" read in a
            // UTC+9 zone and written in UTC becomes "01:00".
            base2Date.setTimeZone(baseTimeZone);
            convert2Date.setTimeZone(convertTimeZone);
            Calendar cal = Calendar.getInstance(convertTimeZone);
            // Parsing in the base zone fixes an absolute instant, and formatting that instant in
            // the target zone shifts the wall-clock fields.
            cal.setTime(base2Date.parse(convertDateTime));
            date = convert2Date.format(cal.getTime());
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
        // Null on any failure, including text that does not fit convertFormat.
        return date;
    }

    /**
     * 時間表示用
     */
    private static String formatBase(Date date, String langu, String dateFormatStr) {
        // Builds a Locale from the language code and delegates to the Locale overload; "" is
        // returned if anything fails.
        String dateStr = "";
        try {
            Locale spLanguage = new Locale(langu);
            dateStr = formatBase(date, spLanguage, dateFormatStr);
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return dateStr;
    }

    /**
     * 時間表示用
     */
    private static String formatBase(Date date, Locale spLocale, String dateFormatStr) {
        // The Locale affects localized parts of the pattern such as month or weekday names.
        String dateStr = "";
        try {
            DateFormat formatter = new SimpleDateFormat(dateFormatStr, spLocale);
            dateStr = formatter.format(date);
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return dateStr;
    }

    // 文字列HH:mmを フォーマットを実施して取得
    public static String formatDateHHmmOS(final Context context , final String str) {
        String content = "";
        try {
            // 日付フォーマット取得
            DateFormatData dateFormatData = DateFormatDataUtil.getInstance().getFormat();
            // The input must be "HH:mm"; the parsed Date only carries the time of day, which is
            // all the display time layout uses.
            DateFormat defaultDateFormat = new SimpleDateFormat(TIME_FORMAT, Locale.JAPAN);
            Date d = defaultDateFormat.parse(str);
            content = formatBase(d , dateFormatData.localeSpApp , dateFormatData.hhmmFormat);
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return content;
    }

    // 時刻オブジェクトを フォーマットを実施して取得
    public static String formatDateHHmmOS(final Context context ,final Date d) {
        String content = "";
        try {
            // 日付フォーマット取得
            DateFormatData dateFormatData = DateFormatDataUtil.getInstance().getFormat();
            // Same output as the String overload but skips parsing, for callers that already hold
            // a Date.
            content = formatBase(d , dateFormatData.localeSpApp , dateFormatData.hhmmFormat);
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return content;
    }

    // 文字列yyyy-MM-dd HH:mm:ssを フォーマットを実施して取得
    public static String formatDateTimeOS(final Context context , final String str) {
        String content = "";
        try {
            // 日付フォーマット取得
            DateFormatData dateFormatData = DateFormatDataUtil.getInstance().getFormat();
            // Turns a server datetime into the display date layout, a space, then the display time
            // layout.
            DateFormat defaultDateFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.JAPAN);
            Date d = defaultDateFormat.parse(str);
            content = formatBase(d , dateFormatData.localeSpApp , dateFormatData.yyyymmddFormat + " " + dateFormatData.hhmmFormat);
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return content;
    }

    // 文字列yyyy-MM-ddを フォーマットを実施して取得
    public static String formatDateOS(final Context context , final String str) {
        String content = "";
        try {
            // 日付フォーマット取得
            DateFormatData dateFormatData = DateFormatDataUtil.getInstance().getFormat();
            // Server date text "yyyy-MM-dd" is re-rendered in the display date layout only.
            DateFormat defaultDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.JAPAN);
            Date d = defaultDateFormat.parse(str);
            content = formatBase(d , dateFormatData.localeSpApp , dateFormatData.yyyymmddFormat);
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return content;
    }

    /**
     * 表示形式の年月日時刻文字列をサーバー形式(yyyy-MM-dd HH:mm:ss)の文字列として取得する
     */
    public static String formatDateTimeServer(final Context context , final String str) {
        String content = "";
        try {
            // 日付フォーマット取得
            DateFormatData dateFormatData = DateFormatDataUtil.getInstance().getFormat();
            Locale locale = new Locale(dateFormatData.localeSpApp);
            // Inverse of formatDateTimeOS: the input must match the display date and time layouts
            // joined by one space, in the display locale.
            DateFormat defaultDateFormat = new SimpleDateFormat(dateFormatData.yyyymmddFormat + " " + dateFormatData.hhmmFormat,locale);
            Date d = defaultDateFormat.parse(str);
            content = formatBase(d , Locale.JAPAN , DATE_TIME_FORMAT);
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return content;
    }


    /**
     * Returns the current instant written as Japan time, whatever zone the device is set to.
     */
    public static String getOSDateTimeJST() {
        Calendar calender = Calendar.getInstance();
        TimeZone tz = str2TimeZone("Asia/Tokyo");
        DateFormat convert2Date = new SimpleDateFormat(
                DATE_TIME_FORMAT, Locale.JAPAN);
        convert2Date.setTimeZone(tz);
        return convert2Date.format(calender.getTime());
    }

    /**
     * 文字列⇒Date型に変換
     * @param dateStr 変換対象の日付文字列
     * @param format 変換する日付文字列のフォーマット
     * @return Date
     */
    public static Date stringToDate(String dateStr, String format) {
        Date date = null;
        try {
            // The format is applied in the device's default time zone; null is returned on
            // failure.
            DateFormat convert2Date = new SimpleDateFormat(format, Locale.JAPAN);
            date = convert2Date.parse(dateStr);
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return date;
    }

    /**
     * 日付比較
     * @param fromDate 開始日付
     * @param toDate   終了日付
     * @return true:有効な日付 ,false:期限切れ
     */
    public static boolean compareDateTime(Date fromDate, Date toDate) {
        // Stays false when either date is null, because setTime then throws and the exception is
        // caught.
        boolean ret = false;
        try {
            Calendar calFromDate = Calendar.getInstance();
            Calendar calToDate = Calendar.getInstance();
            calFromDate.setTime(fromDate);
            calToDate.setTime(toDate);

            // True when fromDate is earlier than or equal to toDate, so two identical instants
            // count as still valid.
            if (calFromDate.compareTo(calToDate) <= 0) {
                ret = true;
            }
        } catch (Exception e) {
            LogUtils.printStackTrace(TAG, e);
        }
        return ret;
    }

}
