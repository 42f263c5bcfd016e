/*
 * Manages push notifications for the app through a single shared instance that fans each call out
 * to its remote push providers (FCM and ADM), in the order they were added. Consent flags,
 * foreground display flags and registration IDs live in Property under "push." keys, so every
 * instance reads the same saved state. initialize first restores the consent flags from the server
 * when none are stored, then initializes each provider. Activity lifecycle and login events are
 * forwarded unchanged, and public calls go through an under-13 age gate and an SDK-initialized
 * check before touching state.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.Push;
import com.galvivo.Push.LocalPush;
import com.galvivo.Push.LocalPushListener;
import com.galvivo.Push.PushSetting;
import com.galvivo.Push.PushSettingListener;
import com.galvivo.Push.RemotePush;
import com.galvivo.Push.RemotePushListener;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.HttpClient.HttpClientResponse;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.impl.push.BaseRemotePush;
import com.galvivo.impl.push.PushConfig;
import com.galvivo.impl.push.PushNetwork;
import com.galvivo.impl.push.adm.ADM;
import com.galvivo.impl.push.fcm.FCM;
import com.galvivo.impl.push.local.LocalMessaging;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Push service manager class. (SINGLETON)
 */
public class PushImpl {
    /**
     * Shared instance, read outside the lock in getInstance; volatile makes a fully built instance
     * visible to other threads.
     */
    private static volatile PushImpl pushImpl = null;
    /**
     * Application context from Configuration; getInstance compares it by identity to decide
     * whether the instance must be rebuilt.
     */
    private Context context = null;

    /**
     * Provider list filled once in the constructor; every fan-out loop walks it in insertion
     * order, FCM first, then ADM.
     */
    public ArrayList<BaseRemotePush> remotePushList = new ArrayList<>();


    /**
     * Returns the shared instance, building a new one on first use and whenever Configuration's
     * application context differs from the stored one. The check is repeated inside the lock, so
     * two racing callers build only one instance; a rebuild also creates fresh providers.
     */
    public static PushImpl getInstance() {
        if (pushImpl == null || pushImpl.context != Configuration.getContext().getApplicationContext()) {
            // The lock is the AuthImpl class object, so this block also waits on any other code
            // that synchronizes on that class.
            synchronized (AuthImpl.class) {
                if (pushImpl == null || pushImpl.context != Configuration.getContext().getApplicationContext()) {
                    pushImpl = new PushImpl(Configuration.getContext().getApplicationContext());
                }
            }
        }
        return pushImpl;
    }


    private PushImpl(Context context) {
        // Stores the application context, not an Activity, so the singleton does not hold a screen
        // alive.
        this.context = context.getApplicationContext();

        // Each provider gets the same context plus its own type tag.
        remotePushList.add(new FCM(this.context, RemotePushType.FCM));
        remotePushList.add(new ADM(this.context, RemotePushType.ADM));
    }


    /**
     * Reads the stored registration ID for the given provider from Property. It returns "" if
     * nothing has been saved yet.
     */
    public String getRegisterdId(RemotePushType type) {
        switch (type) {
            case FCM:
                return Property.getInstance().getValue("push.regid_fcm", "");
            case ADM:
                return Property.getInstance().getValue("push.regid_amazon", "");
        }
        return "";
    }


    /**
     * Restores the stored push agreement if needed, then initializes every remote push provider.
     * @param userSenderIDs  Sender IDs passed to each remote push provider
     * @param cachedAccount  AccountV4 or null
     */
    public void initialize(String[] userSenderIDs, final AuthV4Impl.AccountV4 cachedAccount) {
        LoggerImpl.i(Push.TAG, "[PushImpl::initialize] cachedAccount : " + cachedAccount);
        // The caller's method name is captured now, before the asynchronous migration, so the
        // success log names the public API that was called.
        final String fApiName = LoggerImpl.getCallMethodName(2);

        // Providers start only after migration's callback, so they see any consent restored from
        // the server. The callback runs whether or not the fetch succeeded, so a failed fetch does
        // not block start-up.
        migration(cachedAccount, new RemotePushListener() {
            @Override
            public void onPushToken(ResultAPI result, RemotePush remotePush) {
                // Each provider receives the same sender IDs and account; null IDs reach them when
                // the one-argument overload is used.
                for ( BaseRemotePush item : remotePushList ) {
                    item.initialize(userSenderIDs, cachedAccount);
                }

                LoggerImpl.apiCallbackLog(Push.TAG, fApiName, "Success");
            }
        });
    }


