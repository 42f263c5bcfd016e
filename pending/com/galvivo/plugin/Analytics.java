package com.galvivo.plugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges engine calls to com.galvivo.Analytics. HivePlugin calls these methods by reflection, by
 * name, with (targetObject, request); each answers at once through its return value: "" or, where
 * the SDK returns something, createResponse with that value under the method's name.
 */
public class Analytics {
    private ICallEngine callEngine;

    public Analytics(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    private static String answer(JSONObject jsonParam, Object value) {
        JSONObject response = HivePlugin.createResponse(null, jsonParam);
        try {
            response.put(jsonParam.optString("method"), value);
        } catch (JSONException e) {
        }
        return response.toString();
    }

    /**
     * "eventValues": the log's fields. The answer tells whether the log was queued; a missing
     * object queues nothing.
     */
    public String sendAnalyticsLog(String targetObject, JSONObject jsonParam) {
        JSONObject eventValues = jsonParam.optJSONObject("eventValues");
        return answer(jsonParam, eventValues != null && com.galvivo.Analytics.sendAnalyticsLog(eventValues));
    }

    public String sendEvent(String targetObject, JSONObject jsonParam) {
        com.galvivo.Analytics.sendEvent(jsonParam.optString("eventName"));
        return "";
    }

    public String setEnableTracker(String targetObject, JSONObject jsonParam) {
        com.galvivo.Analytics.setEnableTracker(jsonParam.optString("trackerName"), jsonParam.optBoolean("enable"));
        return "";
    }

    public String setCustomUserID(String targetObject, JSONObject jsonParam) {
        com.galvivo.Analytics.setCustomUserID(jsonParam.optString("customUserID"));
        return "";
    }

    public String remainAnalyticsLogCount(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Analytics.remainAnalyticsLogCount());
    }
}
