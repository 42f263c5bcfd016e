// Stand-in for the Singular SDK (com.singular.sdk): an attribution service is not rebuilt; this
// keeps the started config, the FCM token, the custom user id, the under-13 flag and the events
// sent while started (each with its alternating key/value arguments).
package com.singular.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Singular {
    private static SingularConfig config;
    private static String fcmDeviceToken;
    private static String customUserId;
    private static boolean under13;
    private static final List<List<Object>> events = new ArrayList<>();

    private Singular() {
    }

    public static synchronized boolean init(Context context, SingularConfig singularConfig) {
        config = singularConfig;
        return true;
    }

    public static synchronized void setFCMDeviceToken(String token) {
        fcmDeviceToken = token;
    }

    public static synchronized String getFCMDeviceToken() {
        return fcmDeviceToken;
    }

    public static synchronized boolean event(String name, Object... args) {
        if (config == null || name == null) {
            return false;
        }
        List<Object> event = new ArrayList<>();
        event.add(name);
        event.addAll(Arrays.asList(args));
        events.add(event);
        return true;
    }

    public static synchronized List<List<Object>> getEvents() {
        return new ArrayList<>(events);
    }

    public static synchronized void trackingUnder13() {
        under13 = true;
    }

    public static synchronized boolean isTrackingUnder13() {
        return under13;
    }

    public static synchronized void setCustomUserId(String id) {
        customUserId = id;
    }

    public static synchronized void unsetCustomUserId() {
        customUserId = null;
    }

    public static synchronized String getCustomUserId() {
        return customUserId;
    }
}
