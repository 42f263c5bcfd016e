/*
 * Connects the game engine to Facebook profile, friends, messaging, invitation and posting calls,
 * plus session queries, addressed by method name with a JSON parameter object. executeNative
 * answers session queries directly on the caller's thread and sends every other request to the
 * recent activity's UI thread, where its listener later replies through callEngine. Two private
 * helpers keep replies and requests uniform: sendProfiles formats the answer for both profile
 * calls, and message builds the SocialFacebookMessage that both sendMessage and
 * showInvitationDialog pass to the SDK.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges engine calls to com.galvivo.SocialFacebook. isConnected and getAccessToken answer through
 * the return value and disconnect answers nothing; every other method answers later through
 * callEngine with targetObject.
 */
public class SocialFacebook {
    /**
     * Set once in the constructor; every deferred reply goes out through it.
     */
    private ICallEngine callEngine;

    public SocialFacebook(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * "profileList" is always present, empty when the SDK gives no list.
     */
    private void sendProfiles(String targetObject, JSONObject jsonParam, ResultAPI resultAPI, List<com.galvivo.SocialFacebook.ProfileFacebook> profileList) {
        // The response starts from createResponse and then gains the profile array; two profiles
        // in the list give a two-element array of their toJSON objects, in list order.
        JSONObject json = HivePlugin.createResponse(resultAPI, jsonParam);
        JSONArray profileArray = new JSONArray();
        try {
            if (profileList != null) {
                for (com.galvivo.SocialFacebook.ProfileFacebook profile : profileList) {
                    profileArray.put(profile.toJSON());
                }
            }
            json.put("profileList", profileArray);
        } catch (JSONException e) {
        }
        callEngine.callEngine(targetObject, json.toString());
    }

    /**
     * "facebookMessage" {message, dialogTitle, data, recipients[]}; a missing key stays null.
     */
    private static com.galvivo.SocialFacebook.SocialFacebookMessage message(JSONObject jsonParam) {
        JSONObject json = jsonParam.optJSONObject("facebookMessage");
        // A new message object is returned even when facebookMessage is absent, so the SDK never
        // receives null from this helper.
        com.galvivo.SocialFacebook.SocialFacebookMessage content = new com.galvivo.SocialFacebook.SocialFacebookMessage();
        if (json != null) {
            content.message = json.optString("message", null);
            content.dialogTitle = json.optString("dialogTitle", null);
            content.data = json.optString("data", null);
            JSONArray recipients = json.optJSONArray("recipients");
            if (recipients != null) {
                // The array is sized from the JSON array, and optString converts each element, so
                // ["a", 7] becomes {"a", "7"}; without a recipients array the field keeps whatever
                // the new object held.
                content.recipients = new String[recipients.length()];
                for (int i = 0; i < recipients.length(); i++) {
                    content.recipients[i] = recipients.optString(i);
                }
            }
        }
        return content;
    }

    public String getMyProfile(final String targetObject, final JSONObject jsonParam) {
        // Both profile calls share sendProfiles, so the engine parses one shape for its own
        // profile and for friends.
        com.galvivo.SocialFacebook.getMyProfile(new com.galvivo.SocialFacebook.ProfileListener() {
            @Override
            public void onProfile(ResultAPI resultAPI, List<com.galvivo.SocialFacebook.ProfileFacebook> profileList) {
                sendProfiles(targetObject, jsonParam, resultAPI, profileList);
            }
        });
        return "";
    }

    public String getFriends(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.SocialFacebook.getFriends(new com.galvivo.SocialFacebook.ProfileListener() {
            @Override
            public void onProfile(ResultAPI resultAPI, List<com.galvivo.SocialFacebook.ProfileFacebook> profileList) {
                sendProfiles(targetObject, jsonParam, resultAPI, profileList);
            }
        });
        return "";
    }

    public String sendMessage(final String targetObject, final JSONObject jsonParam) {
        // message builds a fresh object for each call from this request's facebookMessage.
        com.galvivo.SocialFacebook.sendMessage(message(jsonParam), new com.galvivo.SocialFacebook.SendMessageFacebookListener() {
            @Override
            public void onSendMessageFacebook(ResultAPI resultAPI) {
                callEngine.callEngine(targetObject, HivePlugin.createResponse(resultAPI, jsonParam).toString());
            }
        });
        return "";
    }

    public String showInvitationDialog(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.SocialFacebook.showInvitationDialog(message(jsonParam), new com.galvivo.SocialFacebook.ShowInvitationDialogListener() {
            @Override
            public void onShowInvitationDialog(ResultAPI resultAPI, List<String> recipients) {
                JSONObject json = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    // "recipients" is left out when the dialog reports none.
                    if (recipients != null) {
                        // JSONArray copies the list in order, so recipients arrive as the dialog
                        // reported them.
                        json.put("recipients", new JSONArray(recipients));
                    }
                } catch (JSONException e) {
                }
                callEngine.callEngine(targetObject, json.toString());
            }
        });
        return "";
    }

