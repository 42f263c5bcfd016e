/*
 * Connects the VK Android SDK to the shared provider base class. It starts the SDK on first use
 * from the configured app id, signs in by waking a saved session or opening the SDK login screen,
 * signs out, and fetches the profile and friend ids. Login state lives in static fields (access
 * token, SDK handle, pending login and logout listeners) and in the inherited providerInfo and
 * isLogIn. A token tracker started in the constructor keeps the token and user id in step with SDK
 * changes. A login that opens the SDK screen ends only when the host passes the activity result to
 * onResult, which answers the stored login listener.
 */
package com.galvivo.impl.Provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.ProviderImpl;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.util.VKUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProviderVKImpl extends ProviderImpl {

    private String VK_ID = getProviderFromHiveConfig().optString("@id", "");

    private ProviderVKImpl() {
        super(AuthV4.ProviderType.VK);

        // The tracker copies each SDK token change into mAccessToken and providerInfo: a null
        // token clears the user and app ids, and a new token sets its user id and the configured
        // app id. It leaves isLogIn alone. Since getInstance builds one instance, only one tracker
        // is started.
        new VKAccessTokenTracker() {
            @Override
            public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
                LoggerImpl.iB("VK", "onVKAccessTokenChanged");
                if(newToken == null) {
                    LoggerImpl.iB("VK", "onVKAccessTokenChanged : newToken not null");
                    mAccessToken = null;
                    providerInfo.providerUserId = null;
                    providerInfo.providerAppId = null;
                } else {
                    mAccessToken = newToken.accessToken;
                    providerInfo.providerUserId = newToken.userId;
                    providerInfo.providerAppId = VK_ID;
                }
            }
        }.startTracking();
    }

    /**
     * Loads VKSdk by name so callers can tell whether the SDK is on the classpath; a
     * ClassNotFoundException lands in the catch and gives false.
     */
    public static boolean checkLibrary() {
        boolean result = false;
        try {
            Class.forName("com.vk.sdk.VKSdk");
            result = true;
        } catch(Exception e) {
            result = false;
        }
        return result;
    }

    private static volatile ProviderVKImpl providerVKImpl = null;
    /**
     * Returns null when the SDK is missing; otherwise it returns the one shared instance, created
     * under double-checked locking on the class. The volatile field makes sure other threads see a
     * fully built object.
     */
    public static ProviderVKImpl getInstance() {

        if(checkLibrary() == false) {
            return null;
        }

        if(providerVKImpl == null) {
            synchronized (ProviderVKImpl.class) {
                if(providerVKImpl == null) {
                    providerVKImpl = new ProviderVKImpl();
                }
            }
        }
        return providerVKImpl;
    }

    /* isInitialize()
     * false - need initialize
     * true - already initialized
     */
    private static VKSdk vksdk = null;
    /**
     * The SDK handle is static, so the initialized state is shared by every caller and is decided
     * only by whether customInitialize has stored a non-null handle.
     */
    private boolean isInitialize() {
        return vksdk != null;
    }
    /**
     * Safe to call repeatedly: once vksdk is set, later calls only log. If parsing the id or
     * customInitialize throws, the stack trace is printed and vksdk stays null, so login and
     * logout then report NEED_INITIALIZE.
     */
    private void initialize() {
        if(isInitialize()) {
            LoggerImpl.iB("VK", "VK is already initialized");
            return;
        }

        try {
            // Integer.valueOf throws NumberFormatException for an empty or non-numeric id, for
            // example the "" default, and the catch below absorbs it.
            int integer_id = Integer.valueOf(VK_ID);
            vksdk = VKSdk.customInitialize(Configuration.getContext(), integer_id, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* login(ProviderLoginListener)
    * - providerLoginListener 가 null 이 아니면 로그인 진행중.
    * - 결과 전달 후 setProviderLoginListener(null) 로 해제.
    */
    private static ProviderLoginListener providerLoginListener = null;
    /**
     * The static login listener also marks a login in progress: login stores it, and each path
     * that finishes the login sets it back to null.
     */
    private void setProviderLoginListener(ProviderLoginListener providerLoginListener) {
        ProviderVKImpl.providerLoginListener = providerLoginListener;
    }

    private static ProviderLogoutListener providerLogoutListener = null;
    private void setProviderLogoutListener(ProviderLogoutListener providerLogoutListener) {
        ProviderVKImpl.providerLogoutListener = providerLogoutListener;
    }
    
    @Override
    protected void login(final ProviderLoginListener listener) {
        // The order matters. Initialize, then check the result, then reject a concurrent login
        // before storing the listener. A second caller gets IN_PROGRESS and the first caller's
        // listener is not overwritten.
        initialize();

        if(isInitialize() == false) {
            toMainThread(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4VKNotInitialized, ""), listener);
            return;
        }

        if(providerLoginListener != null) {
            toMainThread(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4VKInProgress, ""), listener);
            return;
        }

        setProviderLoginListener(listener);

        final Context _context = Configuration.getContext();
        // When the context is not an Activity, a login failure is reported and the listener is
        // cleared.
        if(_context instanceof Activity) {
            final Activity activity = (Activity)_context;
            // wakeUpSession restores any saved session. LoggedIn finishes the login at once,
            // LoggedOut opens the SDK login screen, Pending only logs, and Unknown or any other
            // state reports a login failure and releases the listener.
            VKSdk.wakeUpSession(activity, new VKCallback<VKSdk.LoginState>() {
                @Override
                public void onResult(VKSdk.LoginState res) {
                    switch (res) {
                        case LoggedIn: {
                            LoggerImpl.iB("VK", "wakeUpSession's onResult : LoggedIn");

                            ResultAPI result = null;
                            VKAccessToken token = VKAccessToken.currentToken();

                            // A LoggedIn state with no current token, or a token without an access
                            // string, is reported as a token response error, not as success.
                            if (token == null || token.accessToken == null) {
                                result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKTokenResponseError, "wakeUpSession's onResult : LoggedIn. but AccessToken is invalid.");
                            } else {
                                mAccessToken = token.accessToken;
                                providerInfo.providerUserId = token.userId;
                                providerInfo.providerAppId = VK_ID;
                                isLogIn = true;
                                result = new ResultAPI();
                            }
                            toMainThread(result, listener);
                            setProviderLoginListener(null);
                        }
                        break;
                        case LoggedOut: {
                            LoggerImpl.iB("VK", "wakeUpSession's onResult : LoggedOut");
                            // the result arrives through onResult(int, int, Intent)
                            VKSdk.login(activity, "friends", "wall", "email", "offline");
                        }
                        break;
                        // The listener is left set here, so later login or logout calls report
                        // IN_PROGRESS until some path clears it.
                        case Pending: {
                            LoggerImpl.iB("VK", "wakeUpSession's onResult : Pending");
                        }
                        break;
                        case Unknown: {
                            LoggerImpl.iB("VK", "wakeUpSession's onResult : Unknown");
                            toMainThread(new ResultAPI(ResultAPI.Code.AuthV4VKResponseFailLogin, "wakeUpSession's onResult : Unknown"), listener);
                            setProviderLoginListener(null);
                        }
                        break;
                        default: {
                            LoggerImpl.iB("VK", "wakeUpSession's onResult : default");
                            toMainThread(new ResultAPI(ResultAPI.Code.AuthV4VKResponseFailLogin, "wakeUpSession's onResult : default"), listener);
                            setProviderLoginListener(null);
                        }
                        break;
                    }
                }

                @Override
                public void onError(VKError error) {
                    LoggerImpl.iB("VK", "wakeUpSession's onError");

                    ResultAPI result = null;
                    // Maps SDK error codes to results: -102 becomes a user cancel, and -101, -103,
                    // -104 and -105 become response errors with fixed messages. Any other code
                    // becomes a response error whose message carries the code, message and reason.
                    // onResult repeats the same table.
                    switch (error.errorCode) {
                        case -101: {
                            result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseError, "VK API ERROR");
                        }
                        break;
                        case -103: {
                            result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseError, "VK REQUEST NOT PREPARED");
                        }
                        break;
                        case -104: {
                            result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseError, "VK JSON FAILED");
                        }
                        break;
                        case -105: {
                            result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseError, "VK REQUEST HTTP FAILED");
                        }
                        break;
                        case -102: {
                            result = new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4VKCancel, "VK USER CANCELED");
                        }
                        break;
                        default: {
                            String additionalMessage = "VK Unknown Error. Might be http error. "
                                    + "errorCode : " + error.errorCode
                                    + ", errorMessage : " + error.errorMessage
                                    + ", errorReason : " + error.errorReason;
                            result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseError, additionalMessage);
                        }
                        break;
                    }
                    toMainThread(result, listener);
                    setProviderLoginListener(null);
                }
            });

            // Runs right after wakeUpSession is started, not after its callback. It only logs the
            // first signing-certificate fingerprint of the app package.
            String[] fingerprints = VKUtil.getCertificateFingerprint(Configuration.getContext(), Android.getPackageName(Configuration.getContext()));
            LoggerImpl.iB("VK", "fingerprints = " + fingerprints[0]);
        } else {
            toMainThread(new ResultAPI(ResultAPI.Code.AuthV4VKResponseFailLogin, "login : context is not an Activity"), listener);
            setProviderLoginListener(null);
        }
    }

    /**
     * Static token shared by every path: the tracker, a woken session and a successful activity
     * result set it, and the tracker and logout clear it. getUserToken returns null when no one is
     * signed in.
     */
    private static String mAccessToken = null;
    @Override
    public String getUserToken() {
        return mAccessToken;
    }

    @Override
    protected void logout( final ProviderImpl.ProviderLogoutListener listener, boolean unlinkFlag ) {

    }

    /**
     * Rejects the call while a login or another logout is pending. If the SDK is signed in, it
     * logs out and clears the ids, isLogIn and the token at once, then posts success. If not, it
     * posts a logout failure. The logout listener is released only inside the posted runnable, so
     * a second logout made before that runnable runs gets IN_PROGRESS.
     */
    @Override
    protected void logout(final ProviderImpl.ProviderLogoutListener listener) {
        initialize();
        if(isInitialize() == false) {
            toMainThread(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4VKNotInitialized, ""), listener);
            return;
        }

        if(providerLoginListener != null){
            toMainThread(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4VKInProgress, ""), listener);
            return;
        }

        if(providerLogoutListener != null){
            toMainThread(new ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4VKInProgress, ""), listener);
            return;
        }

        providerLogoutListener = listener;
        setProviderLogoutListener(listener);

        if(VKSdk.isLoggedIn()) {
            VKSdk.logout();

            // reset profile
            providerInfo.providerUserId = null;
            providerInfo.providerAppId = null;

            // reset login state
            isLogIn = false;
            mAccessToken = null;

            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.dB(AuthV4.TAG, "[Provider VK] logout success.");
                    toMainThread(new ResultAPI(), listener);
                    setProviderLogoutListener(null);
                }
            });
            return;
        } else {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    LoggerImpl.dB(AuthV4.TAG, "[Provider VK] NOT logged in.");
                    toMainThread(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseFailLogout, "[Provider VK] NOT logged in."), listener);
                    setProviderLogoutListener(null);
                }
            });
            return;
        }
    }

    @Override
    protected void getProfile() {
        // The no-argument form refreshes the profile fields with no listener; the failure
        // callbacks below skip reporting when the listener is null.
        getProfile(null);
    }

    private static final String KEY_ID = "@id";
    @Override
    protected void getProfile(final ProviderGetProfileListener listener) {
        // Requests users.get with no user ids and asks for the photo_100 and nickname fields. On
        // success it copies each returned item's photo and nickname into the inherited fields on
        // the main thread, so with several items the last one wins. It then hands off to the base
        // getProfile with the same listener.
        final VKParameters p = new VKParameters();
        p.put("fields", "photo_100, nickname");
        VKRequest r = VKApi.users().get(p);
        r.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse response) {
                super.onComplete(response);
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONArray array = null;
                        JSONObject data = response.json;
                        try {
                            array = data.getJSONArray("response");
                            int size = array.length();

                            for(int i = 0; i < size; ++i) {
                                JSONObject item = array.getJSONObject(i);
                                // getString throws when a key is absent, which jumps to the catch
                                // and skips the rest of the items. For example, an item with
                                // photo_100 but no nickname updates userProfileImage and leaves
                                // userName unchanged. The base getProfile still runs afterwards.
                                userProfileImage = item.getString("photo_100");
                                userName = item.getString("nickname");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ProviderVKImpl.super.getProfile(listener);
                    }
                });
            }

            @Override
            public void attemptFailed(VKRequest request, final int attemptNumber, final int totalAttempts) {
                super.attemptFailed(request, attemptNumber, totalAttempts);
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null){
                            // Request failures answer the listener directly and never reach the
                            // base getProfile: attemptFailed reports UNKNOWN, and onError reports
                            // CANCELED with the SDK's code, message and reason.
                            listener.onProviderGetProfileListener(new ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4VKResponseFailUploadProfile, "[Provider VK] attemptFailed"));
                        }
                    }
                });
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                final String errorMessage = "[Provider VK] "
                        + "errorCode : " + error.errorCode
                        + ", errorMessage : " + error.errorMessage
                        + ", errorReason : " + error.errorReason;
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(listener != null){
                            listener.onProviderGetProfileListener(new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4VKResponseFailUploadProfile, errorMessage));
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void getFriends(final ProviderFriendsListener listener) {
        // Unlike login and logout, this does not call initialize, so it reports NotInitialized
        // until one of them has set up the SDK. These two precondition failures are delivered on
        // the caller's thread with a null list.
        if(isInitialize() == false) {
            listener.onProviderFriendsListener(new ResultAPI(ResultAPI.Code.AuthV4VKNotInitialized, ""), null);
            return;
        }

        if(VKSdk.isLoggedIn() == false) {
            listener.onProviderFriendsListener(new ResultAPI(ResultAPI.Code.AuthV4VKInvalidSession, ""), null);
            return;
        }

        LoggerImpl.wB(AuthV4.TAG, "[getFriends] VK is not supported provider.");

        final VKParameters param = new VKParameters();
        param.put("fields", "uid, first_name, last_name, lists, contacts, education");
        param.put("count", "100931731455");

        VKRequest request = VKApi.friends().get(param);
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                final List<String> idList = new ArrayList<String>();

                JSONObject data = response.json;
                JSONObject response_data = null;
                int count = 0;
                JSONArray items = null;

                try {
                    // If "response" or "count" is missing, count stays 0 and no items are read, so
                    // the listener gets success with an empty list.
                    response_data = data.getJSONObject("response");
                    count = response_data.getInt("count");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(count > 0) {
                    try {
                        items = response_data.getJSONArray("items");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if(items != null) {
                    if(items.length() == count) {
                        for(int i = 0; i < count; ++i) {
                            Object object = null;

                            try {
                                object = items.get(i);

                                String uid = "";

                                // items are either user objects or plain user ids
                                if (object instanceof JSONObject) {
                                    JSONObject _obj = (JSONObject)object;
                                    // getInt throws when an item has no "id"; the catch below then
                                    // skips only that item, so the list can be shorter than count.
                                    uid = String.valueOf(_obj.getInt("id"));
                                } else if (object instanceof Integer) {
                                    uid = String.valueOf((Integer)object);
                                } else {
                                    uid = String.valueOf((Integer)object);
                                }

                                idList.add(uid);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProviderFriendsListener(new ResultAPI(), idList);
                    }
                });

            }

            @Override
            public void attemptFailed(VKRequest request, final int attemptNumber, final int totalAttempts) {
                super.attemptFailed(request, attemptNumber, totalAttempts);
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Request failures report RESPONSE_FAIL with an empty list, not null, so
                        // listeners see a non-null list for every result delivered by this
                        // request's callbacks.
                        listener.onProviderFriendsListener(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseFailGetFriends, "[Provider VK friends.get] attemptFailed"), new ArrayList<String>());
                    }
                });
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                final String errorMessage = "[Provider VK friends.get] "
                        + "errorCode : " + error.errorCode
                        + ", errorMessage : " + error.errorMessage
                        + ", errorReason : " + error.errorReason;
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProviderFriendsListener(new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseFailGetFriends, errorMessage), new ArrayList<String>());
                    }
                });
            }
        });
    }


    /**
     * Finishes the login started through the SDK screen. VKSdk.onActivityResult returns true when
     * it takes the result and runs the callback below. On success the callback copies the token,
     * user id and app id, sets isLogIn, reports to whatever login listener is stored at that
     * moment, and then clears it.
     */
    @Override
    protected void onResult(int requestCode, int resultCode, Intent data) {
        // results not handled by the VK SDK go to the base implementation
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                LoggerImpl.iB("VK", "onActivityResult - onResult.");
                mAccessToken = res.accessToken;
                providerInfo.providerUserId = res.userId;
                providerInfo.providerAppId = VK_ID;
                isLogIn = true;
                // Uses the static listener stored by login, because this callback is created per
                // activity result and has no link to the listener passed to login.
                toMainThread(new ResultAPI(), providerLoginListener);
                setProviderLoginListener(null);
            }

            @Override
            public void onError(VKError error) {
                LoggerImpl.iB("VK", "onActivityResult - onError. error : " + error.toString());

                ResultAPI result = null;

                switch (error.errorCode) {
                    case -101: {
                        result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseError, "VK API ERROR");
                        }
                        break;
                    case -103: {
                        result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseError, "VK REQUEST NOT PREPARED");
                        }
                        break;
                    case -104: {
                        result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseError, "VK JSON FAILED");
                        }
                        break;
                    case -105: {
                        result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseError, "VK REQUEST HTTP FAILED");
                        }
                        break;
                    case -102: {
                        result = new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4VKCancel, "VK USER CANCELED");
                        }
                        break;
                    default: {
                        String additionalMessage = "VK Unknown Error. Might be http error. "
                                + "errorCode : " + error.errorCode
                                + ", errorMessage : " + error.errorMessage
                                + ", errorReason : " + error.errorReason;
                        result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4VKResponseError, additionalMessage);
                        }
                        break;
                }
                // Every error path answers the stored login listener and then releases it, so a
                // new login can start right after a failed or cancelled screen.
                toMainThread(result, providerLoginListener);
                setProviderLoginListener(null);
            }
        })) {
            super.onResult(requestCode, resultCode, data);
        }
    }
}
