/*
 * Runs the device-management screens from DeviceManagementNetwork replies. Every network callback
 * goes through main before any screen is touched, and show picks the first screen from the first
 * getInfo reply. Each show builds a new Flow that holds the activity and the caller's listener.
 * Each step passes the screens still open beneath it to the next step, so a cancel or a successful
 * registration there can close them too. The phone-change screens only close themselves and never
 * call the listener; only the list screen's close, or leaving the registration, reports to the
 * caller.
 */
package com.galvivo.authv4.devicemanagement

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.devicemanagement.ui.A1_SubscriptionGuideUi
import com.galvivo.authv4.devicemanagement.ui.A2_CollectionPersonalInformationUi
import com.galvivo.authv4.devicemanagement.ui.A3_VerifyIdentityUi
import com.galvivo.authv4.devicemanagement.ui.A4_VerifyIdentityAuthCodeUi
import com.galvivo.authv4.devicemanagement.ui.A5_1_DeviceRegistrationUi
import com.galvivo.authv4.devicemanagement.ui.A6_ErrorGuideUi
import com.galvivo.authv4.devicemanagement.ui.C10_ChangeMobilePhoneNo1Ui
import com.galvivo.authv4.devicemanagement.ui.C11_ChangeMobilePhoneNo2Ui
import com.galvivo.authv4.devicemanagement.ui.C12_ChangeMobilePhoneNo3Ui
import com.galvivo.authv4.devicemanagement.ui.C1_DeviceManagementInfoUi
import com.galvivo.authv4.devicemanagement.ui.model.DeviceInfo
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.authv4.devicemanagement.ui.model.OnChangeMobilePhoneNo3Listener
import com.galvivo.authv4.devicemanagement.ui.model.OnErrorGuideListener
import com.galvivo.authv4.devicemanagement.ui.model.OnManagementInfoListener
import com.galvivo.authv4.devicemanagement.ui.model.OnPersonalInfoListener
import com.galvivo.authv4.devicemanagement.ui.model.OnVerifyIdentityAuthCodeListener
import com.galvivo.authv4.devicemanagement.ui.model.OnVerifyIdentityListener
import com.galvivo.ui.devicemanagement.model.OnChangeMobilePhoneNo2Listener

/**
 * Device management of the signed-in player (AuthV4.showDeviceManagement). Without a registered
 * phone: guide (A1), consent (A2), phone verification (A3), then this device's name (A5_1). With a
 * phone but this device unregistered: a code to that phone (A4), then the name. Then the list of
 * devices (C1): rename, delete, and change of phone (C10, C11 with a code to the old phone, C12 with
 * a code to the new one). The listener gets ResultAPI() when the list is closed, -6
 * AuthV4CancelDialog when the registration is left, or the server's failure.
 */
object DeviceManagement {
    @JvmStatic
    fun show(activity: Activity, listener: (ResultAPI) -> Unit) {
        DeviceManagementNetwork.getInfo { reply ->
            main {
                val data = reply.data
                // The branches are tested in order, so a blank phone number wins. For example,
                // {"phone_no":"","is_registered":true} still starts the subscription screens.
                when {
                    // A failed reply, or a success without data, opens no screen; the caller gets
                    // the server's result directly.
                    !reply.isSuccess || data == null -> listener(reply.result)
                    data.optString("phone_no").isBlank() -> Flow(activity, listener).subscribe()
                    // optBoolean yields false when is_registered is absent, so a missing flag
                    // counts as unregistered. The masked phone number goes to A4 for display.
                    !data.optBoolean("is_registered") -> Flow(activity, listener).verifyDevice(data.optString("phone_no"))
                    else -> Flow(activity, listener).manage(reply)
                }
            }
        }
    }

    private fun main(block: () -> Unit) {
        // Posting to the main looper lets the screen code run on the UI thread whatever thread
        // delivers the reply. Even a call already on the main thread runs later, not inline.
        Handler(Looper.getMainLooper()).post(block)
    }

    /**
     * The inquiry result is dropped; the current screen stays as it was.
     */
    private fun contactCustomerSupport() = AuthV4.showInquiry { }

    private class Flow(private val activity: Activity, private val listener: (ResultAPI) -> Unit) {
        /**
         * One result object per Flow, reused by every leave.
         */
        private val cancel = ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4CancelDialog, "[DeviceManagement] canceled.")

        /**
         * The screens are finished in argument order, and callers pass the newest first. The
         * cancel result is reported only after all of them are closed.
         */
        private fun leave(vararg screens: com.galvivo.authv4.devicemanagement.ui.A0_BaseDeviceManagementUi) {
            screens.forEach { it.finish() }
            listener(cancel)
        }

        private fun showError(reply: DeviceManagementNetwork.Reply) {
            val a6 = A6_ErrorGuideUi(activity, "${reply.result.errorCode}", false)
            a6.show(object : OnErrorGuideListener {
                override fun onContactCustomerSupport() = contactCustomerSupport()
                // The error screen only closes itself; the screen beneath it stays open so the
                // user can retry.
                override fun onActive(summit: Bundle?) = a6.finish()
                override fun onCancel() = a6.finish()
                override fun onClose() = a6.finish()
            })
        }

