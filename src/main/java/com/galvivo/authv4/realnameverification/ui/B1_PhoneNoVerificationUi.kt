/*
 * Drives a phone-number check screen: the user types an 11-character number, requests an SMS,
 * types a 6-character code, gets it checked, ticks a consent box and then activates. All state is
 * held in private flags. Each handler changes the flags and calls refresh, which repaints the
 * whole view from them on the UI thread. User actions (onSendSms, onSendVerify, onActive) lock the
 * inputs and post to the listener on the main looper; results come back through setSmsError,
 * setVerifyError and setCompleteError. A three-minute CountDownTimer shows the remaining time and
 * reopens sending 30 seconds in. Because binding is lateinit and only assigned in
 * onSetContentView, that must run before anything touches the views.
 */
package com.galvivo.authv4.realnameverification.ui

import android.app.Activity
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.DrawableImageViewTarget
import com.galvivo.authv4.realnameverification.R
import com.galvivo.authv4.realnameverification.databinding.HiveRealNameVerificationB1PhoneNoVerificationBinding
import com.galvivo.authv4.realnameverification.ui.model.OnBaseButtonListener
import com.galvivo.authv4.realnameverification.ui.model.OnPhoneNoVerificationListener
import com.galvivo.core.Logger
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.effect.setVisibleEffect

class B1_PhoneNoVerificationUi(parentActivity: Activity) : A0_BaseRealNameVerificationUi(parentActivity) {
    private lateinit var binding : HiveRealNameVerificationB1PhoneNoVerificationBinding
    /**
     * Filled by onClose from the two text fields and written back in onCreate, then set to null so
     * each saved value is restored only once.
     */
    private var recentPhoneNo : String? = null
    private var recentCode : String? = null

    private var countDownTimer : CountDownTimer? = null
    /**
     * Holds the "mm:ss" text written by each timer tick. It is overwritten by string resources
     * when verified or expired; refresh hides the time label while it is blank.
     */
    private var timeTick : String = ""
    /**
     * Toggled by both the subtitle and the check button; refresh requires it, together with
     * isVerified, before isActive turns on.
     */
    private var isChecked : Boolean = false
    /**
     * Once set, refresh labels the send button with the resend string; none of the code here sets
     * it back to false.
     */
    private var isResend : Boolean = false
    private var isInputPhoneNoActive : Boolean = true
    /**
     * Despite the name, this is true only when the phone text is non-blank and exactly 11
     * characters long, as computed by the watcher in onCreate.
     */
    private var isInputPhoneNoNotEmpty : Boolean = false

    private var isInputVerifyCodeActive : Boolean = false
    /**
     * True only when the code text is non-blank and exactly 6 characters long.
     */
    private var isInputVerifyCodeNotEmpty : Boolean = false

    /**
     * These act as locks: a button is enabled only when its lock is open and its matching input
     * flag is true.
     */
    private var isSendActive : Boolean = true
    private var isVerifyActive : Boolean = false
    private var isLoading : Boolean = false
    private var isVerified : Boolean = false
    /**
     * Set once the countdown reaches 150 seconds left, or when it finishes. Reset by setTimerReset
     * and setTimerCancel. setVerifyError reads it to decide whether a failed code may reopen phone
     * entry.
     */
    private var over30sec : Boolean = false

    /**
     * Text for the label under the phone field; errorMessage2 is for the label under the code
     * field. A null or blank value hides the label.
     */
    private var errorMessage1 : String? = null
    private var errorMessage2 : String? = null

    /**
     * This is the usable entry point, because the base-typed show override below is empty. The
     * listener is later cast to OnPhoneNoVerificationListener for the SMS, verify and support
     * callbacks.
     */
    fun show(listener : OnPhoneNoVerificationListener?) { super.show(listener) }

