package com.galvivo.platformhelper

import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.ui.HiveUiActivity

object InAppBrowser {
    interface InAppBrowserListener {
        fun onInAppBrowser(resultAPI: ResultAPI)
    }

    /** Shows data's page from a HiveUiActivity over the game; the listener hears once, when it closes. */
    @JvmStatic
    fun show(data: InAppBrowserData, listener: InAppBrowserListener) {
        val activity = HiveActivity.getRecentActivity()
        if (activity == null) {
            listener.onInAppBrowser(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.CommonUnknown, "no activity"))
            return
        }
        HiveUiActivity.launch(activity, onActivityLifecycle = InAppBrowserLifecycle(data, listener))
    }
}
