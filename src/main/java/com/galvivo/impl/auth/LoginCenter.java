/*
 * Builds JSON requests to a login service, sends them, and parses the JSON replies. Each request
 * method first makes sure the shared Property store is loaded. It then reads device and session
 * values stored under auth.* and social.* keys, builds a JSONObjectCI body, and posts it through
 * HttpClient to a path under the LOGINCENTER base URL with a SHA1 hash type and the caller's
 * listener. Each nested Response class takes the raw reply text and fills public fields from it,
 * turning any JSON error into errno -1 instead of throwing. The singleton has no fields of its
 * own, so all session state lives in Property.
 */
package com.galvivo.impl.auth;

import android.text.TextUtils;

import com.galvivo.Configuration;
import com.galvivo.base.Android;
import com.galvivo.base.Crypto;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.userengagement.UserEngagementEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginCenter {

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static LoginCenter loginCenter = new LoginCenter();
    public static LoginCenter getInstance() {
        return loginCenter;
    }

    private LoginCenter() {
    }

    /**
     * Parsed reply to guestLogin. Fields keep their defaults (errno -1, strings null) until the
     * constructor overwrites them; the block_* fields are filled only when errno is 2000.
     */
    public static class ResponseGuestLogin {

        // Json Response Items
        public int errno = -1;
        public String error = null;
        public String guestVid = null;
        public String guestSessionkey = null;
        public String block_title = null;
        public String block_message = null;
        public String block_html_message = null;
        public String block_button = null;
        public int block_action = -1;
        public String block_customerButton = null;
        public String block_customerLink = null;

        /**
         * Holds the reply exactly as received, even when parsing fails, so the raw text can still
         * be logged or inspected.
         */
        public String originalJson = null;

        public ResponseGuestLogin(String responseContent) {
            this.originalJson = responseContent;
            try {
                // TextUtils.isEmpty is true for both null and "", so either one goes to the same
                // catch block as malformed JSON and ends as errno -1.
                if (TextUtils.isEmpty(this.originalJson)) {
                    throw new JSONException("responseContent is null");
                }

                JSONObject dataObj = new JSONObject(this.originalJson);

                // getInt throws when errno is missing or not numeric, which also lands in the
                // catch. optString returns "" rather than null for a missing key, so error,
                // guestVid and guestSessionkey are "" after a reply that omits them.
                errno = dataObj.getInt("errno");
                error = dataObj.optString("error");

                guestVid = dataObj.optString("vid");
                guestSessionkey = dataObj.optString("sessionkey");

                // 2000: user is blocked, block details follow
                if (2000 == errno) {
                    JSONObject blockObj = dataObj.optJSONObject("block");
                    block_title = blockObj.optString("title");
                    block_message = blockObj.optString("message");
                    block_html_message = blockObj.optString("html_message");
                    block_button = blockObj.optString("button");
                    // action, customerButton and customerLink use the throwing getters. If the
                    // block object lacks any one of them, the whole reply goes to the catch: errno
                    // becomes -1, while block fields already read keep their values.
                    block_action = blockObj.getInt("action");
                    block_customerButton = blockObj.getString("customerButton");
                    block_customerLink = blockObj.getString("customerLink");
                }
            } catch (JSONException e) {
                e.printStackTrace();

                // Overwrites any errno already read. For example, {"errno":2000} with a block that
                // has no "action" reports -1, not 2000.
                this.errno = -1;
                this.error = "[JSONException] " + e.toString();
            }
        }

        @Override
        public String toString() {
            // block_html_message and originalJson are left out of this summary.
            return
                "errno=" + errno +
                ", error=" + error +
                ", vid=" + guestVid +
                ", sessionkey=" + guestSessionkey +
                ", block_title=" + block_title +
                ", block_message=" + block_message +
                ", block_button=" + block_button +
                ", block_action=" + block_action +
                ", customerButton=" + block_customerButton +
                ", customerLink=" + block_customerLink;
        }
    }

    /**
     * Parsed reply to login. It has the same fields as ResponseGuestLogin plus url, and handles
     * empty input and the errno 2000 block the same way.
     */
    public static class ResponseLogin {

        // Json Response Items
        public int errno = -1;
        public String error = null;

        public String accountVid = null;
        public String accountSessionkey = null;

        public String url = null;

        public String block_title = null;
        public String block_message = null;
        public String block_html_message = null;
        public String block_button = null;
        public int block_action = -1;
        public String block_customerButton = null;
        public String block_customerLink = null;

        public String originalJson = null;

        public ResponseLogin(String responseContent) {
            this.originalJson = responseContent;
            try {
                if (TextUtils.isEmpty(this.originalJson)) {
                    throw new JSONException("responseContent is null");
                }

                JSONObject dataObj = new JSONObject(this.originalJson);
                errno = dataObj.getInt("errno");
                error = dataObj.optString("error");

                accountVid = dataObj.optString("vid");
                accountSessionkey = dataObj.optString("sessionkey");

                // Becomes "" when the reply carries no url.
                url = dataObj.optString("url");

                // 2000: user is blocked, block details follow
                if (2000 == errno) {
                    JSONObject blockObj = dataObj.optJSONObject("block");

                    block_title = blockObj.optString("title");
                    block_message = blockObj.optString("message");
                    block_html_message = blockObj.optString("html_message");
                    block_button = blockObj.optString("button");
                    // As in ResponseGuestLogin, a missing action, customerButton or customerLink
                    // turns the result into errno -1.
                    block_action = blockObj.getInt("action");
                    block_customerButton = blockObj.getString("customerButton");
                    block_customerLink = blockObj.getString("customerLink");
                }
            } catch (JSONException e) {
                e.printStackTrace();

                this.errno = -1;
                this.error = "[JSONException] " + e.toString();
            }
        }

        @Override
        public String toString() {
            return
                "errno=" + errno + ", " +
                "error=" + error + ", " +
                "vid=" + accountVid + ", " +
                "sessionkey=" + accountSessionkey + ", " +
                "url=" + url + ", " +
                "block_title=" + block_title + ", " +
                "block_message=" + block_message + ", " +
                "block_button=" + block_button + ", " +
                "block_action=" + block_action + ", " +
                "customerButton=" + block_customerButton + ", " +
                "customerLink=" + block_customerLink;
        }
    }

    /**
     * Parsed reply to preLogin. vid, platform and uid are each "" when their key is absent, and
     * stay null only if parsing stopped earlier.
     */
    public static class ResponsePreLogin {
        public int errno = -1;
        public String error = null;
        public String vid = null;
        public String platform = null;
        public String uid = null;
        public String originalJson = null;

        public ResponsePreLogin(String responseContent) {
            originalJson = responseContent;
            try {
                if (TextUtils.isEmpty(originalJson)) {
                    throw new JSONException("responseContent is null");
                }
                JSONObject dataObj = new JSONObject(originalJson);
                errno = dataObj.getInt("errno");
                error = dataObj.optString("error");
                vid = dataObj.optString("vid");
                platform = dataObj.optString("platform");
                uid = dataObj.optString("uid");
            } catch (JSONException e) {
                e.printStackTrace();
                errno = -1;
                error = "[JSONException] " + e.toString();
            }
        }

        @Override
        public String toString() {
            return "errno=" + errno + ", " +
                "error=" + error + ", " +
                "vid=" + vid + ", " +
                "platform=" + platform + ", " +
                "uid=" + uid;
        }
    }

    /**
     * Sends appid and the stored device id. Here did is left out when empty, while the other
     * request methods put it unconditionally. The body is not passed through
     * UserEngagementEvent.appendQueryParameters, unlike guestLogin and login.
     */
    public void preLogin(HttpClient.HttpRequestListener callback) {
        // Property is loaded lazily on first use. Every request method repeats this check, so any
        // of them can be the first call after startup.
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        String did = Property.getInstance().getValue("auth.did");

        JSONObject jsObj = new JSONObjectCI();
        try {
            jsObj.put("appid", ConfigurationImpl.getInstance().getAppId());
            if (!TextUtils.isEmpty(did)) {
                jsObj.put("did", did);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String reqStr = jsObj.toString();

        // Each method joins the LOGINCENTER base URL from UrlManager with its own /api path.
        String api = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.LOGINCENTER) + "/api/preLogin";
        HttpClient httpClient = new HttpClient(api);
        // The listener is passed straight to HttpClient; this method returns nothing itself.
        httpClient.requestHttp(reqStr, Crypto.CryptoHashType.SHA1, callback);
    }

    /**
     * Sends appid, did and country, plus the stored guest vid, vid_type and session key when an
     * earlier guest session is on record.
     */
    public void guestLogin(HttpClient.HttpRequestListener callback) {
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        String did = Property.getInstance().getValue("auth.did");
        String guest_vid = Property.getInstance().getValue("auth.guest_vid");
        String guest_vid_type = Property.getInstance().getValue("auth.guest_vid_type");
        String guest_sessionkey = Property.getInstance().getValue("auth.guest_session_key");

        JSONObjectCI jsObj = new JSONObjectCI();
        try {
            jsObj.put("appid", ConfigurationImpl.getInstance().getAppId());
            jsObj.put("did", did);
            // The three guest keys are added together, and only when both vid and session key are
            // non-empty. vid_type is not checked, so it may be empty or null.
            if(!TextUtils.isEmpty(guest_vid) && !TextUtils.isEmpty(guest_sessionkey)) {
                jsObj.put("vid", guest_vid);
                jsObj.put("vid_type", guest_vid_type);
                jsObj.put("sessionkey", guest_sessionkey);
            }
            // checkNull turns a null or empty country into JSONObject.NULL, so the field is
            // written as an explicit JSON null instead of "".
            jsObj.put("country", checkNull(Android.getCountry()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The cast expects appendQueryParameters to return a JSONObjectCI. Any other type throws
        // ClassCastException here, outside the try block.
        String reqStr = ((JSONObjectCI) UserEngagementEvent.appendQueryParameters(jsObj)).toString();

        String api = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.LOGINCENTER) + "/api/guestLogin";
        HttpClient httpClient = new HttpClient(api);
        httpClient.requestHttp(reqStr, Crypto.CryptoHashType.SHA1, callback);
    }

    /**
     * Maps null or "" to JSONObject.NULL and returns any other string unchanged; for example "US"
     * stays "US" and "" becomes NULL.
     */
    public static Object checkNull(String val) {
        Object ret = val;
        if (TextUtils.isEmpty(val)) {
            ret = JSONObject.NULL;
        }
        return ret;
    }

    /**
     * Sends a login with the stored social uid and session token under platform "hub", along with
     * the current session's vid triple when one is available.
     */
    public void login(HttpClient.HttpRequestListener callback) {
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        String did = Property.getInstance().getValue("auth.did");

        String guest_vid = Property.getInstance().getValue("auth.guest_vid");
        String guest_vid_type = Property.getInstance().getValue("auth.guest_vid_type");
        String guest_sessionkey = Property.getInstance().getValue("auth.guest_session_key");

        String account_vid = Property.getInstance().getValue("auth.account_vid");
        String account_vid_type = Property.getInstance().getValue("auth.account_vid_type");
        String account_sessionkey = Property.getInstance().getValue("auth.account_session_key");

        // vid, vid_type and sessionkey are each chosen separately: the account value wins when
        // non-empty, otherwise the guest value is used, and an empty guest value becomes null.
        // With account_vid "a1" and guest_vid "g1" the result is "a1"; with account_vid "" it is
        // "g1"; if both are "" it is null. Because each field is chosen on its own, an account vid
        // can be paired with a guest session key when only the account key is empty.
        if (!TextUtils.isEmpty(account_vid)) {
            guest_vid = account_vid;
        } else if (TextUtils.isEmpty(guest_vid)) {
            guest_vid = null;
        }

        if (!TextUtils.isEmpty(account_vid_type)) {
            guest_vid_type = account_vid_type;
        } else if (TextUtils.isEmpty(guest_vid_type)) {
            guest_vid_type = null;
        }

        if (!TextUtils.isEmpty(account_sessionkey)) {
            guest_sessionkey = account_sessionkey;
        } else if (TextUtils.isEmpty(guest_sessionkey)) {
            guest_sessionkey = null;
        }

        JSONObjectCI jsObj = new JSONObjectCI();
        try {
            jsObj.put("appid", ConfigurationImpl.getInstance().getAppId());
            jsObj.put("did", did);
            jsObj.put("platform", "hub");
            jsObj.put("uid", Property.getInstance().getValue("social.uid"));
            jsObj.put("token", Property.getInstance().getValue("social.session_token"));

            // After the merge, the session triple is attached only when the chosen vid and session
            // key are both non-empty.
            if(!TextUtils.isEmpty(guest_vid) && !TextUtils.isEmpty(guest_sessionkey)) {
                jsObj.put("vid", guest_vid);
                jsObj.put("vid_type", guest_vid_type);
                jsObj.put("sessionkey", guest_sessionkey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String reqStr = ((JSONObjectCI) UserEngagementEvent.appendQueryParameters(jsObj)).toString();

        String api = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.LOGINCENTER) + "/api/login";
        HttpClient httpClient = new HttpClient(api);
        httpClient.requestHttp(reqStr, Crypto.CryptoHashType.SHA1, callback);
    }

    /**
     * Sends a logout for the merged session. Unlike login, vid, vid_type and sessionkey are put
     * without any emptiness check.
     */
    public void logout(HttpClient.HttpRequestListener callback) {
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        String did = Property.getInstance().getValue("auth.did");

        String guest_vid = Property.getInstance().getValue("auth.guest_vid");
        String guest_vid_type = Property.getInstance().getValue("auth.guest_vid_type");
        String guest_sessionkey = Property.getInstance().getValue("auth.guest_session_key");

        String account_vid = Property.getInstance().getValue("auth.account_vid");
        String account_vid_type = Property.getInstance().getValue("auth.account_vid_type");
        String account_sessionkey = Property.getInstance().getValue("auth.account_session_key");

        // Same account-over-guest merge as in login, field by field.
        if (!TextUtils.isEmpty(account_vid)) {
            guest_vid = account_vid;
        } else if (TextUtils.isEmpty(guest_vid)) {
            guest_vid = null;
        }

        if (!TextUtils.isEmpty(account_vid_type)) {
            guest_vid_type = account_vid_type;
        } else if (TextUtils.isEmpty(guest_vid_type)) {
            guest_vid_type = null;
        }

        if (!TextUtils.isEmpty(account_sessionkey)) {
            guest_sessionkey = account_sessionkey;
        } else if (TextUtils.isEmpty(guest_sessionkey)) {
            guest_sessionkey = null;
        }

        JSONObject jsObj = new JSONObjectCI();
        try {
            jsObj.put("appid", ConfigurationImpl.getInstance().getAppId());
            jsObj.put("did", did);
            jsObj.put("vid", guest_vid);
            jsObj.put("vid_type", guest_vid_type);
            jsObj.put("sessionkey", guest_sessionkey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String reqStr = jsObj.toString();

        String api = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.LOGINCENTER) + "/api/logout";
        HttpClient httpClient = new HttpClient(api);
        httpClient.requestHttp(reqStr, Crypto.CryptoHashType.SHA1, callback);
    }

    /**
     * Parsed reply to logout, holding only errno and error.
     */
    public static class ResponseLogout {
        public int errno = -1;
        public String error = null;
        public String originalJson = null;

        public ResponseLogout(String responseContent) {
            originalJson = responseContent;
            try {
                if (TextUtils.isEmpty(originalJson)) {
                    throw new JSONException("responseContent is null");
                }
                JSONObject dataObj = new JSONObject(originalJson);
                errno = dataObj.getInt("errno");
                error = dataObj.optString("error");
            } catch (JSONException e) {
                e.printStackTrace();
                errno = -1;
                error = "[JSONException] " + e.toString();
            }
        }

        @Override
        public String toString() {
            return "errno=" + errno + ", " +
                    "error=" + error;
        }
    }

    /**
     * Sends updateVid together with the social uid and token under platform "hub". The session
     * values come from the guest keys only, with no account override.
     */
    public void update(String updateVid, HttpClient.HttpRequestListener callback) {
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        String did = Property.getInstance().getValue("auth.did");

        String guest_vid = Property.getInstance().getValue("auth.guest_vid");
        String guest_vid_type = Property.getInstance().getValue("auth.guest_vid_type");
        String guest_sessionkey = Property.getInstance().getValue("auth.guest_session_key");

        JSONObject jsObj = new JSONObjectCI();
        try {
            jsObj.put("appid", ConfigurationImpl.getInstance().getAppId());
            jsObj.put("did", did);
            // The guest values go in as stored, so an empty stored value is sent as "" instead of
            // being turned into null as the merging methods do.
            jsObj.put("vid", guest_vid);
            jsObj.put("vid_type", guest_vid_type);
            jsObj.put("sessionkey", guest_sessionkey);

            jsObj.put("platform", "hub");
            jsObj.put("uid", Property.getInstance().getValue("social.uid"));
            jsObj.put("token", Property.getInstance().getValue("social.session_token"));
            jsObj.put("update_vid", updateVid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String reqStr = jsObj.toString();

        String api = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.LOGINCENTER) + "/api/update";
        HttpClient httpClient = new HttpClient(api);
        httpClient.requestHttp(reqStr, Crypto.CryptoHashType.SHA1, callback);
    }

    /**
     * Parsed reply to update. It reads the vid and session key the server returns, each "" when
     * absent.
     */
    public static class ResponseUpdate {
        public int errno = -1;
        public String error = null;
        public String accountVid = null;
        public String accountSessionkey = null;
        public String originalJson = null;

        public ResponseUpdate(String responseContent) {
            originalJson = responseContent;
            try {
                if (TextUtils.isEmpty(originalJson)) {
                    throw new JSONException("responseContent is null");
                }
                JSONObject dataObj = new JSONObject(originalJson);
                errno = dataObj.getInt("errno");
                error = dataObj.optString("error");
                accountVid = dataObj.optString("vid");
                accountSessionkey = dataObj.optString("sessionkey");
            } catch (JSONException e) {
                e.printStackTrace();
                errno = -1;
                error = "[JSONException] " + e.toString();
            }
        }

        @Override
        public String toString() {
            return
                "errno=" + errno + ", " +
                "error=" + error + ", " +
                "vid=" + accountVid + ", " +
                "sessionkey=" + accountSessionkey;
        }
    }

    /**
     * Asks for the vids of the given uids and identifies the caller with the merged
     * account-or-guest session.
     */
    public void getVid(List<String> uids, HttpClient.HttpRequestListener callback) {
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        String did = Property.getInstance().getValue("auth.did");

        String guest_vid = Property.getInstance().getValue("auth.guest_vid");
        String guest_vid_type = Property.getInstance().getValue("auth.guest_vid_type");
        String guest_sessionkey = Property.getInstance().getValue("auth.guest_session_key");

        String account_vid = Property.getInstance().getValue("auth.account_vid");
        String account_vid_type = Property.getInstance().getValue("auth.account_vid_type");
        String account_sessionkey = Property.getInstance().getValue("auth.account_session_key");

        if (!TextUtils.isEmpty(account_vid)) {
            guest_vid = account_vid;
        } else if (TextUtils.isEmpty(guest_vid)) {
            guest_vid = null;
        }

        if (!TextUtils.isEmpty(account_vid_type)) {
            guest_vid_type = account_vid_type;
        } else if (TextUtils.isEmpty(guest_vid_type)) {
            guest_vid_type = null;
        }

        if (!TextUtils.isEmpty(account_sessionkey)) {
            guest_sessionkey = account_sessionkey;
        } else if (TextUtils.isEmpty(guest_sessionkey)) {
            guest_sessionkey = null;
        }

        JSONObject jsObj = new JSONObjectCI();
        try {
            // The appid here comes from Configuration.getAppId, not from
            // ConfigurationImpl.getInstance().getAppId() as in the other methods.
            jsObj.put("appid", Configuration.getAppId());
            jsObj.put("did", did);
            jsObj.put("platform", "hub");
            jsObj.put("vid", guest_vid);
            jsObj.put("vid_type", guest_vid_type);
            jsObj.put("sessionkey", guest_sessionkey);
            // Each uid becomes one element of uid_list, in list order.
            jsObj.put("uid_list", new JSONArray(uids));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String reqStr = jsObj.toString();

        String api = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.LOGINCENTER) + "/api/getVid";
        HttpClient httpClient = new HttpClient(api);
        httpClient.requestHttp(reqStr, Crypto.CryptoHashType.SHA1, callback);
    }

    /**
     * Parsed reply to getVid.
     */
    public static class ResponseGetVid {
        public int errno = -1;
        public String error = null;
        public List<String> vidList = null;
        public String originalJson = null;

        public ResponseGetVid(String responseContent) {
            originalJson = responseContent;
            try {
                if (TextUtils.isEmpty(originalJson)) {
                    throw new JSONException("responseContent is null");
                }
                JSONObject dataObj = new JSONObject(originalJson);
                errno = dataObj.getInt("errno");
                error = dataObj.optString("error");

                // The list is created before the array is read, so a valid reply without vid_list
                // gives an empty list. vidList stays null only when parsing failed before this
                // point.
                vidList = new ArrayList<String>();
                JSONArray ja = dataObj.optJSONArray("vid_list");
                if (ja != null) {
                    for(int i=0;i<ja.length();++i) {
                        // Calling toString on each element also accepts non-string entries; for
                        // example the number 42 becomes "42".
                        vidList.add(ja.get(i).toString());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errno = -1;
                error = "[JSONException] " + e.toString();
            }
        }

        @Override
        public String toString() {
            // Each vid is appended after one space. With errno 0, error "" and vids a and b, the
            // result is "errno=0, error=vidList= a b".
            StringBuilder sb = new StringBuilder();
            sb.append("errno=");
            sb.append(errno);
            sb.append(", error=");
            sb.append(error);
            sb.append("vidList=");
            if (vidList != null) {
                for (String s : vidList) {
                    sb.append(" " + s);
                }
            }
            return sb.toString();
        }
    }

    /**
     * Builds the same request as getVid, with vids sent as vid_list. Of the request methods here,
     * only this one returns what requestHttp returns instead of discarding it.
     */
    public HttpClient.HttpClientResponse getUid(List<String> vids, HttpClient.HttpRequestListener callback) {
        if (!Property.getInstance().isLoaded()) {
            Property.getInstance().loadProperties(Configuration.getContext());
        }

        String did = Property.getInstance().getValue("auth.did");

        String guest_vid = Property.getInstance().getValue("auth.guest_vid");
        String guest_vid_type = Property.getInstance().getValue("auth.guest_vid_type");
        String guest_sessionkey = Property.getInstance().getValue("auth.guest_session_key");

        String account_vid = Property.getInstance().getValue("auth.account_vid");
        String account_vid_type = Property.getInstance().getValue("auth.account_vid_type");
        String account_sessionkey = Property.getInstance().getValue("auth.account_session_key");

        // Same field-by-field account-over-guest merge as in login.
        if (!TextUtils.isEmpty(account_vid)) {
            guest_vid = account_vid;
        } else if (TextUtils.isEmpty(guest_vid)) {
            guest_vid = null;
        }

        if (!TextUtils.isEmpty(account_vid_type)) {
            guest_vid_type = account_vid_type;
        } else if (TextUtils.isEmpty(guest_vid_type)) {
            guest_vid_type = null;
        }

        if (!TextUtils.isEmpty(account_sessionkey)) {
            guest_sessionkey = account_sessionkey;
        } else if (TextUtils.isEmpty(guest_sessionkey)) {
            guest_sessionkey = null;
        }

        JSONObject jsObj = new JSONObjectCI();
        try {
            jsObj.put("appid", ConfigurationImpl.getInstance().getAppId());
            jsObj.put("did", did);
            jsObj.put("platform", "hub");
            jsObj.put("vid", guest_vid);
            jsObj.put("vid_type", guest_vid_type);
            jsObj.put("sessionkey", guest_sessionkey);
            jsObj.put("vid_list", new JSONArray(vids));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String reqStr = jsObj.toString();

        String api = UrlManager.getInstance().getUrl(UrlManager.UrlKeys.LOGINCENTER) + "/api/getUid";
        HttpClient httpClient = new HttpClient(api);
        return httpClient.requestHttp(reqStr, Crypto.CryptoHashType.SHA1, callback);
    }

    /**
     * Parsed reply to getUid; uidList follows the same rules as vidList in ResponseGetVid.
     */
    public static class ResponseGetUid {
        public int errno = -1;
        public String error = null;
        public List<String> uidList = null;
        public String originalJson = null;

        public ResponseGetUid(String responseContent) {
            originalJson = responseContent;
            try {
                if (TextUtils.isEmpty(originalJson)) {
                    throw new JSONException("responseContent is null");
                }
                JSONObject dataObj = new JSONObject(originalJson);
                errno = dataObj.getInt("errno");
                error = dataObj.optString("error");

                // Gives an empty list for a valid reply without uid_list, and stays null only if
                // parsing failed before this point.
                uidList = new ArrayList<>();
                JSONArray ja = dataObj.optJSONArray("uid_list");
                if (ja != null) {
                    for(int i=0;i<ja.length();++i) {
                        // Non-string entries are turned into text with toString, just as for
                        // vid_list.
                        uidList.add(ja.get(i).toString());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errno = -1;
                error = "[JSONException] " + e.toString();
            }
        }

        @Override
        public String toString() {
            // Each uid is appended after one space, with no separator after the error text.
            StringBuilder sb = new StringBuilder();
            sb.append("errno=");
            sb.append(errno);
            sb.append(", error=");
            sb.append(error);
            sb.append("uidlist=");
            if (uidList != null) {
                for (String s : uidList) {
                    sb.append(" " + s);
                }
            }
            return sb.toString();
        }
    }
}