    /**
     * When the screen is not showing, refresh only logs. Otherwise it posts a full repaint in
     * which theme attributes are resolved into colours and drawables on every call. If
     * launchActivity is null, nothing runs, and isActive is not updated either.
     */
    override fun refresh() {
        if (isShowing) {
            launchActivity?.runOnUiThread { with(binding) {
                // phone No
                hiveRealNameVerificationButtonInputPhoneNo.isEnabled = isInputPhoneNoActive
                if (isResend) hiveRealNameVerificationBtnResend.text = launchActivity!!.getString(R.string.hive_real_name_verification_388)
                // Example: 11 digits typed while the send lock is open enables the button in the
                // active colour. Any other length, or a locked send, greys it out and disables it.
                if (isInputPhoneNoNotEmpty && isSendActive) {
                    hiveRealNameVerificationBtnResend.isEnabled = true
                    hiveRealNameVerificationBtnResend.setTextColor(ContextCompat.getColor(launchActivity!!, TypedValue().run { launchActivity!!.theme.resolveAttribute(com.galvivo.ui.R.attr.btnPagesActive, this, true); resourceId }))
                } else {
                    hiveRealNameVerificationBtnResend.setTextColor(ContextCompat.getColor(launchActivity!!, TypedValue().run { launchActivity!!.theme.resolveAttribute(R.attr.hiveHintTextColor, this, true); resourceId }))
                    hiveRealNameVerificationBtnResend.isEnabled = false
                }
                if (!errorMessage1.isNullOrBlank()) with(hiveRealNameVerificationErrorMessage1) {
                    text = errorMessage1
                    visibility = View.VISIBLE
                } else with(hiveRealNameVerificationErrorMessage1) {
                    text = ""
                    visibility = View.GONE
                }

                // Verify send
                if (isVerified) {
                    // After verification, the countdown text is replaced by the completion string
                    // in the active colour. Until then, the countdown or expiry text uses the
                    // error colour.
                    timeTick = launchActivity!!.getString(R.string.hive_real_name_verification_385)
                    hiveRealNameVerificationTimeLimit.setTextColor(ContextCompat.getColor(launchActivity!!, TypedValue().run { launchActivity!!.theme.resolveAttribute(com.galvivo.ui.R.attr.btnPagesActive, this, true); resourceId }))
                }
                else hiveRealNameVerificationTimeLimit.setTextColor(ContextCompat.getColor(launchActivity!!, TypedValue().run { launchActivity!!.theme.resolveAttribute(R.attr.hiveFontColorErrorMessage, this, true); resourceId }))
                hiveRealNameVerificationTimeLimit.text = timeTick
                if (timeTick.isBlank()) hiveRealNameVerificationTimeLimit.visibility = View.GONE
                else hiveRealNameVerificationTimeLimit.visibility = View.VISIBLE

                // Verify
                hiveRealNameVerificationButtonInputVerificationCode.isEnabled = isInputVerifyCodeActive
                if (isInputVerifyCodeNotEmpty && isVerifyActive) {
                    hiveRealNameVerificationCodeVerifyButton.isEnabled = true
                    hiveRealNameVerificationCodeVerifyButton.background = ContextCompat.getDrawable(launchActivity!!, TypedValue().run { launchActivity!!.theme.resolveAttribute(R.attr.hiveRealNameVerificationButtonActive, this, true); resourceId })
                    hiveRealNameVerificationCodeVerifyButton.setTextColor(ContextCompat.getColor(launchActivity!!, TypedValue().run { launchActivity!!.theme.resolveAttribute(R.attr.hiveRealNameVerificationFontColorActive, this, true); resourceId }))
                } else {
                    hiveRealNameVerificationCodeVerifyButton.background = ContextCompat.getDrawable(launchActivity!!, TypedValue().run { launchActivity!!.theme.resolveAttribute(R.attr.hiveRealNameVerificationButtonInActive, this, true); resourceId })
                    hiveRealNameVerificationCodeVerifyButton.setTextColor(ContextCompat.getColor(launchActivity!!, TypedValue().run { launchActivity!!.theme.resolveAttribute(R.attr.hiveRealNameVerificationFontColorInActive, this, true); resourceId }))
                    hiveRealNameVerificationCodeVerifyButton.isEnabled = false
                }
                if (!errorMessage2.isNullOrBlank()) with(hiveRealNameVerificationErrorMessage2) {
                    text = errorMessage2
                    visibility = View.VISIBLE
                } else with(hiveRealNameVerificationErrorMessage2) {
                    text = ""
                    visibility = View.GONE
                }

                // check button
                if (isChecked) hiveRealNameVerificationBtnCheck.setImageDrawable(ContextCompat.getDrawable(launchActivity!!, TypedValue().run { launchActivity!!.theme.resolveAttribute(R.attr.hiveRealNameVerificationButtonCheckOn, this, true); resourceId }))
                else hiveRealNameVerificationBtnCheck.setImageDrawable(ContextCompat.getDrawable(launchActivity!!, TypedValue().run { launchActivity!!.theme.resolveAttribute(R.attr.hiveRealNameVerificationButtonCheckOff, this, true); resourceId }))

                // loading
                if (isLoading) {
                    hiveRealNameVerificationLoadingLayout.visibility = View.VISIBLE
                    hiveRealNameVerificationLoading.visibility = View.VISIBLE
                } else {
                    hiveRealNameVerificationLoading.visibility = View.GONE
                    hiveRealNameVerificationLoadingLayout.visibility = View.GONE
                }

            }
            // This runs inside the posted block after the view updates, so the base refresh sees
            // an isActive value that needs both the ticked box and a successful verification.
            isActive = isChecked && isVerified
            super.refresh()
        } }
        else Logger.d("[$tag] refresh, is not showing")
    }
    /**
     * Cancelling before starting restarts the countdown from the full 180 seconds. Clearing
     * over30sec lets the 150-second unlock fire again in the new cycle.
     */
    private fun setTimerReset() { launchActivity?.runOnUiThread {
        countDownTimer?.cancel()
        countDownTimer?.start()
        over30sec = false
    } }
    /**
     * Stops the countdown and blanks its text. Because this is posted before the repaint that a
     * caller then requests, the repaint sees the blank value.
     */
    private fun setTimerCancel() { launchActivity?.runOnUiThread {
        countDownTimer?.cancel()
        timeTick = ""
        over30sec = false
    } }
    /**
     * Handles the SMS request result. On success the timer restarts, and phone entry and send stay
     * locked until the timer's 30-second unlock. Code entry opens, its field is cleared and it
     * gets focus. On failure phone entry reopens with the resend label set.
     */
    fun setSmsError(isSuccess : Boolean, message : String, errorCode : Int) {
        if (isSuccess) {
            setTimerReset()
            isInputPhoneNoActive = false
            isSendActive = false
            errorMessage1 = null
            isInputVerifyCodeActive = true
            isVerifyActive = true
            refresh()
            launchActivity?.runOnUiThread {
                with(binding) {
                    hiveRealNameVerificationButtonInputVerificationCode.setText("")
                    hiveRealNameVerificationButtonInputVerificationCode.requestFocus()
                }
            }
        } else {
            isInputPhoneNoActive = true
            isSendActive = true
            isResend = true
            // A blank message falls back to a resource string whose %s is replaced by the code's
            // digits, e.g. errorCode 500 gives "500". If launchActivity is null the result is
            // null, and refresh hides the label.
            errorMessage1 = message.ifBlank { launchActivity?.getString(R.string.hive_real_name_verification_393)?.replace("%s", errorCode.toString()) }
            isInputVerifyCodeActive = true
            isVerifyActive = true
            refresh()
        }

    }
    /**
     * Handles the code check result. Success stops the timer, locks code entry, reopens phone
     * entry for a new number and sets isVerified. Failure reopens code entry and shows
     * errorMessage2.
     */
    fun setVerifyError(isSuccess : Boolean, message : String, errorCode : Int) {
        if (isSuccess) {
            setTimerCancel()
            isInputPhoneNoActive = true
            isSendActive = true
            isResend = true
            errorMessage1 = null
            isInputVerifyCodeActive = false
            isVerifyActive = false
            errorMessage2 = null
            isVerified = true
            launchActivity?.runOnUiThread { binding.hiveRealNameVerificationActiveButton.requestFocus() }
        }
        else {
            // Phone entry and send reopen only after the 30-second mark, so a wrong code entered
            // early cannot bring forward a new SMS request.
            if(over30sec) {
                isInputPhoneNoActive = true
                isSendActive = true
            }
            isInputVerifyCodeActive = true
            isVerifyActive = true
            errorMessage2 = message.ifBlank { launchActivity?.getString(R.string.hive_real_name_verification_393)?.replace("%s", errorCode.toString()) }
        }
        refresh()
    }
    /**
     * Handles the result of the activation that onActive started. The loading overlay is cleared
     * in every case. On failure phone entry reopens and code entry stays locked. isVerified is
     * left as it was, so activation can stay available.
     */
    fun setCompleteError(isSuccess: Boolean, message: String, errorCode: Int) {
        // init
        isLoading = false
        if (!isSuccess) {
            isInputPhoneNoActive = true
            isSendActive = true
            isInputVerifyCodeActive = false
            isVerifyActive = false
            errorMessage2 = message.ifBlank { launchActivity?.getString(R.string.hive_real_name_verification_393)?.replace("%s", errorCode.toString()) }
        }
        refresh()
    }

