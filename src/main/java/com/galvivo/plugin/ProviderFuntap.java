/*
 * Handles "ProviderFuntap" requests by calling the matching static methods of
 * com.galvivo.ProviderFuntap. The review-status query is answered in the returned string. The
 * other requests are queued onto the recent activity's UI thread and return "" at once; those with
 * a listener send their reply later through callEngine to the request's targetObject.
 */
package com.galvivo.plugin;

import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;

import org.json.JSONObject;

class ProviderFuntap {

    private final ICallEngine callEngine;

    public ProviderFuntap(ICallEngine callEngine) {
        this.callEngine = callEngine;
    }

    /**
     * Runs on the calling thread and needs no initialized activity; the reply is the echoed
     * request plus an "isFunTapUnderGovernmentReview" boolean.
     */
    public String isFunTapUnderGovernmentReview(final String targetObject, final JSONObject requestJson) {
        boolean isUnderReview = com.galvivo.ProviderFuntap.isFunTapUnderGovernmentReview();
        JSONObject result = HivePlugin.createResponse(null, requestJson);
        try {
            result.put("isFunTapUnderGovernmentReview", isUnderReview);
        } catch (Exception ex) {
        }
        return result.toString();
    }

    public String checkUserInfoComplete(final String targetObject, final JSONObject requestJson) {
        String userId = requestJson.optString("userId");
        // Example: request {"method":"checkUserInfoComplete","targetObject":"T","userId":"u1"}
        // leads, when the listener fires, to callEngine("T", reply), where reply holds the echoed
        // class and method, the "resultAPI" object and "isCompleted". A missing userId is passed
        // as "".
        com.galvivo.ProviderFuntap.checkUserInfoComplete(userId, new com.galvivo.ProviderFuntap.CheckUserInfoCompleteListener() {
            @Override
            public void onResult(ResultAPI resultApi, boolean isCompleted) {
                JSONObject result = HivePlugin.createResponse(resultApi, requestJson);
                try {
                    result.put("isCompleted", isCompleted);
                } catch (Exception ex) {
                }
                String response = result.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }

    public String showUpdateUserInfo(final String targetObject, final JSONObject requestJson) {
        String userId = requestJson.optString("userId");
        com.galvivo.ProviderFuntap.showUpdateUserInfo(userId, new com.galvivo.ProviderFuntap.ShowUpdateUserInfoListener() {
            @Override
            public void onResult(ResultAPI resultApi) {
                JSONObject result = HivePlugin.createResponse(resultApi, requestJson);
                String response = result.toString();
                callEngine.callEngine(targetObject, response);
            }
        });
        return "";
    }

    /**
     * No listener is involved, so nothing is sent back to the engine.
     */
    public String saveCharacter(final String targetObject, final JSONObject requestJson) {
        String roleId = requestJson.optString("roleId");
        String areaId = requestJson.optString("areaId");
        com.galvivo.ProviderFuntap.saveCharacter(roleId, areaId);
        return "";
    }

    public String executeNative(final String method, final String targetObject, final JSONObject requestJson) {

        if ("isFunTapUnderGovernmentReview".equals(method)) {
            return isFunTapUnderGovernmentReview(targetObject, requestJson);
        }

        // The remaining methods need a recent activity for runOnUiThread, so without one the
        // request is logged and dropped with "".
        if (!HiveActivity.isActivityInitialized()) {
            com.galvivo.Logger.e("Plugin", "HiveActivity.getRecentActivity() == null");
            return "";
        }

        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if ("checkUserInfoComplete".equals(method)) {
                    checkUserInfoComplete(targetObject, requestJson);
                } else if ("showUpdateUserInfo".equals(method)) {
                    showUpdateUserInfo(targetObject, requestJson);
                } else if ("saveCharacter".equals(method)) {
                    saveCharacter(targetObject, requestJson);
                }
            }
        });

        // Returned before the Runnable runs; an unknown method name also lands here and does
        // nothing on the UI thread.
        return "";
    }
}
