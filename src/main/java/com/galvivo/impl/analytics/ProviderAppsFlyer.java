/*
 * Connects the AppsFlyer SDK to the shared analytics provider model. init reads the dev key and a
 * name-to-event table from the inherited providerJsonObject, then initializes AppsFlyer with a
 * conversion listener and starts tracking on the application context. sendEvent looks up the
 * AppsFlyer event name for an app event in that table. sendRevenueEvent instead always reports a
 * purchase under a fixed event name with fields from the revenue data. The table is filled only
 * inside init, and the tracking methods act only while the inherited isEnable flag is true; one
 * shared instance comes from getInstance.
 */
package com.galvivo.impl.analytics;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.SingleInstallBroadcastReceiver;
import com.galvivo.Configuration;
import com.galvivo.impl.AnalyticsImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProviderAppsFlyer extends AnalyticsProviderAdapter {
	
	private static final String KEY_events = "events";
	private static final String KEY_event = "event";
	private static final String KEY_name = "@name";
	private static final String KEY_value = "@value";
	
	private static final String KEY_key = "@key";

	/**
	 * Volatile, so the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile ProviderAppsFlyer providerAppsFlyer;

	private String KEY;

    public ProviderAppsFlyer(AnalyticsProviderType type) {
		super(type);
	}

	public static ProviderAppsFlyer getInstance() {
		// The unlocked check avoids synchronizing after creation; the check inside the lock stops
		// two racing threads from both constructing.
		if (providerAppsFlyer == null) {
			synchronized (ProviderAppsFlyer.class) {
				if (providerAppsFlyer == null) {
					providerAppsFlyer = new ProviderAppsFlyer(AnalyticsProviderType.APPSFLYER);
				}
			}
		}
		return providerAppsFlyer;
	}

	@Override
	public boolean init() {

		// Has to run before the key check, since KEY is only set here.
		setProviderEventData();

		// A missing or empty key makes init return false before AppsFlyer is touched.
		if (TextUtils.isEmpty(KEY)) {
			Log.i("HIVE", "AppsFlyer tracker.key empty ");
			return false;
		}
		
		Context context = Configuration.getContext();
		
		AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
			@Override
			public void onConversionDataSuccess(Map<String, Object> conversionData) {
				for (String key : conversionData.keySet()) {
				}
			}

			@Override
			public void onAppOpenAttribution(Map<String, String> conversionData) {
				for (String key : conversionData.keySet()) {
				}
			}

			@Override
			public void onConversionDataFail(String paramString) {
			}

			@Override
			public void onAttributionFailure(String paramString) {
			}
		};
		
		// AppsFlyer is initialized with the key before startTracking runs.
		AppsFlyerLib.getInstance().init(KEY, conversionListener, context.getApplicationContext());
		// The cast holds because an Android application context is the app's Application object.
		AppsFlyerLib.getInstance().startTracking((Application) context.getApplicationContext());

		// Right after tracking starts, one event is sent with a null name and a null value map.
		AppsFlyerLib.getInstance().trackEvent(context, null, null);
		return true;
	}

	@Override
	public void sendEvent(String name) {
		// isEnable is a Boolean object; null counts as disabled and is checked before unboxing.
		if (isEnable != null && isEnable) {
			if (providerEvent != null) {
				String tokenId = providerEvent.get(name);
				if (tokenId != null) {
					Context context = Configuration.getContext();
					// An empty parameter map, so the event carries only its mapped name.
					Map<String, Object> eventValue = new HashMap<String, Object>();
					AppsFlyerLib.getInstance().trackEvent(context, tokenId, eventValue);
				}
			}
		}
	}

	@Override
	public void onReferrerReceive(Context context, Intent extras) {
		// Passes the install-referrer broadcast to the AppsFlyer receiver, with no isEnable check.
		SingleInstallBroadcastReceiver appsFlyReferrerBroadcashReceiver = new SingleInstallBroadcastReceiver();
		appsFlyReferrerBroadcashReceiver.onReceive(context, extras);
	}

	@Override
	public void sendRevenueEvent(String key, AnalyticsImpl.AnalyticsRevenue revenueData) {
		if (isEnable != null && isEnable) {
			Context context = Configuration.getContext();
			Map<String, Object> eventParam = new HashMap<String, Object>();
			// Each field of the revenue data goes under its own parameter key, and the event is
			// sent as "af_purchase".
			eventParam.put("af_revenue", revenueData.getPriceDouble());
			eventParam.put("af_currency", revenueData.currency);
			eventParam.put("af_quantity", revenueData.itemCount);
			eventParam.put("af_content", revenueData.description);
			eventParam.put("af_receipt_id", revenueData.refId);
			eventParam.put("custsom_product_id", revenueData.pid);
			eventParam.put("af_content_type", revenueData.title);
			AppsFlyerLib.getInstance().trackEvent(context, "af_purchase", eventParam);
		}
	}

	private void setProviderEventData() {
		// The null fallback lets TextUtils.isEmpty in init treat an absent key the same as an
		// empty one.
		KEY = providerJsonObject.optString(KEY_key, null);

        JSONObject jsonEvents = providerJsonObject.optJSONObject(KEY_events);
		if (jsonEvents == null) {
			return;
		}

		// A single object under "event" is wrapped in a one-element array, so both shapes share
		// the loop below.
		JSONArray jsonEventList = jsonEvents.optJSONArray(KEY_event);
		if (jsonEventList == null) {
			if (!jsonEvents.has(KEY_event)) {
				return;
			}
			
			JSONObject jsonEvent = jsonEvents.optJSONObject(KEY_event);
			jsonEventList = new JSONArray();
			jsonEventList.put(jsonEvent);
		}
		
		String key;
		String value;
		JSONObject jsonEvent;
		for (int i = 0; i < jsonEventList.length(); ++i) {
			jsonEvent = jsonEventList.optJSONObject(i);
            key = jsonEvent.optString(KEY_name, null);
            value = jsonEvent.optString(KEY_value, null);
            // Entries with a missing or empty name or value are skipped.
            if (key == null || value == null) continue;
            if (key.length() == 0 || value.length() == 0) continue;
			providerEvent.put(key, value);
		}
	}
}
