/*
 * Signs a user in through the WeChat OAuth flow and reports the outcome through the shared
 * provider interface. login builds an authorization request with a random state value and sends it
 * through one lazily created SDK handle. When WeChat returns, the host activity passes the intent
 * to onActivityCreated or onActivityNewIntent, which route it to a single static event handler.
 * That handler checks the state, exchanges the returned code for an access token over HTTP,
 * records the user id and notifies the pending listener. Listeners, the token, the login state and
 * the SDK handle are static, so only one login or logout can be pending at a time.
 */
package com.galvivo.impl.Provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.DataModel;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.ProviderImpl;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

public class ProviderWeChatImpl extends ProviderImpl {
    /**
     * Keys looked up in the "wechat" provider entry of the configuration; a missing key gives an
     * empty string.
     */
    private static final String KEY_ID = "@id";
    private static final String KEY_SECRET = "@secret";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile ProviderWeChatImpl providerWeChatImpl;

    /**
     * Read once when the class loads, so a later change to the provider configuration is not
     * picked up by the app id or secret used in requests.
     */
    private static String WECHAT_ID = ConfigurationImpl.getInstance().getProviderFromHiveConfig("wechat").optString(KEY_ID, "");
    private static String WECHAT_SECRET = ConfigurationImpl.getInstance().getProviderFromHiveConfig("wechat").optString(KEY_SECRET, "");

    /**
     * Created once by getIWXAPIEVentHandler and reused for every intent passed to handleIntent.
     */
    private static IWXAPIEventHandler mIWXAPILoginHandler = null;
    private static IWXAPI iwxapi;
    /**
     * Shared by login, logout, getProfile and getUserToken; null means no successful code exchange
     * since the last logout.
     */
    private static AccessToken mAccessToken;
    private static String mWechatAppId = WECHAT_ID;
    /**
     * Random value sent with each login request; the response handler accepts only a response
     * carrying the same value, then clears it.
     */
    private static volatile String mLoginState;

    /**
     * A non-null listener marks a login or logout as pending; see setProviderLoginListener for how
     * a second request is refused.
     */
    private static ProviderLoginListener providerLoginListener;
    private static ProviderLogoutListener providerLogoutListener;


    /**
     * Replaced on each getProfile call; its nickname and image URL are copied into the provider
     * fields once fetched.
     */
    public static UserInfo myInfo;

    /**
     * Set from the result of registerApp inside initialize, so a failed registration is retried on
     * the next login or logout.
     */
    private boolean isInitialize = false;


    /**
     * Registers the app id as soon as the singleton is built; initialize registers again and keeps
     * the returned flag.
     */
    private ProviderWeChatImpl() {
        super(AuthV4.ProviderType.WECHAT);
        IWXAPI iwxapi = getIWXAPI();
        if (iwxapi != null) {
            iwxapi.registerApp(mWechatAppId);
        }
    }

    /**
     * Returns true whenever resolving the SDK class name completes without an exception; every
     * static entry point checks it before touching the SDK.
     */
    public static boolean checkLibrary() {
        boolean hasLib = false;
        try {
            String className = IWXAPI.class.getName();
            hasLib = true;
        } catch (Exception e) {
            hasLib = false;
        }

        return hasLib;
    }

    // Singleton access; returns null when the WeChat SDK is unavailable
    public static ProviderWeChatImpl getInstance() {

        // Without the SDK or a handle there is no instance, so callers must handle a null result.
        if (checkLibrary() == false) {
            return null;
        }

        IWXAPI iwxapi = getIWXAPI();
        if (iwxapi == null) {
            return null;
        }

        // Double-checked locking: the unsynchronized test skips the lock once the instance exists,
        // and the second test stops two threads that both saw null from each building an instance.
        if (providerWeChatImpl == null) {
            synchronized (ProviderWeChatImpl.class) {
                if (providerWeChatImpl == null) {
                    providerWeChatImpl = new ProviderWeChatImpl();
                }
            }
        }

        return providerWeChatImpl;
    }

    private boolean isInitialize() {
        return isInitialize;
    }

