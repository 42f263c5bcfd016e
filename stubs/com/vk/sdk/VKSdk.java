// Stand-in for the VK Android SDK 1.x (com.vk.sdk), not the VK app or server. login starts the VK
// authorization for result (request 10485) with the app id and scopes; onActivityResult reads the
// answer: RESULT_OK signs in a user id and token derived from the app id, anything else is a cancel
// (VKError -102). The session lives in memory until logout.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class VKSdk {
    public enum LoginState { Unknown, LoggedOut, Pending, LoggedIn }

    public static final int VK_SDK_REQUEST_CODE = 10485;
    private static VKSdk instance;

    private final int appId;

    private VKSdk(int appId) {
        this.appId = appId;
    }

    public static synchronized VKSdk customInitialize(Context context, int appId, String apiVersion) {
        if (appId <= 0) {
            throw new IllegalArgumentException("VK app id must be positive: " + appId);
        }
        instance = new VKSdk(appId);
        return instance;
    }

    public static void wakeUpSession(Context context, final VKCallback<LoginState> callback) {
        final LoginState state = instance == null ? LoginState.Unknown
                : (isLoggedIn() ? LoginState.LoggedIn : LoginState.LoggedOut);
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(state));
    }

    public static void login(Activity activity, String... scope) {
        Intent intent = new Intent("com.vkontakte.android.action.SDK_AUTH")
                .putExtra("client_id", instance.appId)
                .putExtra("scope", String.join(",", scope));
        activity.startActivityForResult(intent, VK_SDK_REQUEST_CODE);
    }

    public static boolean isLoggedIn() {
        return VKAccessToken.currentToken() != null;
    }

    public static void logout() {
        VKAccessToken.replace(null);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != VK_SDK_REQUEST_CODE) {
            return false;
        }
        int appId = data == null ? 0 : data.getIntExtra("client_id", 0);
        if (resultCode != Activity.RESULT_OK || instance == null || appId != instance.appId) {
            callback.onError(new VKError(VKError.VK_CANCELED));
            return true;
        }
        String userId = String.valueOf(UUID.nameUUIDFromBytes(("vk|" + appId).getBytes(StandardCharsets.UTF_8))
                .getMostSignificantBits() & 0x7fffffffL);
        String token = UUID.nameUUIDFromBytes(("vk-token|" + appId + "|" + userId).getBytes(StandardCharsets.UTF_8))
                .toString().replace("-", "");
        VKAccessToken accessToken = new VKAccessToken(token, userId);
        VKAccessToken.replace(accessToken);
        callback.onResult(accessToken);
        return true;
    }
}
