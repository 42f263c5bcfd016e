package com.galvivo.authv4.realnameverification.ui

import android.app.Activity
import com.galvivo.authv4.realnameverification.R

/**
 * Last screen of the real-name flow: tells that the verification is complete.
 */
class B2_VerificationCompleteUi(parentActivity: Activity) : A0_BaseRealNameVerificationUi(parentActivity) {
    override fun onSetContentView(activity: Activity, layout: Int?) {
        super.onSetContentView(activity, R.layout.hive_real_name_verification_b2_verification_complete)
    }
}
