package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.base.LoggerImpl

internal class GetProfileCallback (
    private val localPlayerInfo: AuthV4.PlayerInfo,
     private val fApiName: String,
     private val listener: AuthV4.AuthV4GetProfileListener) : (ResultAPI,ArrayList<AuthV4.ProfileInfo>?)->Unit{

    /**
     * The listener always gets the original result and list, whether or not the local player was
     * found.
     */
    override fun invoke(resultApi: ResultAPI, profileList: ArrayList<AuthV4.ProfileInfo>?) {
        if (resultApi.isSuccess && profileList != null) {
            for (p in profileList) {
                // Only the entry matching the local player id updates the cached name and image.
                // The loop then stops.
                if (localPlayerInfo.playerId == p.playerId) {
                    localPlayerInfo.also {
                        it.playerName = p.playerName
                        it.playerImageUrl = p.playerImageUrl
                    }

                    // Persisting and setPlayerInfo run only when serialize returns non-null. The
                    // in-memory fields are already changed either way.
                    localPlayerInfo.serialize()?.let { localSerialized->
                        val property = Property.INSTANCE
                        property.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, localSerialized)
                        property.writeProperties()

                        AuthV4Impl.setPlayerInfo(localPlayerInfo)

                    }
                    break
                }
            }
        }
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
            listener.onAuthV4GetProfile(resultApi, profileList)
        }
    }

}
