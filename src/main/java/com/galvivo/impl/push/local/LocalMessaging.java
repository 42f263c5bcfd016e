/*
 * Schedules, stores and cancels local push notifications through AlarmManager, with pending pushes
 * kept in the map that PushResourceHandler loads and saves. One instance is created on the first
 * getInstance call, and building it re-arms every stored push. Registering turns the JSON fields
 * into a PushResource stamped with the current elapsed and wall times, saves the map, then sets a
 * wakeup alarm that broadcasts to LocalPushReceiver. Unregistering removes the entry and cancels
 * the matching alarm.
 */
package com.galvivo.impl.push.local;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.galvivo.Push;
import com.galvivo.base.LoggerImpl;

import java.util.Collection;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalMessaging {
	/**
	 * Built lazily by getInstance; once it exists, the context argument of later calls is ignored.
	 */
	private static LocalMessaging instance = null;
	private Context context = null;


	private LocalMessaging(Context baseContext){
		super();
		// Keeps the application context so the long-lived singleton does not hold a shorter-lived
		// context.
		this.context = baseContext.getApplicationContext();
		loadConfig(this.context);
	}

	public static LocalMessaging getInstance(Context context) {
		// The null check is repeated inside the lock, so only one instance is ever built.
		if(instance == null) {
			synchronized (LocalMessaging.class) {
				if(instance == null) {
					instance = new LocalMessaging(context);
				}
			}
		}
		return instance;
	}

	private void loadConfig(Context context){
		LoggerImpl.iB("Push", "loadConfig");
		LinkedHashMap<String, PushResource> resultState = PushResourceHandler.load(context.getApplicationContext());
		Collection<PushResource> values = resultState.values();

		for (PushResource value : values) {
			Intent restartIntent = new Intent(context.getApplicationContext(), LocalPushReceiver.class);
			Intent intentResultState= PushResourceHandler.putIntentExtra(restartIntent, value.noticeID, resultState);
			PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), Integer.parseInt(
					value.noticeID), intentResultState, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager am = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			// The saved elapsed time may be from an earlier boot, so the alarm is set from the wall
			// time left until the push is due; triggers already in the past fire at once.
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + value.savedCurrentTime + value.triggerAtTime - System.currentTimeMillis(), sender);
		}

		PushResourceHandler.save(context.getApplicationContext(), resultState);
	}

	public synchronized void registerLocalpush(JSONObject json){
		LoggerImpl.iB(Push.TAG, "registerLocalpush (jsonPushData) : " + json);
		if(json == null){
			return;
		}

		// If noticeID is missing or not an int, the push is registered under ID 1, so such pushes
		// replace one another.
		int noticeID = 1;
		try {
			noticeID = json.getInt("noticeID");
		} catch (JSONException e) {
			LoggerImpl.iB(Push.TAG, "registerLocalpush JSONObject param Exception : " + json.toString());
			LoggerImpl.iB(Push.TAG, e.toString());
		}
		// Absent string fields become empty strings through optString, and a missing after value
		// means a delay of 0 seconds, so the alarm is due at once.
		registerLocalpush(
				noticeID,
				json.optString("title"),
				json.optString("msg"),
				json.optString("bigmsg"),
				json.optString("ticker"),
				json.optString("type"),
				json.optString("icon"),
				json.optString("sound"),
				json.optString("active"),
				json.optLong("after", 0),
				json.optString("broadcastAction"),
				json.optInt("buckettype", 0),
				json.optInt("bucketsize", 1),
				json.optString("bigpicture"),
				json.optString("icon_color")
		);
	}

	private synchronized void registerLocalpush(
			int pushID,
			String title,
			String msg,
			String bigTxt,
			String messageTitle,
			String type,
			String iconName,
			String soundName,
			String visibility,
			long delay,
			String broadcastAction,
			int groupType,
			int NumItemsInGroup,
			String bigPicture,
			String assignSmallIcon) {

		LoggerImpl.iB(Push.TAG, "registerLocalpush start : " + pushID);

		Intent restartIntent = new Intent(context.getApplicationContext(), LocalPushReceiver.class);
		long current;
		long currentTimeMillis;
		long delayRealMs;

		current = SystemClock.elapsedRealtime();
		currentTimeMillis = System.currentTimeMillis();
		// The delay arrives in seconds; for example, 90 becomes 90000 ms, which is stored with the
		// push and added to the elapsed realtime for the alarm.
		delayRealMs = delay * 1000;

		LinkedHashMap<String, PushResource> resultState = PushResourceHandler.load(context.getApplicationContext());
		PushResource pushResource = new PushResource(String.valueOf(pushID),
				title, msg, bigTxt, messageTitle, String.valueOf(pushID), type,
				iconName, soundName, visibility, context.getPackageName(), current, currentTimeMillis, delayRealMs,
				broadcastAction, groupType, NumItemsInGroup, bigPicture, assignSmallIcon);

		// Putting the push under an existing ID overwrites the earlier entry. The same ID is used
		// as the request code below, which updates its pending intent, so re-registering an ID
		// reschedules it.
		resultState.put(String.valueOf(pushID), pushResource);
		PushResourceHandler.save(context.getApplicationContext(), resultState);

		restartIntent = PushResourceHandler.putIntentExtra(restartIntent, String.valueOf(pushID), resultState);

		PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), pushID, restartIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

		// From API 23 the alarm is exact and allowed while the device is idle; older versions use
		// set, whose timing the system may defer.
		if (Build.VERSION.SDK_INT >= 23) {
			am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, current + delayRealMs, sender);
		} else {
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, current + delayRealMs, sender);
		}
	}

	public synchronized void unRegisterLocalpush(int id){
		LoggerImpl.iB(Push.TAG, "unRegisterLocalpush start : " + id);
		Intent receiverIntent = new Intent(context.getApplicationContext(), LocalPushReceiver.class);
		// The intent matches the registration intent except for extras, which PendingIntent
		// matching ignores, so with the ID as request code it refers to that push's alarm.
		PendingIntent sender = PendingIntent.getBroadcast(context.getApplicationContext(), id, receiverIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		LinkedHashMap<String, PushResource> resultState = PushResourceHandler.load(context.getApplicationContext());
		resultState.remove(String.valueOf(id));
		PushResourceHandler.save(context.getApplicationContext(), resultState);
		am.cancel(sender);
	}

	public synchronized void unRegisterAllLocalpush() {
		LoggerImpl.iB(Push.TAG, "unRegisterAllLocalpush start");
		LinkedHashMap<String, PushResource> resultState = PushResourceHandler.load(context.getApplicationContext());
		Collection<PushResource> values = resultState.values();

		// Each unRegisterLocalpush call loads and saves its own copy of the map, so the map
		// iterated here is not changed during the loop.
		for (PushResource value : values) {
			unRegisterLocalpush(Integer.valueOf(value.pushID));
		}
	}
}
