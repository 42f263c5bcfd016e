/*
 * Provides remote push through Firebase Cloud Messaging on top of BaseRemotePush. initialize asks
 * the server for sender IDs, merges them with any passed in, removes duplicates and sorts them,
 * then builds a named FirebaseApp from the first ID and requests a token. A non-blank token is
 * stored under REGID_FCM along with the sender IDs, and only then is registerToken called, which
 * forwards to the base class only while that stored token is present. The FirebaseApp is created
 * once and cached in firebaseApp for the life of the instance.
 */
package com.galvivo.impl.push.fcm

import android.content.Context

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.galvivo.Push
import com.galvivo.base.Property
import com.galvivo.base.LoggerImpl
import com.galvivo.impl.AuthV4Impl
import com.galvivo.impl.PushImpl
import com.galvivo.impl.push.BaseRemotePush
import com.galvivo.impl.push.PushConfig
import com.galvivo.impl.push.PushNetwork
import com.galvivo.protocol.UrlManager

import java.net.HttpURLConnection
import java.util.Arrays

class FCM(context: Context, remotePushType: PushImpl.RemotePushType) : BaseRemotePush(context, remotePushType) {
    /**
     * Created on the first getFirebaseApp call and reused after that, so only the sender ID given
     * on that first call reaches Firebase.
     */
    private var firebaseApp: FirebaseApp? = null

    init {
        // Marks this push type as enabled as soon as it is constructed.
        isEnablePush = true
        LoggerImpl.d(Push.TAG, "FCM enable.")
    }

