/*
 * Lets the game engine read and change remote-push consent, foreground display settings and local
 * notifications by method name. Every request, including the setters, goes through executeNative
 * onto the recent activity's UI thread, so none answers synchronously. Two listener factories
 * serve the get/set pairs, so a getter and its setter answer in the same shape: the createResponse
 * output plus the SDK object's toJSON under a fixed key when that object is non-null. Local push
 * registration builds its own listener inline.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges engine calls to com.galvivo.Push. unregisterLocalPush answers nothing; every other method
 * answers later through callEngine with targetObject.
 */
public class Push {
    /**
     * Shared by all listeners created here; set once at construction.
     */
    private ICallEngine callEngine;

    public Push(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * Builds a fresh listener per call, capturing that call's targetObject and jsonParam;
     * getRemotePush and setRemotePush both use it, so they reply identically.
     */
    private com.galvivo.Push.RemotePushListener remotePushListener(final String targetObject, final JSONObject jsonParam) {
        return new com.galvivo.Push.RemotePushListener() {
            @Override
            public void onPushToken(ResultAPI resultAPI, com.galvivo.Push.RemotePush remotePush) {
                JSONObject json = HivePlugin.createResponse(resultAPI, jsonParam);
                // The reply is sent after the catch, so a JSONException only drops the remotePush
                // key, not the answer.
                try {
                    // Left out when the SDK reports no setting (a refused call).
                    if (remotePush != null) {
                        json.put("remotePush", remotePush.toJSON());
                    }
                } catch (JSONException e) {
                }
                callEngine.callEngine(targetObject, json.toString());
            }
        };
    }

    private com.galvivo.Push.PushSettingListener pushSettingListener(final String targetObject, final JSONObject jsonParam) {
        return new com.galvivo.Push.PushSettingListener() {
            @Override
            public void onPushSetting(ResultAPI resultAPI, com.galvivo.Push.PushSetting setting) {
                JSONObject json = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    // A null setting leaves pushSetting out, mirroring the remote-push listener.
                    if (setting != null) {
                        json.put("pushSetting", setting.toJSON());
                    }
                } catch (JSONException e) {
                }
                callEngine.callEngine(targetObject, json.toString());
            }
        };
    }

    public String getRemotePush(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Push.getRemotePush(remotePushListener(targetObject, jsonParam));
        return "";
    }

    /**
     * "remotePush" {isAgreeNotice, isAgreeNight}, as RemotePush.toJSON writes it; without it the
     * SDK gets null and refuses.
     */
    public String setRemotePush(final String targetObject, final JSONObject jsonParam) {
        // optBoolean reads a missing flag as false, so {"remotePush":{"isAgreeNotice":true}}
        // becomes RemotePush(true, false).
        JSONObject json = jsonParam.optJSONObject("remotePush");
        com.galvivo.Push.setRemotePush(json == null ? null : new com.galvivo.Push.RemotePush(json.optBoolean("isAgreeNotice"), json.optBoolean("isAgreeNight")),
                remotePushListener(targetObject, jsonParam));
        return "";
    }

    public String getForegroundPush(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Push.getForegroundPush(pushSettingListener(targetObject, jsonParam));
        return "";
    }

    /**
     * "pushSetting" {useForegroundRemotePush, useForegroundLocalPush}, as PushSetting.toJSON writes
     * it; a missing value is true, the SDK's default.
     */
    public String setForegroundPush(final String targetObject, final JSONObject jsonParam) {
        JSONObject json = jsonParam.optJSONObject("pushSetting");
        // Substituting an empty object lets both flags fall back to true, so a request without
        // pushSetting sends PushSetting(true, true) instead of null, and
        // {"useForegroundLocalPush":false} sends (true, false).
        if (json == null) {
            json = new JSONObject();
        }
        com.galvivo.Push.setForegroundPush(new com.galvivo.Push.PushSetting(json.optBoolean("useForegroundRemotePush", true),
                json.optBoolean("useForegroundLocalPush", true)), pushSettingListener(targetObject, jsonParam));
        return "";
    }

    /**
     * "localPush" holds the fields of Push.LocalPush under its toJSON names (noticeID, title, msg,
     * after...); without it the SDK gets null and refuses.
     */
    public String registerLocalPush(final String targetObject, final JSONObject jsonParam) {
        JSONObject json = jsonParam.optJSONObject("localPush");
        // The nested object is converted by Android.fromJSON into a LocalPush; the listener echoes
        // back whichever LocalPush the SDK hands to it.
        com.galvivo.Push.registerLocalPush(json == null ? null : Android.fromJSON(json, com.galvivo.Push.LocalPush.class), new com.galvivo.Push.LocalPushListener() {
            @Override
            public void onRegisterLocalPush(ResultAPI resultAPI, com.galvivo.Push.LocalPush localPush) {
                // Named response because json here already holds the request's localPush object.
                JSONObject response = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    if (localPush != null) {
                        response.put("localPush", localPush.toJSON());
                    }
                } catch (JSONException e) {
                }
                callEngine.callEngine(targetObject, response.toString());
            }
        });
        return "";
    }

    public String unregisterLocalPush(final String targetObject, final JSONObject jsonParam) {
        // optInt gives 0 when noticeID is missing or not a number, and that 0 is what the SDK is
        // asked to unregister.
        com.galvivo.Push.unregisterLocalPush(jsonParam.optInt("noticeID"));
        return "";
    }

    /**
     * Runs the named method on the UI thread of the most recent activity and returns "" at once;
     * with no recent activity nothing runs. An unknown method name does nothing.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        // Because no method here answers synchronously, a missing activity drops every call, and
        // any listener reply the engine waits for never comes.
        if (HiveActivity.getRecentActivity() == null) {
            LoggerImpl.eB("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }
        // The matching branch runs on the UI thread; the return value of the method it calls is
        // discarded.
        HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("getRemotePush".equals(method)) {
                    getRemotePush(targetObject, jsonParam);
                } else if ("setRemotePush".equals(method)) {
                    setRemotePush(targetObject, jsonParam);
                } else if ("getForegroundPush".equals(method)) {
                    getForegroundPush(targetObject, jsonParam);
                } else if ("setForegroundPush".equals(method)) {
                    setForegroundPush(targetObject, jsonParam);
                } else if ("registerLocalPush".equals(method)) {
                    registerLocalPush(targetObject, jsonParam);
                } else if ("unregisterLocalPush".equals(method)) {
                    unregisterLocalPush(targetObject, jsonParam);
                }
            }
        });
        return "";
    }
}
