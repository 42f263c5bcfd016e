/*
 * Finishes a connect flow after a profile lookup by copying the name and image from the returned
 * profile into the local player. It then reports the original connect result and conflict player
 * on the main looper. The profile result only decides whether local data changes; the listener
 * always receives connectResult, never resultProfile.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.base.LoggerImpl

class ConnectFinishProfileListener(
    private val localPlayerInfo: AuthV4.PlayerInfo,
    private val fApiName: String,
    private val connectResult: ResultAPI,
    private val listener: AuthV4.AuthV4ConnectListener?,
    private val conflictPlayer: AuthV4.PlayerInfo?): AuthV4.AuthV4GetProfileListener{
    override fun onAuthV4GetProfile(resultProfile: ResultAPI, profileList: ArrayList<AuthV4.ProfileInfo>?){
        if (resultProfile.isSuccess && profileList != null) {
            // Only the first profile is checked, and it is used only if its playerId matches the
            // local player.
            val profile = profileList.firstOrNull()
            if (profile != null && localPlayerInfo.playerId == profile.playerId) {
                //player local playerInfo 업데이트
                localPlayerInfo.also {
                    it.playerName = profile.playerName
                    it.playerImageUrl = profile.playerImageUrl
                }
                // The updated player is serialized into Property under PLAYER_INFO_SERIALIZE and
                // written out before AuthV4Impl.setPlayerInfo, so the change is both stored and
                // applied in memory.
                val localSerialized = localPlayerInfo.serialize()
                localSerialized.let {
                    val property = Property.INSTANCE
                    property.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, localSerialized)
                    property.writeProperties()

                    AuthV4Impl.setPlayerInfo(localPlayerInfo)
                }

            }
        }

        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, connectResult.toString())
            listener?.onAuthV4Connect(connectResult,conflictPlayer)
        }
    }

}
