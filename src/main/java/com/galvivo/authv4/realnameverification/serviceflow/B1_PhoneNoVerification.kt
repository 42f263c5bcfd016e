/*
 * Drives a phone-number verification flow. It shows b1, sends its SMS-send, code-confirm and
 * submit events to RealNameVerificationNetwork, and passes each result back to b1 after a 200 ms
 * delay on the main looper. Two fields hold the last number an SMS succeeded for and the last
 * number confirmed, so later calls reuse them. A successful submit shows b2, and any exit from b2
 * finishes both b1 and b2 and calls listener with true. Cancelling or closing b1 reopens it
 * through start, so listener is never called with false here.
 */
package com.galvivo.authv4.realnameverification.serviceflow

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.authv4.realnameverification.RealNameVerificationNetwork
import com.galvivo.authv4.realnameverification.ui.B1_PhoneNoVerificationUi
import com.galvivo.authv4.realnameverification.ui.B2_VerificationCompleteUi
import com.galvivo.authv4.realnameverification.ui.model.OnBaseButtonListener
import com.galvivo.authv4.realnameverification.ui.model.OnPhoneNoVerificationListener

internal class B1_PhoneNoVerification(
    private val activity: Activity,
    private val nameToken: String,
    private var listener: (Boolean) -> Unit
) {
    private val b1 = B1_PhoneNoVerificationUi(activity)
    private val b2 = B2_VerificationCompleteUi(activity)

    /**
     * Set only when a send-code call succeeds. It stays empty until then, and a failed resend
     * keeps the previous number.
     */
    private var recentPhoneNo = ""
    /**
     * Set only when a confirm call succeeds, and sent by onActive. It stays empty if no confirm
     * has succeeded.
     */
    private var verifiedPhoneNo = ""

    fun start() {
        b1.show(object : OnPhoneNoVerificationListener {
            override fun onContactCustomerSupport() {
                AuthV4.showInquiry { }
            }

            override fun onSendSms(phoneNumber: String) {
                RealNameVerificationNetwork.chinaVerifyPhoneSendCode(phoneNumber) {
                    if (it.response.isSuccess) recentPhoneNo = phoneNumber
                    // The result is posted to the main looper with a 200 ms delay before b1 shows
                    // success or the error message and code.
                    Handler(Looper.getMainLooper()).postDelayed({
                        b1.setSmsError(
                            it.response.isSuccess,
                            it.response.resultMsg,
                            it.response.result.code.value
                        )
                    }, 200)
                }
            }

            override fun onSendVerify(code: String) {
                // The number the code was requested for, as of this request
                val requestPhoneNo = recentPhoneNo
                RealNameVerificationNetwork.chinaVerifyPhoneConfirm(
                    code,
                    requestPhoneNo,
                    nameToken
                ) {
                    // This uses the number captured before the request, so a new SMS sent to
                    // another number while the confirm is pending doesn't change which number is
                    // marked verified.
                    if (it.response.isSuccess) verifiedPhoneNo = requestPhoneNo
                    Handler(Looper.getMainLooper()).postDelayed({
                        b1.setVerifyError(
                            it.response.isSuccess,
                            it.response.resultMsg,
                            it.response.result.code.value
                        )
                    }, 200)
                }
            }

            override fun onActive(summit: Bundle?) {
                RealNameVerificationNetwork.chinaVerifyPhone(verifiedPhoneNo, nameToken) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        b1.setCompleteError(
                            it.response.isSuccess,
                            it.response.resultMsg,
                            it.response.result.code.value
                        )

                        // b2 opens only on success. On failure, b1 stays open with the error
                        // already set above.
                        if (it.response.isSuccess) {
                            b2.show(object : OnBaseButtonListener {
                                override fun onActive(summit: Bundle?) {
                                    b2.finish()
                                    b1.finish()

                                    // listener is posted to run after both screens are finished,
                                    // rather than called while still inside the b2 button
                                    // callback.
                                    Handler(Looper.getMainLooper()).post {
                                        listener(true)
                                    }
                                }

                                override fun onCancel() {
                                    b2.finish()
                                    b1.finish()

                                    Handler(Looper.getMainLooper()).post {
                                        listener(true)
                                    }
                                }

                                override fun onClose() {
                                    b2.finish()
                                    b1.finish()

                                    Handler(Looper.getMainLooper()).post {
                                        listener(true)
                                    }
                                }
                            })
                        }
                    }, 200)
                }
            }

            // The same instance is reused, so recentPhoneNo and verifiedPhoneNo survive the
            // restart and a confirmed number can still be submitted.
            override fun onCancel() {
                b1.finish()
                Handler(Looper.getMainLooper()).post { start() }
            }

            override fun onClose() {
                b1.finish()
                Handler(Looper.getMainLooper()).post { start() }
            }
        })
    }
}
