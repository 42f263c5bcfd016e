/*
 * Wraps org.json parsing, lookup and insertion so that a JSONException is logged through SdkLogger
 * and becomes a null return instead of propagating.
 */
package it.dorlatro.sdk;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    
    public static JSONObject parseJsonObject(final String param) {
        try {
            return new JSONObject(param);
        } catch (JSONException ex) {
            SdkLogger.logError("JsonUtils Error:JsonObject Params: " + param);
        }
        return null;
    }
    
    public static Object getValue(final JSONObject jsonObject, final String key) {
        try {
            // get throws when the key is absent, so a null result means a missing key.
            return jsonObject.get(key);
        } catch (JSONException ex) {
            SdkLogger.logError("JsonUtils Error:getJsonObject JsonObj: " + jsonObject.toString() + " key: " + key);
        }
        return null;
    }
    
    public static JSONObject putValue(final JSONObject value, final String key, final Object object) {
        try {
            // Success returns the same object for chaining; a rejected value, such as a NaN
            // double, yields null.
            return value.put(key, object);
        } catch (JSONException ex) {
            SdkLogger.logError("JsonUtils Error:putJsonObject JsonObj: " + value.toString() + " value: " + object.toString());
        }
        return null;
    }
}