    /**
     * This override is empty, so showing the screen through the base type does nothing.
     */
    @Deprecated(message = "Override function", replaceWith = ReplaceWith("show(listener: OnNameAuthenticationListener?)" ))
    override fun show(listener: OnBaseButtonListener?) {}

    /**
     * Posting to the main looper delays the callback until the current click handling returns.
     * Nothing happens if the listener is not an OnPhoneNoVerificationListener.
     */
    private fun onContactCustomerSupport() { Handler(Looper.getMainLooper()).post {
        (listener as? OnPhoneNoVerificationListener)?.onContactCustomerSupport()
    } }
    /**
     * Locks every input while the SMS request runs, and clears isVerified so a new number needs a
     * new check. Only setSmsError unlocks them again. The number is read before the repaint is
     * posted.
     */
    private fun onSendSms() {
        isInputPhoneNoActive = false
        isSendActive = false
        errorMessage1 = null
        isInputVerifyCodeActive = false
        isVerifyActive = false
        errorMessage2 = null
        isVerified = false
        val phoneNo = binding.hiveRealNameVerificationButtonInputPhoneNo.text.toString()
        refresh()
        Handler(Looper.getMainLooper()).post {
            (listener as? OnPhoneNoVerificationListener)?.onSendSms(phoneNo)
        }
    }
    /**
     * Same locking pattern as onSendVerify's SMS counterpart, but errorMessage1 is kept.
     * setVerifyError unlocks the inputs.
     */
    private fun onSendVerify() {
        isInputPhoneNoActive = false
        isSendActive = false
        isInputVerifyCodeActive = false
        isVerifyActive = false
        errorMessage2 = null
        isVerified = false
        val code = binding.hiveRealNameVerificationButtonInputVerificationCode.text.toString()
        refresh()
        Handler(Looper.getMainLooper()).post {
            (listener as? OnPhoneNoVerificationListener)?.onSendVerify(code)
        }
    }

