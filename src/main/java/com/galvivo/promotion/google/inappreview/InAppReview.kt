/*
 * Launches the Play in-app review flow for an activity, choosing at run time between a direct call
 * into the review library and a reflective path for builds that still ship the older play-core
 * Task classes. launchReviewFlow checks Play services, probes the classpath through
 * getIncludedLibraryVersion, then dispatches on the UI thread. Both paths request review info and
 * launch the flow only if that request succeeds, logging failures instead of throwing.
 * getVersionInfo also adds the review library version, read from a bundled properties resource
 * when it can be loaded.
 */
package com.galvivo.promotion.google.inappreview

import android.app.Activity
import android.content.Context
import com.google.android.play.core.review.ReviewManagerFactory
import com.galvivo.HiveActivity
import com.galvivo.base.Android
import com.galvivo.base.LoggerImpl
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.promotion.GoogleInAppReview
import java.util.Properties
import java.lang.reflect.Proxy

class InAppReview : GoogleInAppReview {
    val TAG = "GoogleInAppReview"

    override fun launchReviewFlow(activity: Activity) {
        if (false == Android.isGooglePlayServicesAvailable(activity, false)) {
            LoggerImpl.i(TAG, "[review] GooglePlayServices is not available")
            return
        }

        val version = getIncludedLibraryVersion()
        LoggerImpl.i(TAG, "[review] getIncludedLibraryVersion() = ${version.name}")
        // Dispatch, including the NONE log, happens on the UI thread, while the review request
        // itself completes later through a listener.
        activity.runOnUiThread {
            when(version) {
                VERSION.LATEST -> { reviewUsingLatestLibrary(activity) }
                VERSION.LEGACY -> { reviewUsingLegacyLibrary(activity) }
                VERSION.NONE -> { LoggerImpl.i("[review] in-app review library is not included.") }
            }
        }
    }

    private fun reviewUsingLatestLibrary(activity: Activity) {
        try {
            val manager = ReviewManagerFactory.create(activity)
            val request = manager.requestReviewFlow()
            // The listener runs once the request task completes; launchReviewFlow needs the
            // ReviewInfo from a successful task, so a failed task is only logged.
            request.addOnCompleteListener { result ->
                LoggerImpl.d(TAG, "[reviewUsingLatestLibrary] isSuccessful : ${result.isSuccessful}")
                if (result.isSuccessful) {
                    val reviewInfo = result.result
                    manager.launchReviewFlow(activity, reviewInfo)
                } else {
                    LoggerImpl.w(TAG, "[reviewUsingLatestLibrary] reviewInfo failed : $result")
                }
            }
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[reviewUsingLatestLibrary] exception: $e")
        }
    }

    /**
     * Follows the same request-then-launch sequence as reviewUsingLatestLibrary, but the factory,
     * the listener interface and the task type are all looked up by name, so every call goes
     * through reflection.
     */
    private fun reviewUsingLegacyLibrary(activity: Activity) {
        try {
            val ReviewManagerFactoryClass: Class<*> =
                Class.forName("com.google.android.play.core.review.ReviewManagerFactory")
            // create is static, so invoke gets null as its receiver; the !! turns a null manager
            // into an exception that the catch below logs.
            val reviewManager: Any = ReviewManagerFactoryClass
                .getDeclaredMethod("create", Context::class.java).invoke(null, activity)!!

            val requestTask = reviewManager.javaClass
                .getDeclaredMethod("requestReviewFlow").invoke(reviewManager)!!

            val OnCompleteListenerInterface: Class<*> =
                Class.forName("com.google.android.play.core.tasks.OnCompleteListener")
            // The dynamic proxy implements OnCompleteListener at run time; every call on it
            // reaches this handler, which acts only on onComplete and returns null for any method.
            val listener = Proxy.newProxyInstance(javaClass.classLoader,
                arrayOf(OnCompleteListenerInterface))
            { proxy, method, args ->
                if ("onComplete" == method.name) {
                    // isSuccessful is invoked reflectively and its result is parsed from its
                    // string form, so a null result counts as false.
                    val isSuccess =
                        java.lang.Boolean.parseBoolean(
                            Class.forName("com.google.android.play.core.tasks.Task")
                                .getDeclaredMethod("isSuccessful").invoke(args[0])?.toString())
                    LoggerImpl.d(TAG, "[reviewUsingLegacyLibrary] isSuccessful : $isSuccess")

                    if (isSuccess) {
                        val reviewInfo =
                            Class.forName("com.google.android.play.core.tasks.Task")
                                .getDeclaredMethod("getResult").invoke(args[0])

                        val mire_params = arrayOf(activity, reviewInfo)
                        // getDeclaredMethod matches the exact declared signature, so the parameter
                        // types must be Activity and the reflectively loaded ReviewInfo class.
                        reviewManager.javaClass
                            .getDeclaredMethod("launchReviewFlow",
                                Activity::class.java,
                                Class.forName("com.google.android.play.core.review.ReviewInfo"))
                            .invoke(reviewManager, *mire_params)
                    }
                }
                return@newProxyInstance null
            }

            // Registering the proxy is what makes the flow proceed; without it the request would
            // finish and nothing would be launched.
            requestTask.javaClass
                .getDeclaredMethod("addOnCompleteListener", OnCompleteListenerInterface)
                .invoke(requestTask, listener)
            return
        } catch (e: Exception) {
            LoggerImpl.w(TAG, "[reviewUsingLegacyLibrary] exception: $e")
        }
    }

    /**
     * Example: with ReviewManagerFactory and the play-core Task class both present the result is
     * LEGACY, with only ReviewManagerFactory it is LATEST, and without ReviewManagerFactory it is
     * NONE whatever Task's state.
     */
    private fun getIncludedLibraryVersion(): VERSION {
        if (findClassForName("com.google.android.play.core.review.ReviewManagerFactory")) {
            // review library is included
            return if (findClassForName("com.google.android.play.core.tasks.Task")) {
                // old play-core Task class is present
                VERSION.LEGACY
            } else {
                VERSION.LATEST
            }
        } else {
            // review library is not included
            return VERSION.NONE
        }
    }

    private enum class VERSION {
        LATEST,
        LEGACY,
        NONE
    }

    /**
     * A ClassNotFoundException maps to false, while Errors that are not Exceptions, such as
     * linkage errors, still propagate to the caller.
     */
    private fun findClassForName(className: String): Boolean {
        try {
            Class.forName(className)
            return true
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * The module entry is always added; the library entry needs a recent activity's class loader
     * and the review.properties resource, and any Throwable while reading them leaves just the
     * module entry.
     */
    override fun getVersionInfo(): Map<String, String> {
        val versionMap = HashMap<String, String>()
        versionMap[ModuleCheckName.hive_Promotion_Google_Inappreview] = "26.2.0"
        try {
            val prop = Properties()
            HiveActivity.getRecentActivity().classLoader.getResourceAsStream("review.properties").use { prop.load(it) }
            versionMap[ModuleCheckName.google_Play_Review] = prop.getProperty("version")
        } catch (_: Throwable) {}
        return versionMap
    }
}
