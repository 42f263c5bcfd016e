package com.galvivo.impl.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.galvivo.Push;
import com.galvivo.ResultAPI;
import com.galvivo.base.HttpClient;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.PushImpl;

import java.net.HttpURLConnection;

public abstract class BaseRemotePush {

    // application context
    protected Context context = null;
    protected String packageName = null;

    /**
     * Marks whether push is enabled for this instance.
     */
    protected boolean isEnablePush = true;

    // PUSH
    public PushImpl.RemotePushType remotePushType = null;
    /**
     * Set when the last token upload failed, so onStart sends it again.
     */
    public boolean isRequireSendToken = false;
    protected AuthV4Impl.AccountV4 cachedAccount = null;


    /// METHEDS
    protected BaseRemotePush(
            final Context context,
            final PushImpl.RemotePushType remotePushType) {
        // The application context is kept so this object outlives no activity.
        this.context = context.getApplicationContext();
        this.remotePushType = remotePushType;
    }

    /**
     * Notify initialize event
     */
    public void initialize(String[] args, final AuthV4Impl.AccountV4 account) {

        cachedAccount = account;
    }

    /**
     * Notify login event
     */
    public void onLogin() {

        // Login and logout clear the cached account before sending, so the token goes out without
        // the account given at initialize.
        cachedAccount = null;

        registerToken(null, "login");
    }

    /**
     * Notify logout event
     */
    public void onLogout() {

        cachedAccount = null;

        registerToken(null, "logout");
    }

    /**
     * regist token
     */
    public void registerToken(final Push.RemotePush remotePush, final String logMessage) {

        LoggerImpl.i(Push.TAG, "[PushImpl::registerToken] \n" +
                "    remotePush : " + remotePush + "\n" +
                "    remotePushType : " + remotePushType + "\n" +
                "    logMessage : " + logMessage + "\n");

        // Taken before the async call, since the caller name is only seen on this stack.
        final String apiName = LoggerImpl.getCallMethodName(2);

            // Users under the age gate never send a device token; the resend flag is left as it
            // was.
            boolean isUnderU13 = ConfigurationImpl.getInstance().getAgeGateU13("deviceToken");
            if (isUnderU13) {
                //当前为U13用户，不能使用push
                LoggerImpl.iB(Push.TAG, "[registerToken] Push can't use because of age gate under 13 rule.");
                return;
            }

        PushNetwork.tokens(cachedAccount, remotePush, remotePushType, logMessage, new HttpClient.HttpRequestListener() {

            @Override
            public void onHttpRequest(ResultAPI result, HttpClient.HttpClientResponse response) {

                // Both a failed request and any non-200 status mark the token for resending.
                isRequireSendToken = !result.isSuccess() || response.code != HttpURLConnection.HTTP_OK;
                if (!isRequireSendToken) {
                    Property.getInstance().setValue("push.fully_registered_token_ever", "true");
                    Property.getInstance().writeProperties();
                }
                LoggerImpl.apiCallbackLog(Push.TAG, apiName, result.toString());
            }
        });
    }

    /**
     * Get the onCreate override method for the service sdk
     * @param activity
     */
    public void onCreate(Activity activity, Bundle savedInstanceState) {}

    /**
     * Get the onResume override method for the service sdk
     * @param activity
     */
    public void onResume(Activity activity) {}

    /**
     * Get the onPause override method for the service sdk
     * @param activity
     */
    public void onPause(Activity activity) {}

    /**
     * Get the onStart override method for the service sdk
     * @param activity
     */
    public void onStart(Activity activity) {
        // Retries a failed token upload each time an activity starts, until one succeeds.
        if (isRequireSendToken) {
            registerToken(null, "resume");
        }
    }

    /**
     * Get the onStop override method for the service sdk
     * @param activity
     */
    public void onStop(Activity activity) {}

    /**
     * Get the onDestroy override method for the service sdk
     */
    public void onDestroy() {}

    /**
     * check available of the push service
     * @param packageName name of remote push service's package
     * @return true if the package is installed
     */
    protected boolean checkForAvailability(final String packageName) {

        try {

            LoggerImpl.dB(Push.TAG, "checkIfServiceAvailable of <" + packageName + ">");

            PackageManager pm = context.getPackageManager();
            // Any exception, not only NameNotFoundException, is treated as the package being
            // absent.
            pm.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);

            LoggerImpl.dB(Push.TAG, "checkIfServiceAvailable return true");
            return true;
        } catch (Exception e) {
            LoggerImpl.dB(Push.TAG, "checkIfServiceAvailable return false");
        }
        // can't found package
        return false;
    }

    /**
     * Get the onNewIntent override method for the service sdk
     * @param activity
     * @param intent
     */
    public void onNewIntent(Activity activity, Intent intent) {}
}