    /**
     * Shows the loading overlay and locks both inputs until setCompleteError arrives. The listener
     * receives null.
     */
    override fun onActive() {
        isLoading = true
        isInputPhoneNoActive = false
        isSendActive = false
        isInputVerifyCodeActive = false
        isVerifyActive = false
        errorMessage2 = null
        refresh()
        Handler(Looper.getMainLooper()).post {
            listener?.onActive(null)
        }
    }

    /**
     * Saves the typed texts before closing so the next onCreate on this object can put them back.
     */
    override fun onClose() {
        recentPhoneNo = binding.hiveRealNameVerificationButtonInputPhoneNo.text.toString()
        recentCode = binding.hiveRealNameVerificationButtonInputVerificationCode.text.toString()
        super.onClose()
    }

    /**
     * layoutResId is ignored; the view always comes from the generated binding, which every other
     * view access depends on.
     */
    override fun onSetContentView(activity : Activity, layoutResId : Int?) {
        binding = HiveRealNameVerificationB1PhoneNoVerificationBinding.inflate(activity.layoutInflater)
        activity.setContentView(binding.root)
    }
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        binding.hiveRealNameVerificationContactCustomerSupport.setVisibleEffect(1f, 0.8f) {
            Logger.d("[RealNameVerification] $tag - customerSupport")
            onContactCustomerSupport()
        }

