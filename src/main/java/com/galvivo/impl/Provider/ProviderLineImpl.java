/*
 * Signs in with LINE through the LINE SDK. Login first tries to reuse an existing session: on a
 * worker thread it verifies the stored token and fetches the profile, and only if either call
 * fails does it start LINE's login activity with a random request code. That activity's answer
 * arrives in onResult, which matches the request code against the pending listener held in a
 * field, then stores the token, profile and user id and clears the listener. The cached
 * LineProfile feeds getProfile, and logout clears it together with the token and user id.
 */
package com.galvivo.impl.Provider;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.ProviderImpl;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import java.security.SecureRandom;
import java.util.Arrays;

public class ProviderLineImpl extends ProviderImpl {

    /**
     * Key read from the JSON that getProviderFromHiveConfig returns.
     */
    private static final String KEY_CHANNEL_ID       = "@channelId";

    private String CHANNEL_ID;

    private static volatile ProviderLineImpl providerLineImpl;

    private LineApiClient lineApiClient = null;

    /**
     * Set by a successful token-and-profile check or login result and cleared by logout; while it
     * is set and isLogIn is true, login returns success at once.
     */
    private LineProfile lineProfile = null;

    /**
     * Drawn when initialize builds the client, or retries after a failed build; it stays 0 until
     * then.
     */
    private int REQUEST_CODE;

    /**
     * Pending login callback, non-null only between login and its result.
     */
    private ProviderLoginListener loginListener = null;

    private ProviderLineImpl() {
        super(AuthV4.ProviderType.LINE);

        // A missing key leaves the channel ID empty; the same value is exposed as providerAppId.
        CHANNEL_ID = getProviderFromHiveConfig().optString(KEY_CHANNEL_ID, "");

        providerInfo.providerAppId = CHANNEL_ID;
    }

    public static ProviderLineImpl getInstance() {
        if (providerLineImpl == null) {
            synchronized (ProviderLineImpl.class) {
                if (providerLineImpl == null) {
                    providerLineImpl = new ProviderLineImpl();
                }
            }
        }

        return providerLineImpl;
    }

    private boolean isInitialize() {
        return (lineApiClient != null);
    }

    private void initialize() {
        // Once a client exists, later calls return here and keep the existing request code.
        if (isInitialize()) {
            LoggerImpl.iB(AuthV4.TAG, "[Provider Line] LineApiClient is already initialized");
            return;
        }

        try {
            lineApiClient = new LineApiClientBuilder(Configuration.getContext(), CHANNEL_ID).build();
        } catch (Exception e) {
            LoggerImpl.e("[Provider Line] lineApiClient exception : " + e.toString());
        }

        // nextInt(65500) yields 0 to 65499, so the request code stays within 16 bits.
        int checkValue = new SecureRandom().nextInt(65500);
        REQUEST_CODE = (checkValue < 0) ? -checkValue : checkValue;
    }

