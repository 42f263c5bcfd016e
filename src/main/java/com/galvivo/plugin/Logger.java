package com.galvivo.plugin;

import com.galvivo.base.LoggerImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges engine calls to com.galvivo.Logger. HivePlugin calls these methods by reflection, by name,
 * with (targetObject, request); each answers at once through its return value.
 */
public class Logger {
    private ICallEngine callEngine;

    public Logger(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * "type" is the log level, by letter (T, L, V, D, I, W, E) or by constant name
     * (HIVELogTypeD); any other type logs nothing. "title" and "message" are the line.
     */
    public String log(String targetObject, JSONObject jsonParam) {
        String type = jsonParam.optString("type");
        for (com.galvivo.Logger.HIVELogType logType : com.galvivo.Logger.HIVELogType.values()) {
            if (logType.getValue().equals(type) || logType.name().equals(type)) {
                com.galvivo.Logger.log(logType, jsonParam.optString("title"), jsonParam.optString("message"));
            }
        }
        return "";
    }

    public String isActivateLogging(String targetObject, JSONObject jsonParam) {
        JSONObject response = HivePlugin.createResponse(null, jsonParam);
        try {
            response.put("isActivateLogging", com.galvivo.Logger.isActivateLogging());
        } catch (JSONException e) {
        }
        return response.toString();
    }

    /**
     * From now on every log line the SDK writes reaches targetObject through callEngine as
     * createResponse with "tag" and "message".
     */
    public String setLoggerListener(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Logger.setLoggerListener(new LoggerImpl.LoggerListener() {
            @Override
            public void onLogger(String tag, String message) {
                JSONObject response = HivePlugin.createResponse(null, jsonParam);
                try {
                    response.put("tag", tag);
                    response.put("message", message);
                } catch (JSONException e) {
                }
                callEngine.callEngine(targetObject, response.toString());
            }
        });
        return "";
    }
}