        fun subscribe() {
            val a1 = A1_SubscriptionGuideUi(activity)
            a1.show(object : OnBaseButtonListener {
                // a1 stays open under A2 and is passed along so later cancels can close it.
                override fun onActive(summit: Bundle?) = consent(a1)
                override fun onCancel() = leave(a1)
                override fun onClose() = leave(a1)
            })
        }

        private fun consent(a1: A1_SubscriptionGuideUi) {
            val a2 = A2_CollectionPersonalInformationUi(activity)
            a2.show(object : OnPersonalInfoListener {
                // This guide screen is created fresh and is not tracked, so leave never finishes
                // it.
                override fun onMore() = A1_SubscriptionGuideUi(activity).show()
                override fun onActive(summit: Bundle?) = verifyPhone(a1, a2)
                override fun onCancel() = leave(a2, a1)
                override fun onClose() = leave(a2, a1)
            })
        }

        private fun verifyPhone(a1: A1_SubscriptionGuideUi, a2: A2_CollectionPersonalInformationUi) {
            val a3 = A3_VerifyIdentityUi(activity)
            a3.show(object : OnVerifyIdentityListener {
                override fun onSend(value: Bundle) {
                    // Missing bundle keys become empty strings rather than null.
                    DeviceManagementNetwork.sendCode(value.getString("phoneCode", ""), value.getString("phoneNumber", "")) {
                        // After a successful send the error flag is false, which clears any
                        // earlier error. A blank server message becomes null.
                        main { a3.setSendError(!it.isSuccess, it.resultMsg.ifBlank { null }) }
                    }
                }

                override fun onActive(summit: Bundle?) {
                    DeviceManagementNetwork.verifyCode(summit?.getString("code") ?: "") {
                        main {
                            // On success the three earlier screens are handed to register, newest
                            // first, to be closed once registration completes.
                            if (it.isSuccess) register(a3, a2, a1) else a3.setVerifyError(true, it.resultMsg.ifBlank { null })
                        }
                    }
                }

                override fun onCancel() = leave(a3, a2, a1)
                override fun onClose() = leave(a3, a2, a1)
            })
        }

        fun verifyDevice(hiddenPhoneNumber: String) {
            // The code is requested before A4 is created. If that request fails, no screen opens
            // and the caller gets the failure.
            DeviceManagementNetwork.sendCode("", "") { sent ->
                main {
                    if (!sent.isSuccess) {
                        listener(sent.result)
                        return@main
                    }
                    val a4 = A4_VerifyIdentityAuthCodeUi(activity, hiddenPhoneNumber, false)
                    a4.show(object : OnVerifyIdentityAuthCodeListener {
                        override fun onResend() {
                            DeviceManagementNetwork.sendCode("", "") {
                                // A successful resend restarts the screen's timer instead of
                                // showing an error.
                                main { if (it.isSuccess) a4.setTimerReset() else a4.setError(true, it.resultMsg.ifBlank { null }) }
                            }
                        }

                        override fun onContactCustomerSupport() = contactCustomerSupport()

                        override fun onActive(summit: Bundle?) {
                            DeviceManagementNetwork.verifyCode(summit?.getString("code") ?: "") {
                                main { if (it.isSuccess) register(a4) else a4.setError(true, it.resultMsg.ifBlank { null }) }
                            }
                        }

                        override fun onCancel() = leave(a4)
                        override fun onClose() = leave(a4)
                    })
                }
            }
        }

        private fun register(vararg verified: com.galvivo.authv4.devicemanagement.ui.A0_BaseDeviceManagementUi) {
            // The device model is offered as the initial device name.
            val a5 = A5_1_DeviceRegistrationUi(activity, Build.MODEL)
            a5.show(object : OnBaseButtonListener {
                override fun onActive(summit: Bundle?) {
                    DeviceManagementNetwork.register(summit?.getString("deviceName") ?: "") { registered ->
                        main {
                            if (!registered.isSuccess) {
                                // A registration failure shows the error screen over a5. a5 stays
                                // open so the name can be submitted again.
                                showError(registered)
                                return@main
                            }
                            // After registering, the info is read again. a5 and the earlier
                            // screens close only when that reply arrives, whether it succeeded or
                            // failed.
                            DeviceManagementNetwork.getInfo { info ->
                                main {
                                    a5.finish()
                                    verified.forEach { it.finish() }
                                    if (info.isSuccess) manage(info) else listener(info.result)
                                }
                            }
                        }
                    }
                }

                override fun onCancel() = leave(a5, *verified)
                override fun onClose() = leave(a5, *verified)
            })
        }

