/*
 * Wraps the Twitter Kit SDK for login, logout and profile lookup. Login reuses the provider's own
 * session or the SDK's stored active session. Otherwise it drives a TwitterLoginButton created in
 * code via performClick, and the answer comes back when onResult forwards the activity result to
 * that button. loggedIn copies a session into the shared fields userToken, userTokenSecret,
 * providerUserId and isLogIn. getProfile needs that session and calls the users/show REST endpoint
 * through a Retrofit service to get the profile image. Logout clears both the SDK and local state
 * on a background thread.
 */
package com.galvivo.impl.Provider;

import android.content.Intent;

import com.galvivo.AuthV4;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.ProviderImpl;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.core.models.User;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class ProviderTwitterImpl extends ProviderImpl {
    /**
     * Hive config keys for the consumer key and secret; missing keys yield empty strings.
     */
    private static final String KEY_CONSUMER_KEY = "@consumerKey";
    private static final String KEY_CONSUMER_SECRET = "@consumerSecret";

    private static volatile ProviderTwitterImpl providerTwitterImpl = null;

    /**
     * Set by loggedIn and cleared by logout; getProfile refuses to run while it is null.
     */
    private TwitterSession twitterSession = null;
    /**
     * Kept after an interactive login so onResult can deliver the activity result to the button
     * that started it.
     */
    private TwitterLoginButton loginButton = null;

    /**
     * Secret that goes with userToken; both are set together in loggedIn and cleared together in
     * logout.
     */
    public String userTokenSecret = null;

    /**
     * Read once, when the singleton is constructed.
     */
    private String CONSUMER_KEY = getProviderFromHiveConfig().optString(KEY_CONSUMER_KEY, "");
    private String CONSUMER_SECRET = getProviderFromHiveConfig().optString(KEY_CONSUMER_SECRET, "");

    public static ProviderTwitterImpl getInstance() {
        if (providerTwitterImpl == null) {
            synchronized (ProviderTwitterImpl.class) {
                if (providerTwitterImpl == null) {
                    providerTwitterImpl = new ProviderTwitterImpl();
                }
            }
        }

        return providerTwitterImpl;
    }

    /**
     * The app id is the consumer key and is set before any login; logout never clears it.
     */
    private ProviderTwitterImpl() {
        super(AuthV4.ProviderType.TWITTER);
        providerInfo.providerAppId = CONSUMER_KEY;
    }

    /**
     * The SDK is initialized on every call with the application context of the most recent
     * activity. Then one of three paths succeeds at once or starts the interactive flow. Any
     * exception on the way is reported with result code -1 and the InvalidParam code.
     */
    @Override
    protected void login(final ProviderLoginListener listener) {
        LoggerImpl.iB(AuthV4.TAG, "[Provider Twitter] Login");

        try
        {
            Twitter.initialize(new TwitterConfig.Builder( HiveActivity.getRecentActivity().getApplicationContext() )
                    .twitterAuthConfig( new TwitterAuthConfig( CONSUMER_KEY, CONSUMER_SECRET ) )
                    .build());

            final TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
            // The provider's own session is checked before the SDK's stored one, so a second login
            // reports success without touching the SDK.
            if ( isLogIn && twitterSession != null)
            {
                toMainThread(new ResultAPI(), listener);
            }
            else if (session != null && !session.getAuthToken().isExpired())
            {
                loggedIn(TwitterCore.getInstance().getSessionManager().getActiveSession());
                toMainThread(new ResultAPI(), listener);
            }
            else
            {
                // The button is never shown. performClick starts the login flow, and its callback
                // reports the result.
                loginButton = new TwitterLoginButton(HiveActivity.getRecentActivity());
                loginButton.setCallback(new Callback<TwitterSession>() {
                    @Override
                    public void success(Result<TwitterSession> result) {
                        LoggerImpl.dB(AuthV4.TAG, "[Provider Twitter] Login - success");
                        loggedIn(result.data);
                        toMainThread(new ResultAPI(), listener);
                    }

                    @Override
                    public void failure(TwitterException exception) {
                        LoggerImpl.wB(AuthV4.TAG, "[Provider Twitter] Login - failure : " + exception.toString());
                        isLogIn = false;
                        toMainThread(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4TwitterResponseError, "TWITTER Login failed. - " + exception.toString()), listener);
                    }
                });
                loginButton.performClick();
            }
        }
        catch (Exception e)
        {
            LoggerImpl.wB(AuthV4.TAG, "[Provider Twitter] Login - exception : " + e.toString());
            isLogIn = false;
            toMainThread(new ResultAPI(-1, ResultAPI.Code.AuthV4TwitterInvalidParam, "TWITTER Login exception. - " + e.toString()), listener);
        }
    }

    /**
     * Copies the session into the shared login state; for example, user id 12345L becomes
     * providerUserId "12345".
     */
    private void loggedIn(TwitterSession session)
    {
        twitterSession = session;

        userToken = session.getAuthToken().token;
        userTokenSecret = session.getAuthToken().secret;
        providerInfo.providerUserId = String.valueOf(session.getUserId());

        LoggerImpl.i(AuthV4.TAG, "[Provider Twitter] " + "\n" + "userId : " + providerInfo.providerUserId);

        isLogIn = true;
    }

    /**
     * Runs off the calling thread. An exception while clearing the SDK session is ignored, so the
     * local state is always reset and success is always reported. providerUserId becomes "" rather
     * than null.
     */
    @Override
    protected void logout(final ProviderLogoutListener listener) {
        LoggerImpl.iB(AuthV4.TAG, "[Provider Twitter] Twitter logout.");
        new Thread(() -> {
            try {
                TwitterCore.getInstance().getSessionManager().clearActiveSession();
            } catch (Exception e) {
            }

            userToken = null;
            userTokenSecret = null;
            providerInfo.providerUserId = "";
            twitterSession = null;
            isLogIn = false;

            toMainThread(new ResultAPI(), listener);
        }).start();
    }

    /**
     * removePlayerId is ignored; this is the same as the one-argument logout.
     */
    @Override
    protected void logout(ProviderLogoutListener listener, boolean removePlayerId) {
        logout(listener);
    }

    @Override
    protected void getProfile() {
        getProfile(null);
    }

    /**
     * Fails with the Twitter response-error code when there is no session. Otherwise userName
     * comes from the session ("" when null), and the image URL is fetched asynchronously before
     * the base getProfile completes the request.
     */
    @Override
    protected void getProfile(final ProviderGetProfileListener listener){
        LoggerImpl.iB(AuthV4.TAG, "[Provider Twitter] getProfile.");

        if(twitterSession == null) {
            LoggerImpl.w("[Provider Twitter] twitterSession is null");
            mainThreadHandler.post(() -> {
                if (listener != null)
                    listener.onProviderGetProfileListener(new ResultAPI(-9, ResultAPI.Code.AuthV4TwitterResponseError, "[Provider Twitter] twitterSession is null"));
            });
            return;
        }
        userName = twitterSession.getUserName() != null ? twitterSession.getUserName() : "";
        new UsersTwitterApiClient(twitterSession).usersService.show(twitterSession.getUserId()).enqueue(new Callback<User>() {
            @Override
            public void success(Result<User> result) {
                LoggerImpl.d(AuthV4.TAG, "[Provider Twitter] user - profileImageUrlHttps : " + result.data.profileImageUrlHttps);
                LoggerImpl.dR(AuthV4.TAG, "[Provider Twitter] user - profileImageUrlHttps success");
                userProfileImage= result.data.profileImageUrlHttps;
                ProviderTwitterImpl.super.getProfile(listener);
            }

            @Override
            public void failure(TwitterException exception) {
                LoggerImpl.w("[Provider Twitter] user - exception : " + exception);
                mainThreadHandler.post(() -> {
                    if (listener != null)
                        listener.onProviderGetProfileListener(new ResultAPI(-9, ResultAPI.Code.AuthV4TwitterResponseError, "[Provider Twitter] user - exception : " + exception));
                });

            }
        });
    }

    @Override
    protected void getFriends(final ProviderFriendsListener listener)
    {
        LoggerImpl.wB(AuthV4.TAG, "[getFriends] Twitter is not supported provider.");
        if (listener != null)
            mainThreadHandler.post(() -> listener.onProviderFriendsListener(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4NotSupportedProviderType, "[getFriends] Twitter is not supported provider."), null));
    }

    /**
     * Every request code goes to the login button, if one exists; the base onResult is not called
     * here.
     */
    @Override
    protected void onResult(int requestCode, int resultCode, Intent data){
        if(loginButton != null) {
            LoggerImpl.dB(AuthV4.TAG, "[Provider Twitter] onActivityResult resultCode : " + resultCode);
            loginButton.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * An API client bound to the session. Its field initializer runs after super(session), so
     * getService builds the service against the authenticated client.
     */
    private class UsersTwitterApiClient extends TwitterApiClient
    {
        UsersService usersService = getService(UsersService.class);

        UsersTwitterApiClient(TwitterSession session)
        {
            super(session);
        }
    }

    /**
     * Retrofit description of GET /1.1/users/show.json, with the numeric id sent as the user_id
     * query parameter.
     */
    interface UsersService {
        @GET("/1.1/users/show.json")
        Call<User> show(@Query("user_id") Long userId);
    }
}
