/*
 * Keeps one process-wide date-format setting built from the stored global configuration.
 * setUpFormat replaces it with the system time zone and, for a positive zone code, that zone's
 * time zone, locale and date and time patterns. getFormat hands out the stored object, or a blank
 * one before any setup.
 */
package omms.com.hamoride.utils;

import android.content.Context;

import omms.com.hamoride.entity.DateFormatData;
import omms.com.hamoride.entity.GlobalConfiguration;
import omms.com.hamoride.entity.GlobalConfigurationZone;
import omms.com.hamoride.model.AppModel;

public class DateFormatDataUtil {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static DateFormatDataUtil instance = new DateFormatDataUtil();

    public static DateFormatDataUtil getInstance() {
        return instance;
    }

    private DateFormatDataUtil() {
        // シングルトン
    }

    private DateFormatData dateFormatData;

    /**
     * 日付フォーマット情報をセットアップする
     *
     * @param context Context
     */
    public void setUpFormat(Context context,int currentZoneCode) {

        // A new object on every call, so references handed out earlier by getFormat keep their old
        // values.
        dateFormatData = new DateFormatData();
        GlobalConfiguration globalConfiguration = AppModel.getGlobalConfiguration(context);
        // システム日時の取得
        dateFormatData.sysTimeZone = globalConfiguration.sysTimeZone;

        // A zone code of zero or below leaves every zone field as an empty string rather than
        // null. For a positive code AppModel must return a non-null zone, since it is dereferenced
        // directly.
        if(currentZoneCode > 0){

            GlobalConfigurationZone globalConfigurationZone = AppModel.getGlobalConfigurationZoneById(context, currentZoneCode);
            // ゾーンタイムゾーンの取得
            dateFormatData.zoneTimeZone = globalConfigurationZone.timeZone;

            // ゾーン日付フォーマットの取得
            dateFormatData.localeSpApp = globalConfigurationZone.localeSpApp;

            // ゾーンyyyy/mm/dd形式
            dateFormatData.yyyymmddFormat =  globalConfigurationZone.yyyymmddSpApp;

            // ゾーンhh:mm形式
            dateFormatData.hhmmFormat = globalConfigurationZone.hhmmSpApp;
        }
        else{
            // ゾーンタイムゾーンの取得
            dateFormatData.zoneTimeZone = "";

            // ゾーン日付フォーマットの取得
            dateFormatData.localeSpApp = "";

            // ゾーンyyyy/mm/dd形式
            dateFormatData.yyyymmddFormat = "";

            // ゾーンhh:mm形式
            dateFormatData.hhmmFormat = "";
        }
    }

    public DateFormatData getFormat() {
        DateFormatData tempFormatData = null;

            if (dateFormatData != null) {
                tempFormatData = dateFormatData;
            }  else {
                // This fallback is never stored, so each call before setUpFormat gets its own
                // blank object; after setup, every caller shares the one stored object.
                tempFormatData = new DateFormatData();
                // システム日時の取得
                tempFormatData.sysTimeZone = "";

                // ゾーンタイムゾーンの取得
                tempFormatData.zoneTimeZone = "";

                // ゾーン日付フォーマットの取得
                tempFormatData.localeSpApp = "";

                // ゾーンyyyy/mm/dd形式
                tempFormatData.yyyymmddFormat = "";

                // ゾーンhh:mm形式
                tempFormatData.hhmmFormat = "";
            }


        return tempFormatData;
    }

}
