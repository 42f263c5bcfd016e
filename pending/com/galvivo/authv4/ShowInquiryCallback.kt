package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.LoggerImpl

/**
 * [AuthV4Impl.showInquiry] 의 결과 콜백.
 * 실패 시 메인 스레드에서 listener 로 전달하고, 성공 시 내부 호출을 진행한다.
 */
internal class ShowInquiryCallback(
    private val apiName: String,
    private val listener: AuthV4.AuthV4ShowInquiryListener,
) : (ResultAPI) -> Unit {
    override fun invoke(resultAPI: ResultAPI) {
        // On failure the result is logged and given to the listener on the main thread; the
        // internal call is skipped.
        if (resultAPI.isFailure()) {
            AuthV4Impl.mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.getTAG(), apiName, resultAPI.toString())
                listener.onAuthV4ShowInquiry(resultAPI)
            }
        } else {
            // On success no callback is made here; the internal call delivers the final result.
            AuthV4Impl.internalShowInquiry(apiName, listener)
        }
    }
}
