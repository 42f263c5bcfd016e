/*
 * Shows a maintenance or blacklist notice as a popup, built from a model kept in a ViewModel
 * scoped to the hosting activity. The init block obtains that ViewModel and has
 * setMaintenanceDialog fill in the message, countdown, dialog type, buttons and listeners on an
 * AuthMaintenancePopupDialog builder. Button clicks, the cancel listener and the countdown only
 * record an action type and url in two mutable fields. The dismiss listener then reads those
 * fields and passes them to executeButtonAction, which opens the url, notifies the caller's
 * listener or finishes the app. onConfigurationChanged clears the dismiss listener before
 * dismissing, so a rebuild does not run the recorded action.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.startActivityCatching
import com.galvivo.base.LoggerImpl
import com.galvivo.helper.HivePopupDialog

/**
 * If the activity is not an AppCompatActivity, the cast in init throws and the error is only
 * logged, leaving maintenanceDialog uninitialized; show and dismiss check for this before touching
 * it.
 */
internal class MaintenanceDialog(activity: Activity, maintenanceModel: MaintenanceModel, private val listener: OnDismissListener ) {

    /**
     * PopupDialog
     */
    private lateinit var maintenanceDialog: AuthMaintenancePopupDialog
    /**
     * 버튼으로 이동시킬 url 정보
     */
    private var url: String? = null
    /**
     * 버튼액션 타입
     */
    private var buttonActionType: MaintenanceActionType = MaintenanceActionType.DONE
    /**
     * ViewModel
     */
    private lateinit var maintenanceViewModel: MaintenanceViewModel

    /**
     * MaintenanceModel 클래스
     *
     * @property title 다이얼로그 타이틀
     * @property message 메세지
     * @property htmlMessage 블랙리스트일 때 message 대신 표기할 메세지
     * @property button 버튼 텍스트
     * @property action 버튼 액션 타입([MaintenanceActionType])
     * @property url 액션 버튼을 눌렀을때 실행할 uri
     * @property remainingTime 남은시간
     * @property customerButton 고객센터 버튼 텍스트
     * @property customerLink 고객센터 버튼을 눌렀을때 실행할 uri
     * @property startDate 시작 일시
     * @property endDate 종료 일시
     * @property exButtons 확장버튼. not empty일경우, 기존 버튼 정보는 무시함.
     * @property dialogType 다이얼로그 타입(default, blacklist)
     */
    class MaintenanceModel(
        val title: String,
        val message: String,
        val htmlMessage: String? = null,
        val button: String,
        val action: MaintenanceActionType,
        val url: String,
        val remainingTime: Int,
        val customerButton: String = "",
        val customerLink: String = "",
        val startDate: String = "",
        val endDate: String = "",
        val exButtons: MutableList<MaintenanceExtraButton>? = null,
        val dialogType: MaintenanceDialogType = MaintenanceDialogType.UNDEFINED,
        )

    /**
     * MaintenanceExtraButton 클래스
     * MaintenanceModel에 있는 액션버튼과는 다른 클래스임!!
     * @property action 버튼 액션 타입([MaintenanceActionType])
     * @property url 액션 버튼을 눌렀을때 실행할 uri
     * @property button 버튼에 넣을 텍스트
     */
    class MaintenanceExtraButton( var action: MaintenanceActionType?, var url: String, var button: String)

