/*
 * Drives a verification-code entry screen with a three-minute countdown, a resend button and an
 * optional customer-support link. onCreate binds the views, watches the input and starts one
 * shared CountDownTimer whose ticks update the clock and unlock resend. When the timer expires,
 * input is disabled and an error is shown until setTimerReset restarts the countdown. The flags
 * isError, message and isInputAuthCodeActive are the state that refresh copies onto the views, so
 * every setter changes them first and then calls refresh. User actions reach the listener through
 * posts to the main looper.
 */
package com.galvivo.authv4.devicemanagement.ui

import android.app.Activity
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.core.Logger
import com.galvivo.ui.devicemanagement.model.OnChangeMobilePhoneNo2Listener
import com.galvivo.ui.effect.setVisibleEffect

internal class C11_ChangeMobilePhoneNo2Ui(
    parentActivity: Activity,
    private val hiddenPhoneNumberText: String,
    private val hideCustomerSupport: Boolean
) : A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c11_change_mobile_phone_no_2) {

    private var phoneNumber: TextView? = null
    private var timeLimit: TextView? = null
    private var countDownTimer: CountDownTimer? = null // 60 * 3, 1000
    /**
     * Holds the last formatted "mm:ss" value or the expiry text, so that onCreate can show the
     * current value when the views are bound again.
     */
    private var timeTick: String = ""
    private var inputText: EditText? = null
    /**
     * Becomes false when the timer expires, which disables the EditText until setTimerReset turns
     * it back on.
     */
    private var isInputAuthCodeActive: Boolean = true
    private var resend: TextView? = null
    private var errorMessage: TextView?= null
    private var customerSupport: TextView? = null
    private var isError: Boolean = false
    /**
     * When null, refresh shows the default error string instead.
     */
    private var message: String? = null

    /**
     * This override does nothing, so the screen only opens through the typed overload below.
     */
    @Deprecated(message = "Override function", ReplaceWith("show(listener: OnChangeMobilePhoneNo2Listener?)"))
    override fun show(listener: OnBaseButtonListener?) {}

    fun show(listener: OnChangeMobilePhoneNo2Listener?) {
        super.show(listener)
    }

    override fun refresh() {
        super.refresh()
        // View updates run only while the screen is showing; otherwise the call is just logged.
        if(isShowing) launchActivity?.runOnUiThread {
            errorMessage?.text = message ?: launchActivity?.getString(R.string.hive_device_management_120)
            if(isError) errorMessage?.visibility = View.VISIBLE
            else errorMessage?.visibility = View.GONE
            inputText?.isEnabled = isInputAuthCodeActive
        } else {
            Logger.d("[$tag] refresh, is not showing")
        }
    }

    fun setTimerReset() {
        // CountDownTimer.start() after cancel() restarts the full three minutes. If onCreate has
        // not run yet, the timer is null, but the flags are still reset.
        launchActivity?.runOnUiThread {
            this.countDownTimer?.cancel()
            this.countDownTimer?.start()
            isInputAuthCodeActive = true
            inputText?.setText("")
            isError = false
            refresh()
        }
    }

    fun setError(isError: Boolean, message: String? = null) {
        // This checks the previous error state before overwriting it. A first error leaves resend
        // as it is; a second error call while one is already shown enables resend.
        if(this.isError) resendActive(true)
        this.isError = isError
        this.message = message
        refresh()
    }

    /**
     * Same as setError, but it never changes the resend button.
     */
    fun setVerifyError(isError: Boolean, message: String? = null) {
        this.isError = isError
        this.message = message
        refresh()
    }

    override fun finish() {
        // Cancelling first stops ticks from touching views after the screen is gone.
        countDownTimer?.cancel()
        super.finish()
    }

    override fun onActive() {
        // The entered code is sent to the listener under the key "code". The error is cleared
        // before the callback runs.
        val s = inputText?.text.toString()
        val data = Bundle()
        data.putString("code", s)
        isError = false
        refresh()
        Handler(Looper.getMainLooper()).post {
            listener?.onActive(data)
        }
    }

    fun onResend() {
        Handler(Looper.getMainLooper()).post {
            (listener as? OnChangeMobilePhoneNo2Listener)?.onResend()
        }
    }

    fun onContactCustomerSupport() {
        Handler(Looper.getMainLooper()).post {
            (listener as? OnChangeMobilePhoneNo2Listener)?.onContactCustomerSupport()
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        activity.findViewById<TextView>(R.id.hive_device_management_phone_number).apply {
            text = hiddenPhoneNumberText
            phoneNumber = this
        }

        activity.findViewById<TextView>(R.id.hive_device_management_time_limit).apply {
            text = timeTick
            timeLimit = this
        }

        activity.findViewById<EditText>(R.id.hive_device_management_button_input).apply {
            this.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    // Whitespace-only input counts as inactive. refresh is called only when the
                    // state flips, not on every keystroke.
                    val isActive = s?.isNotBlank() ?: false
                    if(this@C11_ChangeMobilePhoneNo2Ui.isActive != isActive) {
                        this@C11_ChangeMobilePhoneNo2Ui.isActive = isActive
                        refresh()
                    }
                }
            })
            inputText = this
        }

        activity.findViewById<TextView>(R.id.hive_device_management_btn_resend).apply {
            setVisibleEffect(1.0f, 0.8f) {
                // Taps are ignored while resendActive has the button disabled.
                if (isEnabled) onResend()
            }
            resend = this
        }

        activity.findViewById<TextView>(R.id.hive_device_management_error_message).apply {
            this.visibility = View.GONE
            errorMessage = this
        }

        activity.findViewById<TextView>(R.id.hive_device_management_contact_customer_support).apply {
            setVisibleEffect(1.0f, 0.8f) {
                if (isEnabled) onContactCustomerSupport()
            }
            visibility = if(hideCustomerSupport.not()) View.VISIBLE else View.GONE
            customerSupport = this
        }

        // The timer is created once, so a repeated onCreate keeps the running countdown instead of
        // starting a new one.
        if (countDownTimer == null) {
            val timer = object : CountDownTimer(60 * 3 * 1000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // For example, 125000 ms gives mun 2 and sec 5, so the clock shows "02:05".
                    val mun = millisUntilFinished / 1000 / 60
                    val sec = millisUntilFinished / 1000 % 60
                    timeTick = StringBuilder().append(if(mun > 9) mun else "0$mun").append(":").append(if(sec > 9) sec else "0$sec").toString()
                    launchActivity?.runOnUiThread {
                        timeLimit?.text = timeTick
                    }
                    // resend becomes available once less than 150 seconds remain
                    resendActive(millisUntilFinished / 1000 < 150)
                }

                override fun onFinish() {
                    // On expiry, the expiry text replaces the clock, the input is cleared and
                    // locked, resend is enabled, and the expiry message is shown as an error.
                    launchActivity?.let { activity ->
                        activity.runOnUiThread {
                            timeTick = activity.getText(R.string.hive_device_management_122).toString()
                            timeLimit?.text = timeTick
                            this@C11_ChangeMobilePhoneNo2Ui.inputText?.setText("")
                            isInputAuthCodeActive = false
                            resendActive(true)
                            setError(true, activity.getText(R.string.hive_device_management_147).toString())
                        }
                    }
                }
            }.apply {
                start()
            }
            countDownTimer = timer
        }

        refresh()
    }

    internal fun resendActive(isActive: Boolean) {
        launchActivity?.let { activity ->
            activity.runOnUiThread {
                this.resend?.isEnabled = isActive
                this.resend?.setTextColor(
                    ContextCompat.getColor(
                        activity, TypedValue().apply {
                            // The theme attribute resolves to a color resource id, so the text
                            // color always matches the enabled state.
                            activity.theme.resolveAttribute(if(isActive) R.attr.hiveDeviceManagementActiveResendFontColor else R.attr.hiveDeviceManagementInActiveResendFontColor, this, true)
                        }.resourceId
                    )
                )
            }
        }
    }
}
