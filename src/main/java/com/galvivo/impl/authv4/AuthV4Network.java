/*
 * Builds the JSON bodies of the AuthV4 and provision server calls, and turns their replies into
 * typed result objects. Each request method reads shared state fresh on every call: the stored
 * did, agreement data and saved player from Property, app settings from ConfigurationImpl, and the
 * current player from AuthV4Impl. It fills a JSONObjectCI and posts it through a new HttpClient to
 * a path under the AUTHV4 or PROVISION base URL, with the caller's listener. Callers then build a
 * Response subclass from the HttpClientResponse: the base class maps result_code to a ResultAPI,
 * and each subclass reads its own fields from "data" only when that result is a success. Several
 * parsers write the age_gate_u13 policy back through setAgeGateU13, and blacklist replies can show
 * a MaintenanceDialog on the main thread.
 */
package com.galvivo.impl.authv4;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.Crypto;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.Provider.ProviderTwitterImpl;
import com.galvivo.impl.ProviderImpl;
import com.galvivo.impl.auth.MaintenanceDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no instance fields, only the static singleton. The request methods keep nothing between
 * calls, so two requests built in a row can differ if Property, ConfigurationImpl or the current
 * player changed in between.
 */
public class AuthV4Network
{

    /**
     * Created eagerly when the class loads. The constructor is private, so getInstance returns
     * this one object to every caller and no other instance can be made outside the class.
     */
    private static AuthV4Network authV4Network = new AuthV4Network();

    public static AuthV4Network getInstance()
    {
        return authV4Network;
    }

    private AuthV4Network() { }


    /*
        authv4
     */

    public static Object checkNull(String str)
    {
        // Turns a null or empty string into JSONObject.NULL, so the server gets a JSON null
        // instead of an empty string or a missing key. Any other string passes through unchanged.
        // For example, checkNull("") and checkNull(null) both put null in the body, while
        // checkNull("abc") puts "abc". Numeric fields such as player_id and os_api_level are put
        // directly without it.
        return (TextUtils.isEmpty(str)) ? JSONObject.NULL : str;
    }

    /**
     * Static synchronized, so it locks on the class: two reply parsers storing the flag at the
     * same time cannot interleave the property write, the file write and the configuration update.
     * The flag is stored as the text "true" or "false" under authv4.age_gate_u13, persisted with
     * writeProperties, and then mirrored into ConfigurationImpl so later reads in the same run see
     * it without reloading.
     */
    protected static synchronized void setAgeGateU13(boolean isUnderEnable)
    {
        Property.getInstance().setValue("authv4.age_gate_u13", String.valueOf(isUnderEnable));
        Property.getInstance().writeProperties();
        ConfigurationImpl.getInstance().setAgeGateU13(isUnderEnable);
    }

    /**
     * Device-level sign-in, sent with no player token. It posts the common device fields and the
     * stored agreement to /auth/signin. ResponseAuthSignIn later takes the new player_id from data
     * and the player token from the Authorization reply header.
     */
    public void authSignIn(final HttpClient.HttpRequestListener callback)
    {
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        // An empty or null did is not an error here. checkNull sends it as JSON null, and the
        // server reply carries the player either way.
        String did = Property.getInstance().getValue("authv4.did");

        // The stored agreement is kept as JSON array text. When it is empty, or fails to parse,
        // the failure is only logged, and the request still goes out with agreement set to null
        // instead of being stopped.
        String agreedData = Property.getInstance().getValue("authv4.agreement_agreed_data");
        JSONArray jsonAgreement = null;
        try {
            if( TextUtils.isEmpty(agreedData) == false) {
                jsonAgreement = new JSONArray(agreedData);
            }
        } catch ( Exception e ) { LoggerImpl.wB(AuthV4.TAG, "agreed data parse exception: " + e.toString()); }

        JSONObject jsonDataRequest = new JSONObjectCI();

        try {
            jsonDataRequest.put("appid", checkNull(configuration.getAppId()));
            jsonDataRequest.put("did", checkNull(did));
            // The same version literal appears in every request builder here and in the
            // module_version object of the provision bodies. Changing the reported version means
            // changing each of those occurrences together.
            jsonDataRequest.put("sdk_version", checkNull("4.14.2.4"));
            jsonDataRequest.put("os_version", checkNull(Android.getOSVersion()));
            // os_api_level is put without checkNull, so whatever getOSVersionCode returns goes in
            // as is. provisionIntegration and provisionSet instead parse the level and send null
            // when it is 0.
            jsonDataRequest.put("os_api_level", Android.getOSVersionCode());
            jsonDataRequest.put("os", "A");
            jsonDataRequest.put("device_model", checkNull(Android.getDeviceModel()));
            jsonDataRequest.put("country", checkNull(Android.getCountry()));
            jsonDataRequest.put("game_language", checkNull(configuration.getHiveLanguage()));

            if(jsonAgreement != null) {
                jsonDataRequest.put("agreement", jsonAgreement);
            }
            else {
                jsonDataRequest.put("agreement", JSONObject.NULL);
            }

        } catch ( Exception e ) { e.printStackTrace(); }

        // This point is reached even when a put above threw. The exception is only printed, and
        // whatever keys were filled up to that point are sent.
        String body = jsonDataRequest.toString();
        // A new HttpClient is made for each call. The endpoint is the AUTHV4 base URL from
        // UrlManager plus the path. The body is handed over with SHA256 as the hash type, and the
        // listener receives the raw reply for the caller to wrap in a Response.
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/auth/signin");
        httpClient.requestHttp(body, Crypto.CryptoHashType.SHA256, callback);
    }