    /**
     * Initializes every push service with the sender IDs from the server only.
     */
    public void initialize(final AuthV4Impl.AccountV4 cachedAccount) {
        // A null sender ID array is passed on to each provider.
        initialize(null, cachedAccount);
    }

    /**
     * Sends every push service's token again, filed under the account now signed in (or none,
     * after a sign-out).
     */
    public void registerToken() {
        for ( BaseRemotePush item : remotePushList ) {
            // A null RemotePush sends the token without changing the consent values;
            // "registerToken" is a label passed along to the provider.
            item.registerToken(null, "registerToken");
        }
    }

    /**
     * Once the user has agreed to the terms, a device whose token the push server has never
     * accepted sends it again.
     */
    public void verifyFullyRegisteredTokenEver(boolean isAgreed) {
        // A missing flag counts as "false", so a device that never stored the flag re-registers
        // once terms are agreed. Boolean.valueOf treats any text other than "true" (ignoring case)
        // as false.
        if ( isAgreed && !Boolean.valueOf(Property.getInstance().getValue("push.fully_registered_token_ever", "false")) ) {
            LoggerImpl.iB(Push.TAG, "[verifyFullyRegisteredTokenEver] token not registered yet, registering.");
            for ( BaseRemotePush item : remotePushList ) {
                item.registerToken(null, "verify");
            }
        }
    }

    /**
     * Takes the push consent ("push", "night_push") of a stored agreement as the first-time
     * default; an item without "push" changes nothing.
     */
    public void handlePushAgreedStatusFromUserAgreementItem(JSONObject item) {
        // Without a "push" key there is no consent to take, so nothing is stored or sent.
        if ( item == null || !item.has("push") )
            return;

        // A missing "night_push" defaults to false. For example, {"push": true} becomes
        // RemotePush(true, false). Passing false to onAgreement means it is stored only if no
        // consent was saved before.
        onAgreement(false, new RemotePush(item.optBoolean("push", false), item.optBoolean("night_push", false)));
    }


    /**
     * Forwards login to each provider.
     */
    public void onLogin() {
        for ( BaseRemotePush item : remotePushList ) {
            item.onLogin();
        }
    }


    /**
     * Forwards logout to each provider.
     */
    public void onLogout() {
        for ( BaseRemotePush item : remotePushList ) {
            item.onLogout();
        }
    }


