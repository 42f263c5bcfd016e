/*
 * Shows the consent-mode UI and turns the user's final choice into an onConsentModeDismissed
 * callback. A submit collects each form's consent status, finishes the UI and reports success. A
 * close either re-shows the UI when consent is required, or finishes it and reports a cancel with
 * an empty list. A privacy-policy tap opens the link through a HiveUiActivity host, which launches
 * an ACTION_VIEW intent and finishes itself when that intent returns.
 */
package com.galvivo.analytics.consentmode.serviceflow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import com.galvivo.Analytics
import com.galvivo.ResultAPI
import com.galvivo.analytics.consentmode.ui.ConsentModeUi
import com.galvivo.analytics.consentmode.ui.model.OnConsentModeUiListener
import com.galvivo.base.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

internal class ConsentModeServiceFlow(
    private val activity: Activity,
    private val consentMode: Analytics.ConsentMode,
) {

    /**
     * Built once per flow and reused by every show() call, including the re-show after a required
     * close.
     */
    val consentModeUi: ConsentModeUi = ConsentModeUi(activity, consentMode)

    fun show(isRequire: Boolean = false, listener: Analytics.ConsentModeListener) {
        LoggerImpl.d("[ConsentModeServiceFlow] show()")

        consentModeUi.show(
            isRequire,
            object : OnConsentModeUiListener {
                override fun onSubmit(consentMode: Analytics.ConsentMode) {
                    val resultConsentStatus = arrayListOf<Analytics.ConsentMode.ConsentStatus>()

                    // Before it is added, each form's consentStatus gets its providerName and has
                    // consent(retentionPeriod) called on it. The list therefore holds the forms'
                    // own status objects in formList order, and an empty formList still yields a
                    // success result with an empty list.
                    consentMode.formList.forEach { form ->
                        val consentStatus = form.consentStatus
                        consentStatus.providerName = form.providerName
                        consentStatus.consent(form.retentionPeriod)
                        resultConsentStatus.add(consentStatus)
                    }
                    consentModeUi.finish()

                    // ResultAPI() with no arguments is the success result, unlike the CANCELED
                    // code sent on an optional close.
                    listener.onConsentModeDismissed(ResultAPI(), resultConsentStatus)
                }

                override fun onPrivacyPolicy() {
                    openUrl(activity, consentMode.privacyPolicy)
                }

                override fun onClose() {
                    if (isRequire) {
                        // Consent is mandatory, so the UI is shown again instead of closing
                        val mainHandler = Handler(Looper.getMainLooper())
                        // Posting to the main looper defers the re-show until this close callback
                        // has returned, so consentModeUi.show is not re-entered from inside its
                        // own callback. The UI is not finished first.
                        mainHandler.post {
                            show(isRequire = true, listener)
                        }
                    } else {
                        consentModeUi.finish()
                        listener.onConsentModeDismissed(
                            ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AnalyticsConsentModeCanceled),
                            arrayListOf(),
                        )
                    }
                }
            },
        )
    }

    private fun openUrl(
        parentActivity: Activity,
        url: String,
    ) {
        LoggerImpl.d("[ConsentModeServiceFlow] openUrl: $url")
        // A blank link opens nothing, and nothing but the log line above marks the tap.
        if (url.isBlank()) {
            return
        }
        val intent =
            Intent()
                .putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(
            parentActivity,
            intent,
            object : OnActivityLifecycle() {
                override fun onCreate(
                    activity: Activity,
                    savedInstanceState: Bundle?,
                ) {
                    // The launcher is registered in onCreate because AndroidX only allows
                    // registerForActivityResult before the activity reaches STARTED. The cast is
                    // needed because that API belongs to the AndroidX activity classes.
                    super.onCreate(activity, savedInstanceState)
                    (activity as AppCompatActivity)
                        .registerForActivityResult(
                            object : ActivityResultContract<Uri, Int>() {
                                override fun createIntent(
                                    context: Context,
                                    input: Uri,
                                ): Intent = Intent(Intent.ACTION_VIEW, input)

                                override fun parseResult(
                                    resultCode: Int,
                                    intent: Intent?,
                                ): Int = resultCode
                            },
                        ) { result ->
                            LoggerImpl.d("[ConsentModeServiceFlow] openUrl result: $result")
                            // The host activity is finished once the viewer returns, whatever
                            // result code comes back.
                            activity.finish()
                        }
                        .launch(Uri.parse(url))
                }

                override fun onDestroy(activity: Activity) {
                    if (!isCalledFinish()) {
                        LoggerImpl.w("[ConsentModeServiceFlow] openUrl customTabs forced destroy.")
                    }
                }
            },
        )
    }
}
