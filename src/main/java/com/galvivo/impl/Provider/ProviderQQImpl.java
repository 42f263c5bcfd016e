/*
 * Adapts the Tencent QQ SDK to the ProviderImpl login contract: it logs in, logs out, fetches the
 * profile, and answers friends requests as not supported. The SDK handle is created lazily from
 * the app id in the provider's hive config. Login and logout call initialize first, so a failed
 * start is retried, while getProfile only checks that the handle exists. An interactive login
 * keeps its SDK listener in iUiListener so that onResult can pass activity results back into it.
 * All results reach callers on the main thread, through toMainThread or mainThreadHandler.
 */
package com.galvivo.impl.Provider;

import android.content.Intent;
import android.text.TextUtils;

import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.ProviderImpl;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class ProviderQQImpl extends ProviderImpl {
    /**
     * Key read from this provider's hive config entry; when it is absent the app id becomes the
     * empty string and initialize refuses to create the SDK handle.
     */
    private static final String KEY_ID = "@id";

    /**
     * Static SDK handle shared by every call; null means not initialized, and isInitialize tests
     * only this.
     */
    public static Tencent mTencent;
    /**
     * Replaced on each getProfile call with a UserInfo built from the current QQ token.
     */
    public static UserInfo mUserInfo;
    private static volatile ProviderQQImpl providerQQImpl = null;
    /**
     * Evaluated once, when the singleton is constructed, so a config change after that is not
     * seen.
     */
    private String QQ_ID = getProviderFromHiveConfig().optString(KEY_ID, "");
    /**
     * Holds the callback of the most recent interactive login, and onResult hands it to
     * Tencent.onActivityResultData; it stays null until the first login that needed the SDK UI.
     */
    private IUiListener iUiListener = null;
    /**
     * Static, so it holds the token from the most recent login response that carried one, until logout.
     * getUserToken returns it.
     */
    private static String mAccessToken = null;

    /**
     * Returns null when the Tencent SDK class cannot be loaded, so callers must handle a null
     * provider; otherwise double-checked locking on the volatile field builds exactly one
     * instance.
     */
    public static ProviderQQImpl getInstance() {
        try {
            Class.forName("com.tencent.tauth.Tencent");
        } catch (Exception e) {
            return null;
        }
        if (providerQQImpl == null) {
            synchronized (ProviderQQImpl.class) {
                if (providerQQImpl == null) {
                    providerQQImpl = new ProviderQQImpl();
                }
            }
        }

        return providerQQImpl;
    }

    private ProviderQQImpl() {
        super(AuthV4.ProviderType.QQ);
    }

    /**
     * True once the SDK handle exists, whether or not a QQ session is valid.
     */
    protected boolean isInitialize() {
        if (mTencent != null) {
            return true;
        }

        return false;
    }

    /**
     * Idempotent: it does nothing once mTencent is set. Every failure (empty app id, null handle,
     * exception) is only logged and leaves mTencent null, so callers must check isInitialize
     * afterwards.
     */
    protected void initialize() {
        if (isInitialize()) {
            LoggerImpl.dB(AuthV4.TAG, "[Provider QQ] QQ is already initialized");
            return;
        }

        if (TextUtils.isEmpty(QQ_ID)) {
            LoggerImpl.dB(AuthV4.TAG, "[Provider QQ] Can not get QQAppId. must set qqAppId Attribute in hive_config.xml");
            return;
        }

        try {
            mTencent = Tencent.createInstance(QQ_ID, Configuration.getContext());
            if (mTencent == null) {
                LoggerImpl.dB(AuthV4.TAG, "[Provider QQ] initialize failed");
            }
        } catch (Exception e) {
            LoggerImpl.dB(AuthV4.TAG, "[Provider QQ] initialize failed"+e.getMessage());
        }
    }

    /**
     * Each call retries initialize, and NEED_INITIALIZE is returned only when the handle still
     * cannot be created. A valid session logs in from the SDK's cached token, and otherwise the
     * SDK login UI is opened and its listener reports the outcome.
     */
    @Override
    protected void login(final ProviderLoginListener listener) {
        LoggerImpl.dB(AuthV4.TAG, "[Provider QQ] Login");

        initialize();

        if( !isInitialize() ) {
            toMainThread(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4QQNotInitialized, "[Provider QQ] QQ is not initialized"), listener);
            return;
        }

        // A still valid SDK session logs in at once; otherwise a login starts.
        if ( mTencent.isSessionValid() ) {
            // The token and open id come from the SDK's cached QQ token, not from a new login
            // response.
            mAccessToken = mTencent.getQQToken().getAccessToken();
            providerInfo.providerUserId = mTencent.getQQToken().getOpenId();
            providerInfo.providerAppId = QQ_ID;
            isLogIn = true;
            toMainThread(new ResultAPI(), listener);
        } else {
            // A fresh listener replaces any earlier one, so activity results are always routed to
            // the latest login attempt.
            iUiListener = new IUiListener() {
                @Override
                public void onComplete(Object response) {
                    boolean result = false;
                    String openId = "";

                    try {
                        JSONObject responseJSONObject = (JSONObject) response;
                        // Success needs "ret" equal to 0. The keys are read in order, and a
                        // JSONException stops reading at that point, leaving the later values at
                        // their defaults; for example {"ret":0,"openid":"A","access_token":"T"}
                        // ends in success with providerUserId "A".
                        result = responseJSONObject.getInt("ret") == 0;

                        openId = responseJSONObject.getString("openid");
                        mAccessToken = responseJSONObject.getString("access_token");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (result) {
                        String Success = "[Provider QQ] login succeeded"+"\n"+"playerId: "+openId;
                        LoggerImpl.dB(AuthV4.TAG, Success);

                        // Only this branch sets the identity. The failure branch of onComplete
                        // leaves providerInfo and isLogIn as they were, unlike onError and
                        // onCancel.
                        providerInfo.providerUserId = openId;
                        providerInfo.providerAppId = QQ_ID;

                        isLogIn = true;

                        toMainThread(new ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, Success), listener);
                    } else {
                        String Fail = "[Provider QQ] login Failed";
                        LoggerImpl.dB(AuthV4.TAG, Fail);
                        toMainThread(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4QQInvalidResponseData, Fail), listener);
                    }
                }

                @Override
                public void onError(UiError e) {
                    String Fail = "[Provider QQ] login Failed"+"\n"+e.errorMessage;
                    LoggerImpl.wB(AuthV4.TAG, Fail);

                    // An SDK error clears the identity and marks the provider logged out before
                    // reporting RESPONSE_FAIL.
                    providerInfo.providerUserId = null;
                    providerInfo.providerAppId = null;
                    isLogIn = false;

                    toMainThread(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4QQInvalidResponseData, Fail), listener);
                }

                @Override
                public void onCancel() {
                    providerInfo.providerUserId = null;
                    providerInfo.providerAppId = null;
                    isLogIn = false;
                    toMainThread(new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4QQCancel, "Canceled."), listener);
                }

            };
            // Asks for the "get_user_info" scope from the most recent activity; the answer arrives
            // later through onResult.
            mTencent.login(HiveActivity.getRecentActivity(), "get_user_info", iUiListener);
        }
    }

    @Override
    protected void logout(ProviderLogoutListener listener, boolean removePlayerId) {
    }

    /**
     * Reports RESPONSE_FAIL when there is no SDK handle or no valid session. Otherwise it ends the
     * SDK session and clears the static token, the user and app ids, and isLogIn.
     */
    @Override
    protected void logout(ProviderLogoutListener listener) {
        LoggerImpl.dB(AuthV4.TAG, "[Provider QQ] logout");
        initialize();

        // The || short-circuits, so isSessionValid is never called on a null handle.
        if( !isInitialize() || !mTencent.isSessionValid() ) {
            String message = "[Provider QQ] NOT logged in.";
            LoggerImpl.dB(AuthV4.TAG, message);
            toMainThread(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4QQResponseFailLogout, message), listener);
            return;
        }
        mTencent.logout(Configuration.getContext());
        mAccessToken = null;

        providerInfo.providerUserId = null;
        providerInfo.providerAppId = null;
        isLogIn = false;

        String Success = "[Provider QQ] logout success.";
        LoggerImpl.dB(AuthV4.TAG, Success);
        toMainThread(new ResultAPI(), listener);
    }

    /**
     * The base onResult runs for every request code, after the SDK has had its chance to handle
     * it.
     */
    @Override
    protected void onResult(int requestCode, int resultCode, Intent data){
        // Only Tencent SDK request codes are forwarded to the QQ listener
        if ( requestCode == 11101 || requestCode == 10102) {
            Tencent.onActivityResultData( requestCode, resultCode,data, iUiListener);
        }
        super.onResult(requestCode, resultCode, data );
    }

    @Override
    protected void getProfile() {
        getProfile(null);
    }

    /**
     * Unlike login, this does not call initialize, so it reports NotInitialized until login or
     * logout has created the handle. SDK callbacks may arrive off the main thread, so each result
     * is posted to mainThreadHandler.
     */
    @Override
    protected void getProfile(final ProviderGetProfileListener listener){
        if (!isInitialize()) {
            if (listener != null) listener.onProviderGetProfileListener(new ResultAPI(ResultAPI.Code.AuthV4QQNotInitialized, ""));
            return;
        }
        mUserInfo = new UserInfo(Configuration.getContext(), mTencent.getQQToken());
        if(mUserInfo==null && listener != null)
            listener.onProviderGetProfileListener(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4QQResponseFailUploadProfile, "[ProviderQQ] UserInfo is null"));
        mUserInfo.getUserInfo(new IUiListener() {
            @Override
            public void onComplete(final Object response) {
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        boolean result = false;
                        JSONObject responseJSONObject = (JSONObject) response;

                        String errorReason = "";
                        try {
                            // A response without a readable "ret" is reported as a profile
                            // failure, and processing stops there.
                            result = responseJSONObject.getInt("ret") == 0;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            errorReason = "[ProviderQQ] Failed to upload profile. " + e.toString();
                            if (listener != null)
                                listener.onProviderGetProfileListener(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4QQResponseFailUploadProfile, errorReason));
                            return;
                        }

                        // The gate checks for "figureurl", but the image is read from
                        // "figureurl_qq_2"; if that key or "nickname" is missing, the catch below
                        // reports the failure. With both fields set, the base getProfile completes
                        // the request.
                        if (result && responseJSONObject.has("figureurl")) {
                            try {
                                userProfileImage = responseJSONObject.getString("figureurl_qq_2");
                                userName = responseJSONObject.getString("nickname");
                                ProviderQQImpl.super.getProfile(listener);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (listener != null)
                                    listener.onProviderGetProfileListener(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4QQResponseFailUploadProfile, e.toString()));
                            }
                        } else {
                            // Any other response is reported with its "msg" text, or with the
                            // parse error when "msg" is absent.
                            try {
                                errorReason = responseJSONObject.getString("msg");
                            } catch (JSONException e) {
                                errorReason = e.toString();
                            }

                            if (listener != null)
                                listener.onProviderGetProfileListener(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4QQResponseFailUploadProfile, errorReason));
                        }
                    }
                });
            }

            @Override
            public void onError(final UiError uiError) {
                // Network or SDK errors use the NetworkError code and carry the SDK's error
                // message.
                LoggerImpl.wB(null, "[Provider QQ] getProfile failed.");
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (listener != null)
                            listener.onProviderGetProfileListener(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4QQNetworkErrorUploadProfile, uiError.errorMessage));
                    }
                });

            }

            @Override
            public void onCancel() {
                // A cancelled profile request is still reported as RESPONSE_FAIL, with the Cancel
                // code.
                LoggerImpl.wB(null, "[Provider QQ] getProfile cancled.");
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onProviderGetProfileListener(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4QQCancelUploadProfile, "[Provider QQ] getProfile cancled."));
                    }
                });
            }
        });
    }

    /**
     * Returns the static token set by login and cleared by logout; it is null before any login.
     */
    @Override
    public String getUserToken() {
        return mAccessToken;
    }

    /**
     * Always answers NOT_SUPPORTED with a null friends list, and only logs when the listener is
     * null.
     */
    @Override
    protected void getFriends(final ProviderFriendsListener listener)
    {
        LoggerImpl.wB(AuthV4.TAG, "[getFriends] QQ is not supported provider.");
        if (listener != null)
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProviderFriendsListener(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4ProviderNotSupportGetFriends, "[getFriends] QQ is not supported provider."), null);
                }
            });
    }
}
