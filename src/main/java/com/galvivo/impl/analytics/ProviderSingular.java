/*
 * Connects the Singular SDK to the shared analytics provider model. init reads the app key, the
 * app id and a name-to-event table from the inherited providerJsonObject. It requires both
 * credentials, then starts Singular with logging taken from configuration and passes the FCM
 * token. sendEvent maps app event names to Singular events through the table. sendRevenueEvent
 * builds an "__iap__" event from the purchase, account and analytics ids plus a SHA-1 hash of
 * those values. trackUnder13 and setCustomId forward to the SDK; like the tracking methods, they
 * act only while the inherited isEnable flag is true.
 */
package com.galvivo.impl.analytics;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.base.AnalyticsID;
import com.galvivo.base.Crypto;
import com.galvivo.impl.AnalyticsImpl;
import com.galvivo.impl.PushImpl;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;
import com.singular.sdk.SingularInstallReceiver;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProviderSingular extends AnalyticsProviderAdapter {

	private static final String KEY_events = "events";
	private static final String KEY_event = "event";
	private static final String KEY_name = "@name";
	private static final String KEY_value = "@value";
	
	private static final String KEY_key = "@key";
	private static final String KEY_id = "@id";
	/**
	 * Volatile, so getInstance's double-checked locking publishes a fully built instance.
	 */
	private static volatile ProviderSingular providerSingular;
	private String KEY;
	private String ID;

	public ProviderSingular(AnalyticsProviderType type) {
		super(type);
	}

	public static ProviderSingular getInstance() {
		if (providerSingular == null) {
			synchronized (ProviderSingular.class) {
				if (providerSingular == null) {
					providerSingular = new ProviderSingular(AnalyticsProviderType.SINGULAR);
				}
			}
		}
		return providerSingular;
	}

	@Override
	public boolean init() {

		// Has to come first, since ID and KEY are only set here.
		setProviderEventData();
		
		Context context = Configuration.getContext();
		Configuration.getZone();
		Boolean useLog = Configuration.getUseLog();
		
		// Both the id and the key must be non-empty; otherwise init returns false before Singular
		// is configured.
		if (TextUtils.isEmpty(ID)) {
			return false;
		}
		
		if (TextUtils.isEmpty(KEY)) {
			return false;
		}
		
		SingularConfig config = new SingularConfig(ID, KEY);
		config.enableLogging = useLog;
		Singular.init(context, config);
		// The push token is handed over only after Singular.init has run.
		Singular.setFCMDeviceToken(PushImpl.getInstance().getRegisterdId(PushImpl.RemotePushType.FCM));
		
		return true;
	}

	@Override
	public void sendEvent(String name) {
		// isEnable is a Boolean object; null counts as disabled.
		if (isEnable != null && isEnable) {
			if (providerEvent != null) {
				String tokenId = providerEvent.get(name);
				if (tokenId != null) {
					Singular.event(tokenId);
				}
			}
		}
	}

	@Override
	public void onReferrerReceive(Context context, Intent extras) {
		// Forwards the install-referrer broadcast to Singular's receiver, with no isEnable check.
		SingularInstallReceiver singularInstallReferrerBroadcashReceiver = new SingularInstallReceiver();
		singularInstallReferrerBroadcashReceiver.onReceive(context, extras);
	}

	@Override
	public void sendRevenueEvent(String name, AnalyticsImpl.AnalyticsRevenue revenueData) {
		if (isEnable != null && isEnable) {
			
			Auth.Account account = Auth.getAccount();
			AuthV4.getPlayerInfo();
			
			String serverId = Configuration.getServerId();
			String receiptId = revenueData.refId;
			String productId = revenueData.pid;
			String transactionId = account.vid;
			String hiveAlalyticsId = AnalyticsID.getInstance().toString();

			// Nulls become empty strings so String.format writes nothing for them instead of the
			// text "null".
			if (serverId == null) serverId = "";
			if (receiptId == null) receiptId = "";
			if (productId == null) productId = "";
			if (transactionId  == null) transactionId = "";
			if (hiveAlalyticsId == null) hiveAlalyticsId = "";

			String market = "google";
			// With server "s1", receipt "r9", product "p2", vid "7" and id "a", temp is
			// "googles1r9p27a", which is then SHA-1 hashed over its default-charset bytes.
			String temp = String.format("%s%s%s%s%s%s", market, serverId, receiptId, productId, transactionId, hiveAlalyticsId);
        	String userHash = Crypto.createHash(Crypto.CryptoHashType.SHA1, temp.getBytes());

			// Arguments after the event name alternate between key and value; quantity is fixed at
			// 1, so "r" and "pp" both carry the same price.
			Singular.event("__iap__", 
					"pcc", revenueData.currency, 
					"r", revenueData.getPriceDouble(),
					"pk", receiptId,
					"pn", revenueData.title,
					"pc", "Inapp_Item",
					"pq", 1,
					"pp", revenueData.getPriceDouble(),
					"market", "google",
					"server", serverId,
					"psku", productId,
					"pvid", transactionId,
					"haid", hiveAlalyticsId,
					"hashsha1", userHash
					);
		}
	}

	@Override
	public void trackUnder13() {
		if (isEnable != null && isEnable) {
			Singular.trackingUnder13();
		}
	}

	@Override
	public void setCustomId(String uid) {
		if (isEnable != null && isEnable) {
			// A null or empty uid clears the custom user id instead of setting an empty one.
			if (!TextUtils.isEmpty(uid)) {
				Singular.setCustomUserId(uid);
			} else {
				Singular.unsetCustomUserId();
			}
		}
	}

	private void setProviderEventData() {
		// Absent keys give null, which init rejects through TextUtils.isEmpty.
		KEY = providerJsonObject.optString(KEY_key, null);
		ID = providerJsonObject.optString(KEY_id, null);

        JSONObject jsonEvents = providerJsonObject.optJSONObject(KEY_events);
		if (jsonEvents == null) {
			return;
		}

		// A lone object under "event" is wrapped in a one-element array so that both shapes share
		// one loop.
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
