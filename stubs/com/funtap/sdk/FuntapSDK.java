// Stand-in for the Funtap publisher SDK, not its account service: the government-review flag is the
// app's manifest meta-data "funtap_government_review"; a user's info counts as complete once the
// update form has been submitted for that user id (in memory, the form submits at once); the last saved
// character is kept in memory. Answers run on the main thread.
package com.funtap.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class FuntapSDK {
    public interface Callback {
        void onResult(boolean value);
    }

    private static final Set<String> completedUsers = ConcurrentHashMap.newKeySet();
    /** The last character saved: {roleId, areaId}. */
    public static volatile String[] savedCharacter;

    private FuntapSDK() {
    }

    public static boolean isUnderGovernmentReview(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null && info.metaData.getBoolean("funtap_government_review", false);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void checkUserInfo(String userId, Callback callback) {
        final boolean completed = userId != null && completedUsers.contains(userId);
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(completed));
    }

    public static void showUpdateUserInfo(Context context, String userId, Callback callback) {
        final boolean submitted = userId != null && !userId.isEmpty();
        if (submitted) {
            completedUsers.add(userId);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(submitted));
    }

    public static void saveCharacter(String roleId, String areaId) {
        savedCharacter = new String[] { roleId, areaId };
    }
}
