package com.galvivo.socialv4.provider

import com.galvivo.ResultAPI
import com.galvivo.idp.interfaces.GooglePlayGames

internal class PlayerIdCallback(
    /**
     * 요청자에게 응답을 수신해 주는 리스너
     */
    private val listener: SocialV4ProviderAdapter.SocialV4RequestListener
) :
    kotlin.Function2<GooglePlayGames.PlayGamesAccount?, String?, kotlin.Unit> {

    override fun invoke(account: GooglePlayGames.PlayGamesAccount?, message: String?) {
        val result: ResultAPI
        val playerId: String? = account?.playerId

        // 플레이어 ID가 널이거나 비어 있을 때
        if (playerId.isNullOrBlank()) {
            // Whitespace-only IDs also fail, and the received message is passed on as the error
            // text.
            result = ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.AuthV4GoogleResponseFailPGSGetPlayerId,
                message
            )
        } else {
            // 플레이어 ID를 불러오는 데 성공한 경우
            result = ResultAPI()
        }
        // The listener is always called once; a missing ID is passed as an empty string, never
        // null.
        listener.onComplete(result, playerId ?: "")
    }
}
