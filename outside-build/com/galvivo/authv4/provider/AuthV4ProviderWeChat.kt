/*
 * Implements WeChat as a login provider. login() hands an OAuth request with a random state to the
 * WeChat app, and the reply comes back through onActivityCreated or onActivityNewIntent into
 * WeChatLoginResponseHandler. On a matching reply, WeChatAccessToken exchanges the authorization
 * code for tokens on a short-lived background thread. getAccessTokenListener then loads the
 * profile through UserInfo, which first checks the token with the server and refreshes it if
 * needed. The steps share object-level state: one pending login listener, one pending logout
 * listener, the expected login state, and single token and profile instances.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.widget.Toast
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.base.LoggerImpl
import com.galvivo.base.DataModel
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

object AuthV4ProviderWeChat : AuthV4ProviderAdapter(AuthV4.ProviderType.WECHAT) {
    // keys
    private const val KEY_id = "@id"
    private const val KEY_secret = "@secret"

    /**
     * Pending login callback. Non-null means a login is in flight, and each way a login can finish
     * clears it with setProviderLoginListener(null) so the next login can start.
     */
    internal var providerLoginListener: ProviderLoginListener? = null
    private var providerLogoutListener: ProviderLogoutListener? = null

    // state value sent with the current login request, matched against the response
    @Volatile
    internal var loginState: String? = null

    /**
     * Acts as a one-at-a-time guard. Storing a listener fails and returns false while another is
     * still pending, whereas passing null always succeeds and empties the slot.
     */
    internal fun setProviderLoginListener(listener: ProviderLoginListener?): Boolean {
        if (null != listener && null != providerLoginListener) {
            return false
        }
        providerLoginListener = listener
        return true
    }

    /**
     * Same guard as setProviderLoginListener, applied to the logout callback.
     */
    private fun setProviderLogoutListener(listener: ProviderLogoutListener?): Boolean {
        if (null != listener && null != providerLogoutListener) {
            return false
        }
        providerLogoutListener = listener
        return true
    }

    /**
     * Read lazily from app metadata and null when the key is absent. It is sent as the appid
     * parameter of the code-exchange and refresh requests.
     */
    private val WECHAT_ID by lazy {
        Utils.getAppMetadata("${KEY_PREFIX_PROVIDER}wechat${KEY_id}", null)
    }

    private val WECHAT_SECRET by lazy {
        Utils.getAppMetadata("${KEY_PREFIX_PROVIDER}wechat${KEY_secret}", null)
    }

    // Checked once at load: both app id and secret must be set and the WeChat SDK must be present.
    private val isWeChatInitialized: Boolean = try {
        // A null or blank id or secret throws here, so initialization ends as false.
        val id = WECHAT_ID
        if (id.isNullOrBlank()) {
            throw Exception("WeChat ID is empty.")
        }

        val secret = WECHAT_SECRET
        if (secret.isNullOrBlank()) {
            throw Exception("WeChat ID is empty.")
        }

        // Refers to the SDK's IWXAPI class. The resulting name is discarded, and only the class
        // reference matters.
        IWXAPI::class.java.name
        true
    } catch (e: Exception) {
        // A failure is only logged. login, getProfile and both intent handlers check the flag and
        // do nothing WeChat-specific when it is false.
        LoggerImpl.w("WeChatImpl", "$e")
        false
    }

    /**
     * Passes the launching intent of a newly created activity to the SDK so that a reply carried
     * in it reaches mIWXAPILoginHandler. The boolean result is only logged.
     */
    fun onActivityCreated(activity: Activity) {
        LoggerImpl.i("WeChat", "WeChatImpl : onActivityCreated")
        if (!isWeChatInitialized) {
            return
        }
        val result = iwxApi.handleIntent(activity.intent, mIWXAPILoginHandler)
        LoggerImpl.i("WeChat", "iwxApi.handleIntent : $result")
    }

    /**
     * Same as onActivityCreated, for an intent delivered to an activity that is already running.
     */
    fun onActivityNewIntent(intent: Intent) {
        LoggerImpl.i("WeChat", "WeChatImpl : onActivityNewIntent")
        if (!isWeChatInitialized) {
            return
        }
        val result = iwxApi.handleIntent(intent, mIWXAPILoginHandler)
        LoggerImpl.i("WeChat", "iwxApi.handleIntent : $result")
    }

    /**
     * Created on first use with whichever activity is most recent at that moment, and registered
     * under WECHAT_ID.
     */
    private val iwxApi: IWXAPI by lazy {
        WXAPIFactory.createWXAPI(HiveActivity.recentActivity, WECHAT_ID)
    }

    override fun setUserToken(value: String?) {
        super.setUserToken(value)
    }

    /**
     * Returns the stored WeChat access token, or an empty string before a token has been obtained
     * or after logout has reset it.
     */
    override fun getUserToken(): String? {
        return mWeChatAccessToken.mAccessToken ?: ""
    }

    override fun login(listener: ProviderLoginListener) {
        // A second login while one is pending gets IN_PROGRESS and leaves the pending listener
        // untouched.
        if (!setProviderLoginListener(listener)) {
            toMainThread(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4WechatInProgress, ""), listener)
            return
        }

        if (!isWeChatInitialized) {
            toMainThread(
                ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4WechatResponseError, "need WX initialize"),
                listener
            )
            // Frees the slot so that a later login can be attempted.
            setProviderLoginListener(null)
        } else {
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            // Random UUID with its dashes removed, giving 32 hex characters. It is kept in
            // loginState so that WeChatLoginResponseHandler can reject a reply whose state
            // differs.
            val state = UUID.randomUUID().toString().replace("-", "")
            loginState = state
            req.state = state
            // sendReq only hands the request to the WeChat app, and the reply arrives later
            // through handleIntent. On success the listener therefore stays registered.
            val result = iwxApi.sendReq(req)
            if (!result) {
                // On failure, the most specific reason is chosen in order: app not installed, then
                // app support level below the fixed threshold, then unknown.
                if (!iwxApi.isWXAppInstalled) {
                    toMainThread(
                        ResultAPI(
                            ResultAPI.NOT_SUPPORTED,
                            ResultAPI.Code.AuthV4WechatNotSupportedRequest,
                            "WX App is not installed"
                        ),
                        listener
                    )
                } else if (iwxApi.wxAppSupportAPI < 570425345) {
                    toMainThread(
                        ResultAPI(
                            ResultAPI.NOT_SUPPORTED,
                            ResultAPI.Code.AuthV4WechatNotSupportedRequest,
                            "Request is not supported by this version of WX App"
                        ),
                        listener
                    )
                } else {
                    toMainThread(
                        ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4WechatResponseError, "not supported (Unknown reason)"),
                        listener
                    )
                }
                // Clears the slot after whichever of the three failure results was sent.
                setProviderLoginListener(null)
            }
            // Debug-only toast showing whether the request was handed off.
            if (Configuration.useLog) {
                val msg = "sendReq(req) result = $result"
                Toast.makeText(HiveActivity.recentActivity, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        if (!setProviderLogoutListener(listener)) {
            toMainThread(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4WechatInProgress, ""), listener)
            return
        }

        // Logout only clears local state and makes no WeChat call: the user id, app id and stored
        // token are reset, then success is reported.
        LoggerImpl.w(AuthV4.TAG, "[Logout] WeChat is not supported provider.")
        myProviderInfo.providerUserId = ""
        myProviderInfo.providerAppId = null
        mWeChatAccessToken.resetAllMembers()
        toMainThread(ResultAPI(), providerLogoutListener)
        setProviderLogoutListener(null)
    }

    /**
     * The bRemoveProviderAlso flag has no effect here.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    override fun getProfile() {
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        // Without initialization, the listener gets a not-initialized result posted to the
        // main-thread handler. Otherwise the profile load first verifies the stored token and
        // refreshes it if necessary.
        if (!isWeChatInitialized) {
            mainThreadHandler.post(ProfileNotInitializedRunnable(listener))
            return
        }

        myInfo.getUserInfo(mWeChatAccessToken, UserInfoResultListener(listener))
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] WeChat is not supported provider.")
        // Answers every call with a not-supported result posted to the main-thread handler.
        mainThreadHandler.post(FriendsNotSupportedRunnable(listener, "[getFriends] WeChat is not supported provider."))
    }


    /**
     * Holds the token set returned by the WeChat OAuth endpoints and makes the network calls that
     * fill it. getAccessToken and refreshAccessTokenIfRequired each start their own HandlerThread,
     * run one posted task on it and then quit it. Their listener is called on that background
     * thread.
     */
    internal class WeChatAccessToken : DataModel() {
        /**
         * https://api.weixin.qq.com/sns/oauth2/access_token +
         *      appid=APPID
         *      secret=SECRET
         *      code=CODE
         *      grant_type=authorization_code
         */
        var mAccessToken /* Required */: String? = null
        var mExpiresIn /* Required */: Int = 0
        var mRefreshToken /* Required */: String? = null
        var mOpenId /* Required */: String? = null
        var mScope: String? = null
        var mUnionId: String? = null  /* Optional */
        var mValidity: Boolean = false

        /**
         * All-or-nothing update. Members are cleared first, and if any required field (scope
         * included) is missing or has the wrong type, they are cleared again and false is
         * returned. A partial token is never kept, so an error body such as {errcode, errmsg}
         * yields false.
         */
        fun updateMembers(jsonObject: JSONObject): Boolean {
            resetAllMembers()
            var bActivateMembers = false
            try {
                mAccessToken = jsonObject.getString("access_token")
                mExpiresIn = jsonObject.getInt("expires_in")
                mRefreshToken = jsonObject.getString("refresh_token")
                mOpenId = jsonObject.getString("openid")
                mScope = jsonObject.getString("scope")

                // unionid 가 없으면 "" 을 반환한다.
                mUnionId = jsonObject.optString("unionid")
                bActivateMembers = true
            } catch (e: JSONException) {
                e.printStackTrace()
                resetAllMembers()
            }
            return bActivateMembers
        }

        fun resetAllMembers() {
            mAccessToken = null
            mExpiresIn = 0
            mRefreshToken = null
            mOpenId = null
            mScope = null
            mUnionId = null
            mValidity = false
        }

        /**
         * Exchanges the code from the login reply for tokens. Success needs an HTTP success plus a
         * body that parses into all required fields. Anything else, including an exception,
         * becomes AuthV4WechatResponseFailLogin.
         */
        fun getAccessToken(code: String, listener: AccessTokenListener) {
            val handlerThread = HandlerThread("WeChatGetAccessToken")
            handlerThread.start()
            val handler = Handler(handlerThread.looper)
            handler.post {
                val request =
                    Request("https://api.weixin.qq.com/sns/oauth2/access_token", Request.MethodType.GET, contentType = Request.ContentType.URL_ENCODING)
                request.addUrlParam("appid", WECHAT_ID)
                request.addUrlParam("secret", WECHAT_SECRET)
                request.addUrlParam("code", code)
                request.addUrlParam("grant_type", "authorization_code")
                val response = Network.sync(request)
                var resultApi: ResultAPI? = null
                if (response.isSuccess() && response.getContent() != null) {
                    try {
                        if (updateMembers(JSONObject(String(response.getContent()!!)))) {
                            resultApi = ResultAPI()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                if (null == resultApi) {
                    resultApi = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, "")
                }
                listener.onGetAccessToken(resultApi)
                // Ends this thread after its single task; each call creates a new one.
                handlerThread.quit()
            }
        }

        /**
         * Asks the server whether the stored token is still valid and refreshes only if it is not.
         * Both requests run synchronously on the new thread, and the listener is called there
         * exactly once.
         */
        fun refreshAccessTokenIfRequired(listener: AccessTokenListener) {
            val handlerThread = HandlerThread("WeChatRefreshAccessTokenIfRequired")
            handlerThread.start()
            val handler = Handler(handlerThread.looper)
            handler.post {
                if (!verifyAccessToken()) {
                    refreshAccessToken(listener)
                } else {
                    listener.onRefreshAccessToken(ResultAPI(ResultAPI.Code.Success, "You don't need to update access_token"))
                }
                handlerThread.quit()
            }
        }

        /**
         * Runs on the thread started by refreshAccessTokenIfRequired. A missing refresh token is
         * sent as an empty string. If the request fails or the body does not parse, the stored
         * token is left unchanged; if the body parses but lacks fields, updateMembers leaves it
         * cleared.
         */
        private fun refreshAccessToken(listener: AccessTokenListener) {
            val request =
                Request("https://api.weixin.qq.com/sns/oauth2/refresh_token", Request.MethodType.GET, contentType = Request.ContentType.URL_ENCODING)
            request.addUrlParam("appid", WECHAT_ID)
            request.addUrlParam("grant_type", "refresh_token")
            request.addUrlParam("refresh_token", if (mRefreshToken == null) "" else mRefreshToken!!)

            val response = Network.sync(request)
            var resultApi: ResultAPI? = null
            if (response.isSuccess() && response.getContent() != null) {
                try {
                    if (updateMembers(JSONObject(String(response.getContent()!!)))) {
                        resultApi = ResultAPI()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            if (null == resultApi) {
                // Unlike the initial exchange, a refresh failure is reported with
                // AuthV4WechatResponseFailUserInfo.
                resultApi = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, "")
            }
            listener.onRefreshAccessToken(resultApi)
        }

        /**
         * True only when the server answers with errcode 0 and errmsg "ok". A network failure, an
         * unparsable body or a missing field counts as invalid, which leads the caller to refresh.
         */
        private fun verifyAccessToken(): Boolean {
            val request = Request("https://api.weixin.qq.com/sns/auth", Request.MethodType.GET, contentType = Request.ContentType.URL_ENCODING)
            request.addUrlParam("access_token", if (mAccessToken == null) "" else mAccessToken!!)
            request.addUrlParam("openid", if (mOpenId == null) "" else mOpenId!!)

            val response = Network.sync(request)
            if (response.isSuccess() && response.getContent() != null) {
                try {
                    val jsonObject = JSONObject(String(response.getContent()!!))
                    val errCode = jsonObject.getInt("errcode")
                    val errMessage = jsonObject.getString("errmsg")
                    return errCode == 0 && errMessage != null && errMessage == "ok"
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            return false
        }
    }

    /**
     * Profile fields from the WeChat user-info response, filled all-or-nothing in the same way as
     * WeChatAccessToken.updateMembers.
     */
    internal class UserInfo : DataModel() {
        var mOpenID /* Required */: String? = null
        internal var mNickname /* Required */: String? = null
        internal var mSex = 0
        internal var mProvince: String? = null
        internal var mCity: String? = null
        internal var mCountry: String? = null
        internal var mHeadimgurl: String? = null
        internal var mPrivileges: JSONArray? = null
        var mUnionID: String? = null

        /**
         * Every field read with a get call is required. If any is missing, the members are cleared
         * and false is returned.
         */
        fun updateUserInfo(jsonObject: JSONObject): Boolean {
            try {
                resetAllMembers()
                mOpenID = jsonObject.getString("openid")
                mNickname = jsonObject.getString("nickname")
                mSex = jsonObject.getInt("sex")
                mProvince = jsonObject.getString("province")
                mCity = jsonObject.getString("city")
                mCountry = jsonObject.getString("country")
                mHeadimgurl = jsonObject.getString("headimgurl")
                mPrivileges = jsonObject.getJSONArray("privilege")
                mUnionID = jsonObject.optString("unionid")
                return true
            } catch (e: JSONException) {
                e.printStackTrace()
                resetAllMembers()
                return false
            }

        }

        private fun resetAllMembers() {
            mOpenID = null /* Required */
            mNickname = null /* Required */
            mSex = 0
            mProvince = null
            mCity = null
            mCountry = null
            mHeadimgurl = null
            mPrivileges = null
            mUnionID = null
        }

        /**
         * Does not request the profile itself. It passes this profile, the token and the listener
         * to UserInfoAccessTokenListener, which receives the outcome of
         * refreshAccessTokenIfRequired.
         */
        fun getUserInfo(accessToken: WeChatAccessToken, listener: UserInfoListener) {
            accessToken.refreshAccessTokenIfRequired(UserInfoAccessTokenListener(this, accessToken, listener))
        }
    }


    /**
     * Single token instance shared by login, profile loading and logout; logout resets it.
     */
    internal val mWeChatAccessToken by lazy {
        WeChatAccessToken().apply {
            mValidity = false
        }
    }
    private val myInfo by lazy {
        UserInfo()
    }

    /**
     * One handler instance reused for every intent passed to handleIntent.
     */
    private val mIWXAPILoginHandler: IWXAPIEventHandler by lazy {
        WeChatLoginResponseHandler()
    }

    /*  --  interface  -- */
    interface AccessTokenListener {
        fun onGetAccessToken(resultApi: ResultAPI)
        fun onRefreshAccessToken(resultApi: ResultAPI)
    }

    /*  --  interface  -- */
    interface UserInfoListener {
        fun onGetUserInfo(resultApi: ResultAPI)
    }

    /**
     * Continues a login after the code exchange. A failure goes to the pending login listener,
     * which is then cleared. On success the token's openid is recorded and the profile is loaded,
     * and success is reported only after that load succeeds.
     */
    internal val getAccessTokenListener: AccessTokenListener by lazy {
        object : AccessTokenListener {
            override fun onGetAccessToken(resultApi: ResultAPI) {
                if (resultApi.isFailure) {
                    // fail!!

                    providerLoginListener?.let {
                        toMainThread(resultApi, it)
                        setProviderLoginListener(null)
                        return
                    }
                    return
                }

                // This id stays recorded even if the profile load below fails.
                myProviderInfo.providerUserId = mWeChatAccessToken.mOpenId ?: ""
                myProviderInfo.providerAppId = WECHAT_ID

                myInfo.getUserInfo(mWeChatAccessToken, object : UserInfoListener {
                    override fun onGetUserInfo(resultApi: ResultAPI) {
                        if (resultApi.isFailure) {
                            // fail!!

                            providerLoginListener?.let {
                                toMainThread(resultApi, it)
                                setProviderLoginListener(null)
                                return
                            }
                            return
                        }

                        // Overwrites the id set above with the profile's openid, or an empty
                        // string if that is null.
                        myProviderInfo.providerUserId = myInfo.mOpenID ?: ""
                        myProviderInfo.providerAppId = WECHAT_ID

                        providerLoginListener?.let {
                            toMainThread(ResultAPI(), it)
                            setProviderLoginListener(null)
                        }
                    }
                })
            }

            /**
             * Never reached from login, because the profile path supplies its own listener to
             * refreshAccessTokenIfRequired.
             */
            override fun onRefreshAccessToken(resultApi: ResultAPI) {
                // nothing
            }
        }
    }


}
