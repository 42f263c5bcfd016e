package com.galvivo.module.interfaces.authv4

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.standalone.HiveLifecycle

/**
 * Real-name verification of a signed-in account (China): the listener gets ResultAPI() once the
 * account is verified.
 */
interface RealNameVerification {
    fun verify(activity: Activity, account: HiveLifecycle.HiveAccount, listener: (ResultAPI) -> Unit)

    fun getVersionInfo(): Map<String, String>
}
