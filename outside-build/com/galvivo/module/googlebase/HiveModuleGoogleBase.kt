/*
 * Wraps Google Play services helpers behind GoogleBase: installing the security provider, fetching
 * the advertising ID, checking Play services availability with an optional error dialog, and
 * reading bundled library versions. Each entry point catches and logs its own failures instead of
 * throwing, so callers get a no-op, no callback, false, or a partial map.
 */
package com.galvivo.module.googlebase

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.galvivo.HiveActivity
import com.galvivo.core.Logger
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.GoogleBase
import java.util.Properties

class HiveModuleGoogleBase : GoogleBase {
	override fun installProvider(context: Context) {
		runCatching {
			ProviderInstaller.installIfNeeded(context)
		}.onFailure { e ->
			Logger.w("GoogleBase, ProviderInstaller exception : $e")
		}
	}

	@Throws(Exception::class)
	fun getAdvertisingClientInfo(context: Context): AdvertisingIdClient.Info {
		return AdvertisingIdClient.getAdvertisingIdInfo(context)
	}

	/**
	 * The lookup runs on a new thread because the advertising ID client blocks and must not run on
	 * the main thread; the callback therefore fires on that worker thread, and never fires if the
	 * lookup fails.
	 */
	override fun getAdvertisingClientInfo(context: Context, callback: (adId : String, isLimitAdTrackingEnabled : Boolean) -> Unit) {
		runCatching {
			Thread {
				runCatching {
					getAdvertisingClientInfo(context)
				}.onSuccess { info ->
					callback(info.id, info.isLimitAdTrackingEnabled)
				}.onFailure { e ->
					Logger.w("GoogleBase, getAdvertisingIdInfo exception : $e")
				}
			}.start()
		}
	}

	override fun isGooglePlayServicesAvailable(
		context: Context,
		show: Boolean,
		minApkVersion: Int,
	): Boolean {
		try {
			val apiAvailability = GoogleApiAvailability.getInstance()

			// A minApkVersion of 0 means no minimum, so the overload without a version is used; a
			// positive value also makes an older installed APK fail the check.
			val isAvailable = if (minApkVersion == 0)
				apiAvailability.isGooglePlayServicesAvailable(context)
			else
				apiAvailability.isGooglePlayServicesAvailable(context, minApkVersion)

			Logger.d("[isGooglePlayServicesAvailable] isGooglePlayServicesAvailable : " + apiAvailability.getErrorString(isAvailable))

			when (isAvailable) {
				ConnectionResult.SUCCESS -> {
					return true
				}

				// Only these statuses can trigger a dialog; any other non-success code falls
				// through to return false.
				ConnectionResult.SERVICE_MISSING, ConnectionResult.SERVICE_UPDATING, ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, ConnectionResult.SERVICE_DISABLED, ConnectionResult.SERVICE_INVALID -> {
					if (show) {
						// The dialog needs an Activity, so a non-Activity context falls back to
						// the most recent Activity, or the dialog is skipped when none is
						// initialized.
						val activity = if (context is Activity) {
							context
						} else if (HiveActivity.isActivityInitialized()) {
							HiveActivity.getRecentActivity()
						} else {
							null
						}

						activity?.runOnUiThread {
							apiAvailability.getErrorDialog(
								activity, isAvailable, PLAY_SERVICE_VERSION_CHECK_REQUEST
							)?.show()
						}
					}
				}
			}
		} catch (error: NoClassDefFoundError) {
			Logger.w("[isGooglePlayServicesAvailable] isGooglePlayServicesAvailable NoClassDefFoundError: " + error.message)
		} catch (exception: Exception) {
			Logger.w("[isGooglePlayServicesAvailable] isGooglePlayServicesAvailable Exception: " + exception.message)
		}

		return false
	}

	override fun getVersionInfo(): Map<String, String> {
		val versionsBase = mutableMapOf<String, String>()

		// Each library version is read in its own runCatching, so a missing properties file drops
		// only that entry.
		runCatching {
			val properties = Properties()

			HiveActivity.getRecentActivity().classLoader.getResourceAsStream("play-services-ads-identifier.properties").use { properties.load(it) }

			versionsBase.put(ModuleCheckName.play_Services_Ads_Identifier, properties.getProperty("version"))
		}

		runCatching {
			val properties = Properties()

			HiveActivity.getRecentActivity().classLoader.getResourceAsStream("play-services-analytics.properties").use { properties.load(it) }

			versionsBase.put(ModuleCheckName.play_Services_Analytics, properties.getProperty("version"))
		}

		return versionsBase
	}

	companion object {
		// Request code for the Play Services error dialog
		const private val PLAY_SERVICE_VERSION_CHECK_REQUEST = 11442
	}
}
