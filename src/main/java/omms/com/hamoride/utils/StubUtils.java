/*
 * Builds a fixed sample EV reservation response as a JSONObject, with a top-level result code, a
 * nested reserve object and notice fields.
 */
package omms.com.hamoride.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class StubUtils {

    /**
     * The private constructor stops instantiation, since the class's only method is static.
     */
    private StubUtils() {

    }

    public static JSONObject getDummyEvReservation() throws JSONException {
        // Keys are unquoted and strings single-quoted, which the lenient org.json parser accepts;
        // is_using parses as the string 'false', not a boolean, and station ids are numbers while
        // omms_id and car_id are strings.
        String sample_msg = "{ result_code:0, " +
                "reserve:{" +
                "  omms_id:'0123456789aa'," +
                "  sharing_id:'10000000'," +
                "  is_using:'false'," +
                "  status:0," +
                "  station_id_org:1000," +
                "  station_name_org:'ほげほげ'," +
                "  parking_space_id_org:2," +
                "  parking_space_name_org:'もがもが'," +
                "  station_closing_org:'2013-10-1023:00:00'," +
                "  station_closing_warn_org:0," +
                "  station_id_dst:2000," +
                " station_name_dst:'もっする'," +
                "  parking_space_id_dst:2," +
                "  parking_space_name_dst:'もくてき！'," +
                " station_closing_dst:'2013-10-1023:00:00'," +
                "  station_closing_warn_dst:0," +
                "  car_id:'020'," +
                "  car_code:'1234'," +
                "  car_name:'テストカー'," +
                "  car_ecu_id:'faeoiuraoiejra'," +
                "  distance:2000," +
                "  start_soc:8," +
                "  number_plate:'abababa'," +
                "  questionnaire_ans:'hoiehogihjeogi,mhoiehge'," +
                "  registered_dt:'2010-10-1002:00:00'," +
                "  expired_dt:'2013-10-1010:00:00' " +
                "}," +
                " notice_flag:0," +
                " notice_message:''" +
                "}";
        // Each call parses a new object, so one caller's changes to the result don't reach later
        // calls.
        return new JSONObject(sample_msg);
    }
}
