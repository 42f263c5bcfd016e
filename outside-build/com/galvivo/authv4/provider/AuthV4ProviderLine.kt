/*
 * Authenticates with LINE as one AuthV4 provider, and keeps the channel id, API client and request
 * code as values computed once on this object. login first tries the stored session on a worker
 * thread (verifyToken, then profile) and finishes at once when both succeed. Otherwise it starts
 * the LINE login activity with REQUEST_CODE, and the answer comes back through onResult, which
 * reports to the listener that login saved in loginListener. The cached lineProfile feeds both
 * getProfile and the early return in login, so both depend on a login having stored a profile
 * first.
 */
package com.galvivo.authv4.provider

import android.content.Intent
import android.content.pm.PackageManager
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.base.LoggerImpl
import com.linecorp.linesdk.LineApiResponse
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.LineCredential
import com.linecorp.linesdk.LineProfile
import com.linecorp.linesdk.Scope
import com.linecorp.linesdk.api.LineApiClient
import com.linecorp.linesdk.api.LineApiClientBuilder
import com.linecorp.linesdk.auth.LineAuthenticationParams
import com.linecorp.linesdk.auth.LineLoginApi
import com.linecorp.linesdk.auth.LineLoginResult
import java.util.Arrays

internal object AuthV4ProviderLine : AuthV4ProviderAdapter(AuthV4.ProviderType.LINE) {

    /**
     * Meta-data key that loadChannelId looks up in the application info of the recent activity's
     * package.
     */
    private const val KEY_channelId = "@channelId"

    /**
     * Computed on first access only; if the lookup fails it stays an empty string for the life of
     * the process, and the client, every login and every stored providerAppId use that value.
     */
    val CHANNEL_ID: String by lazy { loadChannelId() }
    /**
     * Built on first use, which also forces CHANNEL_ID to load, so the client is bound to whatever
     * channel id was found at that moment.
     */
    val lineApiClient: LineApiClient by lazy { createLineApiClient() }
    /**
     * Last profile received from LINE; login skips the network when this is set and isLogIn() is
     * true, and getProfile reads the name and picture from it.
     */
    private var lineProfile: LineProfile? = null
    val REQUEST_CODE: Int by lazy { loadRequestCode() }
    /**
     * Listener of the login in progress; it is kept while the LINE login activity runs so onResult
     * can report to it, and is cleared after the reports made inside login itself.
     */
    private var loginListener: ProviderLoginListener? = null

    /**
     * Reads the channel id from the package meta-data; any failure leaves it empty and only logs a
     * warning, so callers never get an exception from here.
     */
    private fun loadChannelId(): String {
        var channelId = ""
        try {
            val ai =
                HiveActivity.recentActivity
                    .packageManager
                    .getApplicationInfo(
                        HiveActivity.recentActivity.packageName,
                        PackageManager.GET_META_DATA
                    )
            val value = ai.metaData[KEY_channelId]
            // Android parses a digit-only meta-data value as an Int, so that case is turned back
            // into text, e.g. 1234567 becomes "1234567"; any other type leaves the id empty.
            when (value) {
                is String -> channelId = value
                is Int -> channelId = value.toString()
                else -> {
                    LoggerImpl.w(AuthV4.TAG, "LINE @channelId meta-data is not a String or int.")
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            LoggerImpl.e(AuthV4.TAG, "$e")
        }
        if (channelId.isEmpty()) LoggerImpl.w(AuthV4.TAG, "LINE Channel Id is empty.")
        return channelId
    }

    private fun createLineApiClient(): LineApiClient {
        return LineApiClientBuilder(HiveActivity.recentActivity.applicationContext, CHANNEL_ID)
            .build()
    }

    /**
     * RequestCode 생성 규칙
     *  - AuthProviderType + IdpType 합산으로 결과값 처리時 시점 분기 지원
     */
    private fun loadRequestCode(): Int = getProviderType().value + getIdpType().value

    /**
     * Saves the listener first, because the activity path ends in onResult, which can only reach
     * the caller through loginListener.
     */
    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider Line] Login - channel_id : $CHANNEL_ID")

        loginListener = listener

        // Fast path: an existing login with a cached profile reports at once without contacting
        // LINE.
        if (isLogIn() && lineProfile != null) {
            ResultAPI().toMainThread(listener)
            loginListener = null
            return
        }

        // verifyToken and profile are blocking LINE SDK calls, so they run on a new thread. Any
        // exception from them, or from starting the login activity, becomes an
        // AuthV4LineInvalidParam failure.
        val worker = Thread(Runnable {
            try {
                val response: LineApiResponse<LineCredential> = lineApiClient.verifyToken()
                // Both the token check and the profile fetch must succeed for a silent login; if
                // either fails, the code falls through to the interactive login below instead of
                // reporting an error.
                if (response.responseCode == LineApiResponseCode.SUCCESS) {
                    val profileResponse: LineApiResponse<LineProfile> =
                        lineApiClient.profile

                    if (profileResponse.responseCode == LineApiResponseCode.SUCCESS) {
                        // 토큰 저장
                        setUserToken(response.responseData.accessToken.tokenString)
                        // userid 저장
                        myProviderInfo.providerUserId = profileResponse.responseData.userId
                        // 채널 id 저장
                        myProviderInfo.providerAppId = CHANNEL_ID
                        // lineProfile 저장
                        lineProfile = profileResponse.responseData

                        LoggerImpl.dL(
                            AuthV4.TAG,
                            "[Provider Line] Login - lineProfile : ${lineProfile.toString()}"
                        )

                        // 로그인 성공으로 변신
                        setLogIn(true)

                        // 완료 알림
                        ResultAPI().toMainThread(listener)
                        loginListener = null

                        // Returning here is what keeps the login activity from being launched
                        // after a silent login.
                        return@Runnable
                    }
                }

                // 토큰 검증 또는 프로필 조회 실패 시 LINE 로그인 화면 실행
                val loginIntent = LineLoginApi.getLoginIntent(
                    HiveActivity.recentActivity, CHANNEL_ID,
                    LineAuthenticationParams.Builder()
                        .botPrompt(LineAuthenticationParams.BotPrompt.aggressive)
                        .scopes(Arrays.asList(Scope.PROFILE))
                        .build())

                // The result arrives later in onResult tagged with this request code, and
                // loginListener stays set until then.
                HiveActivity.recentActivity.startActivityForResult(
                    loginIntent, REQUEST_CODE
                )
            } catch (e: Exception) {
                val msg = "[Provider Line] login failed - $e"
                LoggerImpl.w(AuthV4.TAG, msg)
                val api = ResultAPI(
                    ResultAPI.RESPONSE_FAIL,
                    ResultAPI.Code.AuthV4LineInvalidParam,
                    msg
                )
                api.toMainThread(listener)
                loginListener = null
            }
        })
        worker.start()
    }

