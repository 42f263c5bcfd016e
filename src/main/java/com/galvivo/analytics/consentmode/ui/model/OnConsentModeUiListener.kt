package com.galvivo.analytics.consentmode.ui.model

import com.galvivo.Analytics

/**
 * What the consent-mode screen reports: the submitted forms, a tap on the privacy policy, a close.
 */
internal interface OnConsentModeUiListener {
    fun onSubmit(consentMode: Analytics.ConsentMode)

    fun onPrivacyPolicy()

    fun onClose()
}
