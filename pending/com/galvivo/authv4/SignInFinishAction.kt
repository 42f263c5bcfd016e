package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.base.LoggerImpl

internal class SignInFinishAction (
    private val fApiName: String,
    private val signInResult: ResultAPI,
    private val playerInfo: AuthV4.PlayerInfo?,
    private val listener: AuthV4.AuthV4SignInListener?) : ()->Unit{
    override fun invoke() {
        postResult()
    }

    private fun postResult(){
        // Inside the posted block, the signed-in player id is stored under the offline sign-in key
        // and written out before the listener is called.
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, signInResult.toString())
            val property = Property.INSTANCE
            property.setValue(AuthV4Keys.OFFLINE_AUTHV4_SIGN_IN_FINISH, playerInfo!!.playerId.toString())
            property.writeProperties()

            listener?.onAuthV4SignIn(signInResult, playerInfo)
        }
    }
}
