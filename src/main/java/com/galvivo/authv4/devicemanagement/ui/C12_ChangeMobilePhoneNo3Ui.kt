/*
 * Runs a popup where the user enters a new mobile phone number, asks for a verification code and
 * then submits that code. onSend hands the country code and number to the listener and locks
 * number entry. The caller then reports the result through setSendError. Success starts a
 * 180-second countdown and enables the code field; failure stops the timer and reopens number
 * entry. All view state comes from the private flags, and refresh is the single place that applies
 * them on the UI thread. Submitting (onActive) becomes possible only when a code is typed and the
 * check box is on.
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
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.galvivo.authv4.devicemanagement.R
import com.galvivo.authv4.devicemanagement.ui.model.OnBaseButtonListener
import com.galvivo.authv4.devicemanagement.ui.model.OnChangeMobilePhoneNo3Listener
import com.galvivo.core.Logger
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.effect.setVisibleEffect

import kotlin.ReplaceWith

//  * 변경할 휴대전화번호 입력 및 인증번호 확인 Popup
internal class C12_ChangeMobilePhoneNo3Ui(
    parentActivity: Activity,
    private val hiddenPhoneNumberText: String,
): A0_BaseDeviceManagementUi(parentActivity, R.layout.hive_device_management_c12_change_mobile_phone_no_3) {

    //  * UI - <TextView id=hive_device_management_error_message_1, visibility=gone/>
    private var errorMessage1: TextView? = null

    //  * UI - <TextView id=hive_device_management_error_message_2, visibility=gone/>
    private var errorMessage2: TextView? = null

    //  * UI - <AppCompatImageView id=hive_device_management_btn_check/>
    private var checkButton: AppCompatImageView? = null

    //  * UI - <AppCompatImageView id=hive_device_management_btn_more/>
    private var moreButton: AppCompatImageView? = null

    //  * UI - <TextView id=hive_device_management_non_editable/>
    private var hiddenPhoneNumber: TextView? = null

    //  * UI - <Spinner id=hive_device_management_phone_code_spinner/>
    private var spinner: Spinner? = null

    //  * UI - <EditText id=hive_device_management_button_input_1/>
    private var inputNewPhoneNumber: EditText? = null

    //  * UI - <TextView id=hive_device_management_time_limit/>
    private var timeLimit: TextView? = null

    //  * UI - <EditText id=hive_device_management_button_input_2/>
    private var authCodeInput: EditText? = null

    //  * UI - <ConstraintLayout id=hive_device_management_check_layout/>
    private var checkLayout: ConstraintLayout? = null

    //  * UI - <TextView id=hive_device_management_sub_title/>
    private var checkText: TextView? = null

    //  * UI - <TextView id=hive_device_management_send_verification_code_button/>
    private var send: TextView? = null

    //  * Input - 휴대전화번호
    private var isInputNumberActive = true

    //  * Input - 인증코드
    private var isInputAuthCodeActive = false

    //  * Check 동의 여부
    internal var isChecked = false

    //  * 발송 버튼 활성 여부
    private var isSendActive = false

    //  * 발송 에러 여부
    private var isSendError = false

    //  * 발송 에러 메시지
    private var sendErrorMessage: String? = null

    //  * 변경/취소 에러 여부
    private var isChangeError = false

    //  * 변경/취소 에러 메시지
    private var changeErrorMessage: String? = null

    //  * 인증코드 입력값 존재 여부
    private var isInputNotEmpty = false

    //  * 타이머 시간
    private var timeTick: String = ""

    //  * 타이머
    private var countDownTimer: CountDownTimer? = null

    /**
     * Binds every view, wires the watchers and touch handlers, and builds the countdown object
     * without starting it. The countdown is started only by setTimerReset, after a successful
     * send. The final refresh acts only if the popup is already showing.
     */
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        //  * 대표 번호
        hiddenPhoneNumber = activity.findViewById<View>(R.id.hive_device_management_non_editable) as TextView
        // Shows the masked number passed to the constructor in a non-editable field.
        hiddenPhoneNumber?.text = hiddenPhoneNumberText

        // Spinner 초기화
        spinner = activity.findViewById<View>(R.id.hive_device_management_phone_code_spinner) as Spinner
        spinner?.adapter = ArrayAdapter.createFromResource(
            activity, R.array.phone_code_array, R.layout.hive_device_management_a3_spinner_item)
        // The first entry of phone_code_array is preselected; onSend later sends the text of the
        // selected entry as "phoneCode".
        spinner?.setSelection(0)

        //  * 휴대전화번호
        inputNewPhoneNumber = activity.findViewById<View>(R.id.hive_device_management_button_input_1) as EditText
        inputNewPhoneNumber?.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val isChange = !s.isNullOrBlank()
                // Changes isSendActive only while number entry is enabled and only when the field
                // switches between blank and non-blank, so refresh runs once per switch rather
                // than on every keystroke. For example, typing "0" then "01" refreshes only after
                // the "0". Whitespace-only input counts as empty.
                if(isInputNumberActive && isSendActive != isChange) {
                    isSendActive = isChange
                    refresh()
                }
            }
        })

        //  * ERROR 1 (Hidden)
        errorMessage1 = activity.findViewById<View>(R.id.hive_device_management_error_message_1) as TextView
        errorMessage1?.visibility = View.GONE

        //  * 인증번호 발송 버튼
        send = activity.findViewById<View>(R.id.hive_device_management_send_verification_code_button) as TextView
        send?.setTouchEffect {
            onSend()
        }

        //  * 타이머
        timeLimit = activity.findViewById<View>(R.id.hive_device_management_time_limit) as TextView
        timeLimit?.text = timeTick

        //  * 인증코드
        authCodeInput = activity.findViewById<View>(R.id.hive_device_management_button_input_2) as EditText
        authCodeInput?.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val isChange = !s.isNullOrBlank()
                // Uses the same rule as the number field: only a blank/non-blank switch updates
                // isInputNotEmpty, which feeds isActive in refresh.
                if(isInputNotEmpty != isChange) {
                    isInputNotEmpty = isChange
                    refresh()
                }
            }
        })

        //  * ERROR 2
        errorMessage2 = activity.findViewById<View>(R.id.hive_device_management_error_message_2) as TextView
        errorMessage2?.visibility = View.GONE

        //  * Check - View > Touch > Checkbox
        checkLayout = activity.findViewById<View>(R.id.hive_device_management_check_layout) as ConstraintLayout
        // The layout, the check icon and the subtitle each toggle the same isChecked flag, and
        // refresh redraws the icon from that flag.
        checkLayout?.setOnClickListener {
            Logger.d("[DeviceManagement] ${it.tag} - checkButton()")

            isChecked = !isChecked

            refresh()
        }

        checkButton = activity.findViewById<View>(R.id.hive_device_management_btn_check) as AppCompatImageView
        checkButton?.setTouchEffect {
            isChecked = !isChecked
            refresh()
        }
        checkText = activity.findViewById<View>(R.id.hive_device_management_sub_title) as TextView
        checkText?.setVisibleEffect(1.0f, 0.8f) {
            isChecked = !isChecked
            refresh()
        }

        //  * Button > Touch > More Again
        moreButton = activity.findViewById<View>(R.id.hive_device_management_btn_more) as AppCompatImageView
        moreButton?.setTouchEffect {
            onMore()
        }

        // Creates the timer only once, with 180 seconds in 1-second steps, so a repeated onCreate
        // keeps the existing instance.
        if(countDownTimer == null) {
            //  * 타이머
            countDownTimer = object: CountDownTimer(180 * 1000L, 1000L) {
                // Turns the remaining milliseconds into a zero-padded MM:ss label. For example,
                // 149500 ms gives tik 149, m 2 and s 29, which shows as "02:29".
                override fun onTick(tick: Long) {
                    //  * 초 단위로 계산
                    val tik = tick / 1000
                    //  * 분 구함 (몫)
                    val m = tik / 60
                    //  * 초 구함 (나머지)
                    val s = tik % 60
                    //  * 포맷 MM:ss
                    timeTick = "${if(m > 9) m else "0${m}"}:${if(s > 9) s else "0${s}"}"

                    //  * UI 스레드에서 View 갱신
                    launchActivity?.runOnUiThread {
                        timeLimit?.text = timeTick
                    }

                    //  * 남은 시간이 2:30 미만이면 인증번호 재발송 시도 가능
                    if(tik < 150) {
                        // Once fewer than 150 seconds remain, 30 seconds after a send, number
                        // entry and the send button turn back on so the user can request another
                        // code. The code field stays enabled meanwhile.
                        isInputNumberActive = true
                        isSendActive = true
                    }

                    // Refreshes on every tick, which also repaints timeLimit and applies any
                    // re-enabled send state.
                    refresh()
                }

                // When the countdown runs out, the label shows string 122 and the code field is
                // cleared and locked. A change error with string 147 is also shown. Because
                // timeTick is no longer blank, the label stays visible. Clearing the code fires
                // its watcher, so isInputNotEmpty turns false and isActive follows.
                override fun onFinish() {
                    //  * UI 스레드에서 View 갱신
                    launchActivity?.let {
                        it.runOnUiThread {
                            timeTick = it.getText(R.string.hive_device_management_122).toString()
                            timeLimit?.text = timeTick
                            authCodeInput?.setText("")
                            isInputAuthCodeActive = false
                            setChangeError(true, it.getText(R.string.hive_device_management_147).toString())
                        }
                    }
                }
            }
        }

        refresh()
    }

    //  * [Base] 공개 기능 함수
    fun show(listener: OnChangeMobilePhoneNo3Listener?) {
        // Passes the typed listener to the base show; onSend and onMore cast it back to
        // OnChangeMobilePhoneNo3Listener.
        super.show(listener as OnBaseButtonListener?)
    }

    /**
     * Packs the entered code under "code" and clears any earlier change error before refreshing.
     * The listener call is posted to the main looper, so it runs after the current handler
     * returns.
     */
    override fun onActive() {
        //  * 인증 코드
        val code = authCodeInput?.text.toString()

        val bundle = Bundle().apply {
            putString("code", code)
        }

        isChangeError = false

        refresh()

        //  * [Handler] Main
        Handler(Looper.getMainLooper()).post {
            //  * 대행사 리스너
            listener?.onActive(bundle)
        }
    }

    /**
     * Does nothing but log while the popup is not showing. Every view write happens inside
     * runOnUiThread, so timer ticks, watchers and callers can all call this method.
     */
    override fun refresh() {
        if(isShowing) {
            val activity = launchActivity

            activity?.runOnUiThread {
                spinner?.isEnabled = isInputNumberActive
                inputNewPhoneNumber?.isEnabled = isInputNumberActive

                //  * 인증번호 발송버튼 on/off
                if(isSendActive) {
                    send?.isEnabled = true
                    // Each style is resolved from a theme attribute to a resource id on every
                    // refresh, so a theme change is picked up on the next call.
                    send?.background = ContextCompat.getDrawable(activity,
                        TypedValue().run {
                            activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonActive, this, true)
                            resourceId
                        })
                    send?.setTextColor(ContextCompat.getColor(activity,
                        TypedValue().run {
                            activity.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorActive, this, true)
                            resourceId
                        }
                    ))
                } else {
                    send?.background = ContextCompat.getDrawable(activity,
                        TypedValue().run {
                            activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonInActive, this, true)
                            resourceId
                        })
                    send?.setTextColor(ContextCompat.getColor(activity,
                        TypedValue().run {
                            activity.theme.resolveAttribute(R.attr.hiveDeviceManagementFontColorInActive, this, true)
                            resourceId
                        }
                    ))
                    // The send button is disabled after it gets the inactive style, so taps are
                    // ignored until isSendActive turns true again.
                    send?.isEnabled = false
                }

                if(isSendError) {
                    // If no message was supplied, string 130 is shown instead.
                    errorMessage1?.text = if(sendErrorMessage != null) sendErrorMessage else launchActivity?.getString(R.string.hive_device_management_130)
                    errorMessage1?.visibility = View.VISIBLE
                } else {
                    errorMessage1?.visibility = View.GONE
                }

                // The label is hidden while timeTick is blank, which is the state before any send
                // and after setTimerCancel.
                timeLimit?.text = timeTick

                //  * 타이머 시간이 비어 있으면 View 숨김
                if(timeTick.isBlank()) timeLimit?.visibility = View.GONE
                else timeLimit?.visibility = View.VISIBLE

                // The code field is editable only from a successful send until the countdown
                // finishes.
                authCodeInput?.isEnabled = isInputAuthCodeActive

                if(isChangeError) {
                    errorMessage2?.text = if(changeErrorMessage != null) changeErrorMessage else launchActivity?.getString(R.string.hive_device_management_130)
                    errorMessage2?.visibility = View.VISIBLE
                } else {
                    errorMessage2?.visibility = View.GONE
                }

                //  * Logic
                //  * check-on > check on 변경 버튼 활성, 그외 모두 비활성
                if(isChecked) {
                    checkButton?.setImageDrawable(ContextCompat.getDrawable(activity,
                        TypedValue().run {
                            activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonCheckOn, this, true)
                            resourceId
                        })
                    )
                } else {
                    checkButton?.setImageDrawable(ContextCompat.getDrawable(activity,
                        TypedValue().run {
                            activity.theme.resolveAttribute(R.attr.hiveDeviceManagementButtonCheckOff, this, true)
                            resourceId
                        })
                    )
                }

                //  * [Super - Update]
                isActive = isInputNotEmpty && isChecked
                // Sets isActive before calling the base refresh so the base sees the new value.
                // Both a non-empty code and a checked box are needed; for example, a typed code
                // with the box unchecked keeps it false.
                super.refresh()
            }
        } else {
            Logger.d("[$tag] refresh, is not showing")
        }
    }

    /**
     * Cancelling before starting restarts the countdown from a full 180 seconds. The old code and
     * change error are cleared for the new code.
     */
    private fun setTimerReset() {
        launchActivity?.runOnUiThread {
            countDownTimer?.cancel()
            countDownTimer?.start()
            timeLimit?.visibility = View.VISIBLE
            authCodeInput?.setText("")

            isChangeError = false
            refresh()
        }
    }

    /**
     * Stops the countdown and blanks timeTick, so refresh keeps the label hidden.
     */
    private fun setTimerCancel() {
        launchActivity?.runOnUiThread {
            countDownTimer?.cancel()
            timeTick = ""
            timeLimit?.visibility = View.GONE

            refresh()
        }
    }

    /**
     * Takes the result of a send request. When called on the UI thread, the timer helpers run at
     * once and refresh with the old flags. The refresh at the end then applies the new flags.
     */
    fun setSendError(isError: Boolean, message: String? = null) {
        //  * 발송 실패 시 다시 발송할 수 있게 설정
        if(isError) {
            //  * 타이머 중단
            setTimerCancel()

            //  * 전화번호 입력 모드
            isInputNumberActive = true

            //  * 발송 가능 활성
            isSendActive = true

        } else {
            //  * 타이머 재시작
            setTimerReset()

            //  * 전화번호 입력 모드 중단
            isInputNumberActive = false

            //  * 발송 불가
            isSendActive = false

            //  * 인증번호 입력 시도 가능
            isInputAuthCodeActive = true
        }

        // Stores the error state after the branch so the final refresh shows or hides
        // errorMessage1 to match it.
        isSendError = isError
        sendErrorMessage = message
        refresh()
    }

    /**
     * Shows or hides errorMessage2; a null message falls back to string 130 in refresh.
     */
    fun setChangeError(isError: Boolean, message: String? = null) {
        isChangeError = isError
        changeErrorMessage = message
        refresh()
    }

    /**
     * Reads the selected country code and the typed number as text. It then locks number entry and
     * send, and clears any earlier send error. These stay locked until setSendError is called or
     * the running timer drops below 150 seconds.
     */
    internal fun onSend() {
        // 선택한 phone code 가져오기
        val selectedCode = spinner?.selectedItem.toString()

        // EditText에 입력한 phone number 가져오기
        val enteredNumber = inputNewPhoneNumber?.text.toString()


        //  * Params
        val bundle = Bundle().apply {
            //  * 전화번호 국가코드
            putString("phoneCode", selectedCode)

            //  * 입력하는 전화번호
            putString("phoneNumber", enteredNumber)
        }


        //  * 입력 모드 중지
        isInputNumberActive = false
        isSendActive = false
        isSendError = false

        // Refreshes before the listener is posted, so the locked state is on screen before the
        // request goes out.
        refresh()

        //  * [Handler] Main
        Handler(Looper.getMainLooper()).post {
            //  * 대행사 리스너
            (listener as? OnChangeMobilePhoneNo3Listener)?.onSend(bundle)
        }
    }

    /**
     * The safe cast makes this a no-op when the listener is not an OnChangeMobilePhoneNo3Listener.
     */
    internal fun onMore() {
        (listener as? OnChangeMobilePhoneNo3Listener)?.onMore()
    }

    /**
     * Cancels the countdown before the base finish so no tick or finish callback touches views
     * after closing.
     */
    override fun finish() {
        countDownTimer?.cancel()
        super.finish()
    }

    /**
     * Overrides the untyped show as a no-op, so only the typed show above opens the popup.
     */
    @Deprecated("Override function", ReplaceWith("show(listener: OnChangeMobilePhoneNo3Listener?)"))
    override fun show(listener: OnBaseButtonListener?) {
        //  SKIP
    }

}
