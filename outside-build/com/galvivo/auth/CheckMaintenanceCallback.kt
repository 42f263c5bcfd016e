/*
 * Turns a GetNotice maintenance response into a maintenance result for the listener, showing a
 * maintenance screen when asked. invoke sends a funnel log and then branches in order. A failed
 * request result gives a network-error result. A server failure gives a response-fail result. A
 * notice_show other than 1 gives success with null info. A notice_show of 1 builds a
 * MaintenanceModel. If isShow is false, that model is dropped and success is reported with info.
 * Otherwise the app update flow runs first, and the maintenance screen is launched only if that
 * flow reports false. Each direct listener call is posted to the main looper and preceded by an
 * API callback log.
 */
package com.galvivo.auth

import android.os.Handler
import android.os.Looper

import com.galvivo.Auth
import com.galvivo.Auth.AuthMaintenanceInfo
import com.galvivo.Auth.AuthMaintenanceListener
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.MaintenanceDialog.MaintenanceActionType
import com.galvivo.auth.MaintenanceDialog.MaintenanceExtraButton
import com.galvivo.auth.MaintenanceDialog.MaintenanceModel
import com.galvivo.authv4.appupdate.AppUpdate
import com.galvivo.base.LoggerImpl
import com.galvivo.protocol.activeuser.GetNotice
import com.galvivo.ui.HiveUiActivity

internal class CheckMaintenanceCallback(private val isShow: Boolean,
                                        private val fApiName: String,
                                        private val authMaintenanceListener: AuthMaintenanceListener): (GetNotice, AuthMaintenanceInfo?) -> Unit {

    override fun invoke(notice: GetNotice, info: AuthMaintenanceInfo?) {
        // Sent for every response, failures included, before any result check.
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SERVER_MAINTENANCE_POPUP)

        // This outer check separates the network-error branch at the end from the server-level
        // check below.
        if (notice.response.result.isSuccess) {
            // Only an exact true continues; any other value leads to the response-fail branch.
            if (notice.response.isSuccess == true) {
                if (notice.response.notice_show == 1) {

                    // Action type
                    val actionType: MaintenanceActionType =
                        when (notice.response.notice_action) {
                            // For example, 1 opens a URL, 3 is DONE, and 2 or any unlisted code
                            // such as 0 is EXIT.
                            1 -> MaintenanceActionType.OPEN_URL
                            2 -> MaintenanceActionType.EXIT
                            3 -> MaintenanceActionType.DONE
                            else -> MaintenanceActionType.EXIT
                        }

                    // ExButtons type
                    val exButtons = ArrayList<MaintenanceExtraButton>()
                    // When button_list is null, exButtons stays empty and the model gets an empty
                    // list.
                    notice.response.button_list?.let { array ->
                        for (i in 0 until array.length()) {
                            try {
                                // A non-object entry is skipped. An exception while parsing one
                                // entry is logged and loses only that button. For [{...}, 5,
                                // {...}], two buttons are kept.
                                val json = array.optJSONObject(i) ?: continue
                                // An action code that findValue does not match falls back to DONE.
                                // The main notice_action falls back to EXIT instead.
                                val type = MaintenanceActionType.findValue(json.optInt("action")) ?: MaintenanceActionType.DONE
                                // optString does not throw when url or button is absent; it
                                // substitutes a default.
                                val url = json.optString("url")
                                val title = json.optString("button")
                                exButtons.add(MaintenanceExtraButton(type, url, title))
                            } catch (ex: Exception) {
                                LoggerImpl.w(com.galvivo.Auth.TAG, "[checkMaintenance] exButtons parse Exception: $ex")
                            }
                        }
                    }

                    // The third argument and the game id, dial, button type, close button and
                    // forced update URL fields are all null here; only the notice fields and the
                    // parsed buttons are filled.
                    val model = MaintenanceModel(
                        notice.response.notice_title,
                        notice.response.notice_message,
                        null,
                        notice.response.notice_button,
                        actionType,
                        notice.response.notice_url,
                        notice.response.remaining_time,
                        notice_game_id = null,
                        notice_dial = null,
                        button_type = null,
                        close_btn = null,
                        exButtons,
                        forced_app_update_url = null
                    )

                    if (isShow) {
                        // info may be null here; appUpdateType receives it as is.
                        val newPair = AppUpdate.appUpdateType(info)
                        // A true result from the update flow means success is reported with info
                        // and the maintenance screen is not shown.
                        AppUpdate.launchAppUpdateFlow(newPair) { appUpdate: Boolean ->
                            if (appUpdate) {
                                Handler(Looper.getMainLooper()).post {
                                    val resultAPI = ResultAPI(ResultAPI.SUCCESS,
                                        ResultAPI.Code.Success,
                                        "checkMaintenance success : $notice"
                                    )
                                    LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, resultAPI.toString())
                                    authMaintenanceListener.onAuthMaintenance(resultAPI, info)
                                }
                            } else {
                                // On this path the listener and info go to
                                // CheckMaintenanceLifecycle, so this class does not call the
                                // listener itself.
                                HiveUiActivity.launch(HiveActivity.recentActivity as android.content.Context, CheckMaintenanceLifecycle(model, notice, fApiName, authMaintenanceListener, info))
                            }
                        }
                    } else {
                        // With isShow false nothing is displayed, but the parsed info is still
                        // returned with a success result.
                        Handler(Looper.getMainLooper()).post {
                            val resultAPI =
                                ResultAPI(ResultAPI.SUCCESS,
                                    ResultAPI.Code.Success,
                                    "checkMaintenance success : $notice"
                                )
                            LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, resultAPI.toString())
                            authMaintenanceListener.onAuthMaintenance(resultAPI, info)
                        }
                    }

                } else {
                    // A notice_show other than 1 means there is no maintenance notice, so null is
                    // passed even when info was given.
                    Handler(Looper.getMainLooper()).post {
                        val resultAPI =
                            ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "checkMaintenance success : $notice")
                        LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, resultAPI.toString())
                        authMaintenanceListener.onAuthMaintenance(resultAPI, null)
                    }
                }
            } else {
                // The request succeeded but the server reported failure; the whole notice is put
                // in the message.
                Handler(Looper.getMainLooper()).post {
                    val resultAPI = ResultAPI(ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.AuthResponseFailCheckMaintenance,
                        "checkMaintenance server error : $notice"
                    )
                    LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, resultAPI.toString())
                    authMaintenanceListener.onAuthMaintenance(resultAPI, null)
                }
            }
        } else {
            Handler(Looper.getMainLooper()).post {
                // The message is the request result's own text rather than the notice.
                val resultAPI = ResultAPI(
                    -98,
                    ResultAPI.Code.AuthNetworkErrorCheckMaintenance,
                    notice.response.result.toString()
                )
                LoggerImpl.apiCallbackLog(Auth.TAG, fApiName, resultAPI.toString())
                authMaintenanceListener.onAuthMaintenance(resultAPI, null)
            }
        }
    }
}
