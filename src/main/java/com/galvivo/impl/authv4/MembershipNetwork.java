/*
 * Sends the player get-session and token get-id calls to the membership server through one shared
 * private request builder, which reads the saved did and serialized player info from Property.
 * When the saved player info cannot be deserialized, the builder clears it, persists the change
 * and reports AuthV4InvalidSavedPlayerInfo straight to the listener, with no network call.
 * Otherwise it posts one JSON body of app, device and player fields, with the player token as the
 * Authorization header.
 */
package com.galvivo.impl.authv4;

import android.text.TextUtils;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.Crypto;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.ConfigurationImpl;

import org.json.JSONObject;

/**
 * Builds and sends the membership get-session and get-id requests. Responses are parsed by
 * ResponseGetSession and ResponseGetId.
 */
public class MembershipNetwork {

    /**
     * Declared volatile so that the double-checked locking in getInstance never hands another
     * thread a half-built instance.
     */
    private static volatile MembershipNetwork membershipNetwork;

    private MembershipNetwork() {

    }

    /**
     * The first check skips the lock once the instance exists, and the second check inside the
     * lock stops two racing threads from each creating one.
     */
    public static MembershipNetwork getInstance() {
        if (membershipNetwork == null) {
            synchronized (MembershipNetwork.class) {
                if (membershipNetwork == null) {
                    membershipNetwork = new MembershipNetwork();
                }
            }
        }

        return membershipNetwork;
    }



    /**
     * Turns null or empty strings into JSONObject.NULL so that the key is still sent, as an
     * explicit JSON null, instead of being dropped or sent as "".
     */
    public static Object checkNull(String value) {
        return !TextUtils.isEmpty(value) ? value : JSONObject.NULL;
    }

    //----------------------------------------------------------------------------------------------
    // get-session
    //----------------------------------------------------------------------------------------------
    public static class ResponseGetSession extends AuthV4Network.Response {
        public String  hiveSession;
        public String  member;

        public ResponseGetSession(ResultAPI resultApi) {
            super(resultApi);
        }

        /**
         * On success, reads session_key and member from the "data" object, and optString yields ""
         * for a missing key. If "data" is absent, both fields stay null.
         */
        public ResponseGetSession(HttpClient.HttpClientResponse httpResponse) {
            super(httpResponse);
            if (isSuccess()) {
                JSONObject dataObj = jsonObject.optJSONObject("data");
                if (dataObj != null) {
                    hiveSession = dataObj.optString("session_key");
                    member = dataObj.optString("member");
                }
            } else {
                hiveSession = null;
            }
        }

        /**
         * Prints only the session key on top of the base response; member is left out.
         */
        @Override
        public String toString() {
            String str = super.toString() + "\n";
            str += "Membership session key: " + hiveSession + "\n";
            return str;
        }
    }


    //----------------------------------------------------------------------------------------------
    // get-id
    //----------------------------------------------------------------------------------------------
    /**
     * The verified identity of the player: data{phone_number, phone_code, date_of_birth,
     * hashed_di}. identity stays null on failure or without "data".
     */
    public static class ResponseGetId extends AuthV4Network.Response {
        public AuthV4.Identity identity;

        public ResponseGetId(HttpClient.HttpClientResponse httpResponse) {
            super(httpResponse);
            // A failed response is treated the same as a missing "data" object, so identity is
            // built only from a successful reply.
            JSONObject dataObj = isSuccess() ? jsonObject.optJSONObject("data") : null;
            if (dataObj != null) {
                identity = new AuthV4.Identity();
                // The isNull guard maps both a missing key and a JSON null to a Java null, since
                // optString would give "" or the text "null" for those.
                identity.phoneNumber = dataObj.isNull("phone_number") ? null : dataObj.optString("phone_number");
                identity.phoneCode = dataObj.isNull("phone_code") ? null : dataObj.optString("phone_code");
                identity.dateOfBirth = dataObj.isNull("date_of_birth") ? null : dataObj.optString("date_of_birth");
                identity.hashedDi = dataObj.isNull("hashed_di") ? null : dataObj.optString("hashed_di");
            }
        }
    }

    /**
     * Asks for the player's verified identity, with the same body and header as get-session.
     */
    public void getId(HttpClient.HttpRequestListener listener) {
        request("/api/token/get-id", listener);
    }

    public void getSession(HttpClient.HttpRequestListener listener) {
        request("/api/player/get-session", listener);
    }

    /**
     * The shared builder for getId and getSession, so both send an identical body and header and
     * differ only in path.
     */
    private void request(String path, HttpClient.HttpRequestListener listener) {

        ConfigurationImpl config = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");
        AuthV4.PlayerInfo player = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));

        // A failed deserialize also wipes the stored JSON, so the next call fails the same way
        // until new player info is saved.
        if (player == null) {
            Property.getInstance().setValue("authv4.player_info_json", "");
            Property.getInstance().writeProperties();
            listener.onHttpRequest(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidSavedPlayerInfo, "invalid param (not exist saved player info."), null);
            return;
        }

        JSONObject jsonObject = new JSONObjectCI();
        try {
            jsonObject.put("appid", checkNull(config.getAppId()));
            jsonObject.put("did", checkNull(did));
            jsonObject.put("sdk_version", checkNull("4.11.5.2"));
            jsonObject.put("os_version", checkNull(Android.getOSVersion()));
            jsonObject.put("os_api_level", Android.getOSVersionCode());
            jsonObject.put("os", "android");
            jsonObject.put("device_model", checkNull(Android.getDeviceModel()));
            jsonObject.put("country", checkNull(Android.getCountry()));
            // player_id is put as is and not through checkNull, so it is sent even when it is
            // zero.
            jsonObject.put("player_id", player.playerId);
            jsonObject.put("player_token", checkNull(player.playerToken));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String postData = jsonObject.toString();

        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.MEMBERSHIP) + path);
        // The raw player token goes in the Authorization header, in addition to the body's
        // player_token.
        httpClient.addHeader("Authorization", player.playerToken);

        httpClient.requestHttp(postData, Crypto.CryptoHashType.SHA256, listener);

    }



}