    public String postFacebook(final String targetObject, final JSONObject jsonParam) {
        // optString gives an empty string for a missing contentURL, and that is what the SDK then
        // receives.
        com.galvivo.SocialFacebook.postFacebook(jsonParam.optString("contentURL"), new com.galvivo.SocialFacebook.PostFacebookListener() {
            @Override
            public void onPostFacebook(ResultAPI resultAPI) {
                callEngine.callEngine(targetObject, HivePlugin.createResponse(resultAPI, jsonParam).toString());
            }
        });
        return "";
    }

    public String isConnected(final String targetObject, final JSONObject jsonParam) {
        // Passes null as the ResultAPI because the query yields a boolean, not an SDK result.
        JSONObject json = HivePlugin.createResponse(null, jsonParam);
        try {
            json.put("isConnected", com.galvivo.SocialFacebook.isConnected());
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * "accessToken" is left out when there is no token.
     */
    public String getAccessToken(final String targetObject, final JSONObject jsonParam) {
        JSONObject json = HivePlugin.createResponse(null, jsonParam);
        try {
            // JSONObject.put with a null value removes the key, which is how a missing token ends
            // up absent.
            json.put("accessToken", com.galvivo.SocialFacebook.getAccessToken());
        } catch (JSONException e) {
        }
        return json.toString();
    }

    public String disconnect(final String targetObject, final JSONObject jsonParam) {
        // Returns at once; no reply follows through callEngine.
        com.galvivo.SocialFacebook.disconnect();
        return "";
    }

    /**
     * The three session methods answer at once. The others run on the UI thread of the most recent
     * activity and return "" at once; with no recent activity nothing runs. An unknown method name
     * does nothing.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        // These three run before the activity check and on the caller's thread, so they work with
        // no recorded activity and return their JSON directly.
        if ("isConnected".equals(method)) {
            return isConnected(targetObject, jsonParam);
        } else if ("getAccessToken".equals(method)) {
            return getAccessToken(targetObject, jsonParam);
        } else if ("disconnect".equals(method)) {
            return disconnect(targetObject, jsonParam);
        }
        if (HiveActivity.getRecentActivity() == null) {
            LoggerImpl.eB("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }
        // Queued, or run at once if already on the UI thread; the return values of the dispatched
        // methods are discarded.
        HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("getMyProfile".equals(method)) {
                    getMyProfile(targetObject, jsonParam);
                } else if ("getFriends".equals(method)) {
                    getFriends(targetObject, jsonParam);
                } else if ("sendMessage".equals(method)) {
                    sendMessage(targetObject, jsonParam);
                } else if ("showInvitationDialog".equals(method)) {
                    showInvitationDialog(targetObject, jsonParam);
                } else if ("postFacebook".equals(method)) {
                    postFacebook(targetObject, jsonParam);
                }
            }
        });
        // The engine receives "" here; the real answers come only through callEngine.
        return "";
    }
}
