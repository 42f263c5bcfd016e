package com.galvivo;

import com.galvivo.impl.PlatformHelperImpl;
import com.galvivo.impl.platformhelper.PlatformShare;
import com.galvivo.platformhelper.InAppBrowser;
import com.galvivo.platformhelper.InAppBrowserData;

import java.util.List;

/**
 * Platform helpers: the system share sheet, runtime permission requests and the in-app browser.
 */
public class PlatformHelper {
    public static final String TAG = "PlatformHelper";

    public interface PlatformHelperListener {
        /** True when the share sheet closed normally, whether or not something was shared. */
        void onShare(boolean isSuccess);
    }

    public interface RequestUserPermissionsListener {
        void onRequestUserPermissions(ResultAPI resultAPI, List<String> grantedPermissions, List<String> deniedPermissions);
    }

    /** Shares text (type 1) or media (type 2) through the system's chooser. */
    public static void share(PlatformShare platformShare, PlatformHelperListener listener) {
        PlatformHelperImpl.getInstance().share(platformShare, listener);
    }

    /** Asks the user for dangerous permissions; the answer comes once the user has decided. */
    public static void requestUserPermissions(List<String> permissions, RequestUserPermissionsListener listener) {
        PlatformHelperImpl.getInstance().requestUserPermissions(permissions, listener);
    }

    public static void showInAppBrowser(InAppBrowserData data, InAppBrowser.InAppBrowserListener listener) {
        InAppBrowser.show(data, listener);
    }
}
