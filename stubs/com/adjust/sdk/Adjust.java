// Stand-in for the Adjust SDK (com.adjust.sdk): an attribution service is not rebuilt; this keeps
// the started config, the push token, the session state and the events tracked while started.
package com.adjust.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class Adjust {
    private static AdjustConfig config;
    private static String pushToken;
    private static boolean resumed;
    private static final List<AdjustEvent> trackedEvents = new ArrayList<>();

    private Adjust() {
    }

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static synchronized AdjustConfig getConfig() {
        return config;
    }

    /** Events are dropped while the SDK is not started or the event has no token. */
    public static synchronized void trackEvent(AdjustEvent event) {
        if (config != null && event != null && event.getEventToken() != null) {
            trackedEvents.add(event);
        }
    }

    public static synchronized List<AdjustEvent> getTrackedEvents() {
        return new ArrayList<>(trackedEvents);
    }

    public static synchronized void setPushToken(String token, Context context) {
        pushToken = token;
    }

    public static synchronized String getPushToken() {
        return pushToken;
    }

    public static synchronized void onResume() {
        resumed = true;
    }

    public static synchronized void onPause() {
        resumed = false;
    }

    public static synchronized boolean isResumed() {
        return resumed;
    }
}
