/*
 * Turns the way the maintenance dialog closes into one result for the caller. Either callback
 * finishes the host activity, then posts to the main looper, where the result is logged through
 * apiCallbackLog and handed to the listener together with the stored maintenance info, which may
 * be null.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper

import com.galvivo.Auth
import com.galvivo.Auth.AuthMaintenanceInfo
import com.galvivo.Auth.AuthMaintenanceListener
import com.galvivo.ResultAPI
import com.galvivo.auth.MaintenanceDialog.MaintenanceActionType
import com.galvivo.auth.MaintenanceDialog.OnDismissListener
import com.galvivo.base.LoggerImpl
import com.galvivo.protocol.activeuser.GetNotice

/**
 * The notice is used only as text in the success message; the info object is passed through
 * unchanged on every path.
 */
class MaintenanceDismissListener(
    private val activity: Activity,
    private val notice: GetNotice,
    private val fApiName: String,
    private val authMaintenanceListener: AuthMaintenanceListener,
    private val authMaintenanceInfo: AuthMaintenanceInfo?,
) : OnDismissListener {

    /**
     * Plain dismissal, with no button pressed, counts as success and passes the maintenance info
     * through.
     */
    override fun onDismiss(dialog: DialogInterface) {
        // The host activity is finished first so the game is back in front before the listener
        // runs.
        activity.finish()
        Handler(Looper.getMainLooper()).post {
            // The notice's string form is embedded in the message so the callback log shows the
            // server response behind the success.
            val resultAPI =
                ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "checkMaintenance success : $notice")
            LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, resultAPI.toString())
            authMaintenanceListener.onAuthMaintenance(resultAPI, authMaintenanceInfo)
        }
    }

    /**
     * Every button except DONE returns -17 with a DoExit code, telling the caller to close the
     * game; DONE returns 0.
     */
    override fun onDismissWithButtonAction(
        dialog: DialogInterface,
        buttonAction: MaintenanceActionType
    ) {
        activity.finish()
        // Building the result inside the posted block keeps it on the main thread, the same as in
        // onDismiss.
        Handler(Looper.getMainLooper()).post {
            // Each named action maps to its own result code. For example, EXIT gives -17 with
            // AuthMaintenanceActionExit_DoExit, and DONE gives SUCCESS with
            // AuthMaintenanceActionDone. The four button results here carry an empty message.
            val resultAPI = when (buttonAction) {
                MaintenanceActionType.TIMEOVER ->
                    ResultAPI(
                        -17,
                        ResultAPI.Code.AuthMaintenanceTimeover_DoExit,
                        ""
                    )
                MaintenanceActionType.OPEN_URL ->
                    ResultAPI(
                        -17,
                        ResultAPI.Code.AuthMaintenanceActionOpenURL_DoExit,
                        ""
                    )
                MaintenanceActionType.EXIT ->
                    ResultAPI(
                        -17,
                        ResultAPI.Code.AuthMaintenanceActionExit_DoExit,
                        ""
                    )
                MaintenanceActionType.DONE ->
                    ResultAPI(ResultAPI.SUCCESS,
                        ResultAPI.Code.AuthMaintenanceActionDone,
                        ""
                    )
                else ->
                    ResultAPI(
                        -17,
                        ResultAPI.Code.AuthMaintenanceActionDefault_DoExit,
                        ""
                    )
            }
            // The log entry is written before the listener runs, so it is recorded even if the
            // listener throws.
            LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, resultAPI.toString())
            // The info is delivered with exit results as well as with DONE.
            authMaintenanceListener.onAuthMaintenance(resultAPI, authMaintenanceInfo)
        }
    }
}
