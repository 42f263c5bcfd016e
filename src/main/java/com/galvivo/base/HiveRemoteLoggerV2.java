/*
 * Collects log lines in an in-memory queue and ships them to the analytics transfer once remote
 * logging has been verified for a debug token. The token arrives as a URI in an intent extra, read
 * by onResume or onNewIntent. onNewIntent then asks the user in a dialog, and on acceptance the
 * token goes to the server, whose reply turns sending on and sets an expiry. A daemon timer drains
 * the queue every 10 ms while sending is enabled. Rejection, failed verification, an empty token
 * or expiry clears the queue and stops collection, and per-thread blocking keeps log calls made on
 * a sending thread out of the queue.
 */
package com.galvivo.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.impl.analytics.AnalyticsLogTransfer;
import com.galvivo.impl.authv4.AuthV4Network;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class HiveRemoteLoggerV2 {

	public final static HiveRemoteLoggerV2 remoteLogger = new HiveRemoteLoggerV2();
	
	final String kMessage = "baseData";
	final String kTag = "logTag";
	final String kLevel = "logLevel";
	final String kTime = "logTime";
	final String kOrder = "logOrder";
	final String kLaunchOrder = "launchOrder";
	final String kIsSDKLog = "isSDKLog";
	final String kLaunchOrder_StoreKey = "RemoteLogger_launchOrder";
	/**
	 * Fallback session length in minutes when the server gives no positive remain_minutes.
	 */
	final int kSESSION_DEFAULT_MINUTES = 10;
	final int kSESSION_TIME_INVALIDED = 0;
	
	/**
	 * Starts true, so lines are queued from launch before any token is verified; they are only
	 * sent once verification sets isEnableRemoteLogging.
	 */
	boolean isTemporaryAllowRemoteLogging = true;
	boolean isEnableRemoteLogging = false;
	
	private String token;
	/**
	 * logOrder numbers the entries within this run; launchOrder numbers runs and is read from
	 * SharedPreferences.
	 */
	long logOrder = 0;
	long launchOrder = 0;
	private Date tokenCatchTime;
	private Date expiredDate;

	private Deque<JSONObject> logDeque = new LinkedList<JSONObject>();

	final String preferenceName = "hiveLogging";

	/**
	 * IDs of threads currently inside a send; log calls from these threads are dropped.
	 */
	ArrayList<Long> logBlockThreadsID = new ArrayList<Long>();
	
	private HiveRemoteLoggerV2() {
		Context context = com.galvivo.Configuration.getContext();
		if (context != null) {
			SharedPreferences pref = context.getSharedPreferences(preferenceName, 0); // 0 - for private mode
			// Uses the stored count for this run and stores one more for the next: a stored 3
			// makes this run 3 and the next 4, and the first run is 0.
			launchOrder = pref.getLong(kLaunchOrder_StoreKey, 0);
			
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong(kLaunchOrder_StoreKey, launchOrder + 1);
			editor.commit();
		}
		// The sender timer starts even when the logger is first touched before the game handed
		// over a Context (a log line before HiveActivity.onCreate), so remote logging still works
		// for that run.
		runLogProcess();
	}
	
	public static HiveRemoteLoggerV2 getInstance() {
		return remoteLogger;
	}

	public void beginRemoteLoggerProcess() {
		logBlockThreadsID.add(Thread.currentThread().getId());
	}

	public void endRemoteLoggerProcess() {
		logBlockThreadsID.remove(Thread.currentThread().getId());
	}
	
	private void runLogProcess() {
		// A daemon timer, so it does not keep the process alive; it first runs after 10 ms, then
		// every 10 ms.
		Timer timer = new Timer("hiveRunLogProcess", true);
		timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Skips taking the lock when nothing is queued; sendStackedLog itself
						// loops until the queue is empty.
						if(logDeque.isEmpty() == false)
							sendStackedLog();
					}
		}, 10, 10);
	}

	private synchronized JSONObject makeRemoteLog(String level, String tag, String message, boolean isSDKLog){
		JSONObject remoteLog = null;
		if (message == null)
			message = "null";
		
		// Caps the message at 4096 characters, so a 5000-character message keeps its first 4096.
		if (message.length() > 4 * 1024){
			message = message.substring(0, 4 * 1024);
		}
		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);

		String logTime;
		Date currentDatetime = calendar.getTime();
		logTime = format.format(currentDatetime);
		
		remoteLog = new JSONObject();
		try {
			remoteLog.put("category", "hive_client_remote_logging_log");
			remoteLog.put(kMessage, message);
			remoteLog.put(kTag, tag);
			remoteLog.put(kLevel, level);
			remoteLog.put(kTime, logTime);
			remoteLog.put(kIsSDKLog, isSDKLog? 1 : 0);
			remoteLog.put(kOrder, logOrder);
			remoteLog.put(kLaunchOrder, launchOrder);
			// Incremented inside the try, so an entry whose fields fail to serialize uses no order
			// number.
			logOrder++;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return remoteLog;
	}
	
	/**
	 * Clears both flags, so activate returns false and log() stops queuing until a new token URI
	 * sets the temporary flag again.
	 */
	public synchronized void discardStackedLog(){
		isTemporaryAllowRemoteLogging = false;
		isEnableRemoteLogging = false;
		logDeque.clear();
	}
	
	private synchronized void sendStackedLog(){
		if(isEnableRemoteLogging == false)
			return;
		
		// Takes from the tail, so the newest queued entry is sent first; the whole queue drains in
		// one locked pass, and pushStackedLog calls wait until it finishes.
		while(logDeque.isEmpty() == false){
			// Marks this thread so that anything sendDebugLog logs on it is dropped by log()
			// instead of re-entering the queue.
			beginRemoteLoggerProcess();
			AnalyticsLogTransfer.getInstance().sendDebugLog(logDeque.getLast());
			logDeque.removeLast();
			endRemoteLoggerProcess();
		}
	}
	
	private synchronized void pushStackedLog(JSONObject remoteLog){
		logDeque.add(remoteLog);
	}
	
	/**
	 * Called after a token URI is saved; an empty or missing token discards the queued lines
	 * instead of asking the user.
	 */
	public void remoteLoggingValidation(){
		if (TextUtils.isEmpty(token)) {
			discardStackedLog();
			LoggerImpl.e(HiveRemoteLoggerV2.class.getSimpleName() + "'s token is empty.");
			return;
		}
		
		showRemoteLogginAgreementAlert();

	}
	
	private void remoteLoggingAgreementReject(){
		discardStackedLog();
	}
	
	private void remoteLoggingAgreementAccept(){
		if (TextUtils.isEmpty(token)) {
			LoggerImpl.e("remoteLoggingValidation token is not exist!");
			return;
		}
		
		// Sending only starts when the server reply's data.verify is true.
		AuthV4Network.getInstance().verifyRemoteLogging(token, new HttpClient.HttpRequestListener() {
			@Override
			public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
				if (result.isSuccess()) {
					AuthV4Network.Response res = new AuthV4Network.Response(response);
					try {
						JSONObject data = res.jsonObject.getJSONObject("data");
						// A failed request leaves the flag unchanged, so when verification has
						// never succeeded the check below discards the queue.
						isEnableRemoteLogging = data.getBoolean("verify");
						
						int duration = 0;
						
						if (data.has("remain_minutes")) {
							duration = data.getInt("remain_minutes");
						}

						// Example: a token caught at time T with remain_minutes absent or 0
						// expires at T+10 minutes; remain_minutes 30 gives T+30.
						duration = duration > 0 ? duration : kSESSION_DEFAULT_MINUTES;
						
						Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
						// The expiry counts from when the token URI was received, not from when
						// the reply arrives.
						cal.setTime(getTokenCatchTime());
						cal.add(Calendar.MINUTE, duration);
						
						Date expiredDate = cal.getTime();
						HiveRemoteLoggerV2.this.expiredDate = expiredDate;
						
					} catch (Exception e) {
						LoggerImpl.e("remoteLoggingValidation parsing boolean exception is occurred!");
					}
				}
				
				// Reached both on failed requests and when verify is false.
				if(isEnableRemoteLogging == false){
					discardStackedLog();
				}
			}
		});
	}
	
	private boolean isThreadLock() {
		return logBlockThreadsID.contains(Thread.currentThread().getId());
	}
	
	/**
	 * Order: drop calls from threads inside a send, then check activation and expiry, then queue
	 * the entry.
	 */
	public void log(String level,String tag,String message, boolean isSDKLog){
		if (isThreadLock() == true)
			return;
		if (activate() == false)
			return;

		pushStackedLog(makeRemoteLog(level,tag,message, isSDKLog));
	}
	
	public boolean saveTokenFromURI(String scheme){
		Uri uri = Uri.parse(scheme);
		String host = uri.getHost();
		String path = uri.getPath();
		Set<String> queryKeys = uri.getQueryParameterNames();
		
		// Only a URI with host hive and path /debug/remoteloging is accepted; any other URI
		// returns false and leaves the state untouched.
		if(TextUtils.equals(host, "hive") == false ||
				TextUtils.equals(path, "/debug/remoteloging") == false){
			return false;
		}
		
		HashMap<String,String> queryMap = new HashMap<String,String>();
        for(String key : queryKeys){
        	queryMap.put(key, uri.getQueryParameter(key));
        }

		// A URI without a token query parameter stores null, which remoteLoggingValidation treats
		// as empty.
		token			= queryMap.get("token");
        isTemporaryAllowRemoteLogging = true;

		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
		// Recorded so that the expiry computed after verification counts from this moment.
		tokenCatchTime = cal.getTime();
		return true;
	}
	
	public boolean activate(){
		// Either flag keeps collection on; once an expiry is known and has passed, the queue is
		// discarded and both flags are cleared.
		boolean isActivateLogging = isEnableRemoteLogging || isTemporaryAllowRemoteLogging;
		if(isActivateLogging == false)
			return isActivateLogging;
		
		if(expiredDate != null) {
			Date currentDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).getTime();

			if (expiredDate.before(currentDate)) {
				discardStackedLog();
				isActivateLogging = false;
			}
		}
		
		return isActivateLogging;
	}
	
	private Date getTokenCatchTime(){
		// Falls back to the current time when no token time was recorded.
		if (tokenCatchTime == null) {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
			tokenCatchTime = cal.getTime();
		}
		return tokenCatchTime;
	}
	
	private void showRemoteLogginAgreementAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(com.galvivo.Configuration.getContext());
		builder.setTitle(Resource.getString("hive_remotelogging_validation_title")).
		setMessage(Resource.getString("hive_remotelogging_validation_content"));
		
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				remoteLoggingAgreementAccept();
			}
			
		});
		
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				remoteLoggingAgreementReject();
			}
			
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public void onResume(Activity activity) {	
		Intent intent = activity.getIntent();
		String action = null;
		
		// A non-null getStringExtra result means the extras exist, so getExtras below is not null.
		if ( intent == null
				|| intent.getStringExtra("action") == null 
				|| (action = intent.getExtras().getString("action")) == null) {
			return;
		}
		
		// Stores the token only, without the agreement dialog; removing the extra stops the next
		// resume from handling it again.
		if (saveTokenFromURI(action)) {
			intent.removeExtra("action");
		}
	}
	
	public void onNewIntent(Intent intent) {
		String action = null;

		if ( intent == null
				|| intent.getStringExtra("action") == null 
				|| (action = intent.getExtras().getString("action")) == null) {
			return;
		}

		// Unlike onResume, a new intent also starts the validation dialog.
		if (saveTokenFromURI(action)) {
			remoteLoggingValidation();
			intent.removeExtra("action");
		}
	}

}
