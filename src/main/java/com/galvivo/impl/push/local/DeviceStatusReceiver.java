/*
 * Re-arms stored local pushes after a reboot and keeps their saved wall-clock times consistent
 * after the clock is changed. On boot it shortens each push's remaining delay by the wall time
 * that passed since it was saved. It then schedules a new elapsed-realtime alarm and writes the
 * adjusted store back. On a time change it rebuilds each saved wall time from the elapsed-realtime
 * clock, which the change does not move, and does the same for the delayed-push property.
 */
package com.galvivo.impl.push.local;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.galvivo.Configuration;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;

import java.util.Collection;
import java.util.LinkedHashMap;

public class DeviceStatusReceiver extends BroadcastReceiver{
	private static final String TAG = "DeviceStatusReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		LoggerImpl.iB(TAG, "Intent ACTION: " + intent.getAction());
		// Uses the shared context when one is set; otherwise it takes the receiver's application
		// context and stores it for later callers.
		Context mContext = Configuration.getContext();
		if (null == mContext){
			mContext = context.getApplicationContext();
			Configuration.setContext(mContext);
		}
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())){
			LinkedHashMap<String, PushResource> resultState = PushResourceHandler.load(mContext.getApplicationContext());

			Collection<PushResource> values = resultState.values();

			// 발생해야 할 시간에서 부터 기기가 종료된 시간 만큼 누적시킴
			for (PushResource value : values) {
				// Example: a 60000 ms delay saved at wall time 1,000,000 with a boot at 1,030,000
				// leaves 30000 ms, so the alarm fires 30 s after this point.
				value.triggerAtTime
						= value.triggerAtTime
						- (System.currentTimeMillis() - value.savedCurrentTime);
				// Elapsed realtime restarts at boot, so the alarm base is taken again from now, and
				// the saved wall time with it.
				value.elapsedRealtime = SystemClock.elapsedRealtime();
				value.savedCurrentTime = System.currentTimeMillis();
				Intent restartIntent = new Intent(mContext.getApplicationContext(), LocalPushReceiver.class);
				Intent intentResultState= PushResourceHandler.putIntentExtra(restartIntent, value.noticeID, resultState);
				// The request code is the notice ID, the same one used at registration, so
				// FLAG_UPDATE_CURRENT updates that push's pending intent instead of adding a
				// second one.
				PendingIntent sender = PendingIntent.getBroadcast(mContext.getApplicationContext(), Integer.parseInt(
						value.noticeID), intentResultState, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager am = (AlarmManager) mContext.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
				am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, value.elapsedRealtime + value.triggerAtTime, sender);
			}

			PushResourceHandler.save(mContext, resultState);
		} else if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
			LinkedHashMap<String, PushResource> resultState = PushResourceHandler.load(mContext.getApplicationContext());
			Collection<PushResource> values = resultState.values();

			for (PushResource value : values) {
				// Rebuilds the saved wall time from the elapsed realtime that has passed since
				// saving: saved elapsed 5000 and current elapsed 8000 give the new wall time minus
				// 3000.
				value.savedCurrentTime
						= System.currentTimeMillis()
						- (SystemClock.elapsedRealtime() - value.elapsedRealtime);
			}
			PushResourceHandler.save(mContext, resultState);

			if (!Property.getInstance().isLoaded()) {
				Property.getInstance().loadProperties(Configuration.getContext());
			}
			try {
				String saved_elapsed_time = Property.getInstance().getValue("push.saved_delay_elapsed_time");
				if (saved_elapsed_time != null) {
					// Same rebuild for the delayed push kept in properties, using its saved
					// elapsed time.
					long calculated_current_time = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - Long.valueOf(saved_elapsed_time));
					Property.getInstance().setValue("push.saved_delay_current_time", String.valueOf(calculated_current_time));
				} else {
					// Without a saved elapsed time the stored wall time is reset to "0".
					Property.getInstance().setValue("push.saved_delay_current_time", "0");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Property.getInstance().writeProperties(Configuration.getContext());
		}
	}
}
