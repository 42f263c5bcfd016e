package com.galvivo.base;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * Keeps the cookies of the SDK's web views: accepted while the game is in front, written to
 * storage when it goes to the background.
 */
public class WebCookieManager {

    public static void startSync(Context context) {
        CookieManager.getInstance().setAcceptCookie(true);
    }

    public static void stopSync(Context context) {
        CookieManager.getInstance().flush();
    }
}