        with(binding.hiveRealNameVerificationButtonInputPhoneNo) {
            // The saved text is set before the watcher is attached, so restoring it does not fire
            // the watcher, and isInputPhoneNoNotEmpty keeps its earlier value.
            this@B1_PhoneNoVerificationUi.recentPhoneNo?.run {
                setText(this)
                this@B1_PhoneNoVerificationUi.recentPhoneNo = null
            }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
                override fun afterTextChanged(s: Editable?) {
                    // Example: an 11-character entry gives true, while a 10-character or blank
                    // entry gives false.
                    val isNotEmpty = s?.run { (!this.isBlank() && (this.length == 11)) } ?: false

                    // Repaints only when the result changes, not on every keystroke.
                    if (this@B1_PhoneNoVerificationUi.isInputPhoneNoNotEmpty != isNotEmpty) {
                        this@B1_PhoneNoVerificationUi.isInputPhoneNoNotEmpty = isNotEmpty
                        this@B1_PhoneNoVerificationUi.refresh()
                    }
                }
            })
            setOnEditorActionListener { _, _, _ ->
                Logger.d("[RealNameVerification] $tag - onSendSms by Editor Action")
                // The keyboard action sends only when refresh has enabled the button, so it keeps
                // the same length and lock rules. Returning true consumes the action.
                if (binding.hiveRealNameVerificationBtnResend.isEnabled) onSendSms()
                true
            }
        }
        binding.hiveRealNameVerificationBtnResend.setVisibleEffect(1f, 0.8f) {
            Logger.d("[RealNameVerification] $tag - onSendSms")
            onSendSms()
        }
        binding.hiveRealNameVerificationErrorMessage1.visibility = View.GONE

        with(binding.hiveRealNameVerificationButtonInputVerificationCode) {
            this@B1_PhoneNoVerificationUi.recentCode?.run {
                setText(this)
                this@B1_PhoneNoVerificationUi.recentCode = null
            }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
                override fun afterTextChanged(s: Editable?) {
                    // Example: a 6-character code gives true; 5 or 7 characters give false.
                    val isNotEmpty = s?.run { (!this.isBlank() && (this.length == 6)) } ?: false

                    // As with the phone field, refresh runs only when the flag flips.
                    if (this@B1_PhoneNoVerificationUi.isInputVerifyCodeNotEmpty != isNotEmpty) {
                        this@B1_PhoneNoVerificationUi.isInputVerifyCodeNotEmpty = isNotEmpty
                        this@B1_PhoneNoVerificationUi.refresh()
                    }
                }
            })
            setOnEditorActionListener { _, _, _ ->
                Logger.d("[RealNameVerification] $tag - onSendVerify by Editor Action")
                // Like the phone field, the keyboard action follows the enabled state that refresh
                // set on the verify button.
                if (binding.hiveRealNameVerificationCodeVerifyButton.isEnabled) onSendVerify()
                true
            }
        }
        binding.hiveRealNameVerificationCodeVerifyButton.setTouchEffect {
            Logger.d("[RealNameVerification] $tag - onSendVerify")
            onSendVerify()
        }
        binding.hiveRealNameVerificationErrorMessage2.visibility = View.GONE

        // The subtitle and the check button both flip the same flag, so tapping either one toggles
        // the consent state.
        binding.hiveRealNameVerificationSubTitle.setOnClickListener {
            Logger.d("[RealNameVerification] $tag - checkButton()")
            isChecked = !isChecked
            refresh()
        }
        binding.hiveRealNameVerificationBtnCheck.setTouchEffect {
            Logger.d("[RealNameVerification] $tag - checkButton()")
            isChecked = !isChecked
            refresh()
        }

        // loading
        binding.hiveRealNameVerificationLoading.visibility = View.GONE
        binding.hiveRealNameVerificationLoadingLayout.visibility = View.GONE
        // loading gif
        Glide.with(activity).load(R.drawable.hive_gif_loading).into(DrawableImageViewTarget(binding.hiveRealNameVerificationLoading));

        // The timer is created only once, so later onCreate calls on this object reuse it. It runs
        // for 3 * 60 * 1000 = 180000 ms and ticks every 1000 ms.
        if (countDownTimer == null) countDownTimer = object : CountDownTimer(3 * 60 * 1000L, 1000L) {
            override fun onTick(millisUntilFinished : Long) {
                // Example: 125400 ms left gives 125 s, so minute 2 and second 5, shown as "02:05".
                var timeLeft = millisUntilFinished / 1000
                val minute = timeLeft / 60
                val second = timeLeft % 60
                timeTick = "${ if (minute > 9) minute.toString() else "0$minute" }:${ if(second > 9) second.toString() else "0$second" }"
                // after 30 seconds, sending the SMS again is allowed
                if (timeLeft <= 150L && !this@B1_PhoneNoVerificationUi.over30sec) {
                    // 150 seconds left is 30 seconds into the 180-second count. The over30sec
                    // guard makes this unlock run once per cycle, while every tick still repaints.
                    this@B1_PhoneNoVerificationUi.isInputPhoneNoActive = true
                    this@B1_PhoneNoVerificationUi.isSendActive = true
                    this@B1_PhoneNoVerificationUi.isResend = true
                    this@B1_PhoneNoVerificationUi.over30sec = true
                }
                this@B1_PhoneNoVerificationUi.refresh()
            }
            override fun onFinish() {
                // On expiry the code field is cleared, which flips isInputVerifyCodeNotEmpty
                // through the watcher and disables the verify button. Code entry is also locked,
                // and over30sec leaves phone entry open to failed checks.
                timeTick = launchActivity?.getText(R.string.hive_real_name_verification_394).toString()
                over30sec = true
                launchActivity?.runOnUiThread {
                    binding.hiveRealNameVerificationButtonInputVerificationCode.setText("")
                }
                isInputVerifyCodeActive = false
                refresh()
            }
        }
        // The first paint comes from the current flag values, which include any left over from an
        // earlier show on this object.
        refresh()
    }
}
