// Stand-in for the AppsFlyer SDK (com.appsflyer): an attribution service is not rebuilt; this
// keeps the dev key, the tracking state and the events sent while tracking. Starting to track
// reports the install referrer held by SingleInstallBroadcastReceiver as conversion data.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private boolean tracking;
    private final List<Map<String, Object>> trackedEvents = new ArrayList<>();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public synchronized AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        conversionListener = listener;
        return this;
    }

    public synchronized void startTracking(Application application) {
        if (devKey == null) {
            return;
        }
        tracking = true;
        if (conversionListener != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("install_referrer", SingleInstallBroadcastReceiver.getReferrer());
            conversionListener.onConversionDataSuccess(data);
        }
    }

    /** Records the event while tracking; a null name is the launch event. */
    public synchronized void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (!tracking) {
            return;
        }
        Map<String, Object> event = new HashMap<>();
        event.put("name", eventName);
        event.put("values", eventValues);
        trackedEvents.add(event);
    }

    public synchronized List<Map<String, Object>> getTrackedEvents() {
        return new ArrayList<>(trackedEvents);
    }

    public String getSdkVersion() {
        return "5.4.0";
    }
}
