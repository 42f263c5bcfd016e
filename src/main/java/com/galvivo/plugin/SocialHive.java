/*
 * Bridges string-named calls from an engine to the com.galvivo.SocialHive API. executeNative moves
 * each call onto the UI thread of the most recent HiveActivity and dispatches it by method name.
 * Each handler reads its arguments from the JSON request and calls the SDK with a listener. The
 * listener builds a reply with HivePlugin.createResponse, adds any result data, and sends the JSON
 * string to targetObject through callEngine. Every public method returns "" at once, so results
 * only ever arrive through callEngine.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialHive {
    /**
     * Receives every asynchronous reply, as callEngine(targetObject, jsonString).
     */
    private ICallEngine callEngine;

    public SocialHive(ICallEngine callEngine) {
        this.callEngine = callEngine;

    }

    /**
     * Replies with the response plus a profileList array. A null list from the SDK gives an empty
     * array rather than leaving the key out.
     */
    public String getMyProfile(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.SocialHive.getMyProfile(new com.galvivo.SocialHive.ProfileListener() {
            @Override
            public void onProfile(ResultAPI resultAPI, List<com.galvivo.SocialHive.ProfileHive> profileList) {
                // The reply starts from the SDK result combined with the original request object.
                JSONObject json = HivePlugin.createResponse(resultAPI, jsonParam);
                JSONArray profileArray = new JSONArray();
                if (profileList != null) {
                    for (com.galvivo.SocialHive.ProfileHive profile : profileList) {
                        JSONObject profileJson = profile.toJSON();
                        profileArray.put(profileJson);
                    }
                }
                try {
                    json.put("profileList", profileArray);
                } catch (JSONException e) {

                }
                String param = json.toString();
                callEngine.callEngine(targetObject, param);
            }
        });
        return "";
    }

    /**
     * Only the "comment" field is forwarded; optString yields "" when it is absent. The reply has
     * the same shape as in getMyProfile.
     */
    public String setMyProfile(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.SocialHive.setMyProfile(jsonParam.optString("comment"), new com.galvivo.SocialHive.ProfileListener() {
            @Override
            public void onProfile(ResultAPI resultAPI, List<com.galvivo.SocialHive.ProfileHive> profileList) {
                JSONObject json = HivePlugin.createResponse(resultAPI, jsonParam);
                JSONArray profileArray = new JSONArray();
                if (profileList != null) {
                    for (com.galvivo.SocialHive.ProfileHive profile : profileList) {
                        JSONObject profileJson = profile.toJSON();
                        profileArray.put(profileJson);
                    }
                }
                try {
                    json.put("profileList", profileArray);
                } catch (JSONException e) {

                }
                String param = json.toString();
                callEngine.callEngine(targetObject, param);
            }
        });
        return "";
    }

    /**
     * Copies vidList into a String array. If the key is missing or is not an array, getJSONArray
     * throws and vids stays null, so the SDK receives null. If an element cannot be read as a
     * string, the loop stops there and the later slots stay null; for example, a failure at index
     * 1 of three ids leaves [id0, null, null].
     */
    public String getProfiles(final String targetObject, final JSONObject jsonParam) {
        JSONArray vidList = new JSONArray();
        String[] vids = null;
        try {
            vidList = jsonParam.getJSONArray("vidList");
            vids = new String[vidList.length()];
            for (int i = 0; i < vidList.length(); i++) {
                vids[i] = vidList.getString(i);
            }
        } catch (JSONException e) {

        }

        com.galvivo.SocialHive.getProfiles(vids, new com.galvivo.SocialHive.ProfileListener() {
            @Override
            public void onProfile(ResultAPI resultAPI, List<com.galvivo.SocialHive.ProfileHive> profileList) {
                JSONObject json = HivePlugin.createResponse(resultAPI, jsonParam);
                JSONArray profileArray = new JSONArray();
                if (profileList != null) {
                    for (com.galvivo.SocialHive.ProfileHive profile : profileList) {
                        JSONObject profileJson = profile.toJSON();
                        profileArray.put(profileJson);
                    }
                }
                try {
                    json.put("profileList", profileArray);
                } catch (JSONException e) {

                }
                String param = json.toString();
                callEngine.callEngine(targetObject, param);
            }
        });
        return "";
    }

    /**
     * The friendType text is upper-cased with Locale.US so that matching does not depend on the
     * device locale's case rules. A missing key gives "", and any name that is not a constant
     * makes valueOf throw. That case is logged and returned with no reply ever sent to the engine.
     */
    public String getFriends(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.SocialHive.FriendType friendType;
        try {
            friendType = com.galvivo.SocialHive.FriendType.valueOf(jsonParam.optString("friendType").toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            LoggerImpl.eB("Plugin", "getFriends: " + e.getMessage());
            return "";
        }
        com.galvivo.SocialHive.getFriends(friendType, new com.galvivo.SocialHive.ProfileListener() {
            @Override
            public void onProfile(ResultAPI resultAPI, List<com.galvivo.SocialHive.ProfileHive> profileList) {
                JSONObject json = HivePlugin.createResponse(resultAPI, jsonParam);
                JSONArray profileArray = new JSONArray();
                if (profileList != null) {
                    for (com.galvivo.SocialHive.ProfileHive profile : profileList) {
                        JSONObject profileJson = profile.toJSON();
                        profileArray.put(profileJson);
                    }
                }
                try {
                    json.put("profileList", profileArray);
                } catch (JSONException e) {

                }
                String param = json.toString();
                callEngine.callEngine(targetObject, param);
            }
        });
        return "";
    }

    public String sendMessage(final String targetObject, final JSONObject jsonParam) {
        JSONObject messageContentJson = jsonParam.optJSONObject("messageContent");
        // A messageContent object is converted by Android.fromJSON into MessageContent; when the
        // object is absent, null is passed to the SDK.
        com.galvivo.SocialHive.sendMessage(messageContentJson != null ? Android.fromJSON(messageContentJson, com.galvivo.SocialHive.MessageContent.class) : null, new com.galvivo.SocialHive.SendMessageListener() {
            @Override
            public void onSendMessage(ResultAPI resultAPI) {
                // The reply carries only the response built from the result, with no extra data.
                String param = HivePlugin.createResponse(resultAPI, jsonParam).toString();
                callEngine.callEngine(targetObject, param);
            }
        });
        return "";
    }

    public String sendInvitationMessage(final String targetObject, final JSONObject jsonParam) {
        // inviteContents is converted into the same MessageContent type that sendMessage uses.
        JSONObject inviteContentsJson = jsonParam.optJSONObject("inviteContents");
        com.galvivo.SocialHive.sendInvitationMessage(inviteContentsJson != null ? Android.fromJSON(inviteContentsJson, com.galvivo.SocialHive.MessageContent.class) : null, new com.galvivo.SocialHive.SendMessageListener() {
            @Override
            public void onSendMessage(ResultAPI resultAPI) {
                String param = HivePlugin.createResponse(resultAPI, jsonParam).toString();
                callEngine.callEngine(targetObject, param);
            }
        });
        return "";
    }

    /**
     * The dialog type is parsed like friendType: upper-cased with Locale.US, logged and returned
     * with no reply when it does not match. The "vid" value defaults to "" when absent.
     */
    public String showHiveDialog(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.SocialHive.HiveDialogType hiveDialogType;
        try {
            hiveDialogType = com.galvivo.SocialHive.HiveDialogType.valueOf(jsonParam.optString("hiveDialogType").toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            LoggerImpl.eB("Plugin", "showHiveDialog: " + e.getMessage());
            return "";
        }
        com.galvivo.SocialHive.showHiveDialog(hiveDialogType, jsonParam.optString("vid"), new com.galvivo.SocialHive.ShowHiveDialogListener() {
            @Override
            public void onShowHiveDialog(ResultAPI resultAPI) {
                String param = HivePlugin.createResponse(resultAPI, jsonParam).toString();
                callEngine.callEngine(targetObject, param);
            }
        });
        return "";
    }

    /**
     * socialBadge is added only when the SDK returns one; otherwise the reply has no such key.
     */
    public String getBadgeInfo(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.SocialHive.getBadgeInfo(new com.galvivo.SocialHive.SocialBadgeListener() {
            @Override
            public void onSocialBadge(ResultAPI resultAPI, com.galvivo.SocialHive.SocialBadge socialBadge) {
                JSONObject json = HivePlugin.createResponse(resultAPI, jsonParam);
                if (socialBadge != null) {
                    try {
                        json.put("socialBadge", socialBadge.toJSON());
                    } catch (JSONException e) {

                    }
                }
                String param = json.toString();
                callEngine.callEngine(targetObject, param);
            }
        });
        return "";
    }

    /**
     * Returns "" before the queued work runs, so the outcome reaches the engine only through
     * callEngine. When there is no recent activity, the call is logged and dropped.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        if (HiveActivity.getRecentActivity() == null) {
            LoggerImpl.eB("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }
        HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A method name that matches none of these branches is silently ignored, and no
                // reply is sent.
                if ("getMyProfile".equals(method)) {
                    getMyProfile(targetObject, jsonParam);
                } else if ("setMyProfile".equals(method)) {
                    setMyProfile(targetObject, jsonParam);
                } else if ("getProfiles".equals(method)) {
                    getProfiles(targetObject, jsonParam);
                } else if ("getFriends".equals(method)) {
                    getFriends(targetObject, jsonParam);
                } else if ("sendMessage".equals(method)) {
                    sendMessage(targetObject, jsonParam);
                } else if ("sendInvitationMessage".equals(method)) {
                    sendInvitationMessage(targetObject, jsonParam);
                } else if ("showHiveDialog".equals(method)) {
                    showHiveDialog(targetObject, jsonParam);
                } else if ("getBadgeInfo".equals(method)) {
                    getBadgeInfo(targetObject, jsonParam);
                }
            }
        });
        return "";
    }

}
