/*
 * Name-step callbacks: the base buttons plus contacting customer support.
 */
package com.galvivo.authv4.realnameverification.ui.model

interface OnNameVerificationListener : OnBaseButtonListener {
    fun onContactCustomerSupport()
}