    /**
     * Forwards the Activity's onCreate and its saved state to each provider.
     */
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        for ( BaseRemotePush item : remotePushList ) {
            item.onCreate(activity, savedInstanceState);
        }
    }


    /**
     * Forwards a new launch Intent so each provider can examine it.
     */
    public void onNewIntent(Activity activity, Intent intent) {
        for ( BaseRemotePush item : remotePushList ) {
            item.onNewIntent(activity, intent);
        }
    }


    /**
     * Forwards onStart to each provider.
     */
    public void onStart(Activity activity) {
        for ( BaseRemotePush item : remotePushList ) {
            item.onStart(activity);
        }
    }


    public void onResume(Activity activity) {
        // The app icon badge is cleared before the providers see the resume event.
        PushConfig.clearBadge(activity);

        for ( BaseRemotePush item : remotePushList ) {
            item.onResume(activity);
        }
    }


    /**
     * Forwards onPause to each provider.
     */
    public void onPause(Activity activity) {
        for ( BaseRemotePush item : remotePushList ) {
            item.onPause(activity);
        }
    }


    /**
     * Forwards onStop to each provider.
     */
    public void onStop(Activity activity) {
        for ( BaseRemotePush item : remotePushList ) {
            item.onStop(activity);
        }
    }


    public void onDestroy(Activity activity) {
        for ( BaseRemotePush item : remotePushList ) {
            // Providers get no Activity on destroy; the parameter is only used for the signature.
            item.onDestroy();
        }
    }


    /**
     * Applies consent coming from a terms screen. If isNeedUpdate is true, the values always
     * overwrite what is stored and are sent to the providers. Otherwise they count only as a
     * first-time default.
     */
    public void onAgreement(boolean isNeedUpdate, RemotePush remotePush) {
        LoggerImpl.iB(Push.TAG, "[onAgreement] showed : " + isNeedUpdate + ", remotePush : " + remotePush);

        if ( remotePush == null )
            return;

        if ( isNeedUpdate ) {
            innerSetRemotePush(remotePush, "agreement");
        }
        else {
            //Store the given value only if nothing has been stored yet.
            if ( TextUtils.equals(Property.getInstance().getValue("push.is_agree_notice", "notFoundKey"), "notFoundKey") ) {
                innerSetRemotePush(remotePush, "agreement");
            }
        }
    }


    /**
     * It will return push authentication information stored in the SDK. The callback is returned through the interface(RemotePushListener).<br><br>
     * If you have not set push authentication, the default value is returned.(notice : false, night : false)<br>
     * <p>
     * notice : Whether to receive game push notifications or not.<br>
     * night : Whether to receive push notification at night or not.
     * @param listener  A callback interface
     */
    public void getRemotePush(RemotePushListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);

        // The age gate is checked before initialization, so an under-13 device gets
        // PushAgeGateUnder13 even before setup.
        if ( ConfigurationImpl.getInstance().getAgeGateU13("deviceToken") ) {
            LoggerImpl.iB(Push.TAG, "[getRemotePush] Push can't use because of age gate under 13 rule.");

            ResultAPI result = new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushAgeGateUnder13, "[getRemotePush] Push can't use because of age gate under 13 rule.");
            if ( listener != null ) {
                LoggerImpl.apiCallbackLog(Push.TAG, fApiName, result.toString());
                listener.onPushToken(result, null);
            }
            return;

        } else if ( !AuthImpl.getInstance().getIsInitialize() && !AuthV4Impl.getInstance().isSetup() ) {
            LoggerImpl.iB(Push.TAG, "[getRemotePush] Need to initialize or setup the SDK first.");
            ResultAPI result = new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushNotInitialized, "");
            if ( listener != null ) {
                LoggerImpl.apiCallbackLog(Push.TAG, fApiName, result.toString());
                listener.onPushToken(result, null);
            }
            return;
        }

        // A missing key reads as "false", so without stored consent the result is notice false,
        // night false.
        boolean notice = Boolean.valueOf(Property.getInstance().getValue("push.is_agree_notice", "false"));
        boolean night = Boolean.valueOf(Property.getInstance().getValue("push.is_agree_night", "false"));

        // The RemotePush object is built before posting, so the callback reports values as read
        // now.
        final RemotePush remotePushSetting = new RemotePush(Boolean.valueOf(notice), Boolean.valueOf(night));

        if ( listener != null ) {
            // The callback is posted to the main thread, so it runs after this method returns and
            // after the token loop below has started.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onPushToken(new ResultAPI(), remotePushSetting);
                }
            });
        }

        for ( BaseRemotePush item : remotePushList ) {
            // Only providers flagged as needing to send their token re-register; the null
            // RemotePush leaves the stored consent unchanged.
            if ( item.isRequireSendToken )
                item.registerToken(null, "getPush");
        }
    }


    /**
     * Check the user&#39;s push authentication information (notice, night) before set.<br><br>
     * You can set agree or disagree to receive push.
     * @param remotePush Push info that will be set and sent to SDK internally.
     * @param listener A callback interface
     */
    public void setRemotePush(RemotePush remotePush, RemotePushListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);

        // The same two checks, in the same order, as getRemotePush.
        if ( ConfigurationImpl.getInstance().getAgeGateU13("deviceToken") ) {
            LoggerImpl.iB(Push.TAG, "[setRemotePush] Push can't use because of age gate under 13 rule.");

            ResultAPI result = new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushAgeGateUnder13, "[setRemotePush] Push can't use because of age gate under 13 rule.");
            if ( listener != null ) {
                LoggerImpl.apiCallbackLog(Push.TAG, fApiName, result.toString());
                listener.onPushToken(result, null);
            }
            return;

        } else if ( !AuthImpl.getInstance().getIsInitialize() && !AuthV4Impl.getInstance().isSetup() ) {
            LoggerImpl.iB(Push.TAG, "[setRemotePush] Need to initialize or setup the SDK first.");
            ResultAPI result = new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushNotInitialized, "");
            if ( listener != null ) {
                LoggerImpl.apiCallbackLog(Push.TAG, fApiName, result.toString());
                listener.onPushToken(result, null);
            }
            return;
        }

        // A null RemotePush fails with result code -1, and the listener receives null back.
        if ( remotePush == null ) {
            LoggerImpl.iB(Push.TAG, "[setRemotePush] No pushToken");
            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.PushInvalidParamRemotePush, "Invalid Param (RemotePush)");

            if ( listener != null ) {
                LoggerImpl.apiCallbackLog(Push.TAG, fApiName, result.toString());
                listener.onPushToken(result, remotePush);
            }
            return;
        }

        // Saves the consent and sends it to every provider before the listener is told.
        innerSetRemotePush(remotePush, "setPush");

        if ( listener != null ) {
            // Unlike getRemotePush, success is reported right away on the caller's thread.
            listener.onPushToken(new ResultAPI(), remotePush);
        }
    }


    /**
     * Shared write path for consent: it saves both flags, then sends them with each provider's
     * token. The message label tells providers which API triggered the write.
     */
    private void innerSetRemotePush(RemotePush remotePush, String message) {
        if ( remotePush == null )
            return;

        Property.getInstance().setValue("push.is_agree_notice", remotePush.isAgreeNotice ? "true" : "false");
        Property.getInstance().setValue("push.is_agree_night", remotePush.isAgreeNight ? "true" : "false");
        // The values are written to storage before the providers register, so a later read sees
        // the new consent even if a registration fails.
        Property.getInstance().writeProperties();

        for ( BaseRemotePush item : remotePushList ) {
            item.registerToken(remotePush, message);
        }
    }


    /**
     * It will return current setting information of push to be foregrounded.
     * @param listener A callback interface
     */
    public void getForegroundPush(PushSettingListener listener) {
        // Reports whether remote and local pushes are shown while the app runs in the foreground.
        final String fApiName = LoggerImpl.getCallMethodName(2);

        if ( ConfigurationImpl.getInstance().getAgeGateU13("deviceToken") ) {
            LoggerImpl.iB(Push.TAG, "[getForegroundPush] Push can't use because of age gate under 13 rule.");
            ResultAPI result = new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushAgeGateUnder13, "[getForegroundPush] Push can't use because of age gate under 13 rule.");
            LoggerImpl.apiCallbackLog(Push.TAG, fApiName, result.toString());
            if ( listener != null ) listener.onPushSetting(result, null);
            return;

        } else if ( !AuthImpl.getInstance().getIsInitialize() && !AuthV4Impl.getInstance().isSetup() ) {
            if ( listener != null ) listener.onPushSetting(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushNotInitialized, ""), null);
            return;
        }

        // Properties are loaded from storage on demand, so these keys read correctly even if
        // nothing has loaded them yet.
        if ( !Property.getInstance().isLoaded() )
            Property.getInstance().loadProperties(Configuration.getContext());

        // Both keys default to "true", so before any setForegroundPush call both kinds of push are
        // shown in the foreground.
        boolean isRemotePushOn = Boolean.valueOf(Property.getInstance().getValue("push.is_remote_push_enabled_on_running", "true"));
        boolean isLocalPushOn = Boolean.valueOf(Property.getInstance().getValue("push.is_local_push_enabled_on_running", "true"));
        PushSetting setting = new PushSetting(isRemotePushOn, isLocalPushOn);

        if ( listener != null ) listener.onPushSetting(new ResultAPI(), setting);
    }


    /**
     * Set the push to be displayed in the foreground.
     * @param setting Push setting
     * @param listener A callback interface
     */
    public void setForegroundPush(PushSetting setting, PushSettingListener listener) {
        // The setting must be non-null, since both of its flags are read without a check.
        final String fApiName = LoggerImpl.getCallMethodName(2);

        if ( ConfigurationImpl.getInstance().getAgeGateU13("deviceToken") ) {
            LoggerImpl.iB(Push.TAG, "[setForegroundPush] Push can't use because of age gate under 13 rule.");
            ResultAPI result = new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushAgeGateUnder13, "[setForegroundPush] Push can't use because of age gate under 13 rule.");
            LoggerImpl.apiCallbackLog(Push.TAG, fApiName, result.toString());
            if ( listener != null ) listener.onPushSetting(result, null);
            return;

        } else if ( !AuthImpl.getInstance().getIsInitialize() && !AuthV4Impl.getInstance().isSetup() ) {
            if ( listener != null ) listener.onPushSetting(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushNotInitialized, ""), null);
            return;
        }

        if ( !Property.getInstance().isLoaded() )
            Property.getInstance().loadProperties(Configuration.getContext());

        // Stored as "true"/"false", the same text getForegroundPush parses.
        Property.getInstance().setValue("push.is_remote_push_enabled_on_running", Boolean.toString(setting.isRemotePushEnabledWhileRunning()));
        Property.getInstance().setValue("push.is_local_push_enabled_on_running", Boolean.toString(setting.isLocalPushEnabledWhileRunning()));
        // This overload of writeProperties is given the Configuration context.
        Property.getInstance().writeProperties(Configuration.getContext());

        // The listener's result comes from getForegroundPush, which runs its checks again and
        // reports the values read back from storage.
        getForegroundPush(listener);
    }


    /**
     * Register a local push with the SDK.
     * @param args Local push to register
     * @param listener A callback interface
     */
    public void registerLocalPush(LocalPush args, LocalPushListener listener) {
        final String fApiName = LoggerImpl.getCallMethodName(2);

        // Without a listener the call returns before any check, so the local push is not
        // registered.
        if (listener == null) {
            LoggerImpl.iB(Push.TAG, "No PushRegisterListener.");
            return;
        }

        if ( ConfigurationImpl.getInstance().getAgeGateU13("deviceToken") ) {
            LoggerImpl.iB(Push.TAG, "[registerLocalPush] Push can't use because of age gate under 13 rule.");
            ResultAPI result = new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushAgeGateUnder13, "[registerLocalPush] Push can't use because of age gate under 13 rule.");
            LoggerImpl.apiCallbackLog(Push.TAG, fApiName, result.toString());
            listener.onRegisterLocalPush(result, null);
            return;

        } else if (!AuthImpl.getInstance().getIsInitialize() && !AuthV4Impl.getInstance().isSetup()) {
            listener.onRegisterLocalPush(new ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushNotInitialized, ""), null);
            return;
        }

        // A null LocalPush fails with result code -1; the age gate and initialization checks have
        // already passed by this point.
        if (args == null) {
            LoggerImpl.iB(Push.TAG, "No LocalPush Data");
            ResultAPI result = new ResultAPI(-1, ResultAPI.Code.PushInvalidParamLocalPush, "No LocalPush Data");

            LoggerImpl.apiCallbackLog(Push.TAG, fApiName, result.toString());
            listener.onRegisterLocalPush(result, null);
            return;
        }

        // The push is handed over as JSON built from args; the listener then receives the original
        // object.
        LocalMessaging.getInstance(context).registerLocalpush(args.toJSON());

        LoggerImpl.apiCallbackLog(Push.TAG, fApiName, new ResultAPI().toString());
        listener.onRegisterLocalPush(new ResultAPI(), args);
    }


    /**
     * Unregister a local push registered with the SDK.
     * @param registrationPushID Id of push which is already registered.
     */
    public void unregisterLocalPush(int registrationPushID) {
        // Only the age gate is checked here, so unregistering works even before the SDK is
        // initialized.
        if ( ConfigurationImpl.getInstance().getAgeGateU13("deviceToken") ) {
            LoggerImpl.iB(Push.TAG, "[unregisterLocalPush] Push can't use because of age gate under 13 rule.");
            return;
        }

        // The ID should match one from an earlier registerLocalPush; the lookup is done by
        // LocalMessaging.
        LocalMessaging.getInstance(context).unRegisterLocalpush(registrationPushID);
    }


    /**
     * Restores the consent flags from the server when the device has none stored, then always
     * calls the listener with null values as a "done" signal.
     */
    private void migration(AuthV4Impl.AccountV4 cachedAccount, final RemotePushListener listener) {
        // Uses the one-argument getValue; an empty result means consent was never stored locally.
        if ( TextUtils.isEmpty(Property.getInstance().getValue("push.is_agree_notice")) ) {
            LoggerImpl.iB(Push.TAG, "[getRemotePush] migration...");

            PushNetwork.agreementInfo(cachedAccount, new HttpClient.HttpRequestListener() {
                @Override
                public void onHttpRequest(ResultAPI result, HttpClientResponse response) {
                    // Only a successful request with HTTP 200 is parsed; any other outcome leaves
                    // the stored values as they were.
                    if ( result.isSuccess() && response.code == HttpURLConnection.HTTP_OK ) {
                        // Checked again because the request is asynchronous. Consent saved locally
                        // in the meantime, for example by setRemotePush, must not be overwritten
                        // by server data.
                        if ( TextUtils.isEmpty(Property.getInstance().getValue("push.is_agree_notice")) ) {
                            PushNetwork.ResponseAgreeV1Get responseAgreeV1Get = new PushNetwork.ResponseAgreeV1Get(response.content);

                            // Only 1 means agreed; any other value, such as 0, is saved as
                            // "false".
                            Property.getInstance().setValue("push.is_agree_notice", responseAgreeV1Get.agreementNotice == 1 ? "true" : "false");
                            Property.getInstance().setValue("push.is_agree_night", responseAgreeV1Get.agreementNight == 1 ? "true" : "false");
                            Property.getInstance().writeProperties();

                            LoggerImpl.iB(Push.TAG, "[getRemotePush] migration success.");
                        }
                    }

                    // Runs on success and on failure, so initialize always goes on to the
                    // providers.
                    listener.onPushToken(null, null);
                }
            });

        } else {
            // Consent is already stored, so the server is not asked and the listener is called at
            // once.
            listener.onPushToken(null, null);
        }
    }


    /**
     * Identifies a provider; getRegisterdId uses it to choose which Property key to read.
     */
    public enum RemotePushType {
        FCM,
        ADM
    }
}
