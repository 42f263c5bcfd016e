/*
 * Relays a game activity's lifecycle callbacks to the SDK's module singletons. The game calls each
 * static method from the matching Activity callback, and that method passes the event on to a
 * fixed set of modules in a fixed order. recentActivity is the shared state: onCreate, onStart,
 * onRestart and onResume set it, while pause, stop and destroy leave it as it is. On its first
 * call, onCreate also wraps the default uncaught-exception handler. Links that arrive as intent
 * data or an "action" extra are offered to PromotionImpl on resume and on each new intent.
 */
package com.galvivo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galvivo.base.Android;
import com.galvivo.base.HiveRemoteLoggerV2;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.WebCookieManager;
import com.galvivo.core.HiveContext;
import com.galvivo.impl.AnalyticsImpl;
import com.galvivo.impl.AuthImpl;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.IAPImpl;
import com.galvivo.impl.IAPV4Impl;
import com.galvivo.impl.PlatformHelperImpl;
import com.galvivo.impl.PromotionImpl;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.PushImpl;
import com.galvivo.impl.SocialFacebookImpl;
import com.galvivo.impl.SocialHiveImpl;
import com.galvivo.ui.OnActivityLifecycle;

import java.util.ArrayList;
import java.util.List;

public class HiveActivity {
    /** For callers that reach the relay as an object */
    public static final HiveActivity INSTANCE = new HiveActivity();

    public static Activity getRecentActivity() {
        return recentActivity;
    }
    /**
     * Holds the last activity passed to onCreate, onStart, onRestart or onResume. The crash
     * handler passes this value to analytics.
     */
    public static Activity recentActivity = null;

    /** Whether a game activity has reached the relay yet */
    public static boolean isActivityInitialized() {
        return recentActivity != null;
    }

    /**
     * For the SDK's own activities: their base context in the game language.
     */
    public static Context attachBaseContext(Context newBase) {
        return HiveContext.wrap(newBase, com.galvivo.impl.ConfigurationImpl.getInstance().getHiveLanguage());
    }

    /**
     * Access is guarded by the list's own monitor. The list is only ever added to, so a listener
     * registered twice receives each result twice.
     */
    private static final List<OnActivityLifecycle> lifecycleListeners = new ArrayList<>();

    /**
     * Listeners that receive the game activity's results (screens started for a result from it).
     */
    public static void registerHiveActivityLifecycleListeners(OnActivityLifecycle listener) {
        synchronized (lifecycleListeners) {
            lifecycleListeners.add(listener);
        }
    }

