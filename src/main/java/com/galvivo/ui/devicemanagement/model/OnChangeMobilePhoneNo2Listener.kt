/*
 * Adds resend and customer-support callbacks to the base button listener.
 */
package com.galvivo.ui.devicemanagement.model

import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener

interface OnChangeMobilePhoneNo2Listener : OnBaseButtonListener {
    fun onResend()
    fun onContactCustomerSupport()
}
