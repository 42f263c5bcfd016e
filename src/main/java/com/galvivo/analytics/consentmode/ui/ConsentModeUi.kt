/*
 * Runs a consent screen for analytics providers. show() launches a HiveUiActivity with this object
 * as its lifecycle callback, and onCreate builds the layout, list adapter and buttons once that
 * activity exists. The check and detail handlers take a form, find the matching entry in
 * consentMode.formList by providerName, change its consent status in place, and then call
 * refresh() to redraw the list and the label of the "all" button. isShowing and launchActivity are
 * set in onCreate and cleared in onDestroy, so refresh and the detail popups do nothing outside
 * that window. Submit, close and privacy-policy actions go to the listener given to show().
 */
package com.galvivo.analytics.consentmode.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.galvivo.Analytics
import com.galvivo.analytics.consentmode.R
import com.galvivo.analytics.consentmode.databinding.HiveConsentModeBinding
import com.galvivo.analytics.consentmode.ui.model.OnConsentModeUiListener
import com.galvivo.base.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.base.Resource
import com.galvivo.ui.Util
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.effect.setVisibleEffect
import com.galvivo.ui.view.HiveAnimationButton

internal class ConsentModeUi(
    private val parentActivity: Activity,
    internal val consentMode: Analytics.ConsentMode
) : OnActivityLifecycle() {

    private var isShowing = false
    private var isRequire : Boolean = false
    private var launchActivity : Activity? = null
    private var listener : OnConsentModeUiListener? = null

    private lateinit var binding: HiveConsentModeBinding
    private var itemAdapter: ConsentModeFormUi? = null

    /**
     * isRequire is stored even when the screen is already showing, which changes how back press
     * and close behave on that screen. In that case no new screen opens, the new listener gets
     * onClose at once, and the stored listener is kept.
     */
    fun show(isRequire: Boolean = false, listener: OnConsentModeUiListener) {
        this.isRequire = isRequire
        if(!isShowing){
            this.listener = listener
            val intent = Intent()
            intent.putExtra("hive_ui_activity_child_style", "ConsentMode")
            intent.putExtra("hive_ui_clear_background", true)
            HiveUiActivity.launch(parentActivity, intent, this)
        } else {
            listener.onClose()
        }
    }

    fun finish() {
        launchActivity?.finish()
    }

    internal fun onDataUsageCheck(formData: Analytics.ConsentMode.ConsentForm) {
        // Matching is by providerName, so formData may be a different object from the stored form.
        // Only the first match is changed, and an unknown provider changes nothing but still
        // triggers a refresh.
        val targetForm = consentMode.formList.firstOrNull { it.providerName == formData.providerName }
        if (targetForm != null) {
            if (targetForm.consentStatus.isGrantedDataUsage) {
                // 이용동의 해제
                targetForm.consentStatus.denyDataUsage()
            } else {
                // 이용동의
                if(targetForm.isMainForm) {
                    targetForm.consentStatus.grantDataUsage()
                    targetForm.consentStatus.grantPersonalization()
                } else {
                    targetForm.consentStatus.grantDataUsage()
                }
            }

            // Personalization never outlives data usage. If the main form is turned off, every
            // form, main included, loses both grants. If a non-main form is turned off, only that
            // form's personalization is cleared.
            if(targetForm.isMainForm && !targetForm.consentStatus.isGrantedDataUsage) {
                // 서비스 이용동의 해제시 다른 프로바이더 해제
                consentMode.formList.forEach {
                    it.consentStatus.denyDataUsage()
                    it.consentStatus.denyPersonalization()
                }
            } else if(!targetForm.consentStatus.isGrantedDataUsage) {
                // 이용동의 해제시 개인화정보 해제
                targetForm.consentStatus.denyPersonalization()
            }
        }

        refresh()
    }

    internal fun onDataUsageDetail(formData: Analytics.ConsentMode.ConsentForm) {
        launchActivity?.let {
            ConsentModeFormDetailUi(it, formData.dataUsageTitle, formData.dataUsageDescription).show()
        }
    }

    /**
     * Toggles personalization on its own, without checking whether data usage is granted for the
     * form.
     */
    internal fun onPersonalizationCheck(formData: Analytics.ConsentMode.ConsentForm) {
        val targetForm = consentMode.formList.firstOrNull { it.providerName == formData.providerName }
        if (targetForm != null) {
            if (targetForm.consentStatus.isGrantedPersonalization) {
                targetForm.consentStatus.denyPersonalization()
            } else {
                targetForm.consentStatus.grantPersonalization()
            }
        }

        refresh()
    }

    internal fun onPersonalizationDetail(formData: Analytics.ConsentMode.ConsentForm) {
        launchActivity?.let {
            ConsentModeFormDetailUi(it, formData.personalizationTitle, formData.personalizationDescription).show()
        }
    }

    /**
     * Works as an all-or-nothing toggle. For example, if one form has only data usage granted,
     * isGrantedAll is false, so pressing grants both consents on every form. Pressing again then
     * denies everything.
     */
    private fun onClickAll() {
        val granted = isGrantedAll()
        if (granted) {
            consentMode.formList.forEach {
                it.consentStatus.denyDataUsage()
                it.consentStatus.denyPersonalization()
            }
        } else {
            consentMode.formList.forEach {
                it.consentStatus.grantDataUsage()
                it.consentStatus.grantPersonalization()
            }
        }

        refresh()
    }

    private fun onSubmit() {
        listener?.onSubmit(consentMode)
    }

    private fun onClose() {
        listener?.onClose()
    }

    /**
     * The main form must have data usage granted, and every form must report isGrantedAll. An
     * empty formList returns true.
     */
    private fun isGrantedAll(): Boolean {
        consentMode.formList.forEach {
            if(it.isMainForm) {
                if (!it.consentStatus.isGrantedDataUsage) return false
            }
            if (!it.consentStatus.isGrantedAll) return false
        }
        return true
    }

    private fun refresh() {
        // Guards the lateinit binding, which is assigned only in onCreate, and skips the redraw
        // when no screen is live.
        if(isShowing.not()) return

        launchActivity?.let { activity ->
            activity.runOnUiThread {
                itemAdapter?.notifyDataSetChanged()
                if (isGrantedAll()) {
                    binding.hiveConsentModeSubButton.setText(Resource.getString("hive_consent_mode_text_cancel_all"))
                    // The color is resolved from a theme attribute to a resource id, and that id
                    // is then resolved to a color for the current theme.
                    binding.hiveConsentModeSubButton.setTextColor(ContextCompat.getColor(activity, TypedValue().also { activity.theme.resolveAttribute(R.attr.hiveConsentModeCancelAllTextColor, it, true) }.resourceId))
                } else {
                    binding.hiveConsentModeSubButton.setText(Resource.getString("hive_consent_mode_text_click_all"))
                    binding.hiveConsentModeSubButton.setTextColor(ContextCompat.getColor(activity, TypedValue().also { activity.theme.resolveAttribute(R.attr.commonWhite, it, true) }.resourceId))
                }
            }
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        // These fields must be set before the refresh() at the end of this method; otherwise
        // refresh returns early and the button label is never set.
        this.launchActivity = activity
        isShowing = true

        binding = HiveConsentModeBinding.inflate(activity.layoutInflater)
        activity.setContentView(binding.root)

        Util.hideSystemUI(activity.window)

        binding.hiveConsentModeTitle.text = consentMode.title

        binding.hiveConsentModeRecyclerView.also {
            // The adapter receives this object, which gives it access to the check and detail
            // handlers.
            itemAdapter = ConsentModeFormUi(activity, this@ConsentModeUi)
            it.adapter = itemAdapter
            it.setHasFixedSize(true)

            val layoutManager = LinearLayoutManager(activity)
            layoutManager.isAutoMeasureEnabled = false
            it.layoutManager = layoutManager
        }

        binding.hiveConsentModeSubButton.setTouchEffect(Color.argb(117, 255, 255, 255)) {
            LoggerImpl.d("[ConsentModeUi] Clicks All Button")
            onClickAll()
        }

        binding.hiveConsentModeMainButton.setTouchEffect {
            LoggerImpl.d("[ConsentModeUi] Submit Button")
            onSubmit()
        }

        binding.hiveConsentModePrivacyPolicy.setVisibleEffect(1.0f, 0.8f) {
            LoggerImpl.d("[ConsentModeUi] PrivacyPolicy Button")
            listener?.onPrivacyPolicy()
        }

        // When consent is required, the close button is hidden and disabled, and onBackPressed
        // ignores back presses, so submit is the only way out of the screen.
        if(isRequire) {
            binding.hiveConsentModeButtonClose.visibility = View.GONE
            binding.hiveConsentModeButtonClose.isEnabled = false
        } else {
            binding.hiveConsentModeButtonClose.setOnClickedListener(object: HiveAnimationButton.OnClickedListener {
                override fun onClick() {
                    onClose()
                }
            })
        }

        refresh()
    }

    override fun onBackPressed(): Boolean {
        if (!isRequire) {
            onClose()
        }
        // Always consumes the back press, so the activity is never closed by back directly.
        return true
    }

    override fun onDestroy(activity: Activity) {
        LoggerImpl.d("[ConsentModeUi] onDestroy")
        // Reports close only when the activity goes away without finish() having been called and
        // without being recreated, so a configuration-change rebuild does not tell the listener
        // the screen was closed.
        if(!isCalledFinish() && !isRecreated) {
            onClose()
        }
        isShowing = false
        launchActivity = null
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        LoggerImpl.d("[ConsentModeUi] onConfigurationChanged")
        // recreate() destroys the activity and runs onCreate again, which rebuilds the binding and
        // adapter. The isRecreated check in onDestroy keeps this from counting as a close.
        activity.recreate()
    }
}
