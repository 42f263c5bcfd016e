package com.galvivo.authv4.realnameverification.serviceflow

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.authv4.realnameverification.RealNameVerificationNetwork
import com.galvivo.authv4.realnameverification.ui.A1_NameVerificationUi
import com.galvivo.authv4.realnameverification.ui.model.OnNameVerificationListener
import com.galvivo.standalone.HiveLifecycle

/**
 * Drives the name step of real-name verification: the name and ID number of the player are checked
 * by the server, whose reply tells whether the birth date is valid and gives the name token the phone
 * step needs. A refused check stays on the screen with its error; leaving the screen reports failure.
 */
internal class A1_NameVerification(
    private val activity: Activity,
    private val account: HiveLifecycle.HiveAccount,
    private val listener: (isSuccess: Boolean, nameToken: String?, isValidBirth: Boolean) -> Unit
) {
    private val a1 = A1_NameVerificationUi(activity)

    fun start() {
        a1.show(object : OnNameVerificationListener {
            override fun onContactCustomerSupport() = AuthV4.showInquiry { }

            override fun onActive(result: Bundle?) {
                RealNameVerificationNetwork.chinaVerifyName(
                    result?.getString("name") ?: "",
                    result?.getString("idNo") ?: "",
                    account.vid,
                    account.accessToken
                ) {
                    Handler(Looper.getMainLooper()).post {
                        if (it.response.isSuccess) {
                            a1.finish()
                            listener(true, it.data?.optString("name_token"), it.data?.optBoolean("is_valid_birth") ?: false)
                        } else {
                            a1.setError(it.response.resultMsg, it.response.result.code.value)
                        }
                    }
                }
            }

            override fun onCancel() {
                a1.finish()
                listener(false, null, false)
            }

            override fun onClose() {
                a1.finish()
                listener(false, null, false)
            }
        })
    }
}