    private static boolean crashHandlerInstalled = false;
    public static void onCreate(final Activity activity, Bundle savedInstanceState) {
        // Set first so that the modules called below, and getRecentActivity, already see the new
        // activity.
        HiveActivity.recentActivity = activity;

        // Because the argument is an Activity, this fills Configuration's activity slot, which
        // getContext then prefers.
        Configuration.setContext(activity);

        // The returned instance is not kept here; only the getInstance call itself is made.
        SocialFacebookImpl.getInstance();

        PushImpl.getInstance().onCreate(activity, savedInstanceState);
        ProviderImpl.onActivityCreated(activity, savedInstanceState);


        // The handler is installed once, so analytics onPause runs once on a crash however often
        // the activity is created.
        if (crashHandlerInstalled) {
            // Later calls still log the launch intent but skip the handler setup.
            logIntent(activity);
            return;
        }
        crashHandlerInstalled = true;
        // Captured before replacement so the crash can be passed on to whatever handler was
        // installed before.
        final Thread.UncaughtExceptionHandler previousHnadler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                AnalyticsImpl analytics = AnalyticsImpl.getInstance();
                if (analytics != null) {
                    // Runs the same analytics pause step as onPause, using the last activity seen,
                    // before the crash continues.
                    analytics.onPause(HiveActivity.recentActivity);
                }

                // With no earlier handler, the trace is printed and the process is ended here,
                // first through killProcess and then through System.exit.
                if (previousHnadler != null) {
                    previousHnadler.uncaughtException(thread, throwable);
                }else {
                    throwable.printStackTrace();
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            }
        });
        logIntent(activity);
    }

    private static void logIntent(Activity activity) {
        Intent intent = activity.getIntent();
        // Only logs the intent here; onResume reads the same activity intent and is where the link
        // is actually processed.
        if (intent != null && intent.getDataString() != null) {
            LoggerImpl.iB("MainActivity", "onCreate::intent.getDataString : " + intent.getDataString());
        }
    }

    public static void onResume(Activity activity) {
        HiveActivity.recentActivity = activity;

        WebCookieManager.startSync(activity);

        AnalyticsImpl.getInstance().onResume(activity);

        IAPImpl.getInstance().onResume(activity);
        IAPV4Impl.getInstance().onResume(activity);

        Android.updateAdvertisingId(activity);

        PushImpl.getInstance().onResume(activity);
        PromotionImpl.getInstance().onResume(activity);

        HiveRemoteLoggerV2.getInstance().onResume(activity);

        // The data string takes priority: when both data and an "action" extra are present, only
        // the data is offered. A link that processURI accepts is removed from the intent, so a
        // later resume with the same intent does not offer it again. A rejected link stays on the
        // intent and is offered again at the next resume.
        Intent intent = activity.getIntent();
        if (intent != null && intent.getDataString() != null) {
            LoggerImpl.iB("MainActivity", "onResume::intent.getDataString : " + intent.getDataString());
            if (PromotionImpl.getInstance().processURI(intent.getDataString())) {
                intent.setData(null);
            }
        }else if (intent != null && intent.getStringExtra("action") != null) {
            LoggerImpl.iB("MainActivity", "onResume::intent.getStringExtra(\"action\") :" + intent.getStringExtra("action"));
            // getExtras cannot be null here, because getStringExtra has just returned a value.
            if (PromotionImpl.getInstance().processURI(intent.getExtras().getString("action"))) {
                intent.removeExtra("action");
            }
        }else {
            LoggerImpl.iB("MainActivity", "onResume::intent has no value");
        }
    }

    public static void onStart(final Activity activity) {
        HiveActivity.recentActivity = activity;

        AuthImpl.getInstance().onStart(activity);
        AuthV4Impl.getInstance().onStart(activity);
        IAPV4Impl.getInstance().onStart(activity);
        PushImpl.getInstance().onStart(activity);
        ProviderImpl.onActivityStarted();
    }

    public static void onRestart(Activity activity) {
        HiveActivity.recentActivity = activity;
    }

    /**
     * Leaves recentActivity unchanged, so it keeps pointing at this activity after it pauses.
     */
    public static void onPause(final Activity activity) {
        AnalyticsImpl.getInstance().onPause(activity);
        IAPImpl.getInstance().onPause(activity);
        IAPV4Impl.getInstance().onPause(activity);
        WebCookieManager.stopSync(activity);

        PushImpl.getInstance().onPause(activity);
    }

    public static void onStop(Activity activity) {
        AuthImpl.getInstance().onStop(activity);
        AuthV4Impl.getInstance().onStop(activity);
        ProviderImpl.onActivityStopped();
    }

    public static void onDestroy(Activity activity) {
        PushImpl.getInstance().onDestroy(activity);
        IAPImpl.getInstance().onDestroy(activity);
        IAPV4Impl.getInstance().onDestroy(activity);
        ProviderImpl.onActivityDestroyed();
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        HiveRemoteLoggerV2.getInstance().onNewIntent(intent);

        // The new intent is handled directly and is never stored with setIntent, so onResume goes
        // on reading the activity's earlier intent.
        if (intent != null && intent.getDataString() != null) {
            LoggerImpl.iB("MainActivity", "onNewIntent::intent.getDataString : " + intent.getDataString());
            if (PromotionImpl.getInstance().processURI(intent.getDataString())) {
                intent.setData(null);
            }
        }else if (intent != null && intent.getStringExtra("action") != null) {
            LoggerImpl.iB("MainActivity", "onNewIntent::intent.getStringExtra(\"action\") :" + intent.getStringExtra("action"));
            if (PromotionImpl.getInstance().processURI(intent.getExtras().getString("action"))) {
                intent.removeExtra("action");
            }
        }else {
            LoggerImpl.iB("MainActivity", "onNewIntent::intent has no value");
        }
        // ProviderImpl and PushImpl receive the intent after PromotionImpl may already have
        // cleared its data or its "action" extra.
        ProviderImpl.onActivityNewIntent(intent);
        PushImpl.getInstance().onNewIntent(activity, intent);
    }

    /**
     * Every module and registered listener receives every result regardless of requestCode, so
     * each one has to ignore codes it did not issue.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        AuthImpl.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        IAPImpl.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        IAPV4Impl.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        SocialHiveImpl.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        PlatformHelperImpl.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        PromotionImpl.getInstance().onActivityResult(activity, requestCode, resultCode, data);
        ProviderImpl.onActivityResult(requestCode, resultCode, data);
        List<OnActivityLifecycle> listeners;
        // Copied under the lock so that callbacks run without holding it, and so that a listener
        // registering during dispatch cannot disturb the loop.
        synchronized (lifecycleListeners) {
            listeners = new ArrayList<>(lifecycleListeners);
        }
        for (OnActivityLifecycle listener : listeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * AuthImpl, SocialHiveImpl and PlatformHelperImpl (requestUserPermissions) receive permission
     * results.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        AuthImpl.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        SocialHiveImpl.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        PlatformHelperImpl.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    public static void onConfigurationChanged(Activity activity, android.content.res.Configuration newConfig) {
        // Every configuration change, including the multi-window switch handled below, only
        // resizes the promotion view.
        PromotionImpl.getInstance().resizePromotionView();
    }

    public static void onSaveInstanceState(Activity activity, Bundle outState) {
        // The outState bundle is passed only to ProviderImpl.
        ProviderImpl.onActivitySaveInstanceState(outState);
    }

    public static void onMultiWindowModeChanged(Activity activity, boolean isInMultiWindowMode, android.content.res.Configuration newConfig) {
        PromotionImpl.getInstance().resizePromotionView();
    }

    public static void onWindowFocusChanged(Activity activity, boolean hasFocus) {
    }
}
