/*
 * Callbacks that device-management screens report to. Each adds the screen's own actions to the
 * base buttons, and the onSend methods pass their phone input in a Bundle.
 */
package com.galvivo.authv4.devicemanagement.ui.model

import android.os.Bundle

interface OnPersonalInfoListener : OnBaseButtonListener {
    fun onMore()
}

/** onSend carries "phoneCode" and "phoneNumber". */
interface OnVerifyIdentityListener : OnBaseButtonListener {
    fun onSend(value: Bundle)
}

interface OnVerifyIdentityAuthCodeListener : OnBaseButtonListener {
    fun onResend()
    fun onContactCustomerSupport()
}

interface OnErrorGuideListener : OnBaseButtonListener {
    fun onContactCustomerSupport()
}

interface OnManagementInfoListener : OnBaseButtonListener {
    /**
     * onEdit and onDelete get the DeviceInfo of the tapped row.
     */
    fun onEdit(deviceInfo: DeviceInfo)
    fun onDelete(deviceInfo: DeviceInfo)
}

/** onSend carries "phoneCode" and "phoneNumber". */
interface OnChangeMobilePhoneNo3Listener : OnBaseButtonListener {
    fun onSend(bundle: Bundle)
    fun onMore()
}
