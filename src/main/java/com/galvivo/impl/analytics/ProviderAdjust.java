/*
 * Connects the Adjust attribution SDK to the shared analytics provider model. init first calls
 * setProviderEventData, which reads the tracker key, the optional app-secret parts and a table
 * mapping app event names to Adjust tokens from the inherited providerJsonObject into fields and
 * providerEvent. It then starts Adjust in a production or sandbox environment and passes it the
 * FCM push token. The event table is filled only inside init, so sendEvent and sendRevenueEvent
 * can find tokens only after init has run. Those methods and the lifecycle hooks act only while
 * the inherited isEnable flag is true; one shared instance comes from getInstance.
 */
package com.galvivo.impl.analytics;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustReferrerReceiver;
import com.galvivo.Configuration;
import com.galvivo.impl.AnalyticsImpl;
import com.galvivo.impl.PushImpl;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProviderAdjust extends AnalyticsProviderAdapter {
	
	private static final String KEY_events = "events";
	private static final String KEY_event = "event";
	private static final String KEY_name = "@name";
	private static final String KEY_value = "@value";
	
	private static final String KEY_key = "@key";
	private static final String KEY_secretId = "@secretId";
	private static final String KEY_info1 = "@info1";
	private static final String KEY_info2 = "@info2";
	private static final String KEY_info3 = "@info3";
    private static final String KEY_info4 = "@info4";

	/**
	 * Volatile, so a thread taking the fast path in getInstance sees a fully built instance.
	 */
	private static volatile ProviderAdjust providerAdjust;

	/**
	 * Set by setProviderEventData; INFO1 to INFO4 are assigned only when SECRET_ID is non-empty,
	 * and otherwise keep their previous values, null on first use.
	 */
	private String KEY;
	private String SECRET_ID;
	private String INFO1;
	private String INFO2;
	private String INFO3;
	private String INFO4;

    public ProviderAdjust(AnalyticsProviderType type) {
		super(type);
	}

	/**
	 * The unlocked first check skips locking once the instance exists; the second check inside the
	 * lock stops two racing threads from each building one.
	 */
	public static ProviderAdjust getInstance() {
		if (providerAdjust == null) {
			synchronized (ProviderAdjust.class) {
				if (providerAdjust == null) {
					providerAdjust = new ProviderAdjust(AnalyticsProviderType.ADJUST);
				}
			}
		}
		return providerAdjust;
	}

	@Override
	public boolean init() {
		// Has to come first, because KEY and the event table exist only after the JSON has been
		// read.
		setProviderEventData();
		if (TextUtils.isEmpty(KEY)) {
			Log.i("HIVE", "Adjust tracker.key empty ");
			return false;
		}
		
		Context context = Configuration.getContext();
		// Only the REAL zone selects production; any other zone, including null, selects sandbox.
		String env = Configuration.getZone() == Configuration.ZoneType.REAL ? AdjustConfig.ENVIRONMENT_PRODUCTION: AdjustConfig.ENVIRONMENT_SANDBOX;
		AdjustConfig adjustConfig = new AdjustConfig(context, KEY, env);
		// The app secret is only applied when the secret id and all four info parts are present
	    if (!TextUtils.isEmpty(SECRET_ID) && !TextUtils.isEmpty(INFO1) && !TextUtils.isEmpty(INFO2)
		   && !TextUtils.isEmpty(INFO3) && !TextUtils.isEmpty(INFO4)) {
			// Each part must be decimal text that fits a long, or Long.parseLong throws
			// NumberFormatException out of init.
			adjustConfig.setAppSecret(Long.parseLong(SECRET_ID), Long.parseLong(INFO1), Long.parseLong(INFO2), Long.parseLong(INFO3), Long.parseLong(INFO4)); 
			Log.i("HIVE", "<Adjust> setAppSecret value applied");
	    } else {
            Log.i("HIVE", "<Adjust> more than one of setAppSecret value is empty.");
        }
	    
		Adjust.onCreate(adjustConfig);
		// The push token is attached only after Adjust.onCreate has received the config.
		Adjust.setPushToken(PushImpl.getInstance().getRegisterdId(PushImpl.RemotePushType.FCM), context);
		return true;
	}

	@Override
	public void sendEvent(String name) {
		// isEnable is a Boolean object, so the null check comes before unboxing; null counts as
		// disabled.
		if (isEnable != null && isEnable) {
			if (providerEvent != null) {
				String tokenId = providerEvent.get(name);
				// Names missing from the table are dropped without any call to Adjust.
				if (tokenId != null) {
					AdjustEvent adjustEvent = new AdjustEvent(tokenId);
					Adjust.trackEvent(adjustEvent);
				}
			}
		}
	}

	@Override
	public void onReferrerReceive(Context context, Intent extras) {
		// Hands the install-referrer broadcast to Adjust's own receiver; unlike the tracking
		// methods, this does not check isEnable.
		AdjustReferrerReceiver adjustReferrerReceiver = new AdjustReferrerReceiver();
		adjustReferrerReceiver.onReceive(context, extras);
	}

	@Override
	public void sendRevenueEvent(String name, AnalyticsImpl.AnalyticsRevenue revenueData) {
		if (isEnable != null && isEnable) {
			if (providerEvent != null) {
				String tokenId = providerEvent.get(name);
				AdjustEvent adjustEvent = new AdjustEvent(tokenId);
				// Price goes in as a double with its currency, and refId becomes the order id.
				adjustEvent.setRevenue(revenueData.getPriceDouble(), revenueData.currency);
				adjustEvent.setOrderId(revenueData.refId);
				Adjust.trackEvent(adjustEvent);
			}
		}
	}

	@Override
	public void onResume() {
		if (isEnable != null && isEnable) {
			Adjust.onResume();
		}
	}

	@Override
	public void onPause() {
		if (isEnable != null && isEnable) {
			Adjust.onPause();
		}
	}

	private void setProviderEventData() {

		// The null fallback means an absent key gives null, which TextUtils.isEmpty treats the
		// same as an empty string.
		KEY = providerJsonObject.optString(KEY_key, null);
		SECRET_ID = providerJsonObject.optString(KEY_secretId, null);
		if(!TextUtils.isEmpty(SECRET_ID)){
			INFO1 = providerJsonObject.optString(KEY_info1, "");
			INFO2 = providerJsonObject.optString(KEY_info2, "");
			INFO3 = providerJsonObject.optString(KEY_info3, "");
            INFO4 = providerJsonObject.optString(KEY_info4, "");
		}
		
        JSONObject jsonEvents = providerJsonObject.optJSONObject(KEY_events);
		if (jsonEvents == null) {
			return;
		}

		// A lone object under "event" is wrapped in a one-element array, so
		// {"event":{"@name":"login","@value":"abc"}} takes the same loop path as an array.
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
            // Entries with a missing or empty name or value are skipped, never stored.
            if (key == null || value == null) continue;
            if (key.length() == 0 || value.length() == 0) continue;
            
			providerEvent.put(key, value);
		}
	}
}
