/*
 * Hooks an activity's lifecycle to run an in-app browser through an activity-result contract built
 * from InAppBrowserData. At onCreate it launches data.url. When the result comes back, or when
 * registration or launch throws, it finishes the activity and reports a ResultAPI to the listener.
 * onDestroy reports a default result if the callback did not finish the activity.
 */
package com.galvivo.platformhelper

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.galvivo.ResultAPI
import com.galvivo.base.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle

class InAppBrowserLifecycle(
    private val data: InAppBrowserData,
    private val listener: InAppBrowser.InAppBrowserListener
) : OnActivityLifecycle() {

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // runCatching covers the AppCompatActivity cast as well, so a plain Activity ends in the
        // failure branch.
        runCatching {
            (activity as AppCompatActivity).registerForActivityResult(BrowserResultContract(data)) {
                LoggerImpl.d(TAG, "ActivityResultCallback statusCode($it)")
                activity.finish()
                // The status code is only logged, and a default ResultAPI is reported whatever it
                // is.
                listener.onInAppBrowser(ResultAPI())
            }.launch(Uri.parse(data.url))
        }.onFailure { error ->
            LoggerImpl.d(TAG, "registerForActivityResult onFailure(${error.message})")
            activity.finish()
            listener.onInAppBrowser(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.CommonUnknown, error.message))
        }
    }

    override fun onDestroy(activity: Activity) {
        // Report a result when the activity goes away without the browser callback having finished it
        if (!isCalledFinish()) listener.onInAppBrowser(ResultAPI())
    }

    companion object {
        private const val TAG = "InAppBrowser"
    }
}