    /**
     * Nothing is registered until a sender ID is known (from the server or given to initialize);
     * without one only a warning is logged and no token is fetched.
     */
    override fun initialize(args: Array<String>?, account: AuthV4Impl.AccountV4?) {
        super.initialize(args, account)

        // 서버에서 senderId 요청
        PushNetwork.senderId { result, response ->
            val isFailure = !result.isSuccess() || response.code != HttpURLConnection.HTTP_OK
            // The sender ids given to initialize are used together with the server's.
            val senderIds = (if (isFailure) emptyList() else PushNetwork.ResponseSenderId(response.content).senderIds) + (args?.toList() ?: emptyList())
            if (senderIds.isNotEmpty()) {
                LoggerImpl.i(Push.TAG, "[FCM initialize] <PushNetwork.senderId> success")
                try {
                    // The stored token is read here only for logging and is never compared with
                    // the new one.
                    val registrationId = Property.getInstance().getValue(REGID_FCM)
                    var uniqueSenderIDs: Array<String>? = null
                    // The saved IDs are also only logged; the new IDs are saved only after a token
                    // arrives.
                    val oldSenderIDs = PushConfig.loadSenderIDs(context)
                    try {
                        // set 으로 데이터를 변환하므로 중복 제거됨.
                        val newSenderIDs = HashSet<String>(
                            senderIds
                        )

                        // 그 다음 반환시 배열로 변환
                        uniqueSenderIDs = newSenderIDs.toTypedArray<String>()
                        LoggerImpl.i(
                            Push.TAG,
                            "[FCM initialize] set unique SenderIDs : " + uniqueSenderIDs.contentToString()
                        )
                    } catch (e: Exception) {
                        // Rethrown so the outer catch logs it, and no token is requested.
                        LoggerImpl.w(Push.TAG, "Wrong SenderIDs : $e")
                        throw e
                    }
                    // sort sender ids
                    Arrays.sort(uniqueSenderIDs)
                    LoggerImpl.i(Push.TAG, "[FCM initialize] - RegistrationId : $registrationId")

                    // old Sender Ids
                    LoggerImpl.i(Push.TAG, "[FCM initialize] - old senderIDs : " + oldSenderIDs.contentToString())

                    // new Sender Ids
                    LoggerImpl.i(Push.TAG, "[FCM initialize] - new senderIDs : " + uniqueSenderIDs.contentToString())
                    if (uniqueSenderIDs!!.isNotEmpty()) {
                        LoggerImpl.i(Push.TAG, "[FCM initialize] : regist")
                        // An empty array would throw IllegalArgumentException here, outside the
                        // inner try, so the outer catch would log it.
                        val senderId = getFlatSenderIds(uniqueSenderIDs)
                        try {
                            // The token arrives asynchronously, so the rest of the work happens in
                            // the completion listener.
                            val task = getFirebaseApp(senderId).get(FirebaseMessaging::class.java).token
                            task.addOnCompleteListener { task ->
                                if (task.isSuccessful) {
                                    val firebaseToken = task.result
                                    LoggerImpl.iL(Push.TAG, "[FCM initialize] - FirebaseMessaging token : $firebaseToken")
                                    LoggerImpl.iR(Push.TAG, "[FCM initialize] - FirebaseMessaging token " + firebaseToken.length)
                                    if (firebaseToken.isBlank()) {
                                        LoggerImpl.w(Push.TAG, "[FCM initialize] - failed to FirebaseMessaging getToken. : is Blank")
                                    } else {
                                        // The token is written and persisted before registerToken
                                        // runs, because registerToken returns early while
                                        // REGID_FCM is blank.
                                        PushConfig.saveSenderIDs(context, uniqueSenderIDs)
                                        Property.getInstance().setValue(REGID_FCM, firebaseToken)
                                        Property.getInstance().writeProperties()
                                        registerToken(null, "initialize")
                                    }
                                } else {
                                    // runCatching stops a failure while reading or logging the
                                    // task's exception from escaping the listener.
                                    runCatching {
                                        val exception = task.exception
                                        LoggerImpl.w(Push.TAG, "[FCM initialize] - failed to FCM initialize : $exception")
                                    }.onFailure {
                                        LoggerImpl.w(Push.TAG, "[FCM initialize] - failed to FCM initialize throw : $it")
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            LoggerImpl.w(Push.TAG, "[FCM initialize] - failed to FirebaseMessaging getToken. : $e")
                        }
                    } else {
                        // registerToken here uses whatever token is already stored and does
                        // nothing if there is none.
                        registerToken(null, "initialize")
                    }
                } catch (e: Exception) {
                    LoggerImpl.w(Push.TAG, "[FCM initialize] - failed to FCM initialize : $e")
                }
            } else {
                LoggerImpl.w(Push.TAG, "[FCM initialize] <PushNetwork.senderId> failed - $result")
            }
        }
    }

    /**
     * Nothing is sent before FCM has issued a token; initialize registers it once it arrives.
     */
    override fun registerToken(remotePush: Push.RemotePush?, logMessage: String?) {
        // A missing key yields the default "", which counts as blank just like an empty token.
        if (Property.getInstance().getValue(REGID_FCM, "").isBlank()) {
            LoggerImpl.i(Push.TAG, "[FCM registerToken] no FCM token yet : $logMessage")
            return
        }
        super.registerToken(remotePush, logMessage)
    }

    private fun getFirebaseApp(senderId: String? = null): FirebaseApp {

        // senderId only matters when no app is cached yet; initializeApp registers the new app
        // under a fixed name.
        return firebaseApp ?: FirebaseOptions.Builder()
            .setApplicationId("YOUR_FCM_APPLICATION_ID")
            .setProjectId("YOUR_FCM_PROJECT_ID")
            .setApiKey(UrlManager.Fcm.apiKey)
            .setGcmSenderId(senderId)
            .build().let {
                firebaseApp = FirebaseApp.initializeApp(context, it, "hivesdkfcm")
                firebaseApp!!
            }
    }

    /**
     * Takes the whole array but returns only its first element; null or empty input throws.
     */
    private fun getFlatSenderIds(senderIds: Array<String>?): String {
        if (senderIds == null || senderIds.isEmpty()) {
            throw IllegalArgumentException("No senderIds")
        }
        return senderIds[0]
    }

    companion object {
        /**
         * Property key for the FCM token, written by initialize and checked by registerToken.
         */
        const val REGID_FCM = "push.regid_fcm"
    }
}
