package com.galvivo;

import com.galvivo.analytics.consentmode.serviceflow.ConsentModeServiceFlow;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.AnalyticsImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Game analytics logs, attribution tracker events and the consent-mode screen.<br>
 */
public class Analytics {
    /**
     * Tag passed with every API call and return log entry from this class.
     */
    public static final String TAG = "Analytics";

    /**
     * Queues a game log for the analytics server; false when the queue is full.
     */
    public static boolean sendAnalyticsLog(Map<String, Object> logData) {
        LoggerImpl.apiCalledLog(TAG, String.format("logData = %s", logData));
        boolean queued = AnalyticsImpl.getInstance().sendAnalyticsLog(logData);
        LoggerImpl.apiReturnLog(TAG, String.valueOf(queued));
        return queued;
    }

    public static boolean sendAnalyticsLog(JSONObject logData) {
        LoggerImpl.apiCalledLog(TAG, String.format("logData = %s", logData));
        boolean queued = AnalyticsImpl.getInstance().sendAnalyticsLog(logData);
        LoggerImpl.apiReturnLog(TAG, String.valueOf(queued));
        return queued;
    }

    /**
     * Sends an event by name to every tracker that maps the name in hive_config.
     */
    public static void sendEvent(String eventName) {
        LoggerImpl.apiCalledLog(TAG, String.format("eventName = %s", eventName));
        AnalyticsImpl.getInstance().sendEvent(eventName);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * Turns one tracker (Adjust, AppsFlyer, Singular) on or off.
     */
    public static void setEnableTracker(String trackerName, boolean isEnable) {
        LoggerImpl.apiCalledLog(TAG, String.format("trackerName = %s, isEnable = %s", trackerName, isEnable));
        AnalyticsImpl.getInstance().setEnableTracker(trackerName, isEnable);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * The count of game logs not sent yet.
     */
    public static int remainAnalyticsLogCount() {
        LoggerImpl.apiCalledLog(TAG, "");
        int count = AnalyticsImpl.getInstance().remainAnalyticsLogCount();
        LoggerImpl.apiReturnLog(TAG, String.valueOf(count));
        return count;
    }

    /**
     * Shows the consent-mode screen with the given forms. With isRequire the screen can only be
     * left by submitting; otherwise closing it reports -6 AnalyticsConsentModeCanceled.
     */
    public static void showConsentMode(ConsentMode consentMode, boolean isRequire, ConsentModeListener listener) {
        LoggerImpl.apiCalledLog(TAG, String.format("consentMode = %s, isRequire = %s, listener = %s", consentMode, isRequire, listener));
        new ConsentModeServiceFlow(HiveActivity.getRecentActivity(), consentMode).show(isRequire, listener);
        LoggerImpl.apiReturnLog(TAG, "");
    }

    /**
     * One tracker entry of hive_config (e.g. {"@name":"Adjust","@key":"..."}).
     */
    public static class Tracker {
        public String name;
        public String key;
        private final JSONObject json;

        public Tracker(JSONObject json) {
            this.json = json != null ? json : new JSONObject();
            this.name = this.json.optString("@name");
            this.key = this.json.optString("@key");
        }

        public JSONObject toJSON() {
            try {
                return new JSONObject(json.toString()).put("@name", name).put("@key", key);
            } catch (JSONException e) {
                return json;
            }
        }
    }

    /**
     * The consent-mode screen: a title, a privacy-policy URL and one form per provider.
     */
    public static class ConsentMode {
        public String title;
        public String privacyPolicy = "";
        public List<ConsentForm> formList = new ArrayList<>();

        public ConsentMode(String title, String privacyPolicy, List<ConsentForm> formList) {
            this.title = title;
            this.privacyPolicy = privacyPolicy != null ? privacyPolicy : "";
            this.formList = formList != null ? formList : new ArrayList<ConsentForm>();
        }

        /**
         * One provider's consent: data usage and personalization, each with a title and a detail
         * text. The main form's data usage governs every other form.
         */
        public static class ConsentForm {
            public String providerName;
            public boolean isMainForm;
            public String dataUsageTitle;
            public String dataUsageDescription;
            public String personalizationTitle;
            public String personalizationDescription;
            /** Days a given consent is kept. */
            public int retentionPeriod;
            public ConsentStatus consentStatus = new ConsentStatus();
        }

        /**
         * A provider's answer; consent() stamps when it was given and until when it holds.
         */
        public static class ConsentStatus {
            public String providerName;
            private boolean grantedDataUsage;
            private boolean grantedPersonalization;
            public long consentTime;
            public long expireTime;

            public boolean isGrantedDataUsage() {
                return grantedDataUsage;
            }

            public boolean isGrantedPersonalization() {
                return grantedPersonalization;
            }

            public boolean isGrantedAll() {
                return grantedDataUsage && grantedPersonalization;
            }

            public void grantDataUsage() {
                grantedDataUsage = true;
            }

            public void denyDataUsage() {
                grantedDataUsage = false;
            }

            public void grantPersonalization() {
                grantedPersonalization = true;
            }

            public void denyPersonalization() {
                grantedPersonalization = false;
            }

            public void consent(int retentionPeriodDays) {
                consentTime = System.currentTimeMillis();
                expireTime = consentTime + retentionPeriodDays * 24L * 60 * 60 * 1000;
            }

            public JSONObject toJSON() {
                JSONObject json = new JSONObject();
                try {
                    json.put("providerName", providerName);
                    json.put("ad_user_data", grantedDataUsage ? "granted" : "denied");
                    json.put("ad_personalization", grantedPersonalization ? "granted" : "denied");
                    json.put("consentTime", consentTime);
                    json.put("expireTime", expireTime);
                } catch (JSONException e) {
                    LoggerImpl.w(TAG, "ConsentStatus toJSON : " + e);
                }
                return json;
            }
        }
    }

    public interface ConsentModeListener {
        void onConsentModeDismissed(ResultAPI result, ArrayList<ConsentMode.ConsentStatus> consentStatus);
    }
}
