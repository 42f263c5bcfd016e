/*
 * Shows a screen where the user types an authentication code sent to a phone number, with a
 * three-minute countdown, a resend action, an optional customer-support action and an error line.
 * onCreate binds the views and starts one CountDownTimer. Each tick updates the remaining-time
 * text and enables resend once fewer than 150 seconds remain. On finish, the timer clears and
 * disables the input, enables resend and sets an expiry error. The flags isError, message and
 * isInputAuthCodeActive are written by setError, setTimerReset and the timer, and refresh pushes
 * them into the views on the UI thread only while the screen is showing.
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
import com.galvivo.authv4.devicemanagement.ui.model.OnVerifyIdentityAuthCodeListener
import com.galvivo.core.Logger
import com.galvivo.ui.effect.setVisibleEffect

class A4_VerifyIdentityAuthCodeUi(parentActivity: Activity, private val phoneNumberText: String, private val hideCustomerSupport: Boolean) : A0_BaseDeviceManagementUi(parentActivity,
    R.layout.hive_device_management_a4_verify_identity_auth_code
) {
    private var phoneNumber: TextView? = null
    private var timeLimit: TextView? = null

    private var inputText: EditText? = null

    private var resend: TextView? = null
    private var errorMessage: TextView? = null

    private var isError: Boolean = false
    /**
     * Holds the error state that onActive clears, so that setError can still tell that the
     * previous submission also failed.
     */
    private var wasErrorBeforeActive: Boolean = false
    private var message: String? = null

    private var customerSupport: TextView? = null

    /**
     * Set to false when the countdown expires and back to true by setTimerReset; refresh applies
     * it to inputText.isEnabled.
     */
    private var isInputAuthCodeActive: Boolean = true

    private var countDownTimer: CountDownTimer? = null
    /**
     * Kept as a field in "MM:SS" form, or the expiry text, so that onCreate can show the latest
     * value when the views are bound again.
     */
    private var timeTick: String = ""

    fun show(listener: OnVerifyIdentityAuthCodeListener?) {
        super.show(listener)
    }

    /**
     * Sends the typed code to the listener under "code". It first saves and clears the error state
     * and refreshes, so the error line is hidden before the listener runs. The listener call is
     * posted to the main looper, so it runs after this method returns.
     */
    override fun onActive() {
        // If inputText is null, the text is null and toString yields the string "null".
        val code = inputText?.text.toString()

        val bundle = Bundle().apply {
            putString("code", code)
        }

        wasErrorBeforeActive = isError
        isError = false
        refresh()

        Handler(Looper.getMainLooper()).post {
            listener?.onActive(bundle)
        }
    }

    fun onResend() {
        Handler(Looper.getMainLooper()).post {
            (listener as? OnVerifyIdentityAuthCodeListener)?.onResend()
        }
    }

    fun onContactCustomerSupport() {
        Handler(Looper.getMainLooper()).post {
            (listener as? OnVerifyIdentityAuthCodeListener)?.onContactCustomerSupport()
        }
    }

    override fun refresh() {
        super.refresh()

        if(this.isShowing) {
            launchActivity?.runOnUiThread {
                errorMessage?.let {
                    // A null message falls back to the default error string resource.
                    it.text = message ?: launchActivity?.getString(R.string.hive_device_management_120)
                }
                if(isError) errorMessage?.visibility = View.VISIBLE
                else errorMessage?.visibility = View.GONE
                inputText?.isEnabled = isInputAuthCodeActive

            }
        } else {
            Logger.d("[$tag] refresh, is not showing")
        }
    }

    /**
     * 타이머 reset
     */
    fun setTimerReset() {
        // Cancel followed by start restarts the 180-second countdown from the beginning. The next
        // ticks disable resend again until fewer than 150 seconds remain.
        Logger.d("[$tag] setTimerReset")
        launchActivity?.runOnUiThread {
            countDownTimer?.let{
                it.cancel()
                it.start()
            }

            isInputAuthCodeActive = true
            // Clearing the text also fires the TextWatcher, which drops the base isActive flag.
            inputText?.setText("")
            isError = false
            refresh()
        }
    }

    /**
     * error 처리
     *
     * @param isError 에러 여부
     * @param message 메시지
     */
    fun setError(isError: Boolean, message: String? = null) {
        Logger.w("[$tag] setError($isError, $message)")

        // Checks the previous error state (including the one saved by onActive), before it is
        // overwritten: a second consecutive error re-enables resend.
        if(this.isError || wasErrorBeforeActive) resendActive(true)
        // The message is stored even when isError is false; a null message makes refresh show the
        // default text.
        this.isError = isError
        this.message = message
        refresh()
    }

    override fun finish() {
        // Stops the ticks so that they no longer post view updates or resend changes after the
        // screen closes.
        countDownTimer?.cancel()
        super.finish()
    }

    /**
     * UI 초기화
     *
     * @param activity 액티비티
     */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        phoneNumber = (activity.findViewById<TextView>(R.id.hive_device_management_phone_number)).apply{
            text = phoneNumberText
        }
        timeLimit = (activity.findViewById<TextView>(R.id.hive_device_management_time_limit)).apply {
            text = timeTick
        }

        inputText = (activity.findViewById<EditText>(R.id.hive_device_management_button_input)).apply {
            this.addTextChangedListener(object: TextWatcher {
                override fun afterTextChanged(p0: Editable?) {
                    // Null or blank (whitespace-only) text counts as inactive.
                    val isActive = if (p0 == null) false else !p0.isBlank()

                    // Refreshes only when the state flips between empty and non-empty, not on
                    // every keystroke.
                    if (this@A4_VerifyIdentityAuthCodeUi.isActive != isActive) {
                        this@A4_VerifyIdentityAuthCodeUi.isActive = isActive
                        refresh()
                    }
                }

                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            })
        }

        resend = activity.findViewById<TextView>(R.id.hive_device_management_btn_resend).apply {
            setVisibleEffect(1.0f, 0.8f) { this@A4_VerifyIdentityAuthCodeUi.onResend() }
        }
        errorMessage = activity.findViewById<TextView>(R.id.hive_device_management_error_message).apply {
            this.visibility = View.GONE    // 최초 error수신시 보여줌.
        }

        customerSupport = activity.findViewById<TextView>(R.id.hive_device_management_contact_customer_support).apply {
            setVisibleEffect(1.0f, 0.8f) { this@A4_VerifyIdentityAuthCodeUi.onContactCustomerSupport() }

            this.visibility = if(hideCustomerSupport) View.GONE else View.VISIBLE
        }

        // The timer is created and started only once per instance; a later onCreate keeps the
        // running timer and only shows the current timeTick.
        if(countDownTimer == null) {
            countDownTimer = object: CountDownTimer(180 * 1000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Example: 125400 ms gives 125 s, then minutes 2 and seconds 5, giving
                    // "02:05"; zero padding applies to values up to 9.
                    val remainingSeconds = millisUntilFinished / 1000
                    val minutes = remainingSeconds / 60
                    val seconds = remainingSeconds % 60

                    timeTick = "${if(minutes > 9) minutes else "0$minutes"}:${if(seconds > 9) seconds else "0$seconds"}"

                    Logger.d("[${tag}] countDownTimer onTick() - ${timeTick}")
                    launchActivity?.runOnUiThread {
                        timeLimit?.let{
                            it.text = timeTick
                        }
                    }

                    // Resend becomes available after roughly 30 seconds, when fewer than 150 of
                    // the 180 seconds remain.
                    resendActive(remainingSeconds < 150)
                }

                override fun onFinish() {
                    Logger.d("[$tag] countDownTimer onFinish()")

                    launchActivity?.run {
                        runOnUiThread {
                            timeTick = getText(R.string.hive_device_management_122).toString()
                            timeLimit?.let{
                                it.text = timeTick
                            }

                            inputText?.setText("")
                            // The refresh triggered by setError below applies this, disabling the
                            // input field.
                            isInputAuthCodeActive = false

                            resendActive(true)

                            // Shows the expiry message in the error line. If an error was already
                            // set, setError also calls resendActive(true) again.
                            setError(true, this.getText(R.string.hive_device_management_147).toString())
                        }
                    }
                }
            }.start()
        }

        refresh()
    }

    internal fun resendActive(active: Boolean) {
        launchActivity?.let {
            it.runOnUiThread {
                resend?.isEnabled = active

                val color: TypedValue = TypedValue()
                // Resolves the theme attribute for the active or inactive state into a color
                // resource id, which is then loaded for the resend text.
                it.theme.resolveAttribute(if(active) R.attr.hiveDeviceManagementActiveResendFontColor else R.attr.hiveDeviceManagementInActiveResendFontColor, color, true)
                resend?.setTextColor(ContextCompat.getColor(it, color.resourceId))
            }

        }
    }

    /**
     * Does nothing, so a call through the base-typed show never shows this screen; the typed
     * show(OnVerifyIdentityAuthCodeListener?) above is the one that delegates to the base.
     */
    @Deprecated("Override function", ReplaceWith("show(listener: OnVerifyIdentityListener?)"))
    override fun show(listener: OnBaseButtonListener?) {}
}
