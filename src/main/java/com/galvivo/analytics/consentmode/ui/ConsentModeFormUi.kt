/*
 * Lists the forms of consentModeUi.consentMode as RecyclerView rows, each with a data-usage toggle
 * and a personalization toggle. The adapter keeps no copy of the forms. It reads formList on every
 * bind and count, draws each row's check icons, enabled state and dimming from that form's
 * consentStatus and the main form's, and then stores the bound form in the holder. Taps on a row's
 * check, title or meatball are forwarded to ConsentModeUi with that stored form, and the row's
 * look changes only when it is bound again.
 */
package com.galvivo.analytics.consentmode.ui

import android.app.Activity
import android.util.TypedValue
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.Analytics
import com.galvivo.analytics.consentmode.R
import com.galvivo.analytics.consentmode.databinding.HiveConsentModeFormBinding
import com.galvivo.ui.effect.setTouchEffect

internal class ConsentModeFormUi(
    private val activity: Activity,
    private val consentModeUi: ConsentModeUi,
) : RecyclerView.Adapter<ConsentModeFormUi.ConsentModeFormViewHolder>() {
    inner class ConsentModeFormViewHolder(
        val formBinding: HiveConsentModeFormBinding,
    ) : RecyclerView.ViewHolder(formBinding.root) {
        /**
         * Set at the end of each bind. The listeners installed once in init read it at tap time,
         * so a holder reused for another row forwards that row's form, and taps before the first
         * bind are ignored while it is null.
         */
        var form: Analytics.ConsentMode.ConsentForm? = null

        init {
            // The check icon and the title both route to the same toggle handler, and the meatball
            // routes to the detail handler. The personalization views below follow the same
            // pattern.
            formBinding.hiveConsentModeFormDataUsageBtnCheck.setTouchEffect {
                form?.let { consentModeUi.onDataUsageCheck(it) }
            }
            formBinding.hiveConsentModeFormDataUsageTitle.setOnClickListener {
                form?.let { consentModeUi.onDataUsageCheck(it) }
            }
            formBinding.hiveConsentModeFormDataUsageBtnMeatball.setTouchEffect {
                form?.let { consentModeUi.onDataUsageDetail(it) }
            }
            formBinding.hiveConsentModeFormPersonalizationBtnCheck.setTouchEffect {
                form?.let { consentModeUi.onPersonalizationCheck(it) }
            }
            formBinding.hiveConsentModeFormPersonalizationTitle.setOnClickListener {
                form?.let { consentModeUi.onPersonalizationCheck(it) }
            }
            formBinding.hiveConsentModeFormPersonalizationBtnMeatball.setTouchEffect {
                form?.let { consentModeUi.onPersonalizationDetail(it) }
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ConsentModeFormViewHolder {
        // attachToRoot is false because RecyclerView adds the row view itself.
        val binding = HiveConsentModeFormBinding.inflate(activity.layoutInflater, parent, false)

        return ConsentModeFormViewHolder(binding)
    }

    override fun onBindViewHolder(
        holder: ConsentModeFormViewHolder,
        position: Int,
    ) {
        val form = consentModeUi.consentMode.formList[position]

        // Position 0 gets zero padding on all four sides, while other positions keep whatever
        // padding the view already has.
        if (position == 0) {
            holder.formBinding.hiveConsentModeFormRoot.setPadding(0, 0, 0, 0)
        }

        // The main form hides its divider and personalization part; a sub form shows them again,
        // since a recycled main-form holder may be reused for it.
        holder.formBinding.hiveConsentModeFormDivider.isVisible = !form.isMainForm
        holder.formBinding.hiveConsentModeFormPersonalizationLayout.isVisible = !form.isMainForm

        holder.formBinding.hiveConsentModeFormDataUsageTitle.text = form.dataUsageTitle
        holder.formBinding.hiveConsentModeFormPersonalizationTitle.text = form.personalizationTitle

        // Sub forms are disabled while the main form's data usage is not granted
        val mainForm = consentModeUi.consentMode.formList.firstOrNull { it.isMainForm }
        if (mainForm?.consentStatus?.isGrantedDataUsage == false && !form.isMainForm) {
            checkOff(holder.formBinding.hiveConsentModeFormDataUsageBtnCheck)
            checkOff(holder.formBinding.hiveConsentModeFormPersonalizationBtnCheck)
            formDataUsage(holder.formBinding, enable = false)
            formPersonalization(holder.formBinding, enable = false)
        } else {
            // The main form always reaches this branch, so its own data-usage toggle stays enabled
            // even while it is not granted.
            formDataUsage(holder.formBinding, enable = true)

            // Personalization depends on data usage: it is enabled and shows its own grant only
            // when data usage is granted. Otherwise both icons are off and personalization is
            // disabled, whatever isGrantedPersonalization says.
            if (form.consentStatus.isGrantedDataUsage) {
                checkOn(holder.formBinding.hiveConsentModeFormDataUsageBtnCheck)
                formPersonalization(holder.formBinding, enable = true)
                if (form.consentStatus.isGrantedPersonalization) {
                    checkOn(holder.formBinding.hiveConsentModeFormPersonalizationBtnCheck)
                } else {
                    checkOff(holder.formBinding.hiveConsentModeFormPersonalizationBtnCheck)
                }
            } else {
                checkOff(holder.formBinding.hiveConsentModeFormDataUsageBtnCheck)
                checkOff(holder.formBinding.hiveConsentModeFormPersonalizationBtnCheck)
                formPersonalization(holder.formBinding, enable = false)
            }
        }
        // Assigned last, after every view reflects this form, for the click listeners set up in
        // init.
        holder.form = form
    }

    /**
     * Reads the live formList size on each call.
     */
    override fun getItemCount() = consentModeUi.consentMode.formList.size

    /**
     * Enabling sets isEnabled before restoring full alpha. Disabling dims the views to 0.6 and
     * swaps in the disabled meatball before turning isEnabled off. The divider's alpha follows the
     * data-usage section even though the divider is hidden on the main form. Icons come from theme
     * attributes, so each theme supplies its own drawables.
     */
    private fun formDataUsage(
        formBinding: HiveConsentModeFormBinding,
        enable: Boolean,
    ) {
        if (enable) {
            formBinding.hiveConsentModeFormDataUsageBtnCheck.isEnabled = true
            formBinding.hiveConsentModeFormDataUsageTitle.isEnabled = true
            formBinding.hiveConsentModeFormDataUsageBtnMeatball.isEnabled = true

            formBinding.hiveConsentModeFormDataUsageBtnCheck.alpha = 1.0f
            formBinding.hiveConsentModeFormDataUsageTitle.alpha = 1.0f
            formBinding.hiveConsentModeFormDataUsageBtnMeatball.alpha = 1.0f
            formBinding.hiveConsentModeFormDivider.alpha = 1.0f

            val typedValue = TypedValue()
            activity.theme.resolveAttribute(R.attr.hiveConsentModeButtonMeatball, typedValue, true)
            val drawable = ContextCompat.getDrawable(activity, typedValue.resourceId)
            formBinding.hiveConsentModeFormDataUsageBtnMeatball.setImageDrawable(drawable)
        } else {
            formBinding.hiveConsentModeFormDataUsageBtnCheck.alpha = 0.6f
            formBinding.hiveConsentModeFormDataUsageTitle.alpha = 0.6f
            formBinding.hiveConsentModeFormDataUsageBtnMeatball.alpha = 0.6f
            formBinding.hiveConsentModeFormDivider.alpha = 0.6f

            val typedValue = TypedValue()
            activity.theme.resolveAttribute(R.attr.hiveConsentModeButtonMeatballDisable, typedValue, true)
            val drawable = ContextCompat.getDrawable(activity, typedValue.resourceId)
            formBinding.hiveConsentModeFormDataUsageBtnMeatball.setImageDrawable(drawable)

            formBinding.hiveConsentModeFormDataUsageBtnCheck.isEnabled = false
            formBinding.hiveConsentModeFormDataUsageTitle.isEnabled = false
            formBinding.hiveConsentModeFormDataUsageBtnMeatball.isEnabled = false
        }
    }

    /**
     * Same scheme as formDataUsage, applied to the personalization views and without the divider.
     */
    private fun formPersonalization(
        formBinding: HiveConsentModeFormBinding,
        enable: Boolean,
    ) {
        if (enable) {
            formBinding.hiveConsentModeFormPersonalizationBtnCheck.isEnabled = true
            formBinding.hiveConsentModeFormPersonalizationTitle.isEnabled = true
            formBinding.hiveConsentModeFormPersonalizationBtnMeatball.isEnabled = true

            formBinding.hiveConsentModeFormPersonalizationBtnCheck.alpha = 1.0f
            formBinding.hiveConsentModeFormPersonalizationTitle.alpha = 1.0f
            formBinding.hiveConsentModeFormPersonalizationBtnMeatball.alpha = 1.0f

            val typedValue = TypedValue()
            activity.theme.resolveAttribute(R.attr.hiveConsentModeButtonMeatball, typedValue, true)
            val drawable = ContextCompat.getDrawable(activity, typedValue.resourceId)
            formBinding.hiveConsentModeFormPersonalizationBtnMeatball.setImageDrawable(drawable)
        } else {
            formBinding.hiveConsentModeFormPersonalizationBtnCheck.alpha = 0.6f
            formBinding.hiveConsentModeFormPersonalizationTitle.alpha = 0.6f
            formBinding.hiveConsentModeFormPersonalizationBtnMeatball.alpha = 0.6f

            val typedValue = TypedValue()
            activity.theme.resolveAttribute(R.attr.hiveConsentModeButtonMeatballDisable, typedValue, true)
            val drawable = ContextCompat.getDrawable(activity, typedValue.resourceId)
            formBinding.hiveConsentModeFormPersonalizationBtnMeatball.setImageDrawable(drawable)

            formBinding.hiveConsentModeFormPersonalizationBtnCheck.isEnabled = false
            formBinding.hiveConsentModeFormPersonalizationTitle.isEnabled = false
            formBinding.hiveConsentModeFormPersonalizationBtnMeatball.isEnabled = false
        }
    }

    /**
     * checkOn and checkOff only swap the icon taken from the theme attribute. They change neither
     * the view's enabled state nor the form's consentStatus.
     */
    private fun checkOn(view: AppCompatImageView) {
        val typedValue = TypedValue()
        activity.theme.resolveAttribute(R.attr.hiveConsentModeButtonCheckOn, typedValue, true)
        val drawable = ContextCompat.getDrawable(activity, typedValue.resourceId)
        view.setImageDrawable(drawable)
    }

    private fun checkOff(view: AppCompatImageView) {
        val typedValue = TypedValue()
        activity.theme.resolveAttribute(R.attr.hiveConsentModeButtonCheckOff, typedValue, true)
        val drawable = ContextCompat.getDrawable(activity, typedValue.resourceId)
        view.setImageDrawable(drawable)
    }
}
