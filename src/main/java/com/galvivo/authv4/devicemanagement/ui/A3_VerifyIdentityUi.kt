/*
 * Runs the identity-check step in which the user picks a country calling code, enters a phone
 * number, asks for a verification code and then submits the code they receive. State lives in
 * boolean flags that are changed by the two text watchers, the countdown timer and the outside
 * calls setSendError and setVerifyError. Every change then goes through refresh, which copies the
 * flags onto the views on the UI thread. onCreate must bind the views and build the timer before
 * refresh can change anything. A successful send starts a 180-second countdown, and a failed send
 * cancels it.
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
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isVisible

import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.authv4.devicemanagement.ui.model.OnVerifyIdentityListener
import com.galvivo.core.Logger
import com.galvivo.ui.effect.setTouchEffect

/**
 * The layout passed to the base class must contain every view id looked up in onCreate.
 */
class A3_VerifyIdentityUi(parentActivity: Activity) :
    A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_a3_verify_identity) {

    private var spinner: Spinner? = null
    private var inputNewPhoneNumber: EditText? = null
    private var authCodeInput: EditText? = null
    private var send: TextView? = null
    private var errorMessage1: TextView? = null
    private var errorMessage2: TextView? = null
    private var timeLimit: TextView? = null
    private var countDownTimer: CountDownTimer? = null

    /**
     * The number field and spinner start editable, and the send button starts disabled until a
     * non-blank number is typed.
     */
    private var isInputNumberActive: Boolean = true
    /**
     * Set only by the code field's watcher, and it alone decides isActive in refresh.
     */
    private var isInputNotEmpty: Boolean = false
    private var isInputAuthCodeActive: Boolean = false
    private var isSendActive: Boolean = false
    private var isVerifyError: Boolean = false
    private var isSendError: Boolean = false

    private var verifyErrorMessage: String? = null
    private var sendErrorMessage: String? = null
    /**
     * Holds the mm:ss countdown text, or the expiry text; while blank, refresh hides timeLimit.
     */
    private var timeTick: String = ""

    /**
     * The body is empty, so nothing is shown through this overload; the ReplaceWith points callers
     * to the typed overload below.
     */
    @Deprecated("Override function", ReplaceWith("show(listener: OnVerifyIdentityListener?)"))
    override fun show(listener: OnBaseButtonListener?) {
    }

    /**
     * The listener must be an OnVerifyIdentityListener, because onSend casts it to that type to
     * deliver the phone number.
     */
    fun show(listener: OnVerifyIdentityListener?) {
        super.show(listener)
    }

    override fun refresh() {
        // Calls made before show or after the screen is hidden only log, so the flags set
        // meanwhile appear on the next refresh while showing.
        if (isShowing) {
            launchActivity?.let { activity ->
                activity.runOnUiThread {
                    // The calling-code spinner and the number field are locked and unlocked
                    // together.
                    spinner?.isEnabled = isInputNumberActive
                    inputNewPhoneNumber?.isEnabled = isInputNumberActive

                    if (isSendActive) {
                        send?.isEnabled = true
                        // The drawable comes from a theme attribute: resolveAttribute fills the
                        // TypedValue, and its resourceId is passed to ContextCompat.
                        send?.background = ContextCompat.getDrawable(
                            activity,
                            TypedValue().let {
                                activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonActive, it, true)
                                it.resourceId
                            }
                        )
                        send?.setTextColor(ContextCompat.getColor(
                            activity,
                            TypedValue().let {
                                activity.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorActive, it, true)
                                it.resourceId
                            }
                        ))
                    } else {
                        send?.background = ContextCompat.getDrawable(
                            activity,
                            TypedValue().let {
                                activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonInActive, it, true)
                                it.resourceId
                            }
                        )
                        send?.setTextColor(ContextCompat.getColor(
                            activity,
                            TypedValue().let {
                                activity.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorInActive, it, true)
                                it.resourceId
                            }
                        ))
                        send?.isEnabled = false
                    }

                    if (isSendError) {
                        // A null message falls back to a generic string resource, so the error
                        // line is never left empty while visible.
                        errorMessage1?.text = sendErrorMessage ?: launchActivity?.getString(R.string.hive_device_management_130)
                        errorMessage1?.isVisible = true
                    } else {
                        errorMessage1?.isVisible = false
                    }

                    timeLimit?.text = timeTick
                    timeLimit?.isVisible = timeTick.isNotBlank()

                    authCodeInput?.isEnabled = isInputAuthCodeActive

                    if (isVerifyError) {
                        errorMessage2?.text = verifyErrorMessage ?: launchActivity?.getString(R.string.hive_device_management_130)
                        errorMessage2?.isVisible = true
                    } else {
                        errorMessage2?.isVisible = false
                    }

                    // The base action button depends only on whether the code field is non-blank,
                    // not on whether a code was ever sent.
                    isActive = isInputNotEmpty

                    super.refresh()
                }
            }
        } else {
            Logger.d("[${tag}] refresh, is not showing")
        }
    }

    private fun setTimerReset() {
        launchActivity?.runOnUiThread {
            // cancel followed by start restarts the countdown from the full 180 seconds rather
            // than resuming.
            countDownTimer?.cancel()
            countDownTimer?.start()

            timeLimit?.isVisible = true
            // Clearing the field fires its watcher, which sets isInputNotEmpty to false and
            // disables submitting an old code.
            authCodeInput?.setText("")

            isVerifyError = false

            refresh()
        }
    }
    private fun setTimerCancel() {
        launchActivity?.runOnUiThread {
            countDownTimer?.cancel()
            // An empty timeTick makes refresh keep the time label hidden.
            timeTick = ""
            timeLimit?.isVisible = false

            refresh()
        }
    }

    fun setSendError(isError: Boolean, message: String? = null) {
        // On failure the number can be edited and sent again; on success both are locked until the
        // timer reaches 150 seconds remaining.
        if (isError) {
            setTimerCancel()
            isInputNumberActive = true
            isSendActive = true
        } else {
            setTimerReset()
            isInputNumberActive = false
            isSendActive = false
            isInputAuthCodeActive = true
        }
        isSendError = isError
        sendErrorMessage = message

        // runOnUiThread runs the timer helpers at once on the UI thread and posts them from other
        // threads, so this refresh makes sure the flags set above reach the views either way.
        refresh()
    }

    /**
     * A null message with isError true shows the fallback string in refresh.
     */
    fun setVerifyError(isError: Boolean, message: String? = null) {
        isVerifyError = isError
        verifyErrorMessage = message

        refresh()
    }

    private fun onSend() {
        // The selected entry comes from phone_code_array and is sent as its text.
        val phoneCode = spinner?.selectedItem.toString()
        val phoneNumber = inputNewPhoneNumber?.text.toString()

        val value: Bundle = bundleOf(
            "phoneCode" to phoneCode,
            "phoneNumber" to phoneNumber
        )

        // Locking the inputs before the listener runs blocks repeated taps until the caller
        // reports back through setSendError.
        isInputNumberActive = false
        isSendActive = false
        isSendError = false
        refresh()

        // Posting delays the listener call until after this refresh has been applied.
        Handler(Looper.getMainLooper()).post {
            (listener as? OnVerifyIdentityListener)?.onSend(value)
        }
    }

    override fun finish() {
        // Cancelling stops ticks and onFinish from touching the views after the screen closes.
        countDownTimer?.cancel()
        super.finish()
    }

    override fun onActive() {
        val authCode = authCodeInput?.text.toString()

        val bundle: Bundle = bundleOf(
            "code" to authCode
        )

        // A new attempt clears any earlier verification error before the listener answers through
        // setVerifyError.
        isVerifyError = false
        refresh()

        Handler(Looper.getMainLooper()).post {
            listener?.onActive(bundle)
        }
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // Country calling code selector
        spinner = activity.findViewById<Spinner>(R.id.hive_device_management_phone_code_spinner).also {
            it.adapter = ArrayAdapter.createFromResource(
                activity, R.array.phone_code_array, R.layout.hive_device_management_a3_spinner_item
            )
            // The first calling code is chosen by default.
            it.setSelection(0)
        }

        // New phone number input
        inputNewPhoneNumber = activity.findViewById<EditText>(R.id.hive_device_management_button_input_1).also {
            it.addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    val isNotEmpty = s?.isNotBlank() ?: false
                    // The button follows the field only while number entry is active, so typing
                    // during a pending send does not re-enable it.
                    if (isInputNumberActive and (isSendActive != isNotEmpty)) {
                        isSendActive = isNotEmpty
                        refresh()
                    }
                }
            })
        }

        // Error message for sending the verification code
        errorMessage1 = activity.findViewById<TextView>(R.id.hive_device_management_error_message_1).also {
            it.isVisible = false
        }

        // Send verification code button
        send = activity.findViewById<TextView>(R.id.hive_device_management_send_verification_code_button).also {
            it.setTouchEffect { onSend() }
        }

        // Remaining time for the verification code
        timeLimit = activity.findViewById<TextView>(R.id.hive_device_management_time_limit).also {
            it.text = timeTick
        }

        // Verification code input
        authCodeInput = activity.findViewById<EditText>(R.id.hive_device_management_button_input_2).also {
            it.addTextChangedListener(object: TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    val isNotEmpty = s?.isNotBlank() ?: false
                    // refresh runs only when the blank or non-blank state changes, not on every
                    // keystroke.
                    if (isInputNotEmpty != isNotEmpty) {
                        isInputNotEmpty = isNotEmpty
                        refresh()
                    }
                }
            })
        }

        // Error message for verifying the code
        errorMessage2 = activity.findViewById<TextView>(R.id.hive_device_management_error_message_2).also {
            it.isVisible = false
        }

        // Verification code countdown
        if (countDownTimer == null) {
            // Counts down 180 seconds and ticks about once per second.
            countDownTimer = object: CountDownTimer(180 * 1000L, 1_000L) {
                override fun onTick(millisUntilFinished: Long) {
                    // Integer division: for 125400 ms, second is 125, minute is 2 and sec is 5,
                    // which gives "02:05".
                    val second = millisUntilFinished  / 1000
                    val minute = second / 60
                    val sec = second % 60

                    timeTick = "${if(minute > 9) minute else "0$minute"}:${if(sec > 9) sec else "0$sec"}"
                    this@A3_VerifyIdentityUi.launchActivity?.runOnUiThread {
                        timeLimit?.text = timeTick
                    }

                    // Sending is allowed again once less than 150 seconds remain
                    if (second < 150) {
                        isInputNumberActive = true
                        isSendActive = true
                    }

                    refresh()
                }

                override fun onFinish() {
                    launchActivity?.let { activity ->
                        activity.runOnUiThread {
                            // The expiry text is non-blank, so refresh keeps the time label
                            // visible.
                            timeTick = activity.getText(R.string.hive_device_management_122)
                                .toString()
                            timeLimit?.text = timeTick

                            authCodeInput?.setText("")
                            // Once expired, the code field stays disabled until a later successful
                            // send sets isInputAuthCodeActive again.
                            isInputAuthCodeActive = false

                            // setVerifyError shows the expiry message under the code field and
                            // refreshes the screen.
                            setVerifyError(true, activity.getText(R.string.hive_device_management_147)
                                .toString())
                        }
                    }
                }
            }
        }

        // Applies the starting flags to the newly bound views.
        refresh()
    }
}
