package com.galvivo.authv4.realnameverification

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.authv4.realnameverification.serviceflow.A1_NameVerification
import com.galvivo.authv4.realnameverification.serviceflow.B1_PhoneNoVerification
import com.galvivo.module.ModuleCheckName
import com.galvivo.standalone.HiveLifecycle

object RealNameVerification : com.galvivo.module.interfaces.authv4.RealNameVerification {
    override fun verify(
        activity: Activity,
        account: HiveLifecycle.HiveAccount,
        listener: (ResultAPI) -> Unit,
    ) {
        // Name verification runs first, and a success with a valid birth completes at once. A
        // success with an invalid birth but a name token falls back to phone
        // verification. Every other outcome reports -8.
        A1_NameVerification(activity, account) { isSuccess, nameToken, isValidBirth ->
            if (isSuccess && isValidBirth)
                listener(ResultAPI())
            else
                if (isSuccess && !nameToken.isNullOrBlank())
                    B1_PhoneNoVerification(activity, nameToken) {
                        if (it)
                            listener(ResultAPI())
                        else
                            listener(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.RealNameVerification))
                    }.start()
                else
                    listener(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.RealNameVerification))
        }.start()
    }

    override fun getVersionInfo(): Map<String, String> = hashMapOf(
        ModuleCheckName.Hive_Authv4_Real_Name_Verification to "26.2.0"
    )
}