    /**
     * Signs in again as the player saved on this device. The body is the same as authSignIn plus
     * player_id, and the saved playerToken goes as the Authorization header.
     */
    public void authSignInPlayer(final HttpClient.HttpRequestListener callback)
    {
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");
        // The player comes from the persisted authv4.player_info_json, not from AuthV4Impl's
        // in-memory player. Only the saved copy is needed to make this call.
        AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));

        // A missing or undecodable saved player is cleared from Property and the change persisted.
        // The listener is then called at once on the caller's thread with
        // AuthV4InvalidSavedPlayerInfo and a null response, and no request is sent. Listeners must
        // handle a null response object.
        if(playerInfo == null) {
            //error
            Property.getInstance().setValue("authv4.player_info_json", "");
            Property.getInstance().writeProperties();

            ResultAPI resultAuthv4InvalidSavedPlayerInfo = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidSavedPlayerInfo,
                    "invalid param (not exist saved player info.");
            callback.onHttpRequest(resultAuthv4InvalidSavedPlayerInfo, null);
            return;
        }

        String agreedData = Property.getInstance().getValue("authv4.agreement_agreed_data");
        JSONArray jsonAgreement = null;
        try {
            if( TextUtils.isEmpty(agreedData) == false) {
                jsonAgreement = new JSONArray(agreedData);
            }
        } catch ( Exception e ) { LoggerImpl.wB(AuthV4.TAG, "agreed data parse exception: " + e.toString()); }

        JSONObject jsonDataRequest = new JSONObjectCI();

        try {
            jsonDataRequest.put("appid", checkNull(configuration.getAppId()));
            jsonDataRequest.put("did", checkNull(did));
            jsonDataRequest.put("sdk_version", checkNull("4.14.2.4"));
            jsonDataRequest.put("os_version", checkNull(Android.getOSVersion()));
            jsonDataRequest.put("os_api_level", Android.getOSVersionCode());
            jsonDataRequest.put("os", "A");
            jsonDataRequest.put("device_model", checkNull(Android.getDeviceModel()));
            jsonDataRequest.put("country", checkNull(Android.getCountry()));
            jsonDataRequest.put("game_language", checkNull(configuration.getHiveLanguage()));
            // player_id is a number from the saved player, so it is put raw without checkNull.
            jsonDataRequest.put("player_id", playerInfo.playerId);

            if(jsonAgreement != null) {
                jsonDataRequest.put("agreement", jsonAgreement);
            }
            else {
                jsonDataRequest.put("agreement", JSONObject.NULL);
            }

        } catch ( Exception e ) { e.printStackTrace(); }

        String body = jsonDataRequest.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/auth/signinplayer");
        // The saved token authenticates the call. ResponseAuthSignInPlayer keeps this saved token
        // and does not read a new one from the reply headers.
        httpClient.addHeader("Authorization", playerInfo.playerToken);
        httpClient.requestHttp(body, Crypto.CryptoHashType.SHA256, callback);
    }

    /**
     * Signs in with a provider that is already logged in on the device. The provider's type value,
     * user id, token and app id are added as idp_* fields on top of the common device fields and
     * the agreement.
     */
    public void authSignInIDP(ProviderImpl provider, final HttpClient.HttpRequestListener callback)
    {
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");

        String agreedData = Property.getInstance().getValue("authv4.agreement_agreed_data");
        JSONArray jsonAgreement = null;
        try {
            if( TextUtils.isEmpty(agreedData) == false) {
                jsonAgreement = new JSONArray(agreedData);
            }
        } catch ( Exception e ) { LoggerImpl.wB(AuthV4.TAG, "agreed data parse exception: " + e.toString()); }

        JSONObject jsonDataRequest = new JSONObjectCI();

        try {
            jsonDataRequest.put("appid", checkNull(configuration.getAppId()));
            jsonDataRequest.put("did", checkNull(did));
            jsonDataRequest.put("sdk_version", checkNull("4.14.2.4"));
            jsonDataRequest.put("os_version", checkNull(Android.getOSVersion()));
            jsonDataRequest.put("os_api_level", Android.getOSVersionCode());
            jsonDataRequest.put("os", "A");
            jsonDataRequest.put("device_model", checkNull(Android.getDeviceModel()));
            jsonDataRequest.put("country", checkNull(Android.getCountry()));
            jsonDataRequest.put("game_language", checkNull(configuration.getHiveLanguage()));
            // idp_id is the string value of the provider type. ResponseAuthSignInIDP maps that
            // same string back to a type with ProviderType.getProviderType.
            jsonDataRequest.put("idp_id", checkNull(provider.getMyType().getValue()));
            jsonDataRequest.put("idp_user_id", checkNull(provider.getUserId()));
            jsonDataRequest.put("idp_token", checkNull(provider.getUserToken()));
            jsonDataRequest.put("idp_appid", checkNull(provider.getAppId()));

            if(jsonAgreement != null) {
                jsonDataRequest.put("agreement", jsonAgreement);
            }
            else {
                jsonDataRequest.put("agreement", JSONObject.NULL);
            }

            // ProviderTwitterImpl is the one provider type here that carries a token secret
            // besides its token. It goes as idp_token_secret and is put raw, without checkNull.
            if (provider instanceof ProviderTwitterImpl) {
                jsonDataRequest.put("idp_token_secret", ((ProviderTwitterImpl)provider).userTokenSecret);
            }
        } catch ( Exception e ) { e.printStackTrace(); }

        String body = jsonDataRequest.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/auth/signinidp");
        httpClient.requestHttp(body, Crypto.CryptoHashType.SHA256, callback);
    }

    /**
     * Asks /idp which providers are tied to this device. The body is only the common device fields
     * and the agreement, with no player or token. ResponseIDP turns each idp_id in data into a
     * known ProviderType.
     */
    public void idp(final HttpClient.HttpRequestListener callback)
    {
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");

        String agreedData = Property.getInstance().getValue("authv4.agreement_agreed_data");
        JSONArray jsonAgreement = null;
        try {
            if( TextUtils.isEmpty(agreedData) == false) {
                jsonAgreement = new JSONArray(agreedData);
            }
        } catch ( Exception e ) { LoggerImpl.wB(AuthV4.TAG, "agreed data parse exception: " + e.toString()); }

        JSONObject jsonDataRequest = new JSONObjectCI();

        try {
            jsonDataRequest.put("appid", checkNull(configuration.getAppId()));
            jsonDataRequest.put("did", checkNull(did));
            jsonDataRequest.put("sdk_version", checkNull("4.14.2.4"));
            jsonDataRequest.put("os_version", checkNull(Android.getOSVersion()));
            jsonDataRequest.put("os_api_level", Android.getOSVersionCode());
            jsonDataRequest.put("os", "A");
            jsonDataRequest.put("device_model", checkNull(Android.getDeviceModel()));
            jsonDataRequest.put("country", checkNull(Android.getCountry()));
            jsonDataRequest.put("game_language", checkNull(configuration.getHiveLanguage()));

            if(jsonAgreement != null) {
                jsonDataRequest.put("agreement", jsonAgreement);
            }
            else {
                jsonDataRequest.put("agreement", JSONObject.NULL);
            }

        } catch ( Exception e ) { e.printStackTrace(); }

        String body = jsonDataRequest.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/idp");
        httpClient.requestHttp(body, Crypto.CryptoHashType.SHA256, callback);
    }

    /**
     * Links the logged-in provider to the current player held by AuthV4Impl. Unlike the sign-in
     * bodies, no agreement field is sent. player_id and the Authorization header are added only
     * when a current player exists; with none, the request goes out without either.
     */
    public void authConnect(ProviderImpl provider, final HttpClient.HttpRequestListener callback)
    {
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");

        AuthV4Impl authv4Impl = AuthV4Impl.getInstance();
        AuthV4.PlayerInfo playerInfo = authv4Impl.getPlayerInfo();

        JSONObject jsonDataRequest = new JSONObjectCI();

        try {
            jsonDataRequest.put("appid", checkNull(configuration.getAppId()));
            jsonDataRequest.put("did", checkNull(did));
            jsonDataRequest.put("sdk_version", checkNull("4.14.2.4"));
            jsonDataRequest.put("os_version", checkNull(Android.getOSVersion()));
            jsonDataRequest.put("os_api_level", Android.getOSVersionCode());
            jsonDataRequest.put("os", "A");
            jsonDataRequest.put("device_model", checkNull(Android.getDeviceModel()));
            jsonDataRequest.put("country", checkNull(Android.getCountry()));
            jsonDataRequest.put("game_language", checkNull(configuration.getHiveLanguage()));

            jsonDataRequest.put("idp_id", checkNull(provider.getMyType().getValue()));
            jsonDataRequest.put("idp_user_id", checkNull(provider.getUserId()));
            jsonDataRequest.put("idp_token", checkNull(provider.getUserToken()));
            jsonDataRequest.put("idp_appid", checkNull(provider.getAppId()));

            if(playerInfo != null) {
                jsonDataRequest.put("player_id", playerInfo.playerId);
            }
            if (provider instanceof ProviderTwitterImpl) {
                jsonDataRequest.put("idp_token_secret", ((ProviderTwitterImpl)provider).userTokenSecret);
            }
        } catch ( Exception e ) { e.printStackTrace(); }

        String body = jsonDataRequest.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/auth/connect");

        if(playerInfo != null) {
            httpClient.addHeader("Authorization", playerInfo.playerToken);
        }
        httpClient.requestHttp(body, Crypto.CryptoHashType.SHA256, callback);
    }

    /**
     * Shortcut with no app id for the provider. The null idp_appid ends up as JSON null through
     * checkNull, so the key is still present in the body.
     */
    public void authDisconnect(AuthV4.ProviderType disconnectProviderType, String disconnectProviderUserId, final HttpClient.HttpRequestListener callback)
    {
        authDisconnect(disconnectProviderType, disconnectProviderUserId, null, callback);
    }

    public void authDisconnect(AuthV4.ProviderType disconnectProviderType, String disconnectProviderUserId, String idp_appid, final HttpClient.HttpRequestListener callback)
    {
        // Turns the ProviderType into its string value, so built-in providers and custom providers
        // named by idp_id share one request builder below.
        authDisconnect(disconnectProviderType.getValue(), disconnectProviderUserId, idp_appid, callback);
    }

    /**
     * Unlinks a provider, named by its idp_id (a custom provider's name), from the current player.
     */
    public void authDisconnect(String disconnectIdpId, String disconnectProviderUserId, String idp_appid, final HttpClient.HttpRequestListener callback)
    {
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");

        AuthV4Impl authv4Impl = AuthV4Impl.getInstance();
        // The current player supplies both player_id and the Authorization header. When AuthV4Impl
        // has no player, neither is set, but the request is still sent.
        AuthV4.PlayerInfo playerInfo = authv4Impl.getPlayerInfo();

        JSONObject jsonDataRequest = new JSONObjectCI();

        try {
            jsonDataRequest.put("appid", checkNull(configuration.getAppId()));
            jsonDataRequest.put("did", checkNull(did));
            jsonDataRequest.put("sdk_version", checkNull("4.14.2.4"));
            jsonDataRequest.put("os_version", checkNull(Android.getOSVersion()));
            jsonDataRequest.put("os_api_level", Android.getOSVersionCode());
            jsonDataRequest.put("os", "A");
            jsonDataRequest.put("device_model", checkNull(Android.getDeviceModel()));
            jsonDataRequest.put("country", checkNull(Android.getCountry()));
            jsonDataRequest.put("game_language", checkNull(configuration.getHiveLanguage()));

            jsonDataRequest.put("idp_id", checkNull(disconnectIdpId));
            jsonDataRequest.put("idp_user_id", checkNull(disconnectProviderUserId));

            if(playerInfo != null) {
                jsonDataRequest.put("player_id", playerInfo.playerId);
            }

            // idp_appid is put through checkNull, so the key is present in every disconnect body,
            // as null when no app id was given.
            jsonDataRequest.put("idp_appid", checkNull(idp_appid));

        } catch ( Exception e ) { e.printStackTrace(); }

        String body = jsonDataRequest.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/auth/disconnect");

        if(playerInfo != null) {
            httpClient.addHeader("Authorization", playerInfo.playerToken);
        }
        httpClient.requestHttp(body, Crypto.CryptoHashType.SHA256, callback);
    }

    /**
     * Chooses which player to keep for an idp account. The top-level player_id and the
     * Authorization header come from the current player in AuthV4Impl. The nested "player" object
     * names the chosen playerId argument, together with the same idp_id and idp_user_id.
     */
    public void authSelectIDP(String selectedIdpId, String selectedProviderUserId, long playerId, final HttpClient.HttpRequestListener callback)
    {
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");

        AuthV4Impl authv4Impl = AuthV4Impl.getInstance();
        AuthV4.PlayerInfo playerInfo = authv4Impl.getPlayerInfo();

        JSONObject jsonDataRequest = new JSONObjectCI();

        try {
            jsonDataRequest.put("appid", checkNull(configuration.getAppId()));
            jsonDataRequest.put("did", checkNull(did));
            jsonDataRequest.put("sdk_version", checkNull("4.14.2.4"));
            jsonDataRequest.put("os_version", checkNull(Android.getOSVersion()));
            jsonDataRequest.put("os_api_level", Android.getOSVersionCode());
            jsonDataRequest.put("os", "A");
            jsonDataRequest.put("device_model", checkNull(Android.getDeviceModel()));
            jsonDataRequest.put("country", checkNull(Android.getCountry()));
            jsonDataRequest.put("game_language", checkNull(configuration.getHiveLanguage()));

            jsonDataRequest.put("idp_id", checkNull(selectedIdpId));
            jsonDataRequest.put("idp_user_id", checkNull(selectedProviderUserId));

            if(playerInfo != null) {
                jsonDataRequest.put("player_id", playerInfo.playerId);
            }

            JSONObject jsonDataPlayer = new JSONObject();
            // playerId is the selected player passed in by the caller. It can differ from the
            // current player's id sent at the top level.
            jsonDataPlayer.put("player_id", playerId);
            jsonDataPlayer.put("idp_id", checkNull(selectedIdpId));
            jsonDataPlayer.put("idp_user_id", checkNull(selectedProviderUserId));

            jsonDataRequest.put("player", jsonDataPlayer);
        } catch ( Exception e ) { e.printStackTrace(); }

        String body = jsonDataRequest.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/auth/selectidp");

        if(playerInfo != null) {
            httpClient.addHeader("Authorization", playerInfo.playerToken);
        }
        httpClient.requestHttp(body, Crypto.CryptoHashType.SHA256, callback);
    }


    /**
     * Asks /blacklist about this device and player, with no agreement field. ResponseBlacklist
     * fills its block fields from data only on a success result. For other results they are filled
     * when showBlacklistDialog runs.
     */
    public void blacklist(final HttpClient.HttpRequestListener callback)
    {
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");
        AuthV4.PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();

        JSONObject jsonDataRequest = new JSONObjectCI();

        try {
            jsonDataRequest.put("appid", checkNull(configuration.getAppId()));
            jsonDataRequest.put("did", checkNull(did));
            jsonDataRequest.put("sdk_version", checkNull("4.14.2.4"));
            jsonDataRequest.put("os_version", checkNull(Android.getOSVersion()));
            jsonDataRequest.put("os_api_level", Android.getOSVersionCode());
            jsonDataRequest.put("os", "A");
            jsonDataRequest.put("device_model", checkNull(Android.getDeviceModel()));
            jsonDataRequest.put("country", checkNull(Android.getCountry()));
            jsonDataRequest.put("game_language", checkNull(configuration.getHiveLanguage()));
            if(playerInfo != null) {
                jsonDataRequest.put("player_id", playerInfo.playerId);
            }
        } catch ( Exception e ) { e.printStackTrace(); }

        String body = jsonDataRequest.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/blacklist");

        if(playerInfo != null) {
            httpClient.addHeader("Authorization", playerInfo.playerToken);
        }
        httpClient.requestHttp(body, Crypto.CryptoHashType.SHA256, callback);
    }

    /*
        provision
     */

    public void provisionBlockedCountry(final HttpClient.HttpRequestListener callback)
    {
        Context context = Configuration.getContext();
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();

        long currentTime_gmt = System.currentTimeMillis();
        // Local time is UTC millis plus the default zone's offset at this instant, daylight saving
        // included. For a zone at +9 hours the offset is 32,400,000 ms, which is added to the UTC
        // millis.
        long currentTime_local = currentTime_gmt + TimeZone.getDefault().getOffset(System.currentTimeMillis());

        JSONObject jsonDataRequest = new JSONObjectCI();

        try {
            jsonDataRequest.put("appid", checkNull(configuration.getAppId()));
            // timestamp is in epoch seconds shifted by the local offset, not plain UTC seconds.
            jsonDataRequest.put("timestamp", currentTime_local/1000);
            // (local − gmt)/1000 is the offset in seconds: 32400 for +9 hours, −18000 for −5
            // hours. Integer division drops any sub-second part.
            jsonDataRequest.put("timezone_offset", (currentTime_local - currentTime_gmt)/1000);

        } catch ( Exception e ) { e.printStackTrace(); }

        String body = jsonDataRequest.toString();
        // Only appid and the two time fields go to this PROVISION endpoint. There is no did and no
        // device data.
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROVISION) + "/provision/get-blocked-country");
        httpClient.requestHttp(body, Crypto.CryptoHashType.SHA256, callback);
    }

    /**
     * Fetches the agreements to show for this device. Besides appid, did and the stored agreement,
     * it reports whether a mobile number is known and sends that number. The reply is parsed by
     * ResponseProvisionGetAgreement.
     */
    public void provisionGetAgreement(final HttpClient.HttpRequestListener callback)
    {
        Context context = Configuration.getContext();
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");

        String agreedData = Property.getInstance().getValue("authv4.agreement_agreed_data");

        JSONArray jsonAgreement = null;
        try {
            if( TextUtils.isEmpty(agreedData) == false) {
                jsonAgreement = new JSONArray(agreedData);
            }
        } catch ( Exception e ) { LoggerImpl.wB(AuthV4.TAG, "agreed data parse exception: " + e.toString()); }


        JSONObject jsonDataRequest = new JSONObjectCI();

        try {
            jsonDataRequest.put("appid", checkNull(configuration.getAppId()));
            jsonDataRequest.put("did", checkNull(did));

            // is_exist_mdn tests internalGetMobileDeviceNumber, while mdn is filled from
            // getMobileDeviceNumber. These are two separate getters, so the flag and the number
            // are worked out independently of each other.
            jsonDataRequest.put("is_exist_mdn", TextUtils.isEmpty(Android.internalGetMobileDeviceNumber(context)) == false ? true : false);
            jsonDataRequest.put("mdn", checkNull(Android.getMobileDeviceNumber(context)));

            if(jsonAgreement != null) {
                jsonDataRequest.put("agreement", jsonAgreement);
            }
            else {
                jsonDataRequest.put("agreement", JSONObject.NULL);
            }
        } catch ( Exception e ) { e.printStackTrace(); }

        String body = jsonDataRequest.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROVISION) + "/provision/get-agreement");
        httpClient.requestHttp(body, Crypto.CryptoHashType.SHA256, callback);
    }

    public void provisionIntegration(final HttpClient.HttpRequestListener callback)
    {
        // The body is built and sent on a new thread, and the method returns as soon as the thread
        // starts. The device lookups below therefore do not run on the caller's thread, and the
        // caller gets its result only through the listener.
        Thread threadProvisionIntegration = new Thread(new Runnable(){
            @Override
            public void run() {
                Context context = Configuration.getContext();
                ConfigurationImpl configuration = ConfigurationImpl.getInstance();
                String did = Property.getInstance().getValue("authv4.did");

                // Offset of the default zone at this instant, in milliseconds, daylight saving
                // included. It is divided down to seconds when put.
                long timezone = TimeZone.getDefault().getOffset(System.currentTimeMillis());
                int osVersionCode_n = 0;
                try {
                    // The version code is parsed through its string form. On any failure the value
                    // stays 0, and 0 is later sent as JSON null. A code of 33, for example, goes
                    // out as 33.
                    osVersionCode_n = Integer.parseInt(String.valueOf(Android.getOSVersionCode()));
                } catch (Exception e) { }

                // When the agreement was already sent before login, it is left out here and
                // agreement goes as null. The flag defaults to "false", so with no record the
                // stored agreement is included.
                boolean agreed_before_login = Boolean.valueOf(Property.getInstance().getValue("authv4.agreement_is_sent_before_login", "false"));
                JSONArray jsonAgreement = null;

                if(agreed_before_login == false) {
                    String agreedData = Property.getInstance().getValue("authv4.agreement_agreed_data");
                    try {
                        if( TextUtils.isEmpty(agreedData) == false) {
                            jsonAgreement = new JSONArray(agreedData);
                        }
                    } catch ( Exception e ) { LoggerImpl.wB(AuthV4.TAG, "agreed data parse exception: " + e.toString()); }
                }

                // Loads properties on demand when they are not loaded yet, so the referrer below
                // can be read.
                if(Property.getInstance().isLoaded() == false) {
                    Property.getInstance().loadProperties(context);
                }
                String referrer = Property.getInstance().getValue("auth.referrer");

                JSONObject jsonDataDownload = null;
                // The download block is built only when AuthV4Verifier.checkDownload(false)
                // reports true. If building it throws, the block is dropped and download goes as
                // null, so no half-filled block is sent.
                if(AuthV4Verifier.checkDownload(false) == true) {
                    jsonDataDownload = new JSONObject();
                    try {
                        jsonDataDownload.put("referrer", AuthV4Network.checkNull(referrer));
                        jsonDataDownload.put("is_hack", AuthV4Network.checkNull(AuthV4Verifier.getIsRooting()));
                        jsonDataDownload.put("emulator", AuthV4Network.checkNull(AuthV4Verifier.getEmulator()));

                        JSONObject jsonModuleVersion = new JSONObject();
                        jsonModuleVersion.put("hivev4", "4.14.2.4");
                        jsonDataDownload.put("module_version", jsonModuleVersion);
                    } catch ( Exception e ) {
                        e.printStackTrace();
                        jsonDataDownload = null;
                    }
                }

                JSONObject jsonDataRequest = new JSONObjectCI();

                try {
                    jsonDataRequest.put("appid", AuthV4Network.checkNull(configuration.getAppId()));
                    jsonDataRequest.put("did", AuthV4Network.checkNull(did));
                    jsonDataRequest.put("app_version", AuthV4Network.checkNull(Android.getAppVersion(context)));
                    jsonDataRequest.put("sdk_version", AuthV4Network.checkNull("4.14.2.4"));
                    jsonDataRequest.put("os", "A");
                    jsonDataRequest.put("os_version", AuthV4Network.checkNull(Android.getOSVersion()));
                    // 0 from the parse above becomes JSON null, so the server never gets a zero
                    // API level from this request.
                    jsonDataRequest.put("os_api_level", (osVersionCode_n == 0 ? JSONObject.NULL : osVersionCode_n));
                    jsonDataRequest.put("device_model", AuthV4Network.checkNull(Android.getDeviceModel()));
                    jsonDataRequest.put("advertising_id", AuthV4Network.checkNull(Android.getSyncAdvertisingID(context)));
                    jsonDataRequest.put("imei", AuthV4Network.checkNull(Android.getDeviceID(context)));
                    jsonDataRequest.put("android_id", AuthV4Network.checkNull(Android.getAndroidId(context)));
                    jsonDataRequest.put("mdn", AuthV4Network.checkNull(Android.getMobileDeviceNumber(context)));
                    jsonDataRequest.put("mcc", AuthV4Network.checkNull(Android.getMobileCountryCode(context)));
                    // Milliseconds to seconds, e.g. 32,400,000 becomes 32400 for a +9 hour zone.
                    jsonDataRequest.put("timezone_offset", timezone/1000);

                    if(jsonAgreement != null) {
                        jsonDataRequest.put("agreement", jsonAgreement);
                    }
                    else {
                        jsonDataRequest.put("agreement", JSONObject.NULL);
                    }

                    if(jsonDataDownload != null) {
                        jsonDataRequest.put("download", jsonDataDownload);
                    }
                    else {
                        jsonDataRequest.put("download", JSONObject.NULL);
                    }

                } catch ( Exception e ) { e.printStackTrace(); }

                String body = jsonDataRequest.toString();
                HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROVISION) + "/provision/integration");

                httpClient.requestHttp(body, Crypto.CryptoHashType.SHA256, callback);
            }
        });
        // Only this start runs on the caller's thread. Exceptions while building or sending stay
        // on the worker thread and never reach the caller directly.
        threadProvisionIntegration.start();

    }

    /**
     * Reports an app download with the referrer and module version. Among the requests here, this
     * is the only one that calls setRetry(false) on its HttpClient.
     */
    public void provisionDownload(final HttpClient.HttpRequestListener callback)
    {
        Context context = Configuration.getContext();
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");

        // Makes sure properties are loaded before the referrer is read.
        if(Property.getInstance().isLoaded() == false) {
            Property.getInstance().loadProperties(context);
        }
        String referrer = Property.getInstance().getValue("auth.referrer");

        JSONObject jsonDataRequest = new JSONObjectCI();

        try {
            jsonDataRequest.put("appid", checkNull(configuration.getAppId()));
            jsonDataRequest.put("did", checkNull(did));
            jsonDataRequest.put("app_version", checkNull(Android.getAppVersion(context)));
            jsonDataRequest.put("os", "A");
            jsonDataRequest.put("os_version", checkNull(Android.getOSVersion()));
            jsonDataRequest.put("os_api_level", Android.getOSVersionCode());
            jsonDataRequest.put("device_model", checkNull(Android.getDeviceModel()));
            jsonDataRequest.put("country", checkNull(Android.getCountry()));
            jsonDataRequest.put("language", checkNull(Android.getLanguage()));
            jsonDataRequest.put("game_language", checkNull(configuration.getHiveLanguage()));
            jsonDataRequest.put("referrer", checkNull(referrer));


            JSONObject jsonModuleVersion = new JSONObject();
            jsonModuleVersion.put("hivev4", "4.14.2.4");
            jsonDataRequest.put("module_version", jsonModuleVersion);

        } catch ( Exception e ) { e.printStackTrace(); }

        String body = jsonDataRequest.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROVISION) + "/provision/add-download");
        httpClient.setRetry(false);
        httpClient.requestHttp(body, Crypto.CryptoHashType.SHA256, callback);
    }

    /**
     * Sends /provision/addset-info on a new thread, and the method returns at once. Before login
     * (isFinishLogined false) the body may carry changed device info and download info. After
     * login it carries the player_id instead and neither block. In both phases, the stored
     * agreement goes along only while it is not yet recorded as sent.
     */
    public void provisionSet(final boolean isFinishLogined, final HttpClient.HttpRequestListener callback)
    {
        Thread threadProvisionSet = new Thread(new Runnable(){
            @Override
            public void run() {
                ConfigurationImpl configuration = ConfigurationImpl.getInstance();
                String did = Property.getInstance().getValue("authv4.did");

                AuthV4Impl authv4Impl = AuthV4Impl.getInstance();
                AuthV4.PlayerInfo playerInfo = authv4Impl.getPlayerInfo();
                // 0 when there is no current player. This value is used only to match keys of the
                // sent-player list below.
                long playerId = (playerInfo == null ? 0L : playerInfo.playerId);

                boolean isChangeDeviceInfo = AuthV4Verifier.checkDeviceChanged();
                boolean isAddDownloadInfo = AuthV4Verifier.checkDownload(false);

                // The flag read here says whether the agreement was already sent. It is then
                // inverted, so isAgreementSuccess ends up meaning "still to send". The default for
                // a missing flag differs by phase. Before login it reads as "true" (sent), so
                // nothing goes out. After login it reads as "false" (not sent), so the agreement
                // is included. Example: after login with no flag, false is inverted to true.
                boolean isAgreementSuccess = isFinishLogined ?
                        Boolean.valueOf(Property.getInstance().getValue("authv4.agreement_is_sent", "false")) :
                        Boolean.valueOf(Property.getInstance().getValue("authv4.agreement_is_sent_before_login", "true"));
                isAgreementSuccess = !isAgreementSuccess;

                // Device and download blocks are dropped after login, whatever AuthV4Verifier
                // reported.
                isChangeDeviceInfo = isChangeDeviceInfo && !isFinishLogined;
                isAddDownloadInfo = isAddDownloadInfo && !isFinishLogined;

                // authv4.agreement_sent_player_list is a JSON object whose keys are player ids.
                // Empty or unparsable text becomes an empty object, so no player counts as already
                // sent.
                String sentListPlayerIdJSON = Property.getInstance().getValue("authv4.agreement_sent_player_list");
                JSONObject jsonSentListPlayerId = null;
                try {
                    jsonSentListPlayerId = (TextUtils.isEmpty(sentListPlayerIdJSON) ? new JSONObject() : new JSONObject(sentListPlayerIdJSON));
                } catch (Exception e) { jsonSentListPlayerId = new JSONObject(); }

                // Only the keys are compared, as strings: player 123 matches the key "123". A
                // match clears the send flag. With no current player the id is 0, so a key "0"
                // would also match.
                Iterator<String> it = jsonSentListPlayerId.keys();
                while(it.hasNext()) {
                    if (TextUtils.equals(it.next(), String.valueOf(playerId))) {
                        isAgreementSuccess = false;
                        break;
                    }
                }

                int osVersionCode_n = 0;
                try {
                    // Here the API level comes from AuthV4Verifier as a string. A non-number
                    // leaves 0, which is sent as null in both blocks below.
                    osVersionCode_n = Integer.parseInt(AuthV4Verifier.getOsApiLevel());
                } catch (Exception e) { }

                String referrer = Property.getInstance().getValue("auth.referrer");

                JSONArray jsonAgreement = null;
                String agreedData = Property.getInstance().getValue("authv4.agreement_agreed_data");
                try {
                    if( TextUtils.isEmpty(agreedData) == false) {
                        jsonAgreement = new JSONArray(agreedData);
                    }
                } catch ( Exception e ) { LoggerImpl.wB(AuthV4.TAG, "agreed data parse exception: " + e.toString()); }

                JSONObject jsonDataRequest = new JSONObjectCI();

                try {
                    jsonDataRequest.put("appid", checkNull(configuration.getAppId()));
                    jsonDataRequest.put("did", checkNull(did));

                    // player_id is filled only after login. Before login it is JSON null even when
                    // a player is loaded in AuthV4Impl.
                    if(isFinishLogined == true && playerInfo != null) {
                        jsonDataRequest.put("player_id", playerInfo.playerId);
                    }
                    else {
                        jsonDataRequest.put("player_id", JSONObject.NULL);
                    }

                    if(isChangeDeviceInfo == true) {
                        JSONObject jsonDataDevice = new JSONObject();

                        // Every device value is taken from AuthV4Verifier, the same class that
                        // decided isChangeDeviceInfo, rather than read from Android directly.
                        jsonDataDevice.put("app_version", checkNull(AuthV4Verifier.getCurVersion()));
                        jsonDataDevice.put("country", checkNull(AuthV4Verifier.getCountry()));
                        jsonDataDevice.put("language", checkNull(AuthV4Verifier.getLanguage()));
                        jsonDataDevice.put("game_language", checkNull(AuthV4Verifier.getGameLanguage()));
                        jsonDataDevice.put("device_model", checkNull(AuthV4Verifier.getDeviceModel()));
                        jsonDataDevice.put("os_version", checkNull(AuthV4Verifier.getOsVersion()));
                        jsonDataDevice.put("os_api_level", (osVersionCode_n == 0 ? JSONObject.NULL : osVersionCode_n));
                        jsonDataDevice.put("is_hack", checkNull(AuthV4Verifier.getIsRooting()));
                        jsonDataDevice.put("emulator", checkNull(AuthV4Verifier.getEmulator()));
                        jsonDataDevice.put("advertising_id", checkNull(AuthV4Verifier.getAdvertisingId()));
                        jsonDataDevice.put("imei", checkNull(AuthV4Verifier.getDeviceId()));
                        jsonDataDevice.put("android_id", checkNull(AuthV4Verifier.getAndroidId()));
                        jsonDataDevice.put("mdn", checkNull(AuthV4Verifier.getMdn()));
                        jsonDataDevice.put("zone", checkNull(AuthV4Verifier.getZone()));
                        jsonDataDevice.put("did", checkNull(AuthV4Verifier.getDid()));

                        jsonDataRequest.put("device", jsonDataDevice);
                    }
                    else {
                        jsonDataRequest.put("device", JSONObject.NULL);
                    }

                    if(isAddDownloadInfo == true) {
                        JSONObject jsonDataDownload = new JSONObject();

                        jsonDataDownload.put("app_version", checkNull(AuthV4Verifier.getCurVersion()));
                        jsonDataDownload.put("os", "A");
                        jsonDataDownload.put("os_version", checkNull(AuthV4Verifier.getOsVersion()));
                        jsonDataDownload.put("os_api_level", (osVersionCode_n == 0 ? JSONObject.NULL : osVersionCode_n));
                        jsonDataDownload.put("device_model", checkNull(AuthV4Verifier.getDeviceModel()));
                        jsonDataDownload.put("country", checkNull(AuthV4Verifier.getCountry()));
                        // country and device_country are both filled from
                        // AuthV4Verifier.getCountry().
                        jsonDataDownload.put("device_country", checkNull(AuthV4Verifier.getCountry()));
                        jsonDataDownload.put("language", checkNull(AuthV4Verifier.getLanguage()));
                        jsonDataDownload.put("game_language", checkNull(AuthV4Verifier.getGameLanguage()));
                        jsonDataDownload.put("referrer", checkNull(referrer));
                        jsonDataDownload.put("advertising_id", checkNull(AuthV4Verifier.getAdvertisingId()));
                        jsonDataDownload.put("imei", checkNull(AuthV4Verifier.getDeviceId()));
                        jsonDataDownload.put("android_id", checkNull(AuthV4Verifier.getAndroidId()));
                        jsonDataDownload.put("mdn", checkNull(AuthV4Verifier.getMdn()));
                        // vendor_id and device_token are always null in this download block.
                        jsonDataDownload.put("vendor_id", JSONObject.NULL);
                        jsonDataDownload.put("device_token", JSONObject.NULL);
                        jsonDataDownload.put("is_hack", checkNull(AuthV4Verifier.getIsRooting()));
                        jsonDataDownload.put("emulator", checkNull(AuthV4Verifier.getEmulator()));

                        JSONObject jsonModuleVersion = new JSONObject();
                        jsonModuleVersion.put("hivev4", "4.14.2.4");
                        jsonDataDownload.put("module_version", jsonModuleVersion);

                        jsonDataRequest.put("download", jsonDataDownload);
                    }
                    else {
                        jsonDataRequest.put("download", JSONObject.NULL);
                    }

                    // Unlike the other bodies, agreement is left out entirely, not set to null,
                    // when it is not due or when nothing is stored.
                    if(isAgreementSuccess == true && jsonAgreement != null) {
                        jsonDataRequest.put("agreement", jsonAgreement);
                    }

                } catch ( Exception e ) { e.printStackTrace(); }

                String body = jsonDataRequest.toString();
                HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROVISION) + "/provision/addset-info");

                httpClient.requestHttp(body, Crypto.CryptoHashType.SHA256, callback);
            }
        });
        threadProvisionSet.start();
    }

    /**
     * Asks for maintenance notices for this app, server id and locale. The time fields are worked
     * out the same way as in provisionBlockedCountry. The reply is parsed by
     * ResponseProvisionMaintenance, which reads the same maintenance list as the blocked-country
     * reply.
     */
    public void provisionMaintenance(final HttpClient.HttpRequestListener callback)
    {
        Context context = Configuration.getContext();
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");

        long currentTime_gmt = System.currentTimeMillis();
        long currentTime_local = currentTime_gmt + TimeZone.getDefault().getOffset(System.currentTimeMillis());

        JSONObject jsonDataRequest = new JSONObjectCI();

        try {
            jsonDataRequest.put("appid", checkNull(configuration.getAppId()));
            jsonDataRequest.put("app_version", checkNull(Android.getAppVersion(context)));
            jsonDataRequest.put("did", checkNull(did));
            jsonDataRequest.put("server_id", checkNull(configuration.getServerId()));
            jsonDataRequest.put("country", checkNull(Android.getCountry()));
            jsonDataRequest.put("language", checkNull(Android.getLanguage()));
            jsonDataRequest.put("game_language", checkNull(configuration.getHiveLanguage()));
            jsonDataRequest.put("timestamp", currentTime_local/1000);
            jsonDataRequest.put("timezone_offset", (currentTime_local - currentTime_gmt)/1000);

        } catch ( Exception e ) { e.printStackTrace(); }

        String body = jsonDataRequest.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROVISION) + "/provision/get-maintenance");
        httpClient.requestHttp(body, Crypto.CryptoHashType.SHA256, callback);
    }



    /*
        get-idpuid
     */

    public void playerGetIdpUid(AuthV4.ProviderType providerType, String providerUserId, final HttpClient.HttpRequestListener callback)
    {
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");
        // Requires a current player in AuthV4Impl: playerInfo is used for player_id and for the
        // Authorization header without a null check.
        AuthV4.PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();

        JSONObject jsonDataRequest = new JSONObjectCI();

        try {
            jsonDataRequest.put("appid", checkNull(configuration.getAppId()));
            jsonDataRequest.put("did", checkNull(did));
            jsonDataRequest.put("sdk_version", checkNull("4.14.2.4"));
            jsonDataRequest.put("os_version", checkNull(Android.getOSVersion()));
            jsonDataRequest.put("os", "A");
            jsonDataRequest.put("device_model", checkNull(Android.getDeviceModel()));
            jsonDataRequest.put("country", checkNull(Android.getCountry()));
            jsonDataRequest.put("game_language", checkNull(configuration.getHiveLanguage()));
            jsonDataRequest.put("player_id", playerInfo.playerId);

            // Takes only a built-in ProviderType. Unlike the String overload of authDisconnect, a
            // custom idp_id cannot be passed here.
            jsonDataRequest.put("idp_id", checkNull(providerType.getValue()));
            jsonDataRequest.put("idp_user_id", checkNull(providerUserId));

        } catch ( Exception e ) { e.printStackTrace(); }

        String body = jsonDataRequest.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/player/get-idpuid");
        httpClient.addHeader("Authorization", playerInfo.playerToken);
        httpClient.requestHttp(body, Crypto.CryptoHashType.SHA256, callback);
    }


    /**
     * Asks /player/get-policy about one policy type for the saved player. The guard works as in
     * authSignInPlayer: an unreadable saved player is cleared and reported to the listener before
     * any request is sent.
     */
    public void getPolicy(final HttpClient.HttpRequestListener callback, String policy)
    {

        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));

        if(playerInfo == null) {
            //error
            Property.getInstance().setValue("authv4.player_info_json", "");
            Property.getInstance().writeProperties();

            ResultAPI resultAuthv4InvalidSavedPlayerInfo = new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidSavedPlayerInfo,
                    "invalid param (not exist saved player info.");
            callback.onHttpRequest(resultAuthv4InvalidSavedPlayerInfo, null);
            return;
        }

        JSONObject jsonDataRequest = new JSONObjectCI();

        try {
            jsonDataRequest.put("appid", checkNull(configuration.getAppId()));
            jsonDataRequest.put("player_id", playerInfo.playerId);
            jsonDataRequest.put("policy_type", checkNull(policy));
        } catch ( Exception e ) { e.printStackTrace(); }

        String body = jsonDataRequest.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + "/player/get-policy");
        httpClient.addHeader("Authorization", playerInfo.playerToken);
        httpClient.requestHttp(body, Crypto.CryptoHashType.SHA256, callback);

    }

    public void verifyRemoteLogging(String token, final HttpClient.HttpRequestListener callback){

        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");
        AuthV4.PlayerInfo playerInfo = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));

        // Unlike the other guards, an unreadable saved player is cleared here but the request
        // still goes out, only without player_id and without Authorization.
        if(playerInfo == null) {
            Property.getInstance().setValue("authv4.player_info_json", "");
            Property.getInstance().writeProperties();
        }

        // An empty token is reported to the listener at once with AuthV4HIVEInvalidParam and a
        // null response, and nothing is sent.
        if(token.isEmpty()){
            ResultAPI resultInvalidParam = new ResultAPI(-1, ResultAPI.Code.AuthV4HIVEInvalidParam,
                    "invalid param (not exist Provisioning token.");
            callback.onHttpRequest(resultInvalidParam, null);
            return;

        }

        JSONObject jsonDataRequest = new JSONObjectCI();

        try {
            jsonDataRequest.put("appid", checkNull(configuration.getAppId()));
            // token is put raw; the empty case was already rejected above.
            jsonDataRequest.put("token", token);
            jsonDataRequest.put("did", checkNull(did));

            if(playerInfo != null) {
                jsonDataRequest.put("player_id", playerInfo.playerId);
            }
        } catch ( Exception e ) { e.printStackTrace(); }

        String body = jsonDataRequest.toString();
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROVISION) + "/configuration/verifyRemoteLogging");
        if(playerInfo != null) {
            httpClient.addHeader("Authorization", playerInfo.playerToken);
        }
        httpClient.requestHttp(body, Crypto.CryptoHashType.SHA256, callback);
    }


    /*
        custom provider (auth key), token, player
     */

    /**
     * The device fields every AuthV4 request carries, the stored agreement, and player_id when a
     * player is given (that player's token then goes as the Authorization header).
     */
    private JSONObject commonRequest(AuthV4.PlayerInfo playerInfo) throws Exception
    {
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        JSONObject jsonDataRequest = new JSONObjectCI();
        jsonDataRequest.put("appid", checkNull(configuration.getAppId()));
        jsonDataRequest.put("did", checkNull(Property.getInstance().getValue("authv4.did")));
        jsonDataRequest.put("sdk_version", checkNull("4.14.2.4"));
        jsonDataRequest.put("os_version", checkNull(Android.getOSVersion()));
        jsonDataRequest.put("os_api_level", Android.getOSVersionCode());
        jsonDataRequest.put("os", "A");
        jsonDataRequest.put("device_model", checkNull(Android.getDeviceModel()));
        jsonDataRequest.put("country", checkNull(Android.getCountry()));
        jsonDataRequest.put("game_language", checkNull(configuration.getHiveLanguage()));
        String agreedData = Property.getInstance().getValue("authv4.agreement_agreed_data");
        // Unlike the per-endpoint builders above, stored agreement text that is not a JSON array
        // throws here. The caller then reports AuthV4JsonException and sends nothing, instead of
        // sending agreement as null.
        jsonDataRequest.put("agreement", TextUtils.isEmpty(agreedData) ? JSONObject.NULL : new JSONArray(agreedData));
        if (playerInfo != null) {
            jsonDataRequest.put("player_id", playerInfo.playerId);
        }
        return jsonDataRequest;
    }

    private void requestAuthV4(String path, JSONObject jsonDataRequest, AuthV4.PlayerInfo playerInfo, final HttpClient.HttpRequestListener callback)
    {
        // Shared sender for the builders below. path is appended to the AUTHV4 base URL, and the
        // player's token is set as Authorization only when a player is given.
        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.AUTHV4) + path);
        if (playerInfo != null) {
            httpClient.addHeader("Authorization", playerInfo.playerToken);
        }
        httpClient.requestHttp(jsonDataRequest.toString(), Crypto.CryptoHashType.SHA256, callback);
    }

    /**
     * Asks which custom provider account an auth key stands for (data: idp_id, idp_user_id).
     */
    public void tokenGetUid(String authKey, final HttpClient.HttpRequestListener callback)
    {
        try {
            // null player: the body has no player_id and the request has no Authorization header;
            // the auth key in the body is the only credential sent.
            JSONObject jsonDataRequest = commonRequest(null);
            jsonDataRequest.put("auth_key", checkNull(authKey));
            requestAuthV4("/token/get-uid", jsonDataRequest, null, callback);
        } catch (Exception e) {
            // A build failure never reaches the network. The listener gets an AuthV4JsonException
            // result with a null response, synchronously on the caller's thread. The other
            // builders below handle failures the same way.
            callback.onHttpRequest(new ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, e.toString()), null);
        }
    }

    /**
     * Signs in with a custom provider account; its auth key goes as the idp_token.
     */
    public void authSignInIDP(String idpId, String idpUserId, String idpToken, final HttpClient.HttpRequestListener callback)
    {
        try {
            JSONObject jsonDataRequest = commonRequest(null);
            jsonDataRequest.put("idp_id", checkNull(idpId));
            jsonDataRequest.put("idp_user_id", checkNull(idpUserId));
            jsonDataRequest.put("idp_token", checkNull(idpToken));
            // A custom provider has no app id, so idp_appid is set to an explicit null and the key
            // is still present.
            jsonDataRequest.put("idp_appid", JSONObject.NULL);
            requestAuthV4("/auth/signinidp", jsonDataRequest, null, callback);
        } catch (Exception e) {
            callback.onHttpRequest(new ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, e.toString()), null);
        }
    }

    /**
     * Links a custom provider account to the current player; its auth key goes as the idp_token.
     */
    public void authConnect(String idpId, String idpUserId, String idpToken, final HttpClient.HttpRequestListener callback)
    {
        // The current player from AuthV4Impl. When there is none, commonRequest leaves out
        // player_id and requestAuthV4 adds no Authorization, as authConnect with a ProviderImpl
        // does.
        AuthV4.PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();
        try {
            JSONObject jsonDataRequest = commonRequest(playerInfo);
            jsonDataRequest.put("idp_id", checkNull(idpId));
            jsonDataRequest.put("idp_user_id", checkNull(idpUserId));
            jsonDataRequest.put("idp_token", checkNull(idpToken));
            jsonDataRequest.put("idp_appid", JSONObject.NULL);
            requestAuthV4("/auth/connect", jsonDataRequest, playerInfo, callback);
        } catch (Exception e) {
            callback.onHttpRequest(new ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, e.toString()), null);
        }
    }

    /**
     * Asks for a fresh access token of the current player (data: access_token).
     */
    public void tokenGetToken(final HttpClient.HttpRequestListener callback)
    {
        AuthV4.PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();
        try {
            // The body is just the common fields plus player_id; the player's token goes as
            // Authorization.
            requestAuthV4("/token/get-token", commonRequest(playerInfo), playerInfo, callback);
        } catch (Exception e) {
            callback.onHttpRequest(new ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, e.toString()), null);
        }
    }

    /**
     * Deletes the current player on the server; only the result code is read.
     */
    public void playerDelete(final HttpClient.HttpRequestListener callback)
    {
        AuthV4.PlayerInfo playerInfo = AuthV4Impl.getInstance().getPlayerInfo();
        try {
            // Same shape as tokenGetToken; only the path differs.
            requestAuthV4("/player/delete", commonRequest(playerInfo), playerInfo, callback);
        } catch (Exception e) {
            callback.onHttpRequest(new ResultAPI(-1, ResultAPI.Code.AuthV4JsonException, e.toString()), null);
        }
    }


    /*
        response
     */

    public static class Response
    {
        /**
         * Base reply object. Its constructor turns the body's result_code into result and keeps
         * both the parsed jsonObject and the raw text. The block* fields and blacklistInfo are
         * filled only by setBlacklistData, and stay at their defaults (remainingTime -1,
         * blockAction 2, empty strings) when data lacks those keys.
         */
        public int remainingTime = -1;
        public String blockButton = "";
        public String blockCustomerButton = "";
        public String blockCustomerLink = "";

        public String blockTitle = "";
        public String blockMsg = "";
        public String blockHTMLMsg = "";
        public int blockAction = 2;
        public String blockUrl = "";
        public String remainingTimeMsg = null;
        /**
         * Built by setBlacklistData from the block* fields. It is handed both to MaintenanceDialog
         * and to the listener.
         */
        public AuthV4Impl.AuthV4MaintenanceInfoInternal blacklistInfo = null;

        public ResultAPI result;
        public JSONObject jsonObject;
        public String originalJsonString;

        public Response(ResultAPI errorResult)
        {
            // Constructor for callers with no usable reply. A null argument gives
            // AuthV4InvalidResponseData, and any other ResultAPI gives AuthV4NetworkError; the
            // code and message of the given result are not carried over. jsonObject stays null, so
            // subclasses must check isSuccess before reading it.
            if(errorResult == null) {
                this.result = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4InvalidResponseData,
                        "bad response content");
            }
            else {
                this.result = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4NetworkError,
                        "");
            }
        }
        public Response(HttpClient.HttpClientResponse response)
        {
            // A null response gives AuthV4InvalidResponseData with the NETWORK code. jsonObject
            // and originalJsonString then stay null.
            if(response == null) {
                this.result = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4InvalidResponseData,
                        "bad httpClientResponse");
                return;
            }

            // Kept before parsing, so toString can show the raw text when parsing fails.
            this.originalJsonString = response.content;

            try {

                // Empty content counts as a failed network request, not as a parse error.
                if(TextUtils.isEmpty(this.originalJsonString) == true) {
                    this.result = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4InvalidResponseData,
                            "request network failed");
                    return;
                }

                // A body that is not a JSON object throws here and is handled by the catch below
                // as invalid data.
                this.jsonObject = new JSONObject(this.originalJsonString);

                // getInt throws when result_code is missing or not numeric, and that also ends in
                // the catch as invalid data.
                int resultCode = jsonObject.getInt("result_code");

                int resultCode_hive = -1;
                ResultAPI.Code resultCode_authv4 = null;

                // Server codes map to a pair: a legacy int code and a ResultAPI.Code. 0 is success
                // (0), 1001 already authorized (20), 1002 conflict player (-11), 2001 blacklisted
                // (-12), 7000 to 7009 invalid session (-9), and anything else a server error (-8).
                // For example, result_code 7005 becomes -9 with AuthV4InvalidSession, and 3000
                // becomes -8 with AuthV4ServerResponseError.
                switch (resultCode)
                {
                    case 0:
                        resultCode_hive = 0;
                        resultCode_authv4 = ResultAPI.Code.Success;
                        break;
                    case 1001:
                        resultCode_hive = 20;
                        resultCode_authv4 = ResultAPI.Code.AuthV4AlreadyAuthorized;
                        break;
                    case 1002:
                        resultCode_hive = -11;
                        resultCode_authv4 = ResultAPI.Code.AuthV4ConflictPlayer;
                        break;
                    case 2001:
                        resultCode_hive = -12;
                        resultCode_authv4 = ResultAPI.Code.AuthV4UserInBlacklist;
                        break;
                    case 7000:
                    case 7001:
                    case 7002:
                    case 7003:
                    case 7004:
                    case 7005:
                    case 7006:
                    case 7007:
                    case 7008:
                    case 7009:
                        resultCode_hive = -9;
                        resultCode_authv4 = ResultAPI.Code.AuthV4InvalidSession;
                        break;
                    default:
                        resultCode_hive = -8;
                        resultCode_authv4 = ResultAPI.Code.AuthV4ServerResponseError;
                        break;
                }

                // result_msg is optional; optString gives an empty string when it is absent.
                this.result = new ResultAPI(resultCode_hive, resultCode_authv4,
                        jsonObject.optString("result_msg"));

            } catch (Exception e) {
                // When this runs, result is not yet set. The toString output still includes the
                // raw text or the parsed object, which is what the log needs.
                String errorString = "create Response Exception: " + e.toString() + ", \n" + this.toString();

                LoggerImpl.w(errorString);

                // A shorter line without the body goes to LoggerImpl.wR.
                LoggerImpl.wR(null, "create Response Exception: " + e.toString());

                this.result = new ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthV4InvalidResponseData,
                        errorString);
            }

        }

        public boolean isSuccess()
        {
            // Returns false when result was never set, as well as for a failed result.
            if(result != null) {
                return result.isSuccess();
            }
            else {
                return false;
            }
        }

        protected Boolean setBlacklistData()
        {
            // Returns false only when a reply object exists and its data is missing or JSON null;
            // isNull covers both cases. Otherwise it returns true after building blacklistInfo,
            // even when reading data threw part way. In that case the fields read so far are kept
            // and the rest keep their defaults.
            if(jsonObject != null && jsonObject.isNull("data")){
                return false;
            }

            // Blacklist info is built even when the data could not be parsed completely
            try {
                JSONObject data = jsonObject.getJSONObject("data");
                blockTitle = data.optString("block_category_title");
                blockMsg = data.optString("block_msg");
                blockHTMLMsg = data.optString("block_html_msg");
                blockUrl = data.optString("block_category_url");
                blockAction = data.optInt("block_category_action", 2);
                remainingTime = data.optInt("remaining_time", -1);
                remainingTimeMsg = data.optString("remaining_time_msg", "");
                blockButton = data.optString("block_button");
                blockCustomerButton = data.optString("customerButton");
                blockCustomerLink = data.optString("customerLink");

                // Without a button label, the platform's localized OK text is used. Locale.US
                // makes the upper-casing independent of the device locale. If the platform text is
                // empty, the fallback is "OK".
                if(TextUtils.isEmpty(blockButton)){
                    String okStr = Configuration.getContext().getResources().getString(android.R.string.ok);
                    if(TextUtils.isEmpty(okStr)) okStr = "OK";
                    blockButton = okStr.toUpperCase(Locale.US);
                }

                if(TextUtils.isEmpty(blockMsg)) {
                    blockMsg = data.optString("block_msg");
                    blockMsg = blockMsg.replace("\n","<br>");
                }
            } catch (Exception e) {
                LoggerImpl.iB(null,"Invalid blacklist data: " + e.toString());
            }
            finally {
                // Runs whether or not parsing threw, so blacklistInfo is set whenever this method
                // returns true. findValue turns the int blockAction into an action type for the
                // dialog.
                blacklistInfo = new AuthV4Impl.AuthV4MaintenanceInfoInternal( blockTitle,
                                                                   blockMsg,
                                                                   blockHTMLMsg,
                                                                   blockButton,
                                                                   AuthV4.AuthV4MaintenanceActionType.findValue(blockAction),
                                                                   blockUrl,
                                                                   remainingTime,
                                                                   "",
                                                                   "",
                                                                   blockCustomerButton,
                                                                   blockCustomerLink );
            }
            return true;
        }

        public void showBlacklistDialog(final AuthV4.AuthV4MaintenanceListener listener)
        {
            // Without blacklist data, the listener gets the current result and a null list at
            // once, and no dialog is shown.
            if(setBlacklistData() == false) {
                listener.onAuthV4Maintenance(result, null);
                return;
            }

            // Android requires dialogs to be created and shown on the main thread, so the work is
            // posted to the main Looper. This method returns before the dialog exists, and the
            // listener is called later from the dialog's callbacks.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    MaintenanceDialog dialog = new MaintenanceDialog(Configuration.getContext(), blacklistInfo,
                            new MaintenanceDialog.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog)
                                {
                                    // A plain dismiss reports the original reply result, together
                                    // with a one-item list holding blacklistInfo.
                                    ArrayList<AuthV4.AuthV4MaintenanceInfo> infoList = new ArrayList<AuthV4.AuthV4MaintenanceInfo>();
                                    infoList.add(blacklistInfo);

                                    listener.onAuthV4Maintenance(result, infoList);
                                }

                                @Override
                                public void onDismissWithButtonAction(DialogInterface dialog, Auth.AuthMaintenanceActionType authMaintenanceActionType)
                                {
                                    ResultAPI resultAPI = null;
                                    // A dismiss through a button reports a code chosen from the
                                    // action, with no list. EXIT, OPEN_URL and TIMEOVER map to
                                    // their _DoExit codes, DONE maps to
                                    // AuthUserInBlacklistActionDone, and any other action to
                                    // AuthUserInBlacklistActionDefault_DoExit.
                                    switch(authMaintenanceActionType)
                                    {
                                        case EXIT:
                                            resultAPI = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionExit_DoExit, "");
                                            break;
                                        case OPEN_URL:
                                            resultAPI = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionOpenURL_DoExit, "");
                                            break;
                                        case TIMEOVER:
                                            resultAPI = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistTimeover_DoExit, "");
                                            break;
                                        case DONE:
                                            resultAPI = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionDone, "");
                                            break;
                                        default:
                                            resultAPI = new ResultAPI(ResultAPI.Code.AuthUserInBlacklistActionDefault_DoExit, "");
                                            break;
                                    }

                                    listener.onAuthV4Maintenance(resultAPI, null);
                                }
                            });
                    dialog.show();
                }
            });

        }

        @Override
        public String toString()
        {
            // Prints the parsed object with 4-space indentation. It falls back to the raw text
            // when there is no parsed object or printing it throws.
            StringBuilder sb = new StringBuilder();

            sb.append("Response Info: ");
            sb.append("\n");
            sb.append(result);
            sb.append("\n");
            sb.append("\nOriginal Message: ");
            sb.append("\n");
            try {
                sb.append((jsonObject != null) ? jsonObject.toString(4) : originalJsonString);
            } catch (Exception e) {
                sb.append(originalJsonString);
            }
            return sb.toString();
        }
    }

    /**
     * Reply of /auth/signin. On success it builds a fresh PlayerInfo from data.player_id and the
     * reply's Authorization header, with an empty provider map and the stored did. On any other
     * result, playerInfo is null.
     */
    public static class ResponseAuthSignIn extends Response
    {
        public AuthV4.PlayerInfo playerInfo;

        public ResponseAuthSignIn(ResultAPI errorResult)
        {
            super(errorResult);
        }

        public ResponseAuthSignIn(HttpClient.HttpClientResponse response)
        {
            super(response);

            if(isSuccess() == true) {
                playerInfo = new AuthV4.PlayerInfo();

                try {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    playerInfo.playerId = dataObject.getLong("player_id");
                    // Only the first value of the Authorization header is taken. Any failure in
                    // this block, such as a missing data.player_id, makes the reply RESPONSE_FAIL
                    // with AuthV4InvalidResponseData and leaves playerInfo null.
                    playerInfo.playerToken = response.headerFields.get("Authorization").get(0);
                    playerInfo.did = Property.getInstance().getValue("authv4.did");
                    playerInfo.providerInfoData = new HashMap<AuthV4.ProviderType, AuthV4.ProviderInfo>();

                    // policy sits at the top level of the reply, next to data. A missing
                    // age_gate_u13 reads as false, and that false is still stored.
                    JSONObject policy = jsonObject.optJSONObject("policy");
                    if(policy != null) {
                        AuthV4Network.setAgeGateU13(policy.optBoolean("age_gate_u13", false));
                    }
                } catch (Exception e) {
                    playerInfo = null;

                    String errorString = "ResponseAuthSignIn Exception: " + e.toString() + ", \n" + this.toString();

                    LoggerImpl.w(errorString);

                    LoggerImpl.wR(null, "ResponseAuthSignIn Exception: " + e.toString());

                    result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData,
                            "invaild player data. " + errorString);
                }
            }
            else {
                playerInfo = null;
            }
        }

        @Override
        public String toString()
        {
            return super.toString() + "\n" + playerInfo;
        }
    }

    /**
     * Reply of /auth/signinplayer. Instead of reading the player from the reply, it reloads the
     * saved player, so the player id and token come from the device and only the provider links
     * can be refreshed.
     */
    public static class ResponseAuthSignInPlayer extends Response
    {
        public AuthV4.PlayerInfo playerInfo;

        public ResponseAuthSignInPlayer(ResultAPI errorResult)
        {
            super(errorResult);
        }

        public ResponseAuthSignInPlayer(HttpClient.HttpClientResponse response)
        {
            super(response);

            if(isSuccess() == true) {
                playerInfo = null;

                try {
                    String playerInfoJSON = Property.getInstance().getValue("authv4.player_info_json");
                    playerInfo = AuthV4.PlayerInfo.deserialize(playerInfoJSON);
                    if(playerInfo == null) {
                        //error
                        Property.getInstance().setValue("authv4.player_info_json", "");
                        Property.getInstance().writeProperties();
                        // Throwing here hands control to the outer catch, which marks the reply
                        // invalid. The stored JSON has already been cleared by then.
                        throw new Exception("invaild local player info data: " + playerInfoJSON);
                    }

                    // With no "data" array, the provider maps from the saved JSON are kept as is.
                    // With one, they are replaced by fresh maps built only from entries below.
                    JSONArray dataArray = jsonObject.optJSONArray("data");
                    if(dataArray != null) {
                        playerInfo.providerInfoData = new HashMap<AuthV4.ProviderType, AuthV4.ProviderInfo>();
                        playerInfo.customProviderInfoData = new HashMap<String, AuthV4.ProviderInfo>();
                        for(int i = 0; i < dataArray.length(); i++) {
                            AuthV4.ProviderInfo providerInfo = new AuthV4.ProviderInfo();

                            try {
                                JSONObject providerJsobObject = dataArray.getJSONObject(i);
                                // Entries are matched to the saved player by id, and entries for
                                // other players are skipped. For the saved player: an unknown
                                // idp_id with a user id goes to the custom map; an unknown idp_id
                                // without a user id is dropped, as are guest and auto; a known
                                // type needs a user id that is neither empty nor "-1".
                                Long playerId = providerJsobObject.getLong("player_id");
                                String idp_userId = providerJsobObject.getString("idp_user_id");
                                String idp_id = providerJsobObject.getString("idp_id");
                                if(playerInfo.playerId == playerId) {
                                    providerInfo.providerType = AuthV4.ProviderType.getProviderType(idp_id);

                                    if (providerInfo.providerType == null && TextUtils.isEmpty(idp_userId) == false) {
                                        providerInfo.providerUserId = idp_userId;
                                        putProviderInfo(playerInfo, providerInfo, idp_id);
                                        continue;
                                    }
                                    if( providerInfo.providerType == null || providerInfo.providerType == AuthV4.ProviderType.GUEST || providerInfo.providerType == AuthV4.ProviderType.AUTO) {
                                        // guest, auto 는 추가하지 않는다
                                        continue;
                                    }

                                    if(TextUtils.isEmpty(idp_userId) == true || TextUtils.equals("-1", idp_userId)) {
                                        //providerUserId도 없다면 추가하지 않는다
                                        continue;
                                    }

                                    providerInfo.providerUserId = idp_userId;
                                    playerInfo.providerInfoData.put(providerInfo.providerType, providerInfo);
                                }
                            } catch (Exception e) {
                                // A malformed entry is logged together with the whole array and
                                // skipped; the other entries still count.
                                LoggerImpl.wB(null, "invaild provider info. : " + dataArray.toString(4));
                            }
                        }
                    }
                    JSONObject policy = jsonObject.optJSONObject("policy");
                    if(policy != null) {
                        AuthV4Network.setAgeGateU13(policy.optBoolean("age_gate_u13", false));
                    }

                } catch (Exception e) {
                    playerInfo = null;

                    String errorString = "ResponseAuthSignInPlayer Exception: " + e.toString() + ", \n" + this.toString();

                    LoggerImpl.w(errorString);

                    LoggerImpl.wR(null, "ResponseAuthSignInPlayer Exception: " + e.toString());

                    result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData,
                            "invaild player data: " + errorString);
                }
            }
            else {
                playerInfo = null;
            }
        }

        @Override
        public String toString()
        {
            return super.toString() + "\n" + playerInfo;
        }
    }

    /**
     * Reply of /auth/signinidp. It works like ResponseAuthSignIn, but also records the provider
     * just used, taken from data, and any further linked providers from the top-level list array.
     */
    public static class ResponseAuthSignInIDP extends Response
    {
        public AuthV4.PlayerInfo playerInfo;

        public ResponseAuthSignInIDP(ResultAPI errorResult)
        {
            super(errorResult);
        }

        public ResponseAuthSignInIDP(HttpClient.HttpClientResponse response)
        {
            super(response);

            if(isSuccess() == true) {
                playerInfo = new AuthV4.PlayerInfo();

                try {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    playerInfo.playerId = dataObject.getLong("player_id");
                    playerInfo.playerToken = response.headerFields.get("Authorization").get(0);
                    playerInfo.did = Property.getInstance().getValue("authv4.did");
                    playerInfo.providerInfoData = new HashMap<AuthV4.ProviderType, AuthV4.ProviderInfo>();


                    // The primary provider from "data" must have an idp_id, a known type or a
                    // custom provider's name, or the whole response fails with -8. Entries from
                    // "list" are optional extras.
                    AuthV4.ProviderInfo providerInfo = new AuthV4.ProviderInfo();
                    // The primary entry is read with getString, so a missing idp_user_id or idp_id
                    // fails the whole reply. Entries in list are read with optString instead.
                    providerInfo.providerUserId = dataObject.getString("idp_user_id");
                    providerInfo.providerType = AuthV4.ProviderType.getProviderType(dataObject.getString("idp_id"));
                    putProviderInfo(playerInfo, providerInfo, dataObject.getString("idp_id"));

                    JSONArray dataArray = jsonObject.optJSONArray("list");
                    if(dataArray != null) {
                        for(int i = 0; i < dataArray.length(); i++) {
                            JSONObject providerJsobObject = dataArray.optJSONObject(i);
                            if(providerJsobObject != null) {
                                providerInfo = new AuthV4.ProviderInfo();
                                try {
                                    providerInfo.providerUserId = providerJsobObject.optString("idp_user_id");
                                    providerInfo.providerType = AuthV4.ProviderType.getProviderType(providerJsobObject.optString("idp_id"));
                                    // Unknown ids from list still reach putProviderInfo. There
                                    // they are stored as custom providers by name, or throw when
                                    // the id is empty; such a throw is caught for that entry
                                    // alone.
                                    if(providerInfo.providerType != AuthV4.ProviderType.GUEST && providerInfo.providerType != AuthV4.ProviderType.AUTO) {
                                        putProviderInfo(playerInfo, providerInfo, providerJsobObject.optString("idp_id"));
                                    }
                                } catch (Exception e) { e.printStackTrace(); }
                            }
                        }
                    }

                    JSONObject policy = jsonObject.optJSONObject("policy");
                    if(policy != null) {
                        AuthV4Network.setAgeGateU13(policy.optBoolean("age_gate_u13", false));
                    }
                } catch (Exception e) {
                    playerInfo = null;

                    String errorString = "ResponseAuthSignInIDP Exception: " + e.toString() + ", \n" + this.toString();

                    LoggerImpl.w(errorString);

                    LoggerImpl.wR(null, "ResponseAuthSignInIDP Exception: " + e.toString());

                    result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData,
                            "invaild player data: " + errorString);
                }
            }
            else {
                playerInfo = null;
            }
        }

        @Override
        public String toString()
        {
            return super.toString() + "\n" + playerInfo;
        }
    }

    public static class ResponseIDP extends Response
    {
        /**
         * Both constructors set this to a list, possibly empty, so callers can loop over it
         * without a null check.
         */
        public ArrayList<AuthV4.ProviderType> providerTypeList;

        public ResponseIDP(ResultAPI errorResult)
        {
            super(errorResult);

            providerTypeList = new ArrayList<AuthV4.ProviderType>();
        }

        public ResponseIDP(HttpClient.HttpClientResponse response)
        {
            super(response);

            providerTypeList = new ArrayList<AuthV4.ProviderType>();

            if(isSuccess() == true) {
                // On a success with no data array, the list stays empty.
                JSONArray dataArray = jsonObject.optJSONArray("data");

                if(dataArray != null) {
                    AuthV4.ProviderType providerType;
                    for(int i = 0; i < dataArray.length(); i++) {
                        try {
                            // Only ids that map to a known ProviderType are kept. Unknown ids are
                            // dropped without logging; malformed entries are logged.
                            providerType = AuthV4.ProviderType.getProviderType(dataArray.getJSONObject(i).getString("idp_id"));
                            if (providerType != null) {
                                providerTypeList.add(providerType);
                            }
                        } catch (Exception e) {
                            LoggerImpl.wB(null, "invaild provider info. : " + dataArray);
                        }
                    }
                }

                JSONObject policy = jsonObject.optJSONObject("policy");
                if(policy != null) {
                    AuthV4Network.setAgeGateU13(policy.optBoolean("age_gate_u13", false));
                }
            }
        }

        @Override
        public String toString()
        {
            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append(super.toString() + "\n");
            if(providerTypeList != null) {
                stringBuilder.append("ProviderTypeList:");
                for(AuthV4.ProviderType authType : providerTypeList) {
                    stringBuilder.append(" ");
                    stringBuilder.append(authType);
                }
            }
            return stringBuilder.toString();
        }
    }

    /**
     * Reply of /auth/connect. Only a conflict result (server code 1002) is parsed further, into
     * the player that already owns the provider.
     */
    public static class ResponseAuthConnect extends Response
    {
        public AuthV4.PlayerInfo conflictPlayerInfo;
        public ResponseAuthConnect(ResultAPI errorResult)
        {
            super(errorResult);
        }

        public ResponseAuthConnect(HttpClient.HttpClientResponse response)
        {
            super(response);

            if(result.code == ResultAPI.Code.AuthV4ConflictPlayer) {
                conflictPlayerInfo = new AuthV4.PlayerInfo();

                try {
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    conflictPlayerInfo.playerId = dataObject.getLong("player_id");
                    // No token is read for the other player, so it is set to an empty string.
                    conflictPlayerInfo.playerToken = "";
                    conflictPlayerInfo.providerInfoData = new HashMap<AuthV4.ProviderType, AuthV4.ProviderInfo>();

                    AuthV4.ProviderInfo providerInfo = new AuthV4.ProviderInfo();
                    providerInfo.providerUserId = dataObject.getString("idp_user_id");
                    providerInfo.providerType = AuthV4.ProviderType.getProviderType(dataObject.getString("idp_id"));
                    putProviderInfo(conflictPlayerInfo, providerInfo, dataObject.getString("idp_id"));
                } catch (Exception e) {
                    conflictPlayerInfo = null;

                    String errorString = "ResponseAuthConnect Exception: " + e.toString() + ", \n" + this.toString();

                    LoggerImpl.w(errorString);

                    LoggerImpl.wR(null, "ResponseAuthConnect Exception: " + e.toString());

                    // A conflict whose data cannot be read becomes
                    // AuthV4ConflictPlayerHandlingFail, not the generic invalid-data code.
                    result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ConflictPlayerHandlingFail,
                            "invaild CONFLICT_PLAYER data: " + errorString);
                }
            }
            else {
                conflictPlayerInfo = null;
            }
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append(super.toString() + "\n\n");
            if(conflictPlayerInfo != null) {
                sb.append("Conflict AuthV4: " + conflictPlayerInfo);
            }
            return sb.toString();
        }
    }

    /**
     * Only the base result is read for disconnect replies, and likewise for selectidp replies
     * below.
     */
    public static class ResponseAuthDisconnect extends Response
    {
        public ResponseAuthDisconnect(ResultAPI errorResult)
        {
            super(errorResult);
        }

        public ResponseAuthDisconnect(HttpClient.HttpClientResponse response)
        {
            super(response);
        }
    }

    public static class ResponseAuthSelectIDP extends Response
    {
        public ResponseAuthSelectIDP(ResultAPI errorResult)
        {
            super(errorResult);
        }

        public ResponseAuthSelectIDP(HttpClient.HttpClientResponse response)
        {
            super(response);
        }
    }

    /**
     * On success the block fields are filled right away. For other results, including a
     * blacklisted one (2001), they are filled only when showBlacklistDialog calls
     * setBlacklistData.
     */
    public static class ResponseBlacklist extends Response
    {
        public ResponseBlacklist(ResultAPI errorResult)
        {
            super(errorResult);
        }

        public ResponseBlacklist(HttpClient.HttpClientResponse response)
        {
            super(response);

            if(isSuccess() == true) {
                setBlacklistData();
            }
        }
    }

    /**
     * Stores a provider of a reply: a known type in providerInfoData, an idp_id the SDK does not
     * know (a custom provider, see signInWithAuthKey) in customProviderInfoData under that name.
     */
    static void putProviderInfo(AuthV4.PlayerInfo playerInfo, AuthV4.ProviderInfo providerInfo, String idpId) throws Exception
    {
        // A non-null type wins even when idpId is also set. A null type with an empty idpId
        // throws; the caller's catch then either fails the whole parse or, in loops, skips that
        // one entry.
        if (providerInfo.providerType != null) {
            playerInfo.providerInfoData.put(providerInfo.providerType, providerInfo);
        } else if (TextUtils.isEmpty(idpId) == false) {
            // providerName is set only for custom entries, to the raw idp_id text.
            providerInfo.providerName = idpId;
            playerInfo.customProviderInfoData.put(idpId, providerInfo);
        } else {
            throw new Exception("invaild provider type.");
        }
    }

    /**
     * get-maintenance replies carry the same maintenance list as get-blocked-country.
     */
    public static class ResponseProvisionMaintenance extends ResponseProvisionBlockedCountry
    {
        public ResponseProvisionMaintenance(ResultAPI errorResult) { super(errorResult); }

        public ResponseProvisionMaintenance(HttpClient.HttpClientResponse response) { super(response); }
    }

    /**
     * The custom provider an auth key stands for. Both fields are required.
     */
    public static class ResponseTokenGetUid extends Response
    {
        public String idpId;
        public String idpUserId;

        public ResponseTokenGetUid(HttpClient.HttpClientResponse response)
        {
            super(response);

            if(isSuccess() == true) {
                JSONObject dataObject = jsonObject.optJSONObject("data");
                idpId = (dataObject != null) ? dataObject.optString("idp_id") : "";
                idpUserId = (dataObject != null) ? dataObject.optString("idp_user_id") : "";
                // A success without both values is downgraded to RESPONSE_FAIL with
                // AuthV4InvalidResponseData. Both fields are empty strings when data is missing,
                // so callers can rely on isSuccess alone.
                if (TextUtils.isEmpty(idpId) || TextUtils.isEmpty(idpUserId)) {
                    result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invaild auth key data: " + this.toString());
                }
            }
        }
    }

    public static class ResponseTokenGetToken extends Response
    {
        /**
         * Null unless the reply was a success carrying a non-empty data.access_token. An empty
         * token also turns the result into AuthV4InvalidResponseData.
         */
        public String accessToken;

        public ResponseTokenGetToken(HttpClient.HttpClientResponse response)
        {
            super(response);

            if(isSuccess() == true) {
                JSONObject dataObject = jsonObject.optJSONObject("data");
                accessToken = (dataObject != null) ? dataObject.optString("access_token") : "";
                if (TextUtils.isEmpty(accessToken)) {
                    accessToken = null;
                    result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData, "invaild access token data: " + this.toString());
                }
            }
        }
    }

    public static class ResponseProvisionSet extends Response
    {
        public ResponseProvisionSet(ResultAPI errorResult) { super(errorResult); }

        public ResponseProvisionSet(HttpClient.HttpClientResponse response)
        {
            super(response);
        }
    }

    public static class ResponseProvisionDownload extends Response
    {
        public ResponseProvisionDownload(ResultAPI errorResult) { super(errorResult); }

        public ResponseProvisionDownload(HttpClient.HttpClientResponse response)
        {
            super(response);
        }
    }

    public static class ResponseProvisionBlockedCountry extends Response
    {
        /**
         * Null for a failed result. On success it is a list, possibly empty.
         */
        public ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfoList;

        public ResponseProvisionBlockedCountry(ResultAPI errorResult)
        {
            super(errorResult);
        }

        public ResponseProvisionBlockedCountry(HttpClient.HttpClientResponse response)
        {
            super(response);

            if(isSuccess() == true) {
                maintenanceInfoList = new ArrayList<AuthV4.AuthV4MaintenanceInfo>();

                try {
                    // A missing data object fails the whole reply. A missing maintenance array
                    // only leaves the list empty.
                    JSONObject dataObject = jsonObject.getJSONObject("data");
                    JSONArray maintenanceArray = dataObject.optJSONArray("maintenance");

                    if (maintenanceArray != null) {

                        Object tmp;
                        for(int i = 0; i < maintenanceArray.length(); i++) {
                            tmp = maintenanceArray.opt(i);
                            // Items that are not JSON objects are skipped without logging.
                            if(tmp == null || (tmp instanceof JSONObject == false) ) {
                                continue;
                            }

                            JSONObject maintenanceObject = maintenanceArray.optJSONObject(i);
                            try {
                                String title = maintenanceObject.optString("title");
                                String message = maintenanceObject.optString("message");
                                String button_text = maintenanceObject.optString("button");

                                // An action that findValue cannot map falls back to DONE; an
                                // absent action is read as 0 by optInt.
                                AuthV4.AuthV4MaintenanceActionType actionType = AuthV4.AuthV4MaintenanceActionType.findValue(maintenanceObject.optInt("action"));
                                if(actionType == null) {
                                    actionType = AuthV4.AuthV4MaintenanceActionType.DONE;
                                }
                                String url = maintenanceObject.optString("url");
                                // An absent remaining_time reads as 0 here, unlike the -1 default
                                // of the blacklist fields.
                                int remainingTime = maintenanceObject.optInt("remaining_time");
                                String startDate = maintenanceObject.optString("start_date");
                                String endDate = maintenanceObject.optString("end_date");
                                JSONArray buttonListArray = null;
                                // Extra buttons are attached only for a non-null, non-empty
                                // button_list. getJSONArray throws if the value is not an array,
                                // and getJSONObject throws on a non-object item. Either one skips
                                // the whole notice through the catch below.
                                if(maintenanceObject.isNull("button_list") == false &&
                                        (buttonListArray = maintenanceObject.getJSONArray("button_list")) != null &&
                                        buttonListArray.length() >= 1) {
                                    ArrayList<AuthV4.AuthV4MaintenanceExtraButton> extraButtonList = new ArrayList<AuthV4.AuthV4MaintenanceExtraButton>();
                                    for(int index = 0; index < buttonListArray.length(); index++) {
                                        JSONObject buttonObject = buttonListArray.getJSONObject(index);
                                        if(buttonObject == null) {
                                            continue;
                                        }
                                        AuthV4.AuthV4MaintenanceActionType extraActionType = AuthV4.AuthV4MaintenanceActionType.findValue(buttonObject.optInt("action"));
                                        if(extraActionType == null) {
                                            extraActionType = AuthV4.AuthV4MaintenanceActionType.DONE;
                                        }
                                        String extraUrl = buttonObject.optString("url");
                                        String extraButton_text = buttonObject.optString("button");

                                        extraButtonList.add(new AuthV4.AuthV4MaintenanceExtraButton(extraActionType, extraUrl, extraButton_text));
                                    }

                                    maintenanceInfoList.add(new AuthV4.AuthV4MaintenanceInfo(
                                            title,
                                            message,
                                            button_text,
                                            actionType,
                                            url,
                                            remainingTime,
                                            startDate,
                                            endDate,
                                            extraButtonList));
                                }
                                else {
                                    maintenanceInfoList.add(new AuthV4.AuthV4MaintenanceInfo(
                                            title,
                                            message,
                                            button_text,
                                            actionType,
                                            url,
                                            remainingTime,
                                            startDate,
                                            endDate));
                                }
                            }
                            catch (Exception e) {
                                // A bad notice is logged and skipped; notices before and after it
                                // are kept.
                                LoggerImpl.wB(null, "ResponseProvisionBlockedCountry maintenance data exception: " + e.toString());
                                continue;
                            }
                        }
                    }
                } catch (Exception e) {
                    String errorString = "ResponseProvisionBlockedCountry Exception: " + e.toString() + ", \n" + this.toString();

                    LoggerImpl.w(errorString);

                    LoggerImpl.wR(null, "ResponseProvisionGet Exception: " + e.toString());

                    // Notices collected before the failure stay in the list, even though the
                    // result becomes a failure.
                    result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData,
                            "invaild ResponseProvisionBlockedCountry data: " + errorString);
                }
            }
        }
    }

    /**
     * Reply of /provision/integration. Besides a maintenance list parsed the same way as in
     * ResponseProvisionBlockedCountry, it carries the did assigned by the server, the account
     * country, an optional mirror object and an optional time zone.
     */
    public static class ResponseProvisionIntegration extends Response
    {
        public String did;
        public String hiveCountry;                      // 계정 국가
        public ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfoList;
        public JSONObject mirrorDomain;
        public ConfigurationImpl.HiveTimeZone timezone = null;

        public ResponseProvisionIntegration(ResultAPI errorResult)
        {
            super(errorResult);
        }

        public ResponseProvisionIntegration(HttpClient.HttpClientResponse response)
        {
            super(response);

            if(isSuccess() == true) {
                maintenanceInfoList = new ArrayList<AuthV4.AuthV4MaintenanceInfo>();

                try {
                    JSONObject dataObject = jsonObject.getJSONObject("data");

                    // did is an empty string when absent, via optString.
                    did = dataObject.optString("did");

                    hiveCountry = dataObject.optString("hive_country");

                    JSONArray maintenanceArray = dataObject.optJSONArray("maintenance");

                    if (maintenanceArray != null) {

                        Object tmp;
                        for(int i = 0; i < maintenanceArray.length(); i++) {
                            tmp = maintenanceArray.opt(i);
                            if(tmp == null || (tmp instanceof JSONObject == false) ) {
                                continue;
                            }

                            JSONObject maintenanceObject = maintenanceArray.optJSONObject(i);
                            try {
                                String title = maintenanceObject.optString("title");
                                String message = maintenanceObject.optString("message");
                                String button_text = maintenanceObject.optString("button");

                                AuthV4.AuthV4MaintenanceActionType actionType = AuthV4.AuthV4MaintenanceActionType.findValue(maintenanceObject.optInt("action"));
                                if(actionType == null) {
                                    actionType = AuthV4.AuthV4MaintenanceActionType.DONE;
                                }
                                String url = maintenanceObject.optString("url");
                                int remainingTime = maintenanceObject.optInt("remaining_time");
                                String startDate = maintenanceObject.optString("start_date");
                                String endDate = maintenanceObject.optString("end_date");
                                JSONArray buttonListArray = null;
                                if(maintenanceObject.isNull("button_list") == false &&
                                        (buttonListArray = maintenanceObject.getJSONArray("button_list")) != null &&
                                        buttonListArray.length() >= 1) {
                                    ArrayList<AuthV4.AuthV4MaintenanceExtraButton> extraButtonList = new ArrayList<AuthV4.AuthV4MaintenanceExtraButton>();
                                    for(int index = 0; index < buttonListArray.length(); index++) {
                                        JSONObject buttonObject = buttonListArray.getJSONObject(index);
                                        if(buttonObject == null) {
                                            continue;
                                        }
                                        AuthV4.AuthV4MaintenanceActionType extraActionType = AuthV4.AuthV4MaintenanceActionType.findValue(buttonObject.optInt("action"));
                                        if(extraActionType == null) {
                                            extraActionType = AuthV4.AuthV4MaintenanceActionType.DONE;
                                        }
                                        String extraUrl = buttonObject.optString("url");
                                        String extraButton_text = buttonObject.optString("button");

                                        extraButtonList.add(new AuthV4.AuthV4MaintenanceExtraButton(extraActionType, extraUrl, extraButton_text));
                                    }

                                    maintenanceInfoList.add(new AuthV4.AuthV4MaintenanceInfo(
                                            title,
                                            message,
                                            button_text,
                                            actionType,
                                            url,
                                            remainingTime,
                                            startDate,
                                            endDate,
                                            extraButtonList));
                                }
                                else {
                                    maintenanceInfoList.add(new AuthV4.AuthV4MaintenanceInfo(
                                            title,
                                            message,
                                            button_text,
                                            actionType,
                                            url,
                                            remainingTime,
                                            startDate,
                                            endDate));
                                }
                            }
                            catch (Exception e) {
                                LoggerImpl.wB(null, "ResponseProvisionIntegration maintenance data exception: " + e.toString());
                                continue;
                            }
                        }
                    }

                    JSONObject mirror = dataObject.optJSONObject("mirror");
                    if(mirror != null) {
                        // mirrorDomain stays null unless data has a mirror object, which is kept
                        // as raw JSON.
                        mirrorDomain = mirror;
                    }

                    JSONObject timezoneJson = dataObject.optJSONObject("timezone");
                    if(timezoneJson != null) {
                        // timezone stays null unless data has a timezone object; HiveTimeZone
                        // reads that object.
                        timezone = new ConfigurationImpl.HiveTimeZone(timezoneJson);
                    }
                } catch (Exception e) {
                    String errorString = "ResponseProvisionIntegration Exception: " + e.toString() + ", \n" + this.toString();

                    LoggerImpl.w(errorString);

                    LoggerImpl.wR(null, "ResponseProvisionIntegration Exception: " + e.toString());

                    result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData,
                            "invaild ProvisionGet data: " + errorString);
                }
            }
        }

        @Override
        public String toString()
        {
            // Adds only separators to the base text; the parsed fields of this reply are not
            // printed.
            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append(super.toString() + "\n\n");

            return stringBuilder.toString();
        }
    }

    /**
     * Reply of /provision/get-agreement. From data it reads the agreement list, the company
     * fields, the review URL of the terms entry, maintenance notices and an optional time zone.
     */
    public static class ResponseProvisionGetAgreement extends Response
    {
        public ArrayList<AuthV4Impl.Agreement> agreementList;
        public ArrayList<AuthV4.AuthV4MaintenanceInfo> maintenanceInfoList;
        public String hiveCountry;                      // 계정 국가
        public int company_index;
        public String company;
        public String reviewUrl;

        public ConfigurationImpl.HiveTimeZone timezone = null;

        public static final int COMPANY_INDEX_NONE = -1;


        public ResponseProvisionGetAgreement(ResultAPI errorResult)
        {
            super(errorResult);
        }

        public ResponseProvisionGetAgreement(HttpClient.HttpClientResponse response)
        {
            super(response);

            if(isSuccess() == true) {
                agreementList = new ArrayList<AuthV4Impl.Agreement>();
                maintenanceInfoList = new ArrayList<AuthV4.AuthV4MaintenanceInfo>();

                try {
                    JSONObject dataObject = jsonObject.getJSONObject("data");

                    hiveCountry = dataObject.optString("hive_country");
                    // A missing "company_index" reads as COMPANY_INDEX_NONE.
                    company_index = dataObject.optInt("company_index", COMPANY_INDEX_NONE);
                    company = dataObject.optString("company");

                    JSONArray agreementArray = dataObject.optJSONArray("agreement");

                    if (agreementArray != null) {

                        JSONObject agreementObject = null;
                        for(int i = 0; i < agreementArray.length(); i++) {
                            agreementObject = agreementArray.optJSONObject(i);

                            AuthV4Impl.Agreement.ViewMode viewMode = AuthV4Impl.Agreement.ViewMode.OPTION;
                            if(agreementObject == null) {
                                continue;
                            }

                            try {
                                boolean isShow = agreementObject.optBoolean("show");
                                // An unknown or absent view_mode falls back to OPTION. An empty
                                // type is the only case that rejects an entry.
                                viewMode = AuthV4Impl.Agreement.ViewMode.getViewMode(agreementObject.optString("view_mode"));
                                if(viewMode == null) {
                                    viewMode = AuthV4Impl.Agreement.ViewMode.OPTION;
                                }
                                String type = agreementObject.optString("type");
                                if(TextUtils.isEmpty(type)) {
                                    throw new Exception("invalid agreement type: " + type);
                                }
                                String url = agreementObject.optString("url");
                                String group_code = agreementObject.optString("group_code");
                                // version defaults to -1 when absent.
                                int version = agreementObject.optInt("version", -1);
                                String review_url = agreementObject.optString("review_url");
                                String scheme = agreementObject.optString("scheme");

                                // reviewUrl is set only from entries of type "terms" with a
                                // non-empty review_url. When there are several, the last one wins,
                                // and each Agreement still keeps its own review_url.
                                if(TextUtils.equals(type, "terms")) {
                                    if(TextUtils.isEmpty(review_url) == false) {
                                        reviewUrl = review_url;
                                    }
                                }

                                // Every Agreement gets an empty first argument and the reply's
                                // hive_country.
                                agreementList.add(new AuthV4Impl.Agreement("",
                                        hiveCountry,
                                        isShow,
                                        viewMode,
                                        type,
                                        url,
                                        group_code,
                                        version,
                                        review_url,
                                        scheme
                                ));
                            }
                            catch (Exception e) {
                                LoggerImpl.wB(null, "ResponseProvisionGetAgreement agreement data exception: " + e.toString());
                                continue;
                            }
                        }
                    }

                    JSONArray maintenanceArray = dataObject.optJSONArray("maintenance");

                    if (maintenanceArray != null) {
                        JSONObject maintenanceObject = null;
                        for(int i = 0; i < maintenanceArray.length(); i++) {
                            // Items are filtered with optJSONObject alone; the rest of the notice
                            // parsing matches the other maintenance parsers.
                            maintenanceObject = maintenanceArray.optJSONObject(i);
                            if(maintenanceObject == null) {
                                continue;
                            }

                            try {
                                String title = maintenanceObject.optString("title");
                                String message = maintenanceObject.optString("message");
                                String button_text = maintenanceObject.optString("button");

                                AuthV4.AuthV4MaintenanceActionType actionType = AuthV4.AuthV4MaintenanceActionType.findValue(maintenanceObject.optInt("action"));
                                if(actionType == null) {
                                    actionType = AuthV4.AuthV4MaintenanceActionType.DONE;
                                }
                                String url = maintenanceObject.optString("url");
                                int remainingTime = maintenanceObject.optInt("remaining_time");
                                String startDate = maintenanceObject.optString("start_date");
                                String endDate = maintenanceObject.optString("end_date");
                                JSONArray buttonListArray = null;
                                if(maintenanceObject.isNull("button_list") == false &&
                                        (buttonListArray = maintenanceObject.getJSONArray("button_list")) != null &&
                                        buttonListArray.length() >= 1) {
                                    ArrayList<AuthV4.AuthV4MaintenanceExtraButton> extraButtonList = new ArrayList<AuthV4.AuthV4MaintenanceExtraButton>();
                                    for(int index = 0; index < buttonListArray.length(); index++) {
                                        JSONObject buttonObject = buttonListArray.getJSONObject(index);
                                        if(buttonObject == null) {
                                            continue;
                                        }
                                        AuthV4.AuthV4MaintenanceActionType extraActionType = AuthV4.AuthV4MaintenanceActionType.findValue(buttonObject.optInt("action"));
                                        if(extraActionType == null) {
                                            extraActionType = AuthV4.AuthV4MaintenanceActionType.DONE;
                                        }
                                        String extraUrl = buttonObject.optString("url");
                                        String extraButton_text = buttonObject.optString("button");

                                        extraButtonList.add(new AuthV4.AuthV4MaintenanceExtraButton(extraActionType, extraUrl, extraButton_text));
                                    }

                                    maintenanceInfoList.add(new AuthV4.AuthV4MaintenanceInfo(
                                            title,
                                            message,
                                            button_text,
                                            actionType,
                                            url,
                                            remainingTime,
                                            startDate,
                                            endDate,
                                            extraButtonList));
                                }
                                else {
                                    maintenanceInfoList.add(new AuthV4.AuthV4MaintenanceInfo(
                                            title,
                                            message,
                                            button_text,
                                            actionType,
                                            url,
                                            remainingTime,
                                            startDate,
                                            endDate));
                                }
                            }
                            catch (Exception e) {
                                LoggerImpl.wB(null, "ResponseProvisionGetAgreement maintenance data exception: " + e.toString());
                                continue;
                            }
                        }

                    }

                    JSONObject timezoneJson = dataObject.optJSONObject("timezone");
                    if(timezoneJson != null) {
                        timezone = new ConfigurationImpl.HiveTimeZone(timezoneJson);
                    }

                } catch (Exception e) {
                    String errorString = "ResponseProvisionGetAgreement Exception: " + e.toString() + ", \n" + this.toString();

                    LoggerImpl.w(errorString);

                    LoggerImpl.wR(null, "ResponseProvisionGetAgreement Exception: " + e.toString());

                    result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData,
                            "invaild ResponseProvisionGetAgreement data: " + errorString);
                }
            }
        }

        @Override
        public String toString()
        {
            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append(super.toString() + "\n\n");

            return stringBuilder.toString();
        }
    }

    /**
     * On a success without data, the fields stay null and false. On failure, isPolicy is false and
     * url is null.
     */
    public static class ResponseGetPolicy extends Response
    {
        public String playerId;
        public String idpUserId;
        public boolean isPolicy;
        public String url;

        public ResponseGetPolicy(ResultAPI errorResult)
        {
            super(errorResult);
        }

        public ResponseGetPolicy(HttpClient.HttpClientResponse response)
        {
            super(response);

            if(isSuccess() == true) {
                JSONObject dataObject = jsonObject.optJSONObject("data");

                if(dataObject != null) {
                    playerId = dataObject.optString("player_id");
                    idpUserId = dataObject.optString("idp_user_id");
                    isPolicy = dataObject.optBoolean("is_policy");
                    url = dataObject.optString("url");

                }
            }
            else {
                isPolicy = false;
                url = null;

            }
        }

        @Override
        public String toString()
        {
            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append(super.toString() + "\n");

            stringBuilder.append("isPolicy : " + isPolicy);
            stringBuilder.append("url : " + url);
            stringBuilder.append("\n");

            return stringBuilder.toString();
        }
    }

    public static class ResponseProviderFriendsList extends Response
    {
        public static CountDownLatch loopLatch;
        /**
         * Maps each friend's idp_user_id to its player_id from the data array. A repeated
         * idp_user_id keeps the last player_id, and entries lacking either key are logged and
         * skipped.
         */
        public HashMap<String, Long> mapIdpFromProviderUid = new HashMap<String, Long>();

        public ResponseProviderFriendsList(ResultAPI errorResult)
        {
            super(errorResult);
        }

        public ResponseProviderFriendsList(HttpClient.HttpClientResponse response)
        {
            super(response);

            if(isSuccess() == true)
            {
                LoggerImpl.wB(null, "ResponseProviderFriendsList  Enter isSuccess");
                try {
                    JSONArray preDataArray = jsonObject.optJSONArray("data");
                    if(preDataArray != null) {
                        for(int i = 0; i < preDataArray.length(); i++) {
                            try {
                                JSONObject preDataObject = preDataArray.getJSONObject(i);
                                LoggerImpl.wB(AuthV4.TAG, "Put Before Map<String, Long> UID-PID . : " + preDataObject.toString());

                                String idpuid = preDataObject.getString("idp_user_id");
                                Long pid = preDataObject.getLong("player_id");
                                mapIdpFromProviderUid.put(idpuid, pid);

                            } catch (Exception e) {
                                LoggerImpl.wB(AuthV4.TAG, "Fail?? Put Map<String, Long> UID-PID . : " + preDataArray);
                                LoggerImpl.wB(AuthV4.TAG, "agreed data parse exception: " + e.toString());
                            }
                        }
                    }
                    else {
                        LoggerImpl.wB(null, "ResponseProviderFriendsList  data NULL ......");
                    }
                } catch (Exception e) {
                    String errorString = "ResponseProviderFriendsList Exception: " + e.toString() + ", \n" + this.toString();

                    LoggerImpl.w(errorString);

                    LoggerImpl.wR(null, "ResponseProviderFriendsList Exception: " + e.toString());

                    result = new ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4InvalidResponseData,
                            "invaild ProviderFriendsList data: " + errorString);
                }
                finally {
                    // The finally logs the map even when parsing failed part way.
                    LoggerImpl.wB(AuthV4.TAG, "mapIdpFromProviderUid finally Result ::::: " + mapIdpFromProviderUid.toString());
                }

            }
        }
    }

}
