package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.base.LoggerImpl

/**
 * [AuthV4Impl.showProfile] 의 결과 콜백.
 * 실패 시 메인 스레드에서 listener 로 전달하고, 성공 시 최근 Activity 로 내부 호출을 진행한다.
 */
internal class ShowProfileCallback(
    private val apiName: String,
    private val playerInfo: AuthV4.PlayerInfo,
    private val playerId: Long,
    private val listener: AuthV4.AuthV4ShowProfileListener,
) : (ResultAPI) -> Unit {
    override fun invoke(resultAPI: ResultAPI) {
        // Failures reach the listener on the main thread, and the profile screen is not opened.
        if (resultAPI.isFailure()) {
            AuthV4Impl.mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.getTAG(), apiName, resultAPI.toString())
                listener.onAuthV4ShowProfile(resultAPI)
            }
        } else {
            // The activity is looked up when the callback runs, not when it was created, so the
            // most recent activity at that moment is used.
            AuthV4Impl.internalShowProfile(
                apiName,
                HiveActivity.getRecentActivity(),
                playerInfo,
                playerId,
                listener,
            )
        }
    }
}
