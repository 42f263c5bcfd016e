/*
 * Talks to the profile server: it looks up profiles for a list of player ids, uploads the player's
 * profile image either as a URL or as raw bytes, and looks up a user's origin. It also parses the
 * get-player and get-user-origin replies. The two upload calls use the same saved-player-info
 * guard and device body as the membership requests, plus the player token in Authorization, but
 * they send "os" as "A". getPlayer and getUserOrigin need no saved player and send no
 * Authorization. getUserOrigin differs further: it uses a path without "/v4", sets an ISCRYPT
 * header of "0", and calls requestHttp without a hash type.
 */
package com.galvivo.impl.authv4;

import android.text.TextUtils;
import android.util.Base64;

import com.galvivo.AuthV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Android;
import com.galvivo.base.Crypto;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.ConfigurationImpl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileNetwork {

    /**
     * Declared volatile so that the double-checked locking in getInstance safely publishes the
     * single instance.
     */
    private static volatile ProfileNetwork profileNetwork;

    private ProfileNetwork() {

    }

    public static ProfileNetwork getInstance() {
        if (profileNetwork == null) {
            synchronized (ProfileNetwork.class) {
                if (profileNetwork == null) {
                    profileNetwork = new ProfileNetwork();
                }
            }
        }

        return profileNetwork;
    }

    /**
     * Null or empty input becomes JSONObject.NULL, so the key is still present in the body as a
     * JSON null.
     */
    public static Object checkNull(String value) {
        return !TextUtils.isEmpty(value) ? value : JSONObject.NULL;
    }

    //----------------------------------------------------------------------------------------------
    // get-player
    //----------------------------------------------------------------------------------------------
    public static class ResponseGetPlayer extends AuthV4Network.Response {

        public ArrayList<AuthV4.ProfileInfo> profileInfoList;

        public ResponseGetPlayer(ResultAPI resultApi) {
            super(resultApi);
        }

        /**
         * On success the list is always non-null, and it is empty when "data" is missing. On
         * failure it is null, so callers can tell the two cases apart.
         */
        public ResponseGetPlayer(HttpClient.HttpClientResponse httpResponse) {
            super(httpResponse);
            if (isSuccess()) {
                this.profileInfoList = new ArrayList<>();

                JSONArray content = this.jsonObject.optJSONArray("data");
                if (null != content) {
                    // Each array entry is parsed on its own, and an entry that fails is skipped
                    // while the rest are kept. For example, with data
                    // [{"player_id":5,"profile_name":"a"},{"profile_name":"b"}], the second entry
                    // has no player_id, so getLong throws and the list ends up holding only the
                    // first profile.
                    for (int i = 0; i < content.length(); ++i) {
                        AuthV4.ProfileInfo profileInfo =  new AuthV4.ProfileInfo();
                        try {
                            JSONObject object = content.getJSONObject(i);
                            // player_id is the only required field. Name and image fall back to ""
                            // through optString.
                            profileInfo.playerId = object.getLong("player_id");
                            profileInfo.playerName = object.optString("profile_name");
                            profileInfo.playerImageUrl = object.optString("profile_img");

                            profileInfoList.add(profileInfo);
                        } catch (Exception e) {
                            LoggerImpl.w("invaild profile info. : " + content);
                            LoggerImpl.wB(null,  "invaild profile info. : " + content.length());
                        }
                    }
                }
            } else {
                profileInfoList = null;
            }
        }

        @Override
        public String toString() {
            StringBuilder str = new StringBuilder();
            str.append(super.toString() + "\n");
            // Nothing beyond the base response is printed when the list is null, which means on
            // failure.
            if (profileInfoList != null) {
                str.append("ProviderTypeList:");
                for (AuthV4.ProfileInfo profileInfo : profileInfoList) {
                    str.append(" ");
                    str.append(profileInfo);
                    str.append("\n\n");
                }
            }
            return str.toString();
        }
    }
    /**
     * Needs no saved player info, so it can be called before login data exists.
     */
    public void getPlayer(ArrayList<Long> playerIdList, HttpClient.HttpRequestListener listener) {

        ConfigurationImpl config = ConfigurationImpl.getInstance();

        JSONArray jsonArray = new JSONArray();

        // A null id list sends an empty JSON array as player_id rather than a JSON null. For
        // example, ids [7, 9] are sent as "player_id":[7,9].
        if(playerIdList != null){
            try {
                for (int i = 0; i < playerIdList.size(); i++) {
                    jsonArray.put(playerIdList.get(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        JSONObject jsonObject = new JSONObjectCI();
        try {
            jsonObject.put("appid", checkNull(config.getAppId()));
            jsonObject.put("country", checkNull(Android.getCountry()));
            jsonObject.put("player_id", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String postData = jsonObject.toString();

        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROFILE_API) + "/v4/profile/get-player");
        httpClient.requestHttp(postData, Crypto.CryptoHashType.SHA256, listener);

    }


    //----------------------------------------------------------------------------------------------
    // upload
    //----------------------------------------------------------------------------------------------
    public void upload( AuthV4.ProviderType providerType, String url, String name, HttpClient.HttpRequestListener listener) {

        ConfigurationImpl config = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");
        AuthV4.PlayerInfo player = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));

        // Same guard as the membership requests: unreadable saved player info is cleared and
        // persisted, then reported to the listener without a request.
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
            jsonObject.put("os", "A");
            jsonObject.put("device_model", checkNull(Android.getDeviceModel()));
            jsonObject.put("country", checkNull(Android.getCountry()));
            // Unlike the membership body, this one adds game_language and the provider's idp_id
            // and leaves out player_token. The token travels only in the Authorization header.
            jsonObject.put("game_language", checkNull(config.getHiveLanguage()));
            jsonObject.put("player_id", player.playerId);
            jsonObject.put("idp_id", checkNull(providerType.getValue()));
            jsonObject.put("profile_img", checkNull(url));
            jsonObject.put("profile_name", checkNull(name));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String postData = jsonObject.toString();

        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROFILE_API) + "/v4/profile/upload");
        httpClient.addHeader("Authorization", player.playerToken);

        httpClient.requestHttp(postData, Crypto.CryptoHashType.SHA256, listener);

    }

    //----------------------------------------------------------------------------------------------
    // uploadFile
    //----------------------------------------------------------------------------------------------
    public void uploadFile( AuthV4.ProviderType providerType, byte[] imageData, String name, HttpClient.HttpRequestListener listener) {

        ConfigurationImpl config = ConfigurationImpl.getInstance();
        String did = Property.getInstance().getValue("authv4.did");
        AuthV4.PlayerInfo player = AuthV4.PlayerInfo.deserialize(Property.getInstance().getValue("authv4.player_info_json"));

        if (player == null) {
            Property.getInstance().setValue("authv4.player_info_json", "");
            Property.getInstance().writeProperties();
            listener.onHttpRequest(new ResultAPI(-1, ResultAPI.Code.AuthV4InvalidSavedPlayerInfo, "invalid param (not exist saved player info."), null);
            return;
        }

        // Base64 with the CRLF flag ends the encoder's wrapped lines with CR LF instead of LF
        // alone. An empty byte array encodes to "", which checkNull then sends as a JSON null
        // image_data.
        String encodeImg =  Base64.encodeToString(imageData ,Base64.CRLF);

        JSONObject jsonObject = new JSONObjectCI();
        try {
            jsonObject.put("appid", checkNull(config.getAppId()));
            jsonObject.put("did", checkNull(did));
            jsonObject.put("sdk_version", checkNull("4.11.5.2"));
            jsonObject.put("os_version", checkNull(Android.getOSVersion()));
            jsonObject.put("os_api_level", Android.getOSVersionCode());
            jsonObject.put("os", "A");
            jsonObject.put("device_model", checkNull(Android.getDeviceModel()));
            jsonObject.put("country", checkNull(Android.getCountry()));
            jsonObject.put("game_language", checkNull(config.getHiveLanguage()));
            jsonObject.put("player_id", player.playerId);
            jsonObject.put("idp_id", checkNull(providerType.getValue()));
            // image_data replaces the profile_img URL field that upload sends, while the rest of
            // the body stays the same.
            jsonObject.put("image_data", checkNull(encodeImg));
            jsonObject.put("profile_name", checkNull(name));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String postData = jsonObject.toString();

        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROFILE_API) + "/v4/profile/upload-file");
        httpClient.addHeader("Authorization", player.playerToken);

        httpClient.requestHttp(postData, Crypto.CryptoHashType.SHA256, listener);

    }

    //----------------------------------------------------------------------------------------------
    // getUserOrigin
    //----------------------------------------------------------------------------------------------
    public static class ResponseGetUserOrigin extends AuthV4Network.Response {

        public String userId;
        public String profileName;
        public String profileImg;
        public String idpId;

        public ResponseGetUserOrigin(ResultAPI resultApi) {
            super(resultApi);
        }

        /**
         * A success whose reply has no "data" leaves all four fields null. With "data" present,
         * missing keys become "" through optString.
         */
        public ResponseGetUserOrigin(HttpClient.HttpClientResponse httpResponse) {
            super(httpResponse);
            if (isSuccess()) {

                JSONObject content = this.jsonObject.optJSONObject("data");
                if (null != content) {

                    this.userId = content.optString("user_id");
                    this.profileName = content.optString("profile_name");
                    this.profileImg = content.optString("profile_img");
                    this.idpId = content.optString("idp_id");
                }

            } else {
                userId = null;
                profileName = null;
                profileImg = null;
                idpId = null;
            }
        }

        /**
         * Prints only the four parsed fields, not the base response details that the other
         * response classes include.
         */
        @Override
        public String toString() {
            StringBuilder str = new StringBuilder();
            str.append("ResponseGetUserOrigin: \n" );
            str.append("    userId: " + userId + "\n");
            str.append("    profileName: " + profileName + "\n");
            str.append("    profileImg: " + profileImg + "\n");
            str.append("    idpId: " + idpId + "\n\n");
            return str.toString();
        }
    }

    /**
     * Sends only user_id. A null or empty id goes out as a JSON null rather than being left out.
     */
    public void getUserOrigin( String userId, HttpClient.HttpRequestListener listener) {

        JSONObject jsonObject = new JSONObjectCI();
        try {
            jsonObject.put("user_id", checkNull(userId));

        } catch (Exception e) {
            e.printStackTrace();
        }

        String postData = jsonObject.toString();

        HttpClient httpClient = new HttpClient(UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PROFILE_API) + "/profile/get-user-origin");
        // ISCRYPT is set to "0", and this is the only request here that calls requestHttp without
        // a hash type.
        httpClient.addHeader("ISCRYPT", "0");
        httpClient.requestHttp(postData, listener);

    }
}
