// Stand-in for the VK Android SDK 1.x (com.vk.sdk.api), not the VK server: executes users.get and
// friends.get against the signed-in user of the stand-in session (VKApi) and answers on the main thread.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKRequest {
    public enum VKProgressType { Download, Upload }

    public abstract static class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
        }

        public void onError(VKError error) {
        }

        public void onProgress(VKProgressType progressType, long bytesLoaded, long bytesTotal) {
        }
    }

    public final String methodName;
    private final VKParameters parameters;

    VKRequest(String methodName, VKParameters parameters) {
        this.methodName = methodName;
        this.parameters = parameters == null ? new VKParameters() : parameters;
    }

    /**
     * Unlike the SDK, which sends the call to VK over the network, this stub builds the answer
     * locally on the main thread and never calls attemptFailed or onProgress.
     */
    public void executeWithListener(final VKRequestListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            VKAccessToken token = VKAccessToken.currentToken();
            if (token == null) {
                VKError error = new VKError(VKError.VK_API_ERROR);
                error.errorMessage = "User authorization failed: no access_token passed.";
                listener.onError(error);
                return;
            }
            try {
                VKResponse response = new VKResponse();
                response.request = this;
                response.json = new JSONObject().put("response", answer(token.userId));
                listener.onComplete(response);
            } catch (JSONException e) {
                VKError error = new VKError(VKError.VK_JSON_FAILED);
                error.errorMessage = e.toString();
                listener.onError(error);
            }
        });
    }

    /**
     * Parameters are ignored: users.get always answers just the signed-in user, whatever ids or
     * fields were asked.
     */
    private Object answer(String userId) throws JSONException {
        if ("friends.get".equals(methodName)) {
            JSONArray items = new JSONArray();
            for (String friend : VKApi.friendIds) {
                items.put(Integer.parseInt(friend));
            }
            return new JSONObject().put("count", items.length()).put("items", items);
        }
        return new JSONArray().put(new JSONObject().put("id", Long.parseLong(userId))
                .put("first_name", "VK").put("last_name", userId).put("nickname", "vk" + userId)
                .put("photo_100", "https://vk.com/images/camera_100.png?id=" + userId));
    }
}