    @Override
    protected void login(final ProviderLoginListener loginListener) {
        LoggerImpl.iB(AuthV4.TAG, "[Provider Line] Login - channel_id : " + CHANNEL_ID);
        // Stored before the background work so that onResult can match the login activity's
        // answer.
        this.loginListener = loginListener;

        initialize();

        // A profile already loaded with the login flag set answers success at once, with no
        // network call.
        if (isLogIn && lineProfile != null) {
            toMainThread(new ResultAPI(), loginListener);
            this.loginListener = null;
        } else {
            // The LINE API calls block, so the token check, the profile fetch and the activity
            // launch run on a new thread.
            new Thread(() -> {
                try {
                    LineApiResponse<LineCredential> tokenResult = lineApiClient.verifyToken();

                    // A valid token plus a readable profile completes login without any UI; any
                    // other response code falls through to the interactive login below.
                    if (tokenResult.getResponseCode() == LineApiResponseCode.SUCCESS) {
                        LineApiResponse<LineProfile> profileResult = lineApiClient.getProfile();
                        if (profileResult.getResponseCode() == LineApiResponseCode.SUCCESS) {
                            userToken = tokenResult.getResponseData().getAccessToken().getTokenString();
                            providerInfo.providerUserId = profileResult.getResponseData().getUserId();
                            lineProfile = profileResult.getResponseData();
                            LoggerImpl.d(AuthV4.TAG, "[Provider Line] Login - lineProfile : " + lineProfile);
                            isLogIn = true;
                            toMainThread(new ResultAPI(), loginListener);
                            this.loginListener = null;
                            return;
                        }
                    }

                    Intent loginIntent = LineLoginApi.getLoginIntent(
                            HiveActivity.getRecentActivity(),
                            CHANNEL_ID,
                            new LineAuthenticationParams.Builder()
                                    .botPrompt(LineAuthenticationParams.BotPrompt.aggressive)
                                    .scopes(Arrays.asList(Scope.PROFILE))
                                    .build()
                       );

                    Activity activity = HiveActivity.getRecentActivity();
                    activity.startActivityForResult(loginIntent, REQUEST_CODE);
                } catch (Exception e) {
                    final String message = "[Provider Line] login failed - " + e.toString();
                    LoggerImpl.wB(AuthV4.TAG, message);
                    final ResultAPI result = new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4LineCancel, message);
                    toMainThread(result, loginListener);
                    this.loginListener = null;
                }
            }).start();
        }
    }

    @Override
    protected void onResult(int requestCode, int resultCode, Intent data) {
        // Only a result for a pending login is LINE's; other results go to the base class.
        if (loginListener != null && REQUEST_CODE == requestCode) {
            LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
            LoggerImpl.dB(AuthV4.TAG, "[Provider Line] Login - ResponseCode : " + result.getResponseCode());

            ResultAPI resultAPI;
            // CANCEL maps to CANCELED and NETWORK_ERROR to NETWORK; any other non-success code
            // becomes RESPONSE_FAIL with that code appended to the message.
            switch (result.getResponseCode()) {
                case SUCCESS:
                    userToken = result.getLineCredential().getAccessToken().getTokenString();
                    lineProfile = result.getLineProfile();
                    providerInfo.providerUserId = lineProfile.getUserId();
                    LoggerImpl.d(AuthV4.TAG, "[Provider Line] Login - lineProfile : " + lineProfile);
                    isLogIn = true;
                    resultAPI = new ResultAPI();
                    break;

                case CANCEL:
                    resultAPI = new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4LineCancel, "LINE Login Canceled by user.");
                    break;

                case NETWORK_ERROR:
                    resultAPI = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4LineNetworkError, "LINE login failed because the SDK could not connect to the LINE Platform.");
                    break;

                default:
                    resultAPI = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4LineResponseError, "LINE Login canceled due to other error. - " + result.getResponseCode());
                    break;
            }

            toMainThread(resultAPI, loginListener);
            // Clearing the listener sends a repeated result with the same request code to the base
            // class.
            loginListener = null;
        } else {
            super.onResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void logout(final ProviderLogoutListener logoutListener) {
        LoggerImpl.wB(AuthV4.TAG, "[Provider Line] Line logout.");

        initialize();

        new Thread(() -> {
            try {
                // Errors from the LINE logout are ignored, so local state is cleared in every
                // case.
                lineApiClient.logout();
            } catch (Exception e) {
            }

            userToken = null;
            // Here the uid is reset to an empty string, not null.
            providerInfo.providerUserId = ""; //# 초기화
            lineProfile = null;

            isLogIn = false;

            toMainThread(new ResultAPI(), logoutListener);
        }).start();
    }

    @Override
    protected void logout(ProviderLogoutListener logoutListener, final boolean isUnlink) {
        // Unlinking is handled as a plain logout.
        logout(logoutListener);
    }

    @Override
    protected void getProfile() {
        getProfile(null);
    }

    @Override
    protected void getProfile(ProviderGetProfileListener getProfileListener) {
        LoggerImpl.iB(AuthV4.TAG, "[Provider " + getMyType() + "] getProfile.");
        if (lineProfile != null) {
            userName = lineProfile.getDisplayName();
            Uri pictureUrl = lineProfile.getPictureUrl();
            // The picture URL may be absent; userProfileImage then keeps its previous value.
            if (pictureUrl != null) {
                userProfileImage = pictureUrl.toString();
            }
        }

        super.getProfile(getProfileListener);
    }

    @Override
    protected void getFriends(final ProviderFriendsListener friendsListener) {
        LoggerImpl.wB(AuthV4.TAG, "[getFriends] LINE is not supported provider.");

        if (friendsListener != null) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    friendsListener.onProviderFriendsListener(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getFriends] LINE is not supported provider."), null);
                }
            });
        }
    }
}
