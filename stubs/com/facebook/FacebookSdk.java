// Stand-in for the Facebook SDK (com.facebook, core): initialization and app-wide settings. The
// application id comes from the manifest meta-data "com.facebook.sdk.ApplicationId".
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class FacebookSdk {
    private static boolean initialized;
    private static Context applicationContext;
    private static String applicationId;
    private static Executor executor;
    /**
     * Both flags start false and ignore the manifest, where the real SDK defaults them to true.
     */
    private static boolean autoLogAppEventsEnabled;
    private static boolean advertiserIDCollectionEnabled;

    public interface InitializeCallback {
        void onInitialized();
    }

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context, InitializeCallback callback) {
        applicationContext = context.getApplicationContext();
        try {
            ApplicationInfo info = applicationContext.getPackageManager().getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                applicationId = info.metaData.getString("com.facebook.sdk.ApplicationId");
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Marks the SDK initialized even without an app id, where the real SDK throws a
        // FacebookException.
        initialized = true;
        if (callback != null) {
            callback.onInitialized();
        }
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static String getSdkVersion() {
        return "16.0.0";
    }

    public static synchronized void setExecutor(Executor newExecutor) {
        executor = newExecutor;
    }

    public static synchronized Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    public static boolean getAutoLogAppEventsEnabled() {
        return autoLogAppEventsEnabled;
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
    }

    public static boolean getAdvertiserIDCollectionEnabled() {
        return advertiserIDCollectionEnabled;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIDCollectionEnabled = enabled;
    }
}
