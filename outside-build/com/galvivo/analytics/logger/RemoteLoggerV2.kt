/*
 * Buffers remote debug log entries as JSON objects and sends them through AnalyticsLogTransfer
 * once remote logging is enabled. A deeplink token arrives through onResume or onNewIntent and is
 * stored by saveTokenFromURI. onNewIntent then shows an agreement dialog: accepting verifies the
 * token with the server, sets expiredDate and enables sending, while rejecting clears the buffer
 * and both flags. log builds entries with makeRemoteLog and queues them, and a daemon executor
 * started from init polls the queue every 10 ms. Threads registered with beginRemoteLoggerProcess
 * are ignored by log, so logging done while an entry is sent is not queued again.
 */
package com.galvivo.analytics.logger

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.galvivo.analytics.AnalyticsLogTransfer
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.base.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.provision.VerifyRemoteLogging
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.base.Resource
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

internal object RemoteLoggerV2 {
	//-- private

	//-- json property
	// base property
	private const val kMessage  = "baseData"
	private const val kTag 		= "logTag"
	private const val kLevel 	= "logLevel"
	private const val kTime 	= "logTime"
	private const val kOrder 	= "logOrder"
	private const val kLaunchOrder = "launchOrder"
	// extends property
	private const val kIsSDKLog 				= "isSDKLog"

	// value
	internal const val kSESSION_TIME_INVALIDED = 0
	/**
	 * Fallback session length, used when the server returns a sessionTimeout of zero or less.
	 */
	internal const val kSESSION_DEFAULT_MINUTES = 10 // 10 minutes

	// variable
	internal var expiredDate: Date? = null

	/**
	 * Set when a deeplink token is parsed; it is the base time for the default expiry.
	 */
	private var tokenCatchTime: Date? = null
	/**
	 * Starts true, so isActivate lets log queue entries before any agreement; discardStackedLog
	 * clears it and saveTokenFromURI sets it again.
	 */
	private var isTemporaryAllowRemoteLogging: Boolean = true

	/**
	 * Backed by Logger.remoteLogEnable, so the flag is shared with Logger rather than held here.
	 */
	internal var isEnableRemoteLogging: Boolean
		get() = Logger.remoteLogEnable
		set(value) { Logger.remoteLogEnable = value }

	/**
	 * Used as a stack: sendStackedLog takes from the end, so the newest queued entry is sent
	 * first.
	 */
	private val logDeque: MutableList<JSONObject> = mutableListOf()

	// token from deeplink
	private var token: String? = null

	// SharedPreferences constants
	private const val preferenceName = "hiveLogging"

	// launch order
	private const val kLaunchOrder_StoreKey = "RemoteLogger_launchOrder"
	/**
	 * Read from preferences in init, which also stores the next number for the following process
	 * start.
	 */
	private var launchOrder: Long = 0
	/**
	 * Per-process counter written into each entry, starting at 0.
	 */
	private var logOrder: Long = 0

	// block thread id list
	private val logBlockThreadsID: MutableList<Long> = mutableListOf()


	//-- property & init
	private fun runLogProcess() {
		// The thread is a daemon so the poller does not keep the process alive.
		val executorService = Executors.newSingleThreadScheduledExecutor { r: Runnable ->
			Thread(r).apply { isDaemon = true }
		}
		executorService.scheduleAtFixedRate({
			// Queued entries stay in the buffer until sendStackedLog finds remote logging enabled.
			if (!logDeque.isEmpty()) {
				sendStackedLog()
			}
		}, 10, 10, TimeUnit.MILLISECONDS)
	}

	/**
	 * True while either flag is set and expiredDate has not passed; with a null expiredDate the
	 * flags alone decide. Example: expiry at 10:00 and a check at 10:01 discards the queue and
	 * clears both flags, so later checks return false until a new token arrives.
	 */
	val isActivate: Boolean
		get() {
			// flag
			var ret = isEnableRemoteLogging || isTemporaryAllowRemoteLogging

			// expire check
			if (ret) {
				expiredDate?.let {
					if (it.before(Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time)) {
						discardStackedLog()
						ret = false
					} else {
						ret = true
					}
				}
			}

			return ret
		}