    /**
     * onDismiss 이벤트시, 버튼 액션에 대한 정보를 포함하는 콜백 리스너
     */
    interface OnDismissListener : DialogInterface.OnDismissListener {
        /**
         * Receives the action that ended the dialog for TIMEOVER, OPEN_URL and EXIT (UNDEFINED is
         * reported as EXIT), while DONE goes through the plain onDismiss instead.
         */
        fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceActionType)
    }

    /**
     * MaintenanceActionType 액션버튼 타입(ActionType 받아서 처리)
     */
    enum class MaintenanceActionType(val value: Int) {
        /**
         * The numeric values also act as priorities in the cancel listener, where a larger value
         * wins: TIMEOVER 0 < OPEN_URL 1 < EXIT 2 < DONE 3.
         */
        UNDEFINED(-1),
        TIMEOVER(0),
        OPEN_URL(1),
        EXIT(2),
        DONE(3);

        companion object {

            /**
             * Maps 0 to 3 onto their constants; any other int, including -1, yields null, so
             * UNDEFINED is never returned (findValue(5) gives null).
             */
            fun findValue(value: Int) = when (value) {
                0 -> TIMEOVER
                1 -> OPEN_URL
                2 -> EXIT
                3 -> DONE
                else -> null
            }
        }

        /**
         * Decimal form of value, e.g. EXIT gives "2".
         */
        fun getStringValue() = value.toString()
    }

    enum class MaintenanceDialogType(val value: Int) {
        UNDEFINED(-1),
        DEFAULT(0),
        BLACKLIST(1);

        companion object {

            /**
             * Only 0 and 1 map to a type; -1 and every other int give null rather than UNDEFINED.
             */
            fun findValue(value: Int) = when (value) {
                0 -> DEFAULT
                1 -> BLACKLIST
                else -> null
            }
        }

        fun getStringValue() = value.toString()
    }

    /**
     * ViewModelProvider uses the factory only when the activity's store has no
     * MaintenanceViewModel yet, so an existing one and its original model are reused, including
     * after a configuration change.
     */
    init {
        runCatching {
            val factory = MaintenanceViewModel.Factory(maintenanceModel)
            maintenanceViewModel = ViewModelProvider(activity as AppCompatActivity, factory)
                    .get(MaintenanceViewModel::class.java)

            setMaintenanceDialog(activity, listener)
        }.onFailure {
            LoggerImpl.w("[MaintenanceDialog] init exception: ${it.message}")
        }
    }

    /**
     * 내부 Dialog 생성하고 셋팅을 담당
     */
    private fun setMaintenanceDialog(activity: Activity, onDismissListener: OnDismissListener) {
        // The model is read from the ViewModel rather than the constructor argument, so a rebuild
        // uses the model that survived in the activity's store.
        val maintenanceModel = maintenanceViewModel.maintenanceModel
        // Resetting both fields from the model means a rebuilt dialog starts without any choice
        // recorded by the previous instance.
        buttonActionType = maintenanceModel.action
        url = maintenanceModel.url

        val builder = AuthMaintenancePopupDialog.Builder(activity)

        // ===============================
        // setMainMessage
        // ===============================
        val strBuilder = StringBuffer().let {
            // With startDate "A", endDate "B" and message "M", the text is "A - B\n\nM"; if either
            // date is blank, only "M" is used. The let returns the buffer, because append returns
            // its receiver.
            if(maintenanceModel.startDate.isNotBlank() && maintenanceModel.endDate.isNotBlank()) {
                it.append(maintenanceModel.startDate)
                it.append(" - ")
                it.append(maintenanceModel.endDate)
                it.append("\n\n")
                it.append(maintenanceModel.message)
            } else {
                it.append(maintenanceModel.message)
            }
        }
        builder.setTitle(maintenanceModel.title)
        builder.setMessage(strBuilder.toString())

        // ===============================
        // setTimer
        // * 블랙리스트 제외
        // ===============================
        maintenanceViewModel.getRemainingTime().value?.run {
            // A countdown is shown only for a positive remaining time on a non-blacklist dialog;
            // zero, null or blacklist gives no timer.
            if (this > 0 && maintenanceModel.dialogType != MaintenanceDialogType.BLACKLIST) {
                builder.setTimer(this)

                // Start Timer
                val timerRunning = maintenanceViewModel.getRemainingTime().hasObservers()
                maintenanceViewModel.getRemainingTime().removeObservers(activity as AppCompatActivity)
                if (!timerRunning) maintenanceViewModel.updateRemainingTime()
                maintenanceViewModel.getRemainingTime().observe(activity as AppCompatActivity) {
                    // A negative value marks timeout. Dismissing runs the dismiss listener with
                    // TIMEOVER, which only notifies when exitEventEnabled is set, so the app is
                    // finished here in the other case.
                    if (it < 0) {
                        buttonActionType = MaintenanceActionType.TIMEOVER
                        // 타임오버
                        maintenanceDialog.dismiss()
                        if (!ConfigurationImpl.exitEventEnabled) {
                            Android.finish()
                        }
                    } else {
                        maintenanceDialog.setRemainingTime(it)
                    }
                }
            }
        }

        // ===============================
        // setDialogType
        // * 블랙리스트만 setDialogType 설정
        // * 블랙리스트의 메세지는 htmlMessage로 대체됨
        // ===============================
        if(maintenanceModel.dialogType == MaintenanceDialogType.BLACKLIST) {
            // For blacklist dialogs a non-blank htmlMessage replaces the date-prefixed message set
            // above; a null or blank one keeps it.
            builder.setDialogType(HivePopupDialog.HivePopupDialogParams.NativeDialogType.BLACKLIST)

            // 블랙리스트인 경우, message 대신 htmlMessage에 해당 텍스트 표기
            maintenanceModel.htmlMessage?.run {
                if (this.isNotBlank()) {
                    builder.setMessage(this)
                }
            }
        }

        // ===============================
        // setDialogButton
        // * 블랙리스트는 setMainMessage의 message가 아닌 htmlMessage를 사용해야 한다.
        // ===============================
        if(maintenanceModel.customerButton.isNotBlank() && maintenanceModel.customerLink.isNotBlank()) {
            // When both customer fields are set, exButtons are ignored. The sub button switches to
            // OPEN_URL with customerLink, while the main button leaves the model's action and url
            // for the dismiss listener.
            builder.setSubButton(maintenanceModel.customerButton) {
                buttonActionType = MaintenanceActionType.OPEN_URL
                url = maintenanceModel.customerLink
            }
            builder.setMainButton(maintenanceModel.button) {
                // onDismiss에서 처리
            }
        } else {
            // exButtons가 셋팅된 경우 처리
            maintenanceModel.exButtons?.takeIf { it.isNotEmpty() }?.run{
                // Buttons are placed by list size. A first entry with DONE becomes the close
                // button; otherwise it becomes the sub button for two entries and the main button
                // for one. The second entry is the sub button when there are three and the main
                // button otherwise, and a third entry is always main. E.g. [OPEN_URL, EXIT] gives
                // sub OPEN_URL and main EXIT. A null action falls back to DONE.
                if(this.isNotEmpty()) {
                    if(this[0].action == MaintenanceActionType.DONE) {
                        builder.setCloseButton(this[0].button) {
                            buttonActionType = this[0].action ?: MaintenanceActionType.DONE
                            url = this[0].url
                        }
                    } else if (this.size == 2) {
                        builder.setSubButton(this[0].button) {
                            buttonActionType = this[0].action ?: MaintenanceActionType.DONE
                            url = this[0].url
                        }
                    } else if (this.size == 1) {
                        builder.setMainButton(this[0].button) {
                            buttonActionType = this[0].action ?: MaintenanceActionType.DONE
                            url = this[0].url
                        }
                    }
                    if(this.size >= 2) {
                        if(this.size==3) {
                            builder.setSubButton(this[1].button) {
                                buttonActionType = this[1].action ?: MaintenanceActionType.DONE
                                url = this[1].url
                            }
                        } else {
                            builder.setMainButton(this[1].button) {
                                buttonActionType = this[1].action ?: MaintenanceActionType.DONE
                                url = this[1].url
                            }
                        }
                    }
                    if(this.size == 3) {
                        builder.setMainButton(this[2].button) {
                            buttonActionType = this[2].action ?: MaintenanceActionType.DONE
                            url = this[2].url
                        }
                    }
                }
            } ?: run {
                // exButtons가 셋팅되지 않은 경우, customer button이 셋팅되지 않은 경우에 대한 처리
                if(maintenanceModel.action == MaintenanceActionType.DONE) {
                    // With no usable exButtons, a DONE action gets a close button and any other
                    // action a main button; the click records nothing, so the model's action and
                    // url set at the start are used on dismiss.
                    builder.setCloseButton(maintenanceModel.button) {
                        // onDismiss에서 처리
                    }
                } else {
                    builder.setMainButton(maintenanceModel.button) {
                        // onDismiss에서 처리
                    }
                }
            }
        }

        // ===============================
        // setCancelListener, setDismissListener
        // ===============================
        builder.setCancelListener {
            LoggerImpl.d("maintenanceDialog", "=== onCancel ===")

            // 지정한 버튼리스트의 ActionType 모두 체크해서 가장 우선순위가 높은 버튼 선택
            var defaultActionType = MaintenanceActionType.EXIT
            maintenanceModel.exButtons?.forEach {
                val action = it.action
                if(action != null && defaultActionType.value < action.value)
                    defaultActionType = action
            }

            if(buttonActionType.value < defaultActionType.value) buttonActionType = defaultActionType
        }
        builder.setDissmissListener {
            LoggerImpl.d("maintenanceDialog", "=== onDismiss ===")

            // The fields are read when dismissal happens, so whichever click, cancel or timeout
            // wrote them last decides the action.
            executeButtonAction(activity, buttonActionType, url, onDismissListener)
        }

        // ===============================
        // create Dialog
        // ===============================
        maintenanceDialog = builder.create()
    }

    /**
     * dialog show
     */
    fun show() {
        // Posting to the main looper lets show be called from any thread; the initialization check
        // runs when the posted block executes.
        Handler(Looper.getMainLooper()).post {
            if (::maintenanceDialog.isInitialized) maintenanceDialog.show()
        }
    }

    /**
     * Configuration change시 다이얼로그 다시생성
     */
    fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        // set리스너 제거
        maintenanceDialog.setOnDismissListener(null)
        // 다이얼로그 내리기
        maintenanceDialog.dismiss()
        // 다시 생성 및 설정
        setMaintenanceDialog(activity, listener)
        // 다이얼로그 다시 띄우기
        show()
    }

    /**
     * MaintenanceDialog dismiss
     */
    fun dismiss() {
        // Dismissing fires the dismiss listener, so the currently recorded action is executed;
        // this does nothing if init failed.
        if(::maintenanceDialog.isInitialized) maintenanceDialog.dismiss()
    }

    /**
     * MaintenanceActionType에 대한 Dialog 버튼 액션 실행
     */
    private fun executeButtonAction(activity: Activity, actionType: MaintenanceActionType, url: String?, onDismissListener: OnDismissListener?) {
        LoggerImpl.w("[MaintenanceDialog] executeButtonAction - actionType : $actionType")
        // In every branch that calls onDismissWithButtonAction, the memory of AuthImpl and
        // AuthV4Impl is reset before the callback. DONE only forwards onDismiss, without a reset.
        when (actionType) {
            MaintenanceActionType.TIMEOVER -> {
                // Without exitEventEnabled or a listener nothing happens here; the timer observer
                // has already called Android.finish in that case.
                if (ConfigurationImpl.exitEventEnabled) {
                    onDismissListener?.run {
                        AuthImpl.memoryReset()
                        AuthV4Impl.memoryReset()
                        onDismissWithButtonAction(maintenanceDialog, MaintenanceActionType.TIMEOVER)
                    }
                }
            }
            MaintenanceActionType.OPEN_URL -> {
                url?.run {
                    if(this.isNotBlank()) {
                        // The url is opened only when it is non-blank, and startActivityCatching
                        // logs failures instead of throwing. The OPEN_URL result below is then
                        // reported or the app finished either way.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(this)).apply{
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        activity.startActivityCatching(intent) { e ->
                            LoggerImpl.e(e)
                        }
                    }
                }
                if (ConfigurationImpl.exitEventEnabled && onDismissListener != null) {
                    onDismissListener.run {
                        AuthImpl.memoryReset()
                        AuthV4Impl.memoryReset()
                        onDismissWithButtonAction(maintenanceDialog, MaintenanceActionType.OPEN_URL)
                    }
                } else {
                    Android.finish()
                }
            }
            MaintenanceActionType.EXIT -> {
                // Without exitEventEnabled or a listener, exiting means finishing the app instead
                // of handing control back.
                if (ConfigurationImpl.exitEventEnabled && onDismissListener != null) {
                    onDismissListener.run {
                        AuthImpl.memoryReset()
                        AuthV4Impl.memoryReset()
                        onDismissWithButtonAction(maintenanceDialog, MaintenanceActionType.EXIT)
                    }
                } else {
                    Android.finish()
                }
            }
            MaintenanceActionType.DONE -> {
                onDismissListener?.run {
                    onDismiss(maintenanceDialog)
                }
            }
            else -> {
                // Only UNDEFINED reaches this branch; it is handled like EXIT and reported as
                // EXIT.
                if (ConfigurationImpl.exitEventEnabled && onDismissListener != null) {
                    onDismissListener.run {
                        AuthImpl.memoryReset()
                        AuthV4Impl.memoryReset()
                        onDismissWithButtonAction(maintenanceDialog, MaintenanceActionType.EXIT)
                    }
                } else {
                    Android.finish()
                }
            }
        }
    }
}
