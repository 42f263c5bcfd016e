/*
 * Forwards the engine's share, permission and in-app browser requests to
 * com.galvivo.PlatformHelper, and builds the SDK's argument objects from the request JSON.
 * executeNative posts the chosen method to the UI thread of HiveActivity's most recent activity.
 * That method then registers a listener with the SDK. When the SDK answers, the listener builds a
 * response from the original request with HivePlugin.createResponse and sends the text to the
 * caller's targetObject through callEngine. The only state is the callEngine given at
 * construction, and every listener captures its own targetObject and request.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.platformhelper.PlatformShare;
import com.galvivo.platformhelper.InAppBrowser;
import com.galvivo.platformhelper.InAppBrowserData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges engine calls to com.galvivo.PlatformHelper. Each method returns "" at once and answers
 * later through callEngine with targetObject.
 */
public class PlatformHelper {
    /**
     * Receives every asynchronous reply of this class.
     */
    private ICallEngine callEngine;

    public PlatformHelper(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * shareType (1 text, 2 media), shareSubject, shareText, shareMedia[] (URIs). The answer has no
     * resultAPI, only "isSuccess".
     */
    public String share(final String targetObject, final JSONObject jsonParam) {
        PlatformShare platformShare = new PlatformShare();
        // optInt gives 0 when shareType is missing, and 0 is passed unchanged to PlatformShare.
        platformShare.setShareType(jsonParam.optInt(PlatformShare.SHARE_TYPE));
        // The null default keeps a missing subject or text as null instead of turning it into an
        // empty string.
        platformShare.setSubject(jsonParam.optString(PlatformShare.DATA_SUBJECT, null));
        platformShare.setText(jsonParam.optString(PlatformShare.DATA_TEXT, null));
        JSONArray media = jsonParam.optJSONArray(PlatformShare.DATA_MEDIA);
        // setMedia is called only when the request carries an array, so a text share without media
        // leaves the media unset.
        if (media != null) {
            String[] mediaPaths = new String[media.length()];
            for (int i = 0; i < media.length(); i++) {
                // optString(i) stores each element's string form in the array, which is sized to
                // the request's own length.
                mediaPaths[i] = media.optString(i);
            }
            platformShare.setMedia(mediaPaths);
        }
        com.galvivo.PlatformHelper.share(platformShare, new com.galvivo.PlatformHelper.PlatformHelperListener() {
            @Override
            public void onShare(boolean isSuccess) {
                // onShare supplies no ResultAPI, so the response is built with null and carries
                // only the copied request fields plus "isSuccess".
                JSONObject json = HivePlugin.createResponse(null, jsonParam);
                try {
                    json.put("isSuccess", isSuccess);
                } catch (JSONException e) {
                }
                callEngine.callEngine(targetObject, json.toString());
            }
        });
        return "";
    }

    /**
     * permissions[]: the answer lists them as "granted" and "denied".
     */
    public String requestUserPermissions(final String targetObject, final JSONObject jsonParam) {
        List<String> permissions = new ArrayList<>();
        JSONArray array = jsonParam.optJSONArray("permissions");
        // A missing "permissions" array still calls the SDK, with an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            permissions.add(array.optString(i));
        }
        com.galvivo.PlatformHelper.requestUserPermissions(permissions, new com.galvivo.PlatformHelper.RequestUserPermissionsListener() {
            @Override
            public void onRequestUserPermissions(ResultAPI resultAPI, List<String> grantedPermissions, List<String> deniedPermissions) {
                // Unlike share, this answer is built on the SDK's ResultAPI, so the engine gets
                // the request's outcome as well as the two lists.
                JSONObject json = HivePlugin.createResponse(resultAPI, jsonParam);
                try {
                    json.put("granted", new JSONArray(grantedPermissions));
                    json.put("denied", new JSONArray(deniedPermissions));
                } catch (JSONException e) {
                }
                callEngine.callEngine(targetObject, json.toString());
            }
        });
        return "";
    }

    /**
     * url: answers when the browser is closed.
     */
    public String showInAppBrowser(final String targetObject, final JSONObject jsonParam) {
        // optString gives "" for a missing url, and that empty string is what InAppBrowserData
        // receives.
        com.galvivo.PlatformHelper.showInAppBrowser(new InAppBrowserData(jsonParam.optString("url")), new InAppBrowser.InAppBrowserListener() {
            @Override
            public void onInAppBrowser(ResultAPI resultAPI) {
                // The reply holds only the result and the copied request fields.
                callEngine.callEngine(targetObject, HivePlugin.createResponse(resultAPI, jsonParam).toString());
            }
        });
        return "";
    }

    /**
     * Runs the named method on the UI thread of the most recent activity and returns "" at once;
     * with no recent activity nothing runs. An unknown method name does nothing.
     */
    public String executeNative(final String method, final String targetObject, final JSONObject jsonParam) {
        // The activity is checked before posting because runOnUiThread needs a live activity
        // instance.
        if (HiveActivity.getRecentActivity() == null) {
            LoggerImpl.eB("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }
        // The runnable runs later, so the "" returned below never waits for the SDK or for its
        // listener.
        HiveActivity.getRecentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Method names are matched exactly, so only these three spellings reach a handler.
                if ("share".equals(method)) {
                    share(targetObject, jsonParam);
                } else if ("requestUserPermissions".equals(method)) {
                    requestUserPermissions(targetObject, jsonParam);
                } else if ("showInAppBrowser".equals(method)) {
                    showInAppBrowser(targetObject, jsonParam);
                }
            }
        });
        return "";
    }
}
