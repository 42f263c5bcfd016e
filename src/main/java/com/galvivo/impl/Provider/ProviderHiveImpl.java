/*
 * Runs the service's own membership login through a web page. Login gathers app, device and
 * session details into a JSON body, then on the main thread launches HiveInternalNonClearActivity
 * with the membership login URL and that body. The outcome is read back from Property, not from
 * the activity: when the web view finishes, a stored uid, session and member session together mean
 * success. Logout wipes those stored values and writes them back. getUserToken returns the stored
 * session, getProfile reads a stored name and image, and friends are not supported.
 */
package com.galvivo.impl.Provider;

import android.content.Intent;
import android.text.TextUtils;

import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.HiveInternalNonClearActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.authv4.AuthV4Network;
import com.galvivo.impl.authv4.AuthV4WebViewDialog;

import org.json.JSONObject;

public class ProviderHiveImpl extends ProviderImpl {

    private static volatile ProviderHiveImpl providerHiveImpl;

    /**
     * Callback for the login web view. It is replaced on each login before the activity starts and
     * is null until the first login.
     */
    public AuthV4WebViewDialog.AuthV4WebViewDialogListener loginListener = null;

    public static ProviderHiveImpl getInstance() {
        if (providerHiveImpl == null) {
            synchronized (ProviderHiveImpl.class) {
                if (providerHiveImpl == null) {
                    providerHiveImpl = new ProviderHiveImpl();
                }
            }
        }

        return providerHiveImpl;
    }

    private ProviderHiveImpl() {
        super(AuthV4.ProviderType.HIVE);
    }

    @Override
    protected void login(final ProviderLoginListener loginListener) {
        LoggerImpl.iB(AuthV4.TAG, "[Provider HIVE] Login");

        // May be null when no player is known; player_id is then sent as JSON null.
        AuthV4.PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();

        String member_session = Property.getInstance().getValue("authv4.hive_member_session");
        // With no stored member session, the literal "init" is sent instead.
        if (TextUtils.isEmpty(member_session)) {
            member_session = "init";
        }

        final String did = Property.getInstance().getValue("authv4.did");

        // Every value except os and player_id passes through AuthV4Network.checkNull before it is
        // put.
        JSONObject tempPostData = new JSONObjectCI();
        try {
            tempPostData.put("appid", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getAppId()));
            tempPostData.put("did", AuthV4Network.checkNull(did));
            tempPostData.put("sdk_version", AuthV4Network.checkNull("4.14.2.4"));
            tempPostData.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
            tempPostData.put("os_api_level", AuthV4Network.checkNull(String.valueOf(Android.getOSVersionCode())));
            tempPostData.put("os", "A");
            tempPostData.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
            tempPostData.put("country", AuthV4Network.checkNull(Android.getCountry()));
            tempPostData.put("game_language", AuthV4Network.checkNull(ConfigurationImpl.getInstance().getHiveLanguage()));
            tempPostData.put("player_id", (playerInfo != null) ? playerInfo.playerId : JSONObject.NULL);
            tempPostData.put("member", AuthV4Network.checkNull(member_session));

            // toString(4) pretty-prints with four-space indents for the log only; the request body
            // uses the compact form built below.
            String message = "[Provider HIVE] Login, post data. \n\n" + tempPostData.toString(4) + "\n\n";
            LoggerImpl.d(AuthV4.TAG, message);
        } catch (Exception e) {
            String message = "[Provider HIVE] Login, invalid post data. " + e.toString();
            LoggerImpl.wB(AuthV4.TAG, message);
            toMainThread(new ResultAPI(-1, ResultAPI.Code.AuthV4HIVEInvalidParam, message), loginListener);
            return;
        }

        final String postData = tempPostData.toString();

        // The listener setup and the activity launch both run on the main thread.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {

                Intent intent = new Intent(Configuration.getContext(), HiveInternalNonClearActivity.class);
                intent.setAction("AuthV4WebViewDialogHiveLogin");
                intent.putExtra("url", UrlManager.getInstance().getUrl(UrlManager.UrlKeys.MEMBERSHIP) + "/main/login");
                intent.putExtra("postData", postData);
                intent.putExtra("scheme", "");
                intent.putExtra("host", "");