	fun log(level: String, tag: String, msg: String, isSDKLog: Boolean) {
		// Calls made while this thread is sending an entry return here without queuing.
		if (isThreadLock()) {
			return
		}

		if (isActivate) {
			pushStackedLog(makeRemoteLog(level, tag, msg, isSDKLog))
		}
	}

	fun beginRemoteLoggerProcess() {
		logBlockThreadsID.add(Thread.currentThread().id)
	}

	fun endRemoteLoggerProcess() {
		logBlockThreadsID.remove(Thread.currentThread().id)
	}

	private fun isThreadLock(): Boolean {
		return logBlockThreadsID.contains(Thread.currentThread().id)
	}

	/**
	 * Runs on first access to the object and needs HiveCoreInitializer.initContext. Example: a
	 * stored value of 3 gives launchOrder 3 and writes 4.
	 */
	init {
		val preference = HiveCoreInitializer.initContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)

		preference.let {
			launchOrder = preference.getLong(kLaunchOrder_StoreKey, 0)

			val editor = preference.edit()
			editor.putLong(kLaunchOrder_StoreKey, launchOrder + 1)
			editor.apply()
		}

		runLogProcess()
	}

	/**
	 * The message is cut to 4096 characters and the time is formatted in GMT. If a put throws, the
	 * partly filled object is still returned and logOrder is not advanced.
	 */
	@Synchronized
	private fun makeRemoteLog(level: String, tag: String, message: String, isSDKLog: Boolean): JSONObject {
		// 4096 characters limit
		val msg = if (message.length > 4096) message.substring(0, 4096) else message
		val timestamp = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time
		val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
		val ts = format.format(timestamp)

		val json = JSONObject()
		try {
			json.put("category", "hive_client_remote_logging_log")

			json.put(kMessage, msg)
			json.put(kTag, tag)
			json.put(kLevel, level)
			json.put(kTime, ts)

			// convert the flag to int
			json.put(kIsSDKLog, if (isSDKLog) 1 else 0)

			// install info ( launch, log )
			json.put(kOrder, logOrder)
			json.put(kLaunchOrder, launchOrder)

			logOrder += 1
		} catch (e: JSONException) {
			e.printStackTrace()
		}

		return json
	}

	@Synchronized
	fun discardStackedLog() {
		// With both flags cleared, isActivate stays false until saveTokenFromURI sets the
		// temporary flag again.
		isTemporaryAllowRemoteLogging = false
		isEnableRemoteLogging = false
		logDeque.clear()
	}

	@Synchronized
	private fun sendStackedLog() {
		// While disabled, entries stay queued and are retried on the next poll.
		if (!isEnableRemoteLogging) {
			return
		}
		while (logDeque.isNotEmpty()) {
			// Registers this thread around each send, so log output produced by the transfer is
			// ignored.
			beginRemoteLoggerProcess()
			AnalyticsLogTransfer.sendDebugLog(logDeque.last())
			logDeque.removeAt(logDeque.lastIndex)
			endRemoteLoggerProcess()
		}
	}

	@Synchronized
	private fun pushStackedLog(jsonObj: JSONObject) {
		logDeque.add(jsonObj)
	}
	//-- deeplinks

	fun remoteLoggingValidation(activity: Activity) {
		// Without a token there is nothing to verify, so the buffer and flags are cleared.
		if (token.isNullOrBlank()) {
			discardStackedLog()
			LoggerImpl.w("HiveRemoteLoggerV2's token is empty.")
			return
		}

		showRemoteLogginAgreementAlert(activity)
	}

	private fun remoteLoggingAgreementReject() {
		discardStackedLog()
	}

	private fun remoteLoggingAgreementAccept() {
		// A blank token is treated the same as a missing one.
		token?.let { if (it.isBlank()) null else it }?.let { token ->
			// fall back to the current account when no recent account exists
			val account = HiveLifecycle.recentHiveAccount ?: HiveLifecycle.account
			verifyRemoteLogging(account, token) { data: VerifyRemoteLogging ->
				// session expired date
				expiredDate = if (data.sessionTimeout > 0) {
					Date(Date().time + (data.sessionTimeout * 60L * 1000L))
				} else {
					val ts = getTokenCatchTime()
					Logger.i("HIVERemoteLoggerV2 Session Expire Time: ${ts.time + (kSESSION_DEFAULT_MINUTES * 60L * 1000L)}, ${data.sessionTimeout}")
					Date(ts.time + (kSESSION_DEFAULT_MINUTES * 60L * 1000L))
				}

				// once agreed -> enable
				isEnableRemoteLogging = true

				// send flow
				sendStackedLog()
			}
			return
		}

		LoggerImpl.e("remoteLoggingValidation token is not exist!")
	}

	fun verifyRemoteLogging(account: HiveLifecycle.HiveAccount, token: String, callback: (data: VerifyRemoteLogging) -> Unit) {
		val p = Protocol<VerifyRemoteLogging>()
		// Falls back to the stored "authv4.did" property when the account has no did.
		val did = account.did ?: Property.INSTANCE.getValue("authv4.did")
		try {
			p.setParam(HiveKeys.KEY_appid, Configuration.appId ?: "")
			p.setParam(HiveKeys.KEY_token, token)
			p.setParam(HiveKeys.KEY_did, did)
			// The player id and Authorization header are added only when both vid and accessToken
			// are present.
			account.vid?.let {
				account.accessToken?.let { accessToken ->
					p.setParam(HiveKeys.KEY_player_id, account.vid)
					p.setHeader(HiveKeys.KEY_Authorization, accessToken)
				}
			}
			p.setParam(HiveKeys.KEY_hive_certification_key, Configuration.hiveCertificationKey)
		} catch (e: java.lang.Exception) {
			LoggerImpl.w("[AuthV4Network] connect Exception: $e")
		}

		p.request { data -> callback(data) }
	}

	private fun showRemoteLogginAgreementAlert(activity: Activity) {
		val builder = AlertDialog.Builder(activity)
		builder.apply {
			setTitle(Resource.getString("hive_remotelogging_validation_title"))
				.setMessage(Resource.getString("hive_remotelogging_validation_content"))
		}

		builder.setPositiveButton(android.R.string.ok
		) { _, _ -> remoteLoggingAgreementAccept() }
		builder.setNegativeButton(android.R.string.cancel
		) { _, _ -> remoteLoggingAgreementReject() }
		// The dialog is created and shown on the UI thread, so this may be called from any thread.
		activity.runOnUiThread {
			val dialog = builder.create()
			dialog.show()
		}
	}

	fun saveTokenFromURI(strUri: String): Boolean {
		val uri = Uri.parse(strUri)
		val host = uri.host
		val path = uri.path

		// Only an exact host "hive" and path "/debug/remoteloging" match. The token is the first
		// value of the "token" query parameter and is null if that parameter is absent.
		return if (host == "hive" && path == "/debug/remoteloging") {
			val query = uri.queryParameterNames
			// dictionary init
			val queryParams = HashMap<String, String?>()
			// insert key / value
			query.forEach { key ->
				uri.getQueryParameter(key)?.let { value ->
					queryParams[key] = value
				}
			}
			token = queryParams["token"]
			isTemporaryAllowRemoteLogging = true
			// save the token catch time
			tokenCatchTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time

			true
		} else
			false
	}


	/**
	 * If no token was ever caught, the current GMT time is stored and returned.
	 */
	internal fun getTokenCatchTime(): Date {
		return tokenCatchTime ?: run {
				val c = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time
				tokenCatchTime = c
				c
			}
	}

	/**
	 * Only stores the token and does not show the dialog. The extra is removed after a match so it
	 * is not parsed again on the next resume.
	 */
	fun onResume(activity: Activity) {
		activity.intent?.let { intent ->
			intent.getStringExtra("action")?.let { strUri ->
				if (saveTokenFromURI(strUri)) {
					activity.intent?.removeExtra("action")
				}
			}
		}
	}

	/**
	 * Unlike onResume, a matching link here starts validation straight away.
	 */
	fun onNewIntent(activity: Activity, intent: Intent?) {
		intent?.let {
			it.getStringExtra("action")?.let { strUri ->
				// token generate & remove action key.
				if (saveTokenFromURI(strUri)) {
					remoteLoggingValidation(activity)
					intent.removeExtra("action")
				}
			}
		}
	}
}
