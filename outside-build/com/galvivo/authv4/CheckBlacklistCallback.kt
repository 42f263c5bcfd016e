/*
 * Turns the result of a blacklist or maintenance check into a call to AuthV4MaintenanceListener on
 * the main looper. A failed request is reported as a network error with no info. When info is
 * present, it is wrapped in a one-element list and either shown in a blacklist dialog (when isShow
 * is set) or posted directly. When info is missing, the listener is posted with a null list.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.LoggerImpl
import com.galvivo.protocol.authv4.Blacklist

internal class CheckBlacklistCallback (
    private val isShow: Boolean,
    private val listener: AuthV4.AuthV4MaintenanceListener,
    private val fApiName: String ) : (ResultAPI,Blacklist,AuthV4.AuthV4MaintenanceInfo?)->Unit{
    override fun invoke(resultApi: ResultAPI, blackList: Blacklist, info: AuthV4.AuthV4MaintenanceInfo?) {
        if(resultApi.isFailure){
            AuthV4Impl.mainLooperHandler.post {
                listener.onAuthV4Maintenance(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError,""), null)
            }
            // Returning here after the failure post stops the listener from being called a second
            // time.
            return
        }
        if (info != null) {
            val infolist = arrayListOf(info)
            // On the dialog path nothing is posted here; BlacklistDialogListener receives the API
            // name, the listener and the one-element list, and blackList.response is cast to an
            // AuthV4Response for the dialog.
            if(isShow){
                //팝업체크
                AuthV4Network.showBlacklistDialog(blackList.response as com.galvivo.protocol.authv4.AuthV4.AuthV4Response, resultApi,
                    BlacklistDialogListener(fApiName,listener, infolist))
            }
            else{
                //팝업 x
                AuthV4Impl.mainLooperHandler.post {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
                    listener.onAuthV4Maintenance(resultApi, infolist)
                }
            }
        } else {
            AuthV4Impl.mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
                listener.onAuthV4Maintenance(resultApi, null)
            }

        }
    }
}