    /**
     * Called at the start of login and logout; once registration has succeeded, later calls only
     * log.
     */
    private void initialize() {
        if (isInitialize() == true) {
            LoggerImpl.iB(AuthV4.TAG, "[ProviderWeChatImpl] WeChat is already initialized");
            return;
        }

        IWXAPI iwxapi = getIWXAPI();
        if (iwxapi != null) {
            isInitialize = iwxapi.registerApp(mWechatAppId);
        }

        // The toast is shown only when logging is enabled and the configured context is an
        // Activity; otherwise only the log line is written.
        if (isInitialize) {
            Context context = Configuration.getContext();
            Activity activity;
            if (context instanceof Activity) {
                activity = (Activity) context;
            } else {
                activity = null;
            }

            String errMsg;
            if (activity != null) {
                errMsg = "[ProviderWeChatImpl()] try to register.";
                if (Configuration.getUseLog()) {
                    Toast.makeText(activity, "registerApp = " + isInitialize, Toast.LENGTH_SHORT).show();
                }
            } else {
                errMsg = "[ProviderWeChatImpl()] can not register. activity is null.";
            }
            LoggerImpl.iB(AuthV4.TAG, errMsg);
        }

    }

    /**
     * Makes a 32-character lowercase hex string from 16 random bytes. Masking with 0xff turns each
     * byte into 0 to 255, so a byte of -1 becomes 255 and prints as "ff", always two digits.
     */
    private static String createLoginState() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Refuses to replace a pending listener with another non-null one, which is how a second login
     * is detected while the first waits. Passing null always succeeds and clears the pending
     * state.
     */
    private static boolean setProviderLoginListener(ProviderLoginListener listener) {
        if ((listener != null && providerLoginListener != null)) {
            return false;
        }

        providerLoginListener = listener;
        return true;
    }

    private static boolean setProviderLogoutListener(ProviderLogoutListener listener) {
        if ((listener != null && providerLogoutListener != null)) {
            return false;
        }

        providerLogoutListener = listener;
        return true;
    }

