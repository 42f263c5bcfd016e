/*
 * Phone-step callbacks: base buttons, support, sending the SMS and checking the code.
 */
package com.galvivo.authv4.realnameverification.ui.model

interface OnPhoneNoVerificationListener : OnBaseButtonListener {
    fun onContactCustomerSupport()
    fun onSendSms(phoneNumber: String)
    fun onSendVerify(code: String)
}