                AuthV4WebViewDialog.CloseButtonType closeButtonType = AuthV4WebViewDialog.CloseButtonType.TYPE_CIRCLE;
                intent.putExtra("closeButtonType", closeButtonType);

                // Assigned before startActivity, so it is already set when the web view starts.
                ProviderHiveImpl.this.loginListener = new AuthV4WebViewDialog.AuthV4WebViewDialogListener() {
                    @Override
                    public void onWebViewFinish(String scheme) {

                        String hive_uid = Property.getInstance().getValue("authv4.hive_uid");
                        String hive_session = Property.getInstance().getValue("authv4.hive_session");
                        String hive_member_session = Property.getInstance().getValue("authv4.hive_member_session");

                        ResultAPI resultAPI;
                        // Success is judged only by Property: all three values must be non-empty
                        // once the web view closes, or else the outcome is CANCELED with
                        // AuthV4HIVECancel, whatever the scheme argument holds.
                        if (TextUtils.isEmpty(hive_uid) || TextUtils.isEmpty(hive_session) || TextUtils.isEmpty(hive_member_session)) {
                            resultAPI = new ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4HIVECancel, "Canceled.");
                        } else {
                            providerInfo.providerUserId = hive_uid; //# 초기화
                            isLogIn = true;
                            resultAPI = new ResultAPI();
                        }

                        toMainThread(resultAPI, loginListener);
                    }

                    @Override
                    public void onReceivedError(int errorCode, String error, String failingUrl) {
                        String message = "[selectLogin] webView Error : errorCode : " + errorCode + " decsription : " + error + " failingURL : " + failingUrl;
                        LoggerImpl.dB(AuthV4.TAG, message);

                        // Web view load errors map to a NETWORK result whose message carries the
                        // error code, the description and the failing URL.
                        ResultAPI resultAPI = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4HIVEResponseError, message);
                        toMainThread(resultAPI, loginListener);
                    }
                };

                Configuration.getContext().startActivity(intent);
            }
        });

    }

    @Override
    protected void logout(final ProviderLogoutListener logoutListener) {
        LoggerImpl.iB(AuthV4.TAG, "[Provider HIVE] logout");

        Property.getInstance().setValue("authv4.hive_uid", "");
        Property.getInstance().setValue("authv4.hive_session", "");
        Property.getInstance().setValue("authv4.hive_member_session", "");

        // Called once after all three values are cleared, so they are written together.
        Property.getInstance().writeProperties();

        providerInfo.providerUserId = null; //# 초기화

        isLogIn = false;

        // The listener is reached through a main-thread post followed by toMainThread.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                LoggerImpl.dB(AuthV4.TAG, "[Provider HIVE] logout success.");
                toMainThread(new ResultAPI(), logoutListener);
            }
        });

    }

    @Override
    protected void getProfile() {
        getProfile(null);
    }

    @Override
    protected void getProfile(ProviderGetProfileListener getProfileListener) {
        // Both values come from Property and may be empty; they are set before super.getProfile
        // runs.
        userProfileImage = Property.getInstance().getValue("authv4.hive_profile_img");
        userName = Property.getInstance().getValue("authv4.hive_profile_name");

        super.getProfile(getProfileListener);
    }

    @Override
    public String getUserToken() {
        // This is the same stored session that login checks; it is empty after logout.
        return Property.getInstance().getValue("authv4.hive_session");
    }

    @Override
    protected void getFriends(final ProviderFriendsListener friendsListener) {
        LoggerImpl.wB(AuthV4.TAG, "[getFriends] Hive is not supported provider.");

        // With a null listener nothing is posted, though the warning is still logged.
        if (friendsListener != null) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Uses AuthV4ProviderNotSupportGetFriends, a code specific to friend lookups,
                    // unlike the other unsupported answers.
                    friendsListener.onProviderFriendsListener(new ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4ProviderNotSupportGetFriends, "[getFriends] Hive is not supported provider."), null);
                }
            });
        }
    }

    @Override
    protected void logout(ProviderLogoutListener logoutListener, final boolean isUnlink) {
    }
}
