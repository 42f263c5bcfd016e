/*
 * Keeps one registered instance per sign-in provider type and routes login, logout, profile and
 * Activity lifecycle calls to those instances. The constructor records each instance in a static
 * map keyed by its provider type. getInstance picks the concrete subclass and returns null when
 * that provider's SDK class can't be loaded. The static login, logout and allLogout entry points
 * find providers this way and deliver every result through a Handler on the main looper, so
 * listeners run on the UI thread in a later message. The static onActivity methods forward
 * lifecycle events to every provider registered so far, and subclasses override only the empty
 * hooks they need.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.authv4.ProfileNetwork;
import com.galvivo.impl.Provider.ProviderAppleImpl;
import com.galvivo.impl.Provider.ProviderFacebookImpl;
import com.galvivo.impl.Provider.ProviderGoogleImpl;
import com.galvivo.impl.Provider.ProviderHiveImpl;
import com.galvivo.impl.Provider.ProviderLineImpl;
import com.galvivo.impl.Provider.ProviderQQImpl;
import com.galvivo.impl.Provider.ProviderSignInAppleImpl;
import com.galvivo.impl.Provider.ProviderTwitterImpl;
import com.galvivo.impl.Provider.ProviderVKImpl;
import com.galvivo.impl.Provider.ProviderWeChatImpl;
import com.galvivo.impl.Provider.ProviderWeiboImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public abstract class ProviderImpl {

    /**
     * Filled only by the constructor, so it holds exactly the providers built so far, one per
     * type; a second instance of the same type replaces the earlier entry.
     */
    private static HashMap<AuthV4.ProviderType, ProviderImpl> providerMap = new HashMap<>();
    /**
     * Bound to the main looper when the class loads, so a post from any thread runs on the UI
     * thread.
     */
    protected static final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Each instance owns its ProviderInfo; getMyType, getUserId and getAppId read from it, and
     * notifyChangedProviderInfo hands this same object to the listener.
     */
    protected AuthV4.ProviderInfo providerInfo = new AuthV4.ProviderInfo();
    protected boolean isLogIn = false;
    protected String userToken = null;
    protected String userName = null;
    protected String userProfileImage = null;

    /**
     * Registering here, as a side effect of construction, is what lets the static lookups and the
     * lifecycle forwarding see this instance.
     */
    protected ProviderImpl(AuthV4.ProviderType providerType) {
        providerInfo.providerType = providerType;
        providerMap.put(providerInfo.providerType, this);
    }

    /**
     * Returns null in two cases: the provider's SDK class isn't loadable, or the type has no case
     * below. HIVE, WEIBO, APPLE and SIGNIN_APPLE need no class check. For example, GOOGLE in an
     * app without the Google sign-in library gives null, and the static login then reports
     * AuthV4InvalidProviderType.
     */
    public static ProviderImpl getInstance(AuthV4.ProviderType providerType) {
        ProviderImpl providerImpl = null;
        switch (providerType) {
            case HIVE:
                providerImpl = ProviderHiveImpl.getInstance();
                break;
            case FACEBOOK:
                if (findClassForName("com.facebook.FacebookSdk")) {
                    providerImpl = ProviderFacebookImpl.getInstance();
                }
                break;
            case GOOGLE:
                if (findClassForName("com.google.android.gms.auth.api.signin.GoogleSignIn")) {
                    providerImpl = ProviderGoogleImpl.getInstance();
                }
                break;
            case QQ:
                if (findClassForName("com.tencent.tauth.Tencent")) {
                    providerImpl = ProviderQQImpl.getInstance();
                }
                break;
            case WEIBO:
                providerImpl = ProviderWeiboImpl.getInstance();
                break;
            case VK:
                if (findClassForName("com.vk.sdk.VKSdk")) {
                    providerImpl = ProviderVKImpl.getInstance();
                }
                break;
            case WECHAT:
                if (findClassForName("com.tencent.mm.opensdk.openapi.IWXAPI")) {
                    providerImpl = ProviderWeChatImpl.getInstance();
                }
                break;
            case APPLE:
                providerImpl = ProviderAppleImpl.getInstance();
                break;
            case SIGNIN_APPLE:
                providerImpl = ProviderSignInAppleImpl.getInstance();
                break;
            case LINE:
                if (findClassForName("com.linecorp.linesdk.api.LineApiClientBuilder")) {
                    providerImpl = ProviderLineImpl.getInstance();
                }
                break;
            case TWITTER:
                if (findClassForName("com.twitter.sdk.android.core.Twitter")) {
                    providerImpl = ProviderTwitterImpl.getInstance();
                }
                break;
        }
        return providerImpl;
    }

    /**
     * Pushes this provider's info to the checkProviderListener held by AuthV4Impl, with the
     * no-argument ResultAPI that getProfile also uses for success; nothing happens while no
     * listener is set.
     */
    protected void notifyChangedProviderInfo() {
        if (AuthV4Impl.checkProviderListener != null) {
            AuthV4Impl.checkProviderListener.onDeviceProviderInfo(new ResultAPI(), providerInfo);
        }
    }
    protected boolean isSetCheckProviderListener() {
        return (AuthV4Impl.checkProviderListener != null);
    }
    /**
     * Looks up this provider's section of the configuration by the type's getValue key.
     */
    protected JSONObject getProviderFromHiveConfig() {
        return ConfigurationImpl.getInstance().getProviderFromHiveConfig(providerInfo.providerType.getValue());
    }

    /**
     * With no listener the result is dropped, so the only visible effect is the warning logged
     * when userProfileImage is empty.
     */
    protected void getProfile() {
        getProfile(null);
    }
    /**
     * Success depends only on whether userProfileImage is empty; no profile is fetched here. The
     * failure code names Facebook whatever the provider type is. With a null listener the result
     * is discarded.
     */
    protected void getProfile(ProviderGetProfileListener listener) {
        ResultAPI result = null;
        // TextUtils.isEmpty treats null and "" alike, so either gives the -9 failure.
        if (TextUtils.isEmpty(userProfileImage)) {
            String message = "[Provider " + getMyType() + "] - getProfile : userProfileImage is null or blank.";
            LoggerImpl.wB(AuthV4.TAG, message);
            result = new ResultAPI(-9, ResultAPI.Code.AuthV4FacebookResponseFailUploadProfile, message);
        } else {
            result = new ResultAPI();
        }

        if (listener != null) {
            final ResultAPI resultFinish = result;
            // Posted even though the result is already known, so the listener always runs later on
            // the main thread and never inside this call.
            mainThreadHandler.post(() ->{
                listener.onProviderGetProfileListener(resultFinish);
            });
        }
    }

    /**
     * The upload still runs when the profile check passes, but its result is dropped.
     */
    protected void uploadProfile() {
        uploadProfile(null);
    }
    /**
     * Fills the name and image through getProfile, then uploads them as the signed-in player's
     * profile. A getProfile failure is answered without a request.
     */
    protected void uploadProfile(final ProviderUploadProfileListener listener) {
        getProfile(new ProviderGetProfileListener() {
            @Override
            public void onProviderGetProfileListener(ResultAPI result) {
                // This callback runs on the main thread, so a failure is reported there and the
                // upload request is started from there.
                if (result.isFailure()) {
                    if (listener != null) listener.onProviderUploadProfileListener(result);
                    return;
                }
                // The image and name are read when this callback runs, after getProfile's posted
                // message, so any values set in between are the ones sent.
                ProfileNetwork.getInstance().upload(getMyType(), userProfileImage, userName, (uploadResult, response) -> {
                    if (listener != null) listener.onProviderUploadProfileListener(uploadResult);
                });
            }
        });
    }

    public boolean isLogIn() {
        return isLogIn;
    }
    /**
     * Returns the live object, not a copy, so a caller's changes are seen by this provider.
     */
    public AuthV4.ProviderInfo getMyProviderInfo() {
        return providerInfo;
    }
    public AuthV4.ProviderType getMyType() {
        return providerInfo.providerType;
    }
    /**
     * The user id comes from providerInfo, while the token lives in its own field; the two are set
     * separately.
     */
    public String getUserId() {
        return providerInfo.providerUserId;
    }
    public String getUserToken() {
        return userToken;
    }
    public String getAppId() {
        return providerInfo.providerAppId;
    }

    /**
     * Forwards to every provider in providerMap, so a provider never built through getInstance
     * gets no callbacks; only the bundle is passed on, not the activity.
     */
    public static void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Iterator iterator = providerMap.values().iterator();
        while(iterator.hasNext()) {
            ProviderImpl provider = (ProviderImpl)iterator.next();
            if (provider == null) {
                continue;
            }
            provider.onCreate(savedInstanceState);
        }
    }

    /**
     * Same walk as onActivityCreated; the order follows HashMap iteration, so no provider is
     * guaranteed to go first.
     */
    public static void onActivityResumed(Activity activity) {
        Iterator iterator = providerMap.values().iterator();
        while(iterator.hasNext()) {
            ProviderImpl provider = (ProviderImpl)iterator.next();
            if (provider == null) {
                continue;
            }
            provider.onResume();
        }
    }

    public static void onActivitySaveInstanceState(Bundle outState) {
        Iterator iterator = providerMap.values().iterator();
        while(iterator.hasNext()) {
            ProviderImpl provider = (ProviderImpl)iterator.next();
            if (provider == null) {
                continue;
            }
            provider.onSaveInstanceState(outState);
        }
    }

    public static void onActivityStarted() {
        Iterator iterator = providerMap.values().iterator();
        while(iterator.hasNext()) {
            ProviderImpl provider = (ProviderImpl)iterator.next();
            if (provider == null) {
                continue;
            }
            provider.onStart();
        }
    }

    public static void onActivityStopped() {
        Iterator iterator = providerMap.values().iterator();
        while(iterator.hasNext()) {
            ProviderImpl provider = (ProviderImpl)iterator.next();
            if (provider == null) {
                continue;
            }
            provider.onStop();
        }
    }

    public static void onActivityDestroyed() {
        Iterator iterator = providerMap.values().iterator();
        while(iterator.hasNext()) {
            ProviderImpl provider = (ProviderImpl)iterator.next();
            if (provider == null) {
                continue;
            }
            provider.onDestroy();
        }
    }

    /**
     * Every registered provider sees every result, so each onResult has to ignore request codes it
     * did not start.
     */
    public static void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Iterator iterator = providerMap.values().iterator();
        while(iterator.hasNext()) {
            ProviderImpl provider = (ProviderImpl)iterator.next();
            if (provider == null) {
                continue;
            }
            provider.onResult(requestCode, resultCode, data);
        }
    }

    public static void onActivityNewIntent(final Intent intent) {
        Iterator iterator = providerMap.values().iterator();
        while(iterator.hasNext()) {
            ProviderImpl provider = (ProviderImpl)iterator.next();
            if (provider == null) {
                continue;
            }
            provider.onNewIntent(intent);
        }
    }

    /**
     * The hooks are empty so that a subclass overrides only the events its SDK needs.
     */
    protected void onCreate(Bundle savedInstanceState) {
    }
    protected void onResume() {
    }
    protected void onSaveInstanceState(Bundle outState) {
    }
    protected void onStart() {
    }
    protected void onStop() {
    }
    protected void onDestroy() {
    }
    protected void onNewIntent(final Intent intent) {
    }
    protected void onResult(final int requestCode, final int resultCode, final Intent data) {
    }

    /**
     * Implementations report through the listener; the static login and logout wrappers below post
     * that result again on the main thread.
     */
    protected abstract void login(ProviderLoginListener listener);
    protected abstract void logout(ProviderLogoutListener listener);
    /**
     * The static logout and allLogout below call only the single-argument form.
     */
    protected abstract void logout(ProviderLogoutListener listener, boolean disconnect);
    protected abstract void getFriends(ProviderFriendsListener listener);

    public interface ProviderLoginListener {
        public void onProviderLoginListener(ResultAPI result);
    }
    public interface ProviderLogoutListener {
        public void onProviderLogoutListener(ResultAPI result);
    }
    public interface ProviderFriendsListener {
        public void onProviderFriendsListener(ResultAPI result, List<String> friends);
    }
    public interface ProviderGetProfileListener {
        public void onProviderGetProfileListener(ResultAPI result);
    }
    public interface ProviderUploadProfileListener {
        public void onProviderUploadProfileListener(ResultAPI result);
    }

    /** 간편 로그인 **/
    public static void login(AuthV4.ProviderType providerType, ProviderLoginListener listener) {
        // The map is checked first so a provider built earlier is reused without repeating
        // getInstance's class checks; a null listener is tolerated because toMainThread then calls
        // nothing.
        ProviderImpl provider = providerMap.get(providerType);
        if (provider == null) {
            provider = getInstance(providerType);
        }
        if (provider == null) {
            String message = "[login] this provider type is invalid. : " + providerType;
            LoggerImpl.wB(AuthV4.TAG,  message);
            // The failure also goes through toMainThread, so callers get the same asynchronous
            // main-thread delivery on both paths.
            toMainThread(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, message), listener);
        } else {
            provider.login(new ProviderLoginListener() {
                @Override
                public void onProviderLoginListener(ResultAPI result) {
                    // Posting again, even when the provider already answered on the main thread,
                    // keeps delivery in a later message.
                    toMainThread(result, listener);
                }
            });
        }
    }

    /** 간편 로그 아웃 **/
    public static void logout(AuthV4.ProviderType providerType, ProviderLogoutListener listener) {
        // Mirrors login: the map first, then getInstance, then a failure with code -1 and
        // AuthV4InvalidProviderType if neither yields a provider.
        ProviderImpl provider = providerMap.get(providerType);
        if (provider == null) {
            provider = getInstance(providerType);
        }
        if (provider == null) {
            String message = "[logout] this provider type is invalid. : " + providerType;
            LoggerImpl.wB(AuthV4.TAG,  message);
            toMainThread(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidProviderType, message), listener);
        } else {
            provider.logout(new ProviderLogoutListener() {
                @Override
                public void onProviderLogoutListener(ResultAPI result) {
                    toMainThread(result, listener);
                }
            });
        }
    }

    /**
     * Calls getInstance for every enum value rather than reading providerMap, so a provider whose
     * SDK is present is asked to log out even if it was never used; types that yield null are
     * skipped.
     */
    public static void allLogout(ProviderLogoutListener listener) {
        try {
            AuthV4.ProviderType[] types = AuthV4.ProviderType.values();
            for (AuthV4.ProviderType providerType : types) {
                ProviderImpl provider = getInstance(providerType);
                if (provider != null) {
                    // Each provider's own logout result is ignored.
                    provider.logout(new ProviderLogoutListener() {
                        @Override
                        public void onProviderLogoutListener(ResultAPI result) {
                        }
                    });
                }
            }
        } catch (Exception e) {
            // An exception ends the loop, so later types are not logged out, yet the listener
            // below still gets success.
            LoggerImpl.wB(AuthV4.TAG,  "ProviderImpl all logout exception: "+ e.toString());
        }

        // Posted as soon as the logout calls are issued, not when they finish, and always as
        // success.
        toMainThread(new ResultAPI(), listener);
    }

    protected static void toMainThread(ResultAPI result, ProviderLoginListener loginListener) {
        toMainThread(result, loginListener, null);
    }
    protected static void toMainThread(ResultAPI result, ProviderLogoutListener logoutListener) {
        toMainThread(result, null, logoutListener);
    }
    /**
     * At most one listener is called: login wins if both are set, and with both null the posted
     * runnable does nothing. Each public overload passes exactly one.
     */
    private static void toMainThread(ResultAPI result,
                                     ProviderLoginListener loginListener, ProviderLogoutListener logoutListener) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loginListener != null) {
                    loginListener.onProviderLoginListener(result);
                } else if (logoutListener != null) {
                    logoutListener.onProviderLogoutListener(result);
                }
            }
        });
    }
    /**
     * Class.forName also initializes the class and runs its static initializers. Only Exception is
     * caught, so ClassNotFoundException gives false while an Error such as NoClassDefFoundError
     * still propagates.
     */
    private static boolean findClassForName(String className) {
        try {
            Class.forName(className);

            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