    /**
     * Handles only results tagged with REQUEST_CODE and passes all others to the adapter. SUCCESS,
     * CANCEL and NETWORK_ERROR each get their own result, and every other LINE code becomes a
     * response failure that carries the code in its message.
     */
    override fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {
        if (requestCode == REQUEST_CODE) {
            val res: LineLoginResult = LineLoginApi.getLoginResultFromIntent(intent)
            LoggerImpl.i(AuthV4.TAG, "[Provider Line] Login - ResponseCode : ${res.responseCode}")

            // Each branch of the when assigns api, so it is always initialized before it is
            // delivered.
            lateinit var api: ResultAPI

            when (res.responseCode) {
                LineApiResponseCode.SUCCESS -> {
                    // The safe calls mean a result without a credential passes null to
                    // setUserToken.
                    setUserToken(res.lineCredential?.accessToken?.tokenString)
                    res.lineProfile?.let {
                        myProviderInfo.providerUserId = it.userId
                        myProviderInfo.providerAppId = CHANNEL_ID

                        lineProfile = it

                        LoggerImpl.dL(
                            AuthV4.TAG,
                            "[Provider Line] Login - lineProfile : $it"
                        )
                    }
                    // The login is marked successful even when the result carries no profile; in
                    // that case the user id, app id and lineProfile keep their previous values.
                    setLogIn(true)
                    api = ResultAPI()
                }
                LineApiResponseCode.CANCEL -> {
                    api = ResultAPI(
                        ResultAPI.CANCELED,
                        ResultAPI.Code.AuthV4LineCancel,
                        "LINE Login Canceled by user."
                    )
                }
                LineApiResponseCode.NETWORK_ERROR -> {
                    api = ResultAPI(
                        ResultAPI.NETWORK,
                        ResultAPI.Code.AuthV4LineNetworkError,
                        "LINE login failed because the SDK could not connect to the LINE Platform."
                    )
                }
                else -> {
                    api = ResultAPI(
                        ResultAPI.RESPONSE_FAIL,
                        ResultAPI.Code.AuthV4LineResponseError,
                        "LINE Login canceled due to other error. - ${res.responseCode}"
                    )
                }
            }

            // Reports to the listener saved by login, since this call comes from the activity
            // result and has no listener of its own.
            api.toMainThread(loginListener)
        } else {
            super.onResult(requestCode, responseCode, intent)
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider Line] Line logout.")

        // Logout work runs in AuthV4ProviderLineLogoutRunnable on its own thread, so this method
        // returns before that work finishes.
        val worker = Thread(AuthV4ProviderLineLogoutRunnable(listener))
        worker.start()
    }

    /**
     * The flag is ignored; both overloads perform the same logout.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    override fun getProfile() {
        getProfile(null)
    }

    /**
     * Copies the display name and picture URL from the cached profile into the adapter before the
     * adapter's getProfile runs. Without a profile, the name becomes empty and the image null.
     */
    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider ${getIdpType()}] getProfile.")

        setUserName(lineProfile?.displayName ?: "")
        setUserProfileImage(lineProfile?.pictureUrl?.toString())

        super.getProfile(listener)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[Provider Line] getFriends() - not supported.")

        // Friends are not supported; the listener and the message are handed to a runnable posted
        // on the handler instead of being answered within this call.
        getMainThreadHandler().post(
            AuthV4ProviderLineFriendsRunnable(
                listener, "[Provider Line] getFriends() - not supported."
            )
        )
    }
}