        fun manage(info: DeviceManagementNetwork.Reply) {
            val data = info.data
            val devices = mutableListOf<DeviceInfo>()
            val array = data?.optJSONArray("devices")
            // Without a devices array the length is 0, so the loop body, and its array!!, never
            // runs with a null array.
            for (i in 0 until (array?.length() ?: 0)) {
                val item = array!!.getJSONObject(i)
                devices.add(DeviceInfo(item.optString("device_id"), item.optString("device_name"), item.optString("device_model"),
                    item.optString("reg_date"), item.optBoolean("is_current")))
            }
            // The phone number is "" both when data is null and when the key is missing, since
            // optString returns "" for an absent key.
            val hiddenPhoneNumber = data?.optString("phone_no") ?: ""
            // max_count falls back to 0 and seq to null only when data itself is null; with data
            // present, optString and optInt give "" and 0.
            val c1 = C1_DeviceManagementInfoUi(activity, hiddenPhoneNumber, devices, data?.optString("seq"), data?.optInt("max_count") ?: 0)
            c1.show(object : OnManagementInfoListener {
                override fun onEdit(deviceInfo: DeviceInfo) {
                    // The name inside deviceInfo is sent as the device's new name. The screen is
                    // told the outcome through setChanged.
                    DeviceManagementNetwork.rename(deviceInfo.deviceId, deviceInfo.deviceName) {
                        // null tells the screen the call succeeded; otherwise it gets the error
                        // code as text.
                        main { c1.setChanged(deviceInfo, if (it.isSuccess) null else "${it.result.errorCode}") }
                    }
                }

                override fun onDelete(deviceInfo: DeviceInfo) {
                    DeviceManagementNetwork.delete(deviceInfo.deviceId) {
                        main { c1.setDelete(deviceInfo, if (it.isSuccess) null else "${it.result.errorCode}") }
                    }
                }

                // The change-of-phone screens open over c1, which stays open.
                override fun onActive(summit: Bundle?) = changePhone(hiddenPhoneNumber)

                override fun onCancel() {
                    c1.finish()
                    // Both cancel and close report the default ResultAPI, so leaving the list is
                    // not treated as an error.
                    listener(ResultAPI())
                }

                override fun onClose() {
                    c1.finish()
                    listener(ResultAPI())
                }
            })
        }

        private fun changePhone(hiddenPhoneNumber: String) {
            val c10 = C10_ChangeMobilePhoneNo1Ui(activity, hiddenPhoneNumber)
            c10.show(object : OnBaseButtonListener {
                override fun onActive(summit: Bundle?) {
                    DeviceManagementNetwork.sendCode("", "") {
                        // The code is requested before C11 opens. On failure the error screen
                        // appears over c10.
                        main { if (it.isSuccess) verifyOldPhone(c10, hiddenPhoneNumber) else showError(it) }
                    }
                }

                // Closing a phone-change screen reports nothing to the listener; the list screen
                // below stays active.
                override fun onCancel() = c10.finish()
                override fun onClose() = c10.finish()
            })
        }

        private fun verifyOldPhone(c10: C10_ChangeMobilePhoneNo1Ui, hiddenPhoneNumber: String) {
            val c11 = C11_ChangeMobilePhoneNo2Ui(activity, hiddenPhoneNumber, false)
            c11.show(object : OnChangeMobilePhoneNo2Listener {
                override fun onResend() {
                    DeviceManagementNetwork.sendCode("", "") {
                        main { if (it.isSuccess) c11.setTimerReset() else c11.setError(true, it.resultMsg.ifBlank { null }) }
                    }
                }

                override fun onContactCustomerSupport() = contactCustomerSupport()

                override fun onActive(summit: Bundle?) {
                    DeviceManagementNetwork.verifyCode(summit?.getString("code") ?: "") {
                        // c10 and c11 are passed on so that a completed change can close all three
                        // screens.
                        main { if (it.isSuccess) enterNewPhone(c10, c11, hiddenPhoneNumber) else c11.setVerifyError(true, it.resultMsg.ifBlank { null }) }
                    }
                }

                override fun onCancel() = c11.finish()
                override fun onClose() = c11.finish()
            })
        }

        private fun enterNewPhone(c10: C10_ChangeMobilePhoneNo1Ui, c11: C11_ChangeMobilePhoneNo2Ui, hiddenPhoneNumber: String) {
            val c12 = C12_ChangeMobilePhoneNo3Ui(activity, hiddenPhoneNumber)
            c12.show(object : OnChangeMobilePhoneNo3Listener {
                override fun onSend(bundle: Bundle) {
                    DeviceManagementNetwork.sendCode(bundle.getString("phoneCode", ""), bundle.getString("phoneNumber", "")) {
                        main { c12.setSendError(!it.isSuccess, it.resultMsg.ifBlank { null }) }
                    }
                }

                override fun onMore() = A1_SubscriptionGuideUi(activity).show()

                override fun onActive(summit: Bundle?) {
                    // Only the code is sent here; the new number was submitted earlier through
                    // onSend.
                    DeviceManagementNetwork.changePhone(summit?.getString("code") ?: "") {
                        main {
                            if (it.isSuccess) {
                                // The screens close newest first, which leaves the user back on
                                // the list.
                                c12.finish()
                                c11.finish()
                                c10.finish()
                            } else {
                                c12.setChangeError(true, it.resultMsg.ifBlank { null })
                            }
                        }
                    }
                }

                // Cancelling here leaves c11 and c10 open beneath.
                override fun onCancel() = c12.finish()
                override fun onClose() = c12.finish()
            })
        }
    }
}
