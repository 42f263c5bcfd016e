/*
 * Turns engine requests into reads and writes of the static settings in com.galvivo.Configuration,
 * and converts the values between JSON and the SDK's types in both directions. Getters build their
 * answer through answer. That helper copies the request with HivePlugin.createResponse and adds
 * the single value. Setters take one key with the org.json opt* readers, so a missing key becomes
 * the reader's default (empty string, false, 0 or NaN) instead of raising an error. Permissions,
 * custom UI flags, trackers and Facebook permissions are grouped values. They are moved between
 * JSON objects or arrays and EnumMaps or lists, each in its own method.
 */
package com.galvivo.plugin;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges engine calls to the statics of com.galvivo.Configuration. HivePlugin calls these methods by
 * reflection, by name, with (targetObject, request); each answers at once through its return value.
 * A getter answers createResponse with the value under the method's name, for example
 * {"class":"Configuration","method":"getAppId","handler":...,"getAppId":"com.example.game"}; a
 * setter reads its value from the request key named after the setting (setAppId: "appId") and answers
 * "", unless the SDK returns something, which comes back the way a getter's value does. Each method
 * bears the name of the API's method, setCompnay and setCompnayIndex included.
 */
public class Configuration {
    /**
     * Set by the constructor; every method here answers through its return value, so none of them
     * calls it.
     */
    private ICallEngine callEngine;

    public Configuration(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * createResponse(null, request) with value under the request's method name; a null value leaves
     * the key out.
     */
    private static String answer(JSONObject jsonParam, Object value) {
        // The ResultAPI is null because these calls finish at once and give no SDK result object.
        JSONObject response = HivePlugin.createResponse(null, jsonParam);
        // The JSONException is swallowed, so a value that put rejects, such as a non-finite
        // number, leaves out only that key; the rest of the response is still returned.
        try {
            // The key is taken from the request, so the request {"method":"getServerId"} is
            // answered under "getServerId".
            response.put(jsonParam.optString("method"), value);
        } catch (JSONException e) {
        }
        return response.toString();
    }

    public String getHiveSDKVersion(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getHiveSDKVersion());
    }