    // Login
    @Override
    protected void login(ProviderLoginListener listener) {
        // Registration is attempted before the in-progress check, so a refused second call still
        // runs initialize.
        initialize();
        // A refused call answers its own listener with IN_PROGRESS and leaves the first caller's
        // listener in place.
        if (setProviderLoginListener(listener) == false) {
            toMainThread(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4WechatInProgress, ""), listener);
            return;
        }
        Context context = Configuration.getContext();
        Activity activity;
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = null;
        }
        SendAuth.Req req = new SendAuth.Req();
        // The scope asks for user-info access, which getProfile later depends on.
        req.scope = "snsapi_userinfo";
        // A fresh state for every attempt replaces any earlier one, so a late response to an
        // abandoned request fails the state check.
        mLoginState = createLoginState();
        req.state = mLoginState;
        boolean resultSendReq = false;
        IWXAPI iwxapi = getIWXAPI();
        if (iwxapi != null) {
            resultSendReq = iwxapi.sendReq(req);
        }
        // When the SDK refuses to send, the cause is narrowed in order: app not installed, then
        // API not supported, then unknown. The listener is then cleared so a new login can start.
        if (resultSendReq == false) {
            if (ProviderWeChatImpl.iwxapi.isWXAppInstalled() == false) {
                toMainThread(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4WechatNotSupportedRequest, "WX App is not installed"), listener);
            } else if (ProviderWeChatImpl.iwxapi.isWXAppSupportAPI() == false) {
                toMainThread(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4WechatNotSupportedRequest, "Request is not supported by this version of WX App"), listener);
            } else {
                toMainThread(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4WechatResponseError, "not supported (Unknown reason)"), listener);
            }
            setProviderLoginListener(null);
        }
        // On success nothing is reported here; the result arrives later through the event handler
        // after WeChat returns to the app.
        if (Configuration.getUseLog() && activity != null) {
            Toast.makeText(activity, "sendReq(req) result = " + resultSendReq, Toast.LENGTH_SHORT).show();
        }
    }

    // Logout
    @Override
    protected void logout(ProviderLogoutListener listener) {
        initialize();
        // Uses the same pending-listener guard as login, so overlapping logouts get IN_PROGRESS.
        if (setProviderLogoutListener(listener) == false) {
            toMainThread(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4WechatInProgress, ""), listener);
            return;
        }
        LoggerImpl.wB(AuthV4.TAG, "[Logout] WeChat is not supported provider.");
        // Logout is local only: it forgets the user and app id and discards the token. No request
        // is sent to WeChat.
        this.providerInfo.providerUserId = null;
        this.providerInfo.providerAppId = null;
        if (mAccessToken != null) {
            mAccessToken.resetAllMembers();
            mAccessToken = null;
        }
        // Always reports success to the stored listener and then clears it, which frees the guard
        // for the next logout.
        toMainThread(new ResultAPI(), providerLogoutListener);
        setProviderLogoutListener(null);
    }

    // Not supported in wechat
    @Override
    protected void logout(ProviderLogoutListener listener, boolean refreshProviderToken) {
    }

    // GetProfile
    @Override
    protected void getProfile() {
        getProfile(null);
    }

    // WeChat Provider specific. Wechat's own access token
    @Override
    public String getUserToken() {
        // Returns an empty string rather than null when no token is held, for example before login
        // or after logout.
        return mAccessToken != null ? mAccessToken.mAccessToken : "";
    }

    @Override
    protected void getProfile(ProviderGetProfileListener listener) {
        // A profile needs a token from a completed login; otherwise the listener, if any, gets a
        // not-logged-in failure and no request is made.
        if (mAccessToken == null) {
            if (listener != null) {
                listener.onProviderGetProfileListener(new ResultAPI(ResultAPI.Code.AuthV4WechatResponseFailLogin, "not logged in"));
            }
            return;
        }
        myInfo = new UserInfo();
        // Fetching may first check the token and refresh it; see UserInfo.getUserInfo for the
        // chain of requests.
        myInfo.getUserInfo(mAccessToken, new UserInfoListener() {
            @Override
            public void onGetUserInfo(ResultAPI resultAPI) {
                // Every failure, whether from the network, the refresh or the parsing, reaches the
                // caller as the same fail-login code with an empty message.
                if (resultAPI.isFailure()) {
                    if (listener != null) {
                        listener.onProviderGetProfileListener(new ResultAPI(ResultAPI.Code.AuthV4WechatResponseFailLogin, ""));
                    }
                    return;
                }

                ProviderWeChatImpl.this.userProfileImage = myInfo.mHeadimgurl;
                ProviderWeChatImpl.this.userName = myInfo.mNickname;
                // Only after the name and image are stored does the base class handle the rest of
                // the profile request with the same listener.
                ProviderWeChatImpl.super.getProfile(listener);
            }
        });
    }

    // GetFriends
    @Override
    protected void getFriends(final ProviderFriendsListener listener) {
        LoggerImpl.wB(AuthV4.TAG, "[getFriends] WeChat is not supported provider.");
        if (listener != null) {
            // The answer is always NOT_SUPPORTED with a null friend list, posted to the main
            // thread so callers get it on the same thread as other provider callbacks.
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProviderFriendsListener(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getFriends] WeChat is not supported provider."), null);
                }
            });
        }
    }

    /**
     * Hands the new intent to the SDK, which passes any WeChat response in it to the shared event
     * handler; the boolean result is only logged.
     */
    public static void onActivityNewIntent(Intent data) {
        LoggerImpl.iB("WeChat", "WeChatImpl : onActivityNewIntent");

        if (checkLibrary() == false) {
            return;
        }

        IWXAPI iwxapi = getIWXAPI();
        boolean b = false;
        if (iwxapi != null) {
            b = iwxapi.handleIntent(data, getIWXAPIEVentHandler());
        }
        LoggerImpl.iB("WeChat", "iwxapi.handleIntent : " + b);
    }

    /**
     * Same routing as onActivityNewIntent, for the intent that launched the activity.
     */
    public static void onActivityCreated(Activity activity) {
        LoggerImpl.iB("WeChat", "WeChatImpl : onActivityCreated");

        if (checkLibrary() == false) {
            return;
        }

        Intent intent = activity.getIntent();
        IWXAPI iwxapi = getIWXAPI();
        boolean b = false;
        if (iwxapi != null) {
            b = iwxapi.handleIntent(intent, getIWXAPIEVentHandler());
        }
        LoggerImpl.iB("WeChat", "iwxapi.handleIntent : " + b);
    }

    /* ------------------------------------------------------------
                IWXAPI
     ------------------------------------------------------------ */
    public static IWXAPI getIWXAPI() {
        // The handle is created once from the configured context and app id and then reused; it
        // stays null only if creation returns null.
        if (checkLibrary() == false) {
            return null;
        }

        if (iwxapi == null) {
            iwxapi = WXAPIFactory.createWXAPI(Configuration.getContext(), WECHAT_ID, false);
        }

        if (iwxapi != null) {
            return iwxapi;
        }
        return null;
    }

    /* ------------------------------------------------------------
                UserInfoListener
     ------------------------------------------------------------ */
    interface UserInfoListener {
        void onGetUserInfo(ResultAPI result);
    }

    /* ------------------------------------------------------------
                AccessTokenListener
     ------------------------------------------------------------ */
    interface AccessTokenListener {
        void onGetAccessToken(ResultAPI result);

        void onRefreshAccessToken(ResultAPI result);
    }

    /* ------------------------------------------------------------
                AccessToken
     ------------------------------------------------------------ */
    static class AccessToken extends DataModel {
        private boolean mValidity = false;
        private String mAccessToken;
        private String mUnionId;
        private String mOpenId;
        private String mScope;
        private String mRefreshToken;
        private int mExpiresIn;

        /**
         * All fields except unionid are required. A missing or mistyped one throws, and the catch
         * path resets every field and returns false, so a half-parsed token is never kept. A
         * missing unionid is stored as an empty string.
         */
        private boolean updateMembers(JSONObject joResult) {
            resetAllMembers();
            try {
                mAccessToken = joResult.getString("access_token");
                mExpiresIn = joResult.getInt("expires_in");
                mRefreshToken = joResult.getString("refresh_token");
                mOpenId = joResult.getString("openid");
                mScope = joResult.getString("scope");
                mUnionId = joResult.optString("unionid");

                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            resetAllMembers();
            return false;
        }

        private void resetAllMembers() {
            mAccessToken = null;
            mExpiresIn = 0;
            mRefreshToken = null;
            mOpenId = null;
            mScope = null;
            mUnionId = null;
            mValidity = false;
        }

        /**
         * Exchanges the one-time code from the login response for a token. A transport failure
         * reports a network error; a null body, bad JSON or missing field reports fail-login. On
         * success the fields of this object are filled before the listener runs.
         */
        private void getAccessToken(final String code, final AccessTokenListener listener) {
            HttpClient httpClient = new HttpClient("https://api.weixin.qq.com/sns/oauth2/access_token", HttpClient.HttpMethodType.GET);
            httpClient.addParam("appid", WECHAT_ID);
            httpClient.addParam("secret", WECHAT_SECRET);
            httpClient.addParam("code", code);
            httpClient.addParam("grant_type", "authorization_code");

            httpClient.requestHttp("", new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                    if (result.isSuccess() == false) {
                        listener.onGetAccessToken(new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatNetworkErrorLogin, ""));
                        return;
                    }

                    String content = response.content;
                    if (content != null) {
                        try {
                            JSONObject json_object = new JSONObject(content);
                            if (updateMembers(json_object) == true) {
                                listener.onGetAccessToken(new ResultAPI());
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    listener.onGetAccessToken(new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, ""));
                }
            });
        }

        /**
         * The check in verifyAccessToken blocks until the HTTP call returns, so it runs on a new
         * thread. A valid token skips the refresh and reports success with an explanatory message.
         */
        private void refreshAccessTokenIfRequired(final AccessTokenListener listener) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (verifyAccessToken() == false) {
                        refreshAccessToken(listener);
                    } else {
                        listener.onRefreshAccessToken(new ResultAPI(ResultAPI.Code.Success, "You don't need to update access_token"));
                    }
                }
            }).start();
        }

        /**
         * Uses the stored refresh token to get a new access token. A transport failure maps to the
         * user-info network error code, and a bad body maps to the user-info failure code, because
         * this is only reached from getUserInfo.
         */
        private void refreshAccessToken(final AccessTokenListener listener) {
            HttpClient httpClient = new HttpClient("https://api.weixin.qq.com/sns/oauth2/refresh_token", HttpClient.HttpMethodType.GET);
            httpClient.addParam("appid", WECHAT_ID);
            httpClient.addParam("grant_type", "refresh_token");
            httpClient.addParam("refresh_token", mRefreshToken);

            httpClient.requestHttp("", new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {
                    if (result.isSuccess() == false) {
                        listener.onRefreshAccessToken(new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatNetworkErrorUserInfo, ""));
                        return;
                    }

                    String content = response.content;
                    if (content != null) {
                        try {
                            JSONObject json_object = new JSONObject(content);

                            // Replaces every field of the shared token, so a failed parse also
                            // clears the token held for later calls.
                            if (ProviderWeChatImpl.mAccessToken.updateMembers(json_object) == true) {
                                listener.onRefreshAccessToken(new ResultAPI());
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    listener.onRefreshAccessToken(new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, ""));
                }
            });
        }

        /**
         * Called with a null listener, requestHttp answers synchronously and returns its response.
         * The token counts as valid only when errcode is 0 and errmsg is exactly "ok"; a missing
         * field, a bad body or a failed request all give false and lead to a refresh.
         */
        private boolean verifyAccessToken() {
            HttpClient httpClient = new HttpClient("https://api.weixin.qq.com/sns/auth", HttpClient.HttpMethodType.GET);
            httpClient.addParam("access_token", mAccessToken);
            httpClient.addParam("openid", mOpenId);
            HttpClient.HttpClientResponse response = httpClient.requestHttp("", null);

            if (response.resultApi.isSuccess()) {
                String content = response.content;
                if (content != null) {
                    try {
                        JSONObject json_object = new JSONObject(content);

                        int errorCode = json_object.getInt("errcode");
                        String errorMsg = json_object.getString("errmsg");
                        if (errorCode == 0 && errorMsg != null && errorMsg.equals("ok")) {
                            return true;
                        }
                    } catch (JSONException e) {
                        return false;
                    }
                }
            }
            return false;
        }
    }

    /* ------------------------------------------------------------
                UserInfo
     ------------------------------------------------------------ */
    public static class UserInfo extends DataModel {
        public String mOpenID;
        String mNickname;
        int mSex = 0;
        String mProvince;
        String mCity;
        String mCountry;
        String mHeadimgurl;
        JSONArray mPrivileges;
        public String mUnionID;

        UserInfo() {
        }

        /**
         * As for the access token, every field except unionid is required; any missing field makes
         * the whole update fail and resets all fields.
         */
        private boolean updateUserInfo(JSONObject joResult) {
            try {
                resetAllMembers();

                mOpenID = joResult.getString("openid");
                mNickname = joResult.getString("nickname");
                mSex = joResult.getInt("sex");
                mProvince = joResult.getString("province");
                mCity = joResult.getString("city");
                mCountry = joResult.getString("country");
                mHeadimgurl = joResult.getString("headimgurl");
                mPrivileges = joResult.getJSONArray("privilege");
                mUnionID = joResult.optString("unionid");

                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            resetAllMembers();
            return false;
        }

        private void resetAllMembers() {
            mOpenID = null;
            mNickname = null;
            mSex = 0;
            mProvince = null;
            mCity = null;
            mCountry = null;
            mHeadimgurl = null;
            mPrivileges = null;
            mUnionID = null;
        }

        /**
         * Chains two steps: the token is checked and refreshed if needed, and only on success is
         * user info requested with its current token and openid. The first callback of the
         * listener is left empty because only the refresh path calls back here.
         */
        private void getUserInfo(final AccessToken accessToken, final UserInfoListener listener) {
            accessToken.refreshAccessTokenIfRequired(new AccessTokenListener() {
                @Override
                public void onGetAccessToken(ResultAPI result) {
                }

                @Override
                public void onRefreshAccessToken(ResultAPI result) {
                    if (result.isSuccess()) {
                        HttpClient httpClient = new HttpClient("https://api.weixin.qq.com/sns/userinfo", HttpClient.HttpMethodType.GET);
                        httpClient.addParam("access_token", accessToken.mAccessToken);
                        httpClient.addParam("openid", accessToken.mOpenId);
                        httpClient.requestHttp("", new HttpClient.HttpRequestListener() {
                            @Override
                            public void onHttpRequest(ResultAPI httpResult, HttpClient.HttpClientResponse response) {
                                // Any failure, whether network, parsing or refresh, is reported
                                // with a user-info failure code; the fields are filled only on
                                // success.
                                if (httpResult.isSuccess() == false) {
                                    listener.onGetUserInfo(new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatNetworkErrorUserInfo, ""));
                                    return;
                                }

                                String content = response.content;
                                if (content != null) {
                                    try {
                                        JSONObject json_object = new JSONObject(content);

                                        if (updateUserInfo(json_object) == true) {
                                            listener.onGetUserInfo(new ResultAPI());
                                            return;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                listener.onGetUserInfo(new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, ""));
                            }
                        });
                    } else {
                        listener.onGetUserInfo(new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, ""));
                    }
                }
            });
        }
    }

    /* ------------------------------------------------------------
                WXAPIEventHandler
     ------------------------------------------------------------ */
    public static IWXAPIEventHandler getIWXAPIEVentHandler() {
        // Every response passed to handleIntent goes through this one handler, which completes the
        // login started by login.
        if (checkLibrary() == false) {
            return null;
        }

        if (mIWXAPILoginHandler == null) {
            mIWXAPILoginHandler = new IWXAPIEventHandler() {
                @Override
                public void onResp(BaseResp baseResp) {
                    // Only authorization responses are handled; any other response type fails the
                    // pending login with not-supported.
                    if (baseResp instanceof SendAuth.Resp) {
                        SendAuth.Resp r = (SendAuth.Resp) baseResp;
                        final String code = r.code;
                        final String state = r.state;

                        switch (r.errCode) {
                            // Cancellation fails and clears the pending login, so the generic
                            // failure after the switch finds no listener and does nothing.
                            case BaseResp.ErrCode.ERR_USER_CANCEL:
                                if (providerLoginListener != null) {
                                    toMainThread(new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, "User Canceled"), providerLoginListener);
                                    setProviderLoginListener(null);
                                }
                                break;
                            case BaseResp.ErrCode.ERR_OK:
                                // The single-pass loop lets a state mismatch break out to the
                                // state-error report, while a match returns after starting the
                                // token exchange.
                                do {
                                    // A missing state or one that differs from the last request is
                                    // rejected. Clearing it right after a match means replaying
                                    // the same response fails the check.
                                    if (state == null || state.equals(mLoginState) == false) {
                                        break;
                                    }
                                    mLoginState = null;

                                    // An existing token object is reused; getAccessToken resets
                                    // and refills its fields.
                                    if (mAccessToken == null) {
                                        mAccessToken = new AccessToken();
                                    }
                                    mAccessToken.getAccessToken(code, new AccessTokenListener() {
                                        @Override
                                        public void onGetAccessToken(ResultAPI result) {
                                            // On success the singleton records the openid as the
                                            // provider user id and the configured app id, and
                                            // marks the user as logged in. In both cases the
                                            // listener is then cleared, which ends the pending
                                            // login.
                                            if (providerLoginListener != null) {
                                                if (result.isSuccess()) {
                                                    providerWeChatImpl.providerInfo.providerUserId = mAccessToken.mOpenId;
                                                    providerWeChatImpl.providerInfo.providerAppId = WECHAT_ID;
                                                    providerWeChatImpl.isLogIn = true;
                                                    toMainThread(new ResultAPI(), providerLoginListener);
                                                } else {
                                                    toMainThread(new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, ""), providerLoginListener);
                                                }
                                                setProviderLoginListener(null);
                                            }
                                        }

                                        @Override
                                        public void onRefreshAccessToken(ResultAPI result) {
                                        }
                                    });
                                    return;
                                } while (false);


                                // State mismatch: fail and clear, so the fall-through check below
                                // does nothing.
                                if (providerLoginListener != null) {
                                    toMainThread(new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, "Response's state error"), providerLoginListener);
                                    setProviderLoginListener(null);
                                }
                                break;
                        }

                        // Reached for any error code not listed in the switch, so such responses
                        // still end the pending login with a generic failure.
                        if (providerLoginListener != null) {
                            toMainThread(new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, ""), providerLoginListener);
                            setProviderLoginListener(null);
                        }
                    } else {
                        if (providerLoginListener != null) {
                            toMainThread(new ResultAPI(ResultAPI.Code.AuthV4WechatNotSupportedRequest, "Response is Not a member of SendAuth."), providerLoginListener);
                            setProviderLoginListener(null);
                        }
                    }
                }

                @Override
                public void onReq(BaseReq baseReq) {
                }
            };
        }
        return mIWXAPILoginHandler;
    }
}
