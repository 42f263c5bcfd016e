package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges engine calls to com.galvivo.SocialGoogle. isConnected answers through the return value
 * and disconnect answers nothing; getMyProfile and getFriends answer later through callEngine.
 */
public class SocialGoogle {
    private ICallEngine callEngine;

    public SocialGoogle(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    private com.galvivo.SocialGoogle.SocialProfileGoogleListener profileListener(final String targetObject, final JSONObject jsonParam) {
        return new com.galvivo.SocialGoogle.SocialProfileGoogleListener() {
            @Override
            public void onProfile(ResultAPI resultAPI, List<com.galvivo.SocialGoogle.ProfileGoogle> profileList) {
                // "profileList" is always present, empty when the SDK gives no list.
                JSONObject json = HivePlugin.createResponse(resultAPI, jsonParam);
                JSONArray profileArray = new JSONArray();
                try {
                    if (profileList != null) {
                        for (com.galvivo.SocialGoogle.ProfileGoogle profile : profileList) {
                            profileArray.put(profile.toJSON());
                        }
                    }
                    json.put("profileList", profileArray);
                } catch (JSONException e) {
                }
                callEngine.callEngine(targetObject, json.toString());
            }
        };
    }

    public String getMyProfile(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.SocialGoogle.getMyProfile(profileListener(targetObject, jsonParam));
        return "";
    }

    public String getFriends(final String targetObject, final JSONObject jsonParam) {
        // friendType names a SocialHive.FriendType constant in any case, as in the SocialHive
        // bridge; any other name makes valueOf throw and nothing answers.
        com.galvivo.SocialGoogle.getFriends(com.galvivo.SocialHive.FriendType.valueOf(jsonParam.optString("friendType").toUpperCase(Locale.US)),
                profileListener(targetObject, jsonParam));
        return "";
    }

    public String isConnected(final String targetObject, final JSONObject jsonParam) {
        JSONObject json = HivePlugin.createResponse(null, jsonParam);
        try {
            json.put("isConnected", com.galvivo.SocialGoogle.isConnected());
        } catch (JSONException e) {
        }
        return json.toString();
    }

    public String disconnect(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.SocialGoogle.disconnect();
        return "";
    }

    /**
     * isConnected and disconnect run at once; the others on the UI thread of the most recent
     * activity, and nothing runs without one. An unknown method name does nothing.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        if ("isConnected".equals(method)) {
            return isConnected(targetObject, jsonParam);
        } else if ("disconnect".equals(method)) {
            return disconnect(targetObject, jsonParam);
        }
        if (HiveActivity.getRecentActivity() == null) {
            LoggerImpl.eB("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }
        HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("getMyProfile".equals(method)) {
                    getMyProfile(targetObject, jsonParam);
                } else if ("getFriends".equals(method)) {
                    getFriends(targetObject, jsonParam);
                }
            }
        });
        return "";
    }
}