    public String getReferenceSDKVersion(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getReferenceSDKVersion());
    }

    public String getAppId(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getAppId());
    }

    public String getZone(String targetObject, JSONObject jsonParam) {
        // The zone is answered as its getValue string, the form that setZone hands back to
        // ZoneType.getEnum.
        return answer(jsonParam, com.galvivo.Configuration.getZone().getValue());
    }

    public String getServerId(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getServerId());
    }

    public String getUseLog(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getUseLog());
    }

    public String isRemoteLogging(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.isRemoteLogging());
    }

    public String isRemoteDetailLogging(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.isRemoteDetailLogging());
    }

    public String getLogUserId(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getLogUserId());
    }

    public String getAgeGateU13(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getAgeGateU13());
    }

    public String getUsePush(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getUsePush());
    }

    public String getCompany(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getCompany());
    }

    public String getCompanyIndex(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getCompanyIndex());
    }

    public String getChannel(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getChannel());
    }

    public String getMarket(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getMarket());
    }

    public String getHiveCountry(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getHiveCountry());
    }

    public String getHttpConnectTimeout(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getHttpConnectTimeout());
    }

    public String getHttpReadTimeout(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getHttpReadTimeout());
    }

    public String getMaxGameLogSize(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getMaxGameLogSize());
    }

    public String getQQAppId(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getQQAppId());
    }

    public String getVKAppId(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getVKAppId());
    }

    public String getWechatAppId(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getWechatAppId());
    }

    public String getWechatAppSecret(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getWechatAppSecret());
    }

    public String getWechatPaymentKey(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getWechatPaymentKey());
    }

    public String getSystemUI(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getSystemUI());
    }

    public String getExitEventEnabled(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getExitEventEnabled());
    }

    public String getFacebookPermissions(String targetObject, JSONObject jsonParam) {
        // Wrapping in a JSONArray makes the answer a JSON array of names instead of the
        // collection's toString text.
        return answer(jsonParam, new JSONArray(com.galvivo.Configuration.getFacebookPermissions()));
    }

    public String getAnalyticsSendLimit(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getAnalyticsSendLimit());
    }

    public String getAnalyticsQueueLimit(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getAnalyticsQueueLimit());
    }

    public String getAnalyticsSendCycleSeconds(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, com.galvivo.Configuration.getAnalyticsSendCycleSeconds());
    }

    public String setAppId(String targetObject, JSONObject jsonParam) {
        // optString gives "" for a missing "appId", so an omitted key still calls setAppId, with
        // an empty string.
        com.galvivo.Configuration.setAppId(jsonParam.optString("appId"));
        return "";
    }

    public String setZone(String targetObject, JSONObject jsonParam) {
        // The zone arrives as the string that getZone answers and is turned back into a ZoneType
        // before the SDK sees it.
        com.galvivo.Configuration.setZone(com.galvivo.Configuration.ZoneType.getEnum(jsonParam.optString("zone")));
        return "";
    }

    public String setServerId(String targetObject, JSONObject jsonParam) {
        com.galvivo.Configuration.setServerId(jsonParam.optString("serverId"));
        return "";
    }

    public String setGameLanguage(String targetObject, JSONObject jsonParam) {
        // setGameLanguage returns a value, so unlike most setters this one answers it through
        // answer under "setGameLanguage".
        return answer(jsonParam, com.galvivo.Configuration.setGameLanguage(jsonParam.optString("language")));
    }

    public String setUseLog(String targetObject, JSONObject jsonParam) {
        // optBoolean gives false for a missing or non-boolean "useLog", so setUseLog(false) is
        // called in that case.
        com.galvivo.Configuration.setUseLog(jsonParam.optBoolean("useLog"));
        return "";
    }

    public String setIsRemoteLogging(String targetObject, JSONObject jsonParam) {
        // The request key is "remoteLogging", not the method name; the SDK's return value is
        // answered under "setIsRemoteLogging".
        return answer(jsonParam, com.galvivo.Configuration.setIsRemoteLogging(jsonParam.optBoolean("remoteLogging")));
    }

    public String setIsRemoteDetailLogging(String targetObject, JSONObject jsonParam) {
        // A missing "remoteDetailLogging" is read as false and passed on.
        com.galvivo.Configuration.setIsRemoteDetailLogging(jsonParam.optBoolean("remoteDetailLogging"));
        return "";
    }

    public String setLogUserId(String targetObject, JSONObject jsonParam) {
        com.galvivo.Configuration.setLogUserId(jsonParam.optString("logUserId"));
        return "";
    }

    public String setAgeGateU13(String targetObject, JSONObject jsonParam) {
        com.galvivo.Configuration.setAgeGateU13(jsonParam.optBoolean("ageGateU13"));
        return "";
    }

    public String setUsePush(String targetObject, JSONObject jsonParam) {
        com.galvivo.Configuration.setUsePush(jsonParam.optBoolean("usePush"));
        return "";
    }

    public String setCompnay(String targetObject, JSONObject jsonParam) {
        // The request key is spelled "company", while the method keeps the SDK's spelling.
        com.galvivo.Configuration.setCompnay(jsonParam.optString("company"));
        return "";
    }

    public String setCompnayIndex(String targetObject, JSONObject jsonParam) {
        // optInt gives 0 for a missing or non-numeric "companyIndex", and 0 is then passed to the
        // SDK.
        com.galvivo.Configuration.setCompnayIndex(jsonParam.optInt("companyIndex"));
        return "";
    }

    public String setChannel(String targetObject, JSONObject jsonParam) {
        com.galvivo.Configuration.setChannel(jsonParam.optString("channel"));
        return "";
    }

    public String setMarket(String targetObject, JSONObject jsonParam) {
        com.galvivo.Configuration.setMarket(jsonParam.optString("market"));
        return "";
    }

    public String setHttpConnectTimeout(String targetObject, JSONObject jsonParam) {
        // A missing timeout is read as 0 and passed on as-is; no range is checked here.
        com.galvivo.Configuration.setHttpConnectTimeout(jsonParam.optInt("httpConnectTimeout"));
        return "";
    }

    public String setHttpReadTimeout(String targetObject, JSONObject jsonParam) {
        com.galvivo.Configuration.setHttpReadTimeout(jsonParam.optInt("httpReadTimeout"));
        return "";
    }

    public String setMaxGameLogSize(String targetObject, JSONObject jsonParam) {
        // A missing "maxGameLogSize" is read as 0.
        com.galvivo.Configuration.setMaxGameLogSize(jsonParam.optInt("maxGameLogSize"));
        return "";
    }

    public String setQQAppId(String targetObject, JSONObject jsonParam) {
        com.galvivo.Configuration.setQQAppId(jsonParam.optString("qqAppId"));
        return "";
    }

    public String setVKAppId(String targetObject, JSONObject jsonParam) {
        com.galvivo.Configuration.setVKAppId(jsonParam.optString("vkAppId"));
        return "";
    }

    public String setSystemUI(String targetObject, JSONObject jsonParam) {
        // "systemUI" is read as an int and defaults to 0 when it is missing.
        com.galvivo.Configuration.setSystemUI(jsonParam.optInt("systemUI"));
        return "";
    }

    public String setAnalyticsSendLimit(String targetObject, JSONObject jsonParam) {
        com.galvivo.Configuration.setAnalyticsSendLimit(jsonParam.optInt("analyticsSendLimit"));
        return "";
    }

    public String setAnalyticsQueueLimit(String targetObject, JSONObject jsonParam) {
        com.galvivo.Configuration.setAnalyticsQueueLimit(jsonParam.optInt("analyticsQueueLimit"));
        return "";
    }

    public String setAnalyticsSendCycleSeconds(String targetObject, JSONObject jsonParam) {
        // optDouble gives NaN for a missing key, and the float cast keeps it, so the SDK then
        // receives Float.NaN.
        com.galvivo.Configuration.setAnalyticsSendCycleSeconds((float) jsonParam.optDouble("analyticsSendCycleSeconds"));
        return "";
    }

    /**
     * The hive_config settings as one object, or no "getConfiguration" key when the file cannot be
     * read.
     */
    public String getConfiguration(String targetObject, JSONObject jsonParam) {
        // The SDK may return null when hive_config cannot be read.
        Map<String, Object> configuration = com.galvivo.Configuration.getConfiguration();
        // A null map is kept as null so that answer leaves out the key, rather than wrapping it in
        // a JSONObject.
        return answer(jsonParam, configuration == null ? null : new JSONObject(configuration));
    }

    /**
     * "facebookPermissions": an array of permission names.
     */
    public String setFacebookPermissions(String targetObject, JSONObject jsonParam) {
        // A missing or non-array "facebookPermissions" still reaches the SDK, as an empty list.
        List<String> permissions = new ArrayList<>();
        JSONArray array = jsonParam.optJSONArray("facebookPermissions");
        for (int i = 0; array != null && i < array.length(); i++) {
            // optString(i) stores each element's string form, so a number 5 becomes "5".
            permissions.add(array.optString(i));
        }
        com.galvivo.Configuration.setFacebookPermissions(permissions);
        return "";
    }

    /**
     * An array of the hive_config tracker entries ({"@name", "@key", ...}).
     */
    public String getTrackers(String targetObject, JSONObject jsonParam) {
        JSONArray trackers = new JSONArray();
        List<com.galvivo.Analytics.Tracker> list = com.galvivo.Configuration.getTrackers();
        // A null list from the SDK is answered as an empty array; getConfiguration, by contrast,
        // drops its key.
        for (int i = 0; list != null && i < list.size(); i++) {
            // Each tracker is given through its own toJSON, so the field names are those the
            // Tracker class writes.
            trackers.put(list.get(i).toJSON());
        }
        return answer(jsonParam, trackers);
    }

    /**
     * "trackers": an array of tracker entries, as getTrackers answers them.
     */
    public String setTrackers(String targetObject, JSONObject jsonParam) {
        List<com.galvivo.Analytics.Tracker> trackers = new ArrayList<>();
        JSONArray array = jsonParam.optJSONArray("trackers");
        for (int i = 0; array != null && i < array.length(); i++) {
            // optJSONObject(i) gives null for an element that is not an object, and that null goes
            // into the Tracker constructor.
            trackers.add(new com.galvivo.Analytics.Tracker(array.optJSONObject(i)));
        }
        // The list is built fresh on each call, so the SDK receives only the trackers in this
        // request.
        com.galvivo.Configuration.setTrackers(trackers);
        return "";
    }

    /**
     * {"sdwrite": value}: each permission type under its value.
     */
    public String getPermissions(String targetObject, JSONObject jsonParam) {
        JSONObject permissions = new JSONObject();
        try {
            // Only JSONException is caught here, so each entry whose put succeeds is kept in the
            // answer even if a later one fails.
            for (Map.Entry<com.galvivo.Configuration.HIVEPermissionType, Object> entry : com.galvivo.Configuration.getPermissions().entrySet()) {
                // The keys are the enum's getValue strings, the same strings setPermissions looks
                // up.
                permissions.put(entry.getKey().getValue(), entry.getValue());
            }
        } catch (JSONException e) {
        }
        return answer(jsonParam, permissions);
    }

    /**
     * "permissions": {"sdwrite": value}; keys that name no permission type are skipped.
     */
    public String setPermissions(String targetObject, JSONObject jsonParam) {
        // Walking the enum instead of the JSON keys gives at most one entry per type, and a type
        // absent from the request is left out of the map instead of being set to a default.
        Map<com.galvivo.Configuration.HIVEPermissionType, Object> permissions = new EnumMap<>(com.galvivo.Configuration.HIVEPermissionType.class);
        JSONObject json = jsonParam.optJSONObject("permissions");
        for (com.galvivo.Configuration.HIVEPermissionType type : com.galvivo.Configuration.HIVEPermissionType.values()) {
            if (json != null && json.has(type.getValue())) {
                // opt keeps the raw JSON value, whether it is a boolean, string, number or nested
                // object, with no conversion.
                permissions.put(type, json.opt(type.getValue()));
            }
        }
        com.galvivo.Configuration.setPermissions(permissions);
        return "";
    }

    /**
     * {"signIn": true, ...}: each custom UI type under its setting.
     */
    public String getUseCustomUI(String targetObject, JSONObject jsonParam) {
        JSONObject useCustomUI = new JSONObject();
        try {
            for (com.galvivo.Configuration.HIVECustomUIType type : com.galvivo.Configuration.HIVECustomUIType.values()) {
                // Every custom UI type gets a key, so the answer always lists the full set, each
                // with the SDK's current setting.
                useCustomUI.put(type.getValue(), com.galvivo.Configuration.getUseCustomUI(type));
            }
        } catch (JSONException e) {
        }
        return answer(jsonParam, useCustomUI);
    }

    /**
     * "useCustomUI": {"signIn": true, ...}; keys that name no custom UI type are skipped.
     */
    public String setUseCustomUI(String targetObject, JSONObject jsonParam) {
        Map<com.galvivo.Configuration.HIVECustomUIType, Object> useCustomUI = new EnumMap<>(com.galvivo.Configuration.HIVECustomUIType.class);
        JSONObject json = jsonParam.optJSONObject("useCustomUI");
        for (com.galvivo.Configuration.HIVECustomUIType type : com.galvivo.Configuration.HIVECustomUIType.values()) {
            if (json != null && json.has(type.getValue())) {
                // optBoolean reads true or "true" as true; any other value present under the key
                // reads as false.
                useCustomUI.put(type, json.optBoolean(type.getValue()));
            }
        }
        com.galvivo.Configuration.setUseCustomUI(useCustomUI);
        return "";
    }
}
