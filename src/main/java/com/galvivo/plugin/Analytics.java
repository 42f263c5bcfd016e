package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges engine calls to com.galvivo.Analytics. HivePlugin calls these methods by reflection, by
 * name, with (targetObject, request); each answers at once through its return value: "" or, where
 * the SDK returns something, createResponse with that value under the method's name.
 * showConsentMode answers later, through callEngine.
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

    public String remainAnalyticsLogCount(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Analytics.remainAnalyticsLogCount());
    }

    /**
     * "consentMode" {title, privacyPolicy, formList[]: the public fields of ConsentForm},
     * "isRequire". Shown on the UI thread of the most recent activity (nothing without one); the
     * answer comes through callEngine when the screen closes, with "consentStatus", the answers of
     * each provider as ConsentStatus.toJSON writes them.
     */
    public String showConsentMode(final String targetObject, final JSONObject jsonParam) {
        JSONObject json = jsonParam.optJSONObject("consentMode");
        if (json == null) {
            json = new JSONObject();
        }
        List<com.galvivo.Analytics.ConsentMode.ConsentForm> formList = new ArrayList<>();
        JSONArray forms = json.optJSONArray("formList");
        for (int i = 0; forms != null && i < forms.length(); i++) {
            com.galvivo.Analytics.ConsentMode.ConsentForm form = Android.fromJSON(forms.optJSONObject(i), com.galvivo.Analytics.ConsentMode.ConsentForm.class);
            if (form != null) {
                formList.add(form);
            }
        }
        final com.galvivo.Analytics.ConsentMode consentMode = new com.galvivo.Analytics.ConsentMode(json.optString("title"), json.optString("privacyPolicy"), formList);
        if (HiveActivity.getRecentActivity() == null) {
            LoggerImpl.eB("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }
        HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                com.galvivo.Analytics.showConsentMode(consentMode, jsonParam.optBoolean("isRequire"), new com.galvivo.Analytics.ConsentModeListener() {
                    @Override
                    public void onConsentModeDismissed(ResultAPI result, ArrayList<com.galvivo.Analytics.ConsentMode.ConsentStatus> consentStatus) {
                        JSONObject response = HivePlugin.createResponse(result, jsonParam);
                        JSONArray statusArray = new JSONArray();
                        if (consentStatus != null) {
                            for (com.galvivo.Analytics.ConsentMode.ConsentStatus status : consentStatus) {
                                statusArray.put(status.toJSON());
                            }
                        }
                        try {
                            response.put("consentStatus", statusArray);
                        } catch (JSONException e) {
                        }
                        callEngine.callEngine(targetObject, response.toString());
                    }
                });
            }
        });
        return "";
    }
}
