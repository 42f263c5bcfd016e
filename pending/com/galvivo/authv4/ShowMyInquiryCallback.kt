package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.LoggerImpl

/**
 * [AuthV4Impl.showMyInquiry] 의 결과 콜백.
 * 실패 시 메인 스레드에서 listener 로 전달하고, 성공 시 내부 호출을 진행한다.
 */
internal class ShowMyInquiryCallback(
    private val apiName: String,
    private val listener: AuthV4.AuthV4ShowMyInquiryListener,
) : (ResultAPI) -> Unit {
    override fun invoke(resultAPI: ResultAPI) {
        // Only failures are posted to the main looper here; on success the listener is called by
        // the internal call.
        if (resultAPI.isFailure()) {
            AuthV4Impl.mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.getTAG(), apiName, resultAPI.toString())
                listener.onAuthV4ShowMyInquiry(resultAPI)
            }
        } else {
            // On success the listener is handed on, and the internal call takes over reporting.
            AuthV4Impl.internalShowMyInquiry(apiName, listener)
        }
    }
}
