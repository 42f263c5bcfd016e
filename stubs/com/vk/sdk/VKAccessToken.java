// Stand-in for the VK Android SDK 1.x (com.vk.sdk): the signed-in user's token, held in memory.
package com.vk.sdk;

public class VKAccessToken {
    public final String accessToken;
    public final String userId;

    private static VKAccessToken current;

    VKAccessToken(String accessToken, String userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }

    public static VKAccessToken currentToken() {
        return current;
    }

    static void replace(VKAccessToken token) {
        VKAccessToken old = current;
        current = token;
        VKAccessTokenTracker.notifyChanged(old, token);
    }
}
