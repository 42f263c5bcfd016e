package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4GetProfileListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProfileInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.base.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SignInFinishProfileListener(
    private val playerInfo: PlayerInfo,
    private val scope: CoroutineScope,
    private val signInResult: ResultAPI,
    private val listener: AuthV4SignInListener?,
    private val fApiName: String,
) :
    AuthV4GetProfileListener {

    override fun onAuthV4GetProfile(
        getProfileResult: ResultAPI,
        profileInfoList: ArrayList<ProfileInfo>?
    ) {

        if (getProfileResult.isSuccess && profileInfoList != null) {
            // Only the first profile in the list is used; an empty successful list would throw
            // here.
            profileInfoList[0].also { profileInfo ->
                if (playerInfo.playerId == profileInfo.playerId) {
                    playerInfo.playerName = profileInfo.playerName
                    playerInfo.playerImageUrl = profileInfo.playerImageUrl

                    // The updated name and image are persisted before the in-memory player info is
                    // replaced, so a restart sees the same values.
                    val serialize = playerInfo.serialize()
                    Property.INSTANCE.setValue(AuthV4Keys.PLAYER_INFO_SERIALIZE, serialize)
                    Property.INSTANCE.writeProperties()

                    AuthV4Impl.setPlayerInfo(playerInfo)
                }
            }
        }

        // Runs whether or not the profile lookup succeeded, so sign-in is reported to the
        // lifecycle even with stale profile data.
        HiveLifecycle.onSignIn(AuthV4Impl.accountV4)

        if (ConfigurationImpl.isAgreementDetermineBaseAccount) {
            scope.launch(AuthV4Impl.defaultDispatcher) {
            }
        }

        // A refund user is never handed the player info: both branches clear it and report failure
        // with a null player.
        if (signInResult.code == ResultAPI.Code.RefundUser) {
            val repayment = HiveModuleManager.getHiveModule(Repayment::class.java.name) as? Repayment
            if (repayment != null) {
                // The sign-in listener fires only after the repayment screen finishes, through its
                // completion callback.
                repayment.showRepayment(HiveActivity.getRecentActivity()) {
                    AuthV4Impl.setPlayerInfo(null)

                    listener?.onAuthV4SignIn(
                        ResultAPI(
                            -1,
                            ResultAPI.Code.RefundUser,
                            "Repayment"
                        ), null
                    )
                }
            } else {
                // Without the repayment module the caller gets a missing-library error instead of
                // a hang.
                AuthV4Impl.setPlayerInfo(null)

                listener?.onAuthV4SignIn(
                    ResultAPI(
                        -13,
                        ResultAPI.Code.CommonLibraryMissing,
                        "HiveIapV4:Repayment"
                    ), null
                )
            }

        } else {
            // Only accounts with a HIVE provider go through the GDPR check, which delivers the
            // result through GdprAgreementCallback.
            if (playerInfo.providerInfoData[ProviderType.HIVE] != null) {
                AuthV4Impl.checkGDPRAgreement(
                    playerInfo,
                    GdprAgreementCallback(fApiName, signInResult, playerInfo, listener)
                )

            } else {
                // The listener is called on the main looper, matching the GDPR path.
                AuthV4Impl.mainLooperHandler.post {
                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, signInResult.toString())

                    // Without a HIVE provider, the sign-in is recorded as offline.
                    Property.INSTANCE.setValue(
                        AuthV4Keys.OFFLINE_AUTHV4_SIGN_IN_FINISH,
                        playerInfo.playerId.toString()
                    )

                    Property.INSTANCE.writeProperties()

                    listener?.onAuthV4SignIn(signInResult, playerInfo)
                }
            }
        }
    }
}

/**
 * Deferred completion for the GDPR check; it forwards the original sign-in result unchanged on the
 * main looper.
 */
private class GdprAgreementCallback(
    private val fApiName: String,
    private val signInResult: ResultAPI,
    private val playerInfo: PlayerInfo,
    private val listener: AuthV4SignInListener?,
) : () -> Unit {

    override fun invoke() {
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, signInResult.toString())

            listener?.onAuthV4SignIn(signInResult, playerInfo)
        }
    }
}
