package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.LoggerImpl

/**
 * [AuthV4Impl.showChatbotInquiry] 의 결과 콜백.
 * 실패 시 메인 스레드에서 listener 로 전달하고, 성공 시 내부 호출을 진행한다.
 */
internal class ShowChatbotInquiryCallback(
    private val apiName: String,
    private val additionalInfo: String,
    private val listener: AuthV4.AuthV4ShowChatbotInquiryListener,
) : (ResultAPI) -> Unit {
    override fun invoke(resultAPI: ResultAPI) {
        // Failures go to the listener on the main looper; success leaves it to the internal call
        // to report the result.
        if (resultAPI.isFailure()) {
            AuthV4Impl.mainLooperHandler.post {
                LoggerImpl.apiCallbackLog(AuthV4.getTAG(), apiName, resultAPI.toString())
                listener.onAuthV4ShowChatbotInquiry(resultAPI)
            }
        } else {
            // additionalInfo is passed through unchanged to the internal chatbot call.
            AuthV4Impl.internalShowChatbotInquiry(apiName, additionalInfo, listener)
        }
    }
}
