/*
 * Holds the outcome of one service call: parsed JSON body, message, HTTP status and any exception.
 */
package omms.com.hamoride.service;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceResponse {

    public boolean sendFlag = true;

    public JSONObject json;
    public String message;
    public int statusCode;
    public Exception exception;

    /**
     * True only for status 200, no exception and result_code 0; a missing or non-numeric
     * result_code makes getInt throw, giving false.
     */
    public boolean check() {
        try {
            return (json != null) && (json.getInt("result_code") == 0) && (exception == null) && (statusCode == 200);
        } catch (JSONException e) {}
        return false;
    }

    public boolean checkStatusCode(){
        return statusCode == 200 ? true:false;
    }

}
