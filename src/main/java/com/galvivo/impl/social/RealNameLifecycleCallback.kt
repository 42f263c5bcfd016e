package com.galvivo.impl.social

import android.app.Activity
import android.os.Bundle
import com.galvivo.authv4.realnameverification.RealNameVerification
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

/**
 * Runs the real-name verification screens when a China provider reports the user unverified, then
 * closes the social dialog: with "checkRealName" 1 when verified, else with the scheme's
 * parameters unchanged.
 */
internal class RealNameLifecycleCallback(
    private val socialDialog: SocialDialog,
    private val optionJsonData: JSONObject,
) : OnActivityLifecycle() {
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        RealNameVerification.verify(activity, HiveLifecycle.account) { result ->
            activity.finish()
            if (result.isSuccess()) {
                optionJsonData.put("checkRealName", 1)
            }
            socialDialog.closeWithParams(optionJsonData)
        }
    }
}
