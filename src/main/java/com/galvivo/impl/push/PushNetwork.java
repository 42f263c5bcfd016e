package com.galvivo.impl.push;

import android.os.Bundle;
import android.text.TextUtils;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.Push;
import com.galvivo.base.Android;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.PushImpl;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the push server (PUSH_NEW): token registration, stored agreement, opened pushes and
 * the FCM sender ids. Bodies are JSON; only HTTP 200 counts as accepted.
 */
public class PushNetwork {

    private static String getUrl(String path) {
        return UrlManager.getInstance().getUrl(UrlManager.UrlKeys.PUSH_NEW) + path;
    }

    private static HttpClient.HttpClientResponse post(String path, JSONObject body, HttpClient.HttpRequestListener listener) {
        HttpClient client = new HttpClient(getUrl(path));
        client.setContentTypeHeader(HttpClient.HttpContentType.JSON.getValue());
        client.setAcceptHeader(HttpClient.HttpContentType.JSON.getValue());
        return client.requestHttp(body.toString(), listener);
    }

    /**
     * The account the push server files tokens under: the cached one given at initialize, else the
     * signed-in one (no vid when nobody is signed in).
     */
    private static JSONObjectCI accountBody(Auth.Account cachedAccount) throws JSONException {
        Auth.Account account = cachedAccount != null ? cachedAccount : AuthV4Impl.getAccountV4();
        JSONObjectCI body = new JSONObjectCI();
        body.put("appid", Configuration.getAppId());
        body.put("did", Property.getInstance().getValue(account instanceof AuthV4Impl.AccountV4 && "v1".equals(((AuthV4Impl.AccountV4) account).vidType) ? "auth.did" : "authv4.did", ""));
        if (account != null && !TextUtils.isEmpty(account.vid)) {
            body.put("vid", account.vid);
            if (account instanceof AuthV4Impl.AccountV4) {
                body.put("vid_type", ((AuthV4Impl.AccountV4) account).vidType);
            }
        }
        return body;
    }

    /**
     * Registers the device token of one push service with the consent given, or the stored one
     * when remotePush is null.
     */
    public static void tokens(AuthV4Impl.AccountV4 cachedAccount, Push.RemotePush remotePush, PushImpl.RemotePushType remotePushType,
                              String logMessage, HttpClient.HttpRequestListener listener) {
        try {
            JSONObjectCI body = accountBody(cachedAccount);
            boolean notice = remotePush != null ? remotePush.isAgreeNotice : Boolean.valueOf(Property.getInstance().getValue("push.is_agree_notice", "false"));
            boolean night = remotePush != null ? remotePush.isAgreeNight : Boolean.valueOf(Property.getInstance().getValue("push.is_agree_night", "false"));
            body.put("notice", notice ? 1 : 0);
            body.put("night", night ? 1 : 0);
            body.put("type", remotePushType.name().toLowerCase());
            body.put("reg_id", PushImpl.getInstance().getRegisterdId(remotePushType));
            body.put("os", "android");
            body.put("os_version", Android.getOSVersion());
            body.put("log_message", logMessage);
            LoggerImpl.iB(Push.TAG, "[PushNetwork::tokens] " + remotePushType + ", " + logMessage);
            post("/push/2/tokens", body, listener);
        } catch (JSONException e) {
            LoggerImpl.wB(Push.TAG, "[PushNetwork::tokens] " + e);
        }
    }

    /**
     * Reads the agreement the server holds for this device and account.
     */
    public static void agreementInfo(AuthV4Impl.AccountV4 cachedAccount, HttpClient.HttpRequestListener listener) {
        try {
            post("/push/agreement/info", accountBody(cachedAccount), listener);
        } catch (JSONException e) {
            LoggerImpl.wB(Push.TAG, "[PushNetwork::agreementInfo] " + e);
        }
    }

    /**
     * Reports that the user opened a push; the push's data goes as it was received.
     */
    public static void opens(Bundle pushData, HttpClient.HttpRequestListener listener) {
        try {
            JSONObjectCI body = accountBody(null);
            for (String key : pushData.keySet()) {
                body.put(key, JSONObject.wrap(pushData.get(key)));
            }
            post("/push/opens", body, listener);
        } catch (JSONException e) {
            LoggerImpl.wB(Push.TAG, "[PushNetwork::opens] " + e);
        }
    }

    /**
     * Reads the FCM sender ids this app's pushes come from.
     */
    public static void senderId(HttpClient.HttpRequestListener listener) {
        try {
            post("/push/apps/google/senderId", accountBody(null), listener);
        } catch (JSONException e) {
            LoggerImpl.wB(Push.TAG, "[PushNetwork::senderId] " + e);
        }
    }

    /**
     * The agreement reply: 1 means agreed.
     */
    public static class ResponseAgreeV1Get {
        public int agreementNotice;
        public int agreementNight;

        public ResponseAgreeV1Get(String content) {
            try {
                JSONObject json = new JSONObject(content);
                agreementNotice = json.optInt("agreementNotice");
                agreementNight = json.optInt("agreementNight");
            } catch (JSONException | NullPointerException e) {
                LoggerImpl.wB(Push.TAG, "[PushNetwork::ResponseAgreeV1Get] " + e);
            }
        }
    }

    /**
     * The sender-id reply: a list of ids, or none when the reply cannot be read.
     */
    public static class ResponseSenderId {
        public final List<String> senderIds = new ArrayList<>();

        public ResponseSenderId(String content) {
            try {
                JSONObject json = new JSONObject(content);
                JSONArray ids = json.optJSONArray("senderIds");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    if (!TextUtils.isEmpty(ids.optString(i))) {
                        senderIds.add(ids.optString(i));
                    }
                }
            } catch (JSONException | NullPointerException e) {
                LoggerImpl.wB(Push.TAG, "[PushNetwork::ResponseSenderId] " + e);
            }
        }
    }

    /**
     * An error reply: its code and message.
     */
    public static class ResponseError {
        public int code;
        public String message;

        public ResponseError(String content) {
            try {
                JSONObject json = new JSONObject(content);
                code = json.optInt("code");
                message = json.optString("message");
            } catch (JSONException | NullPointerException e) {
                message = content;
            }
        }

        @Override
        public String toString() {
            return "ResponseError{code=" + code + ", message=" + message + "}";
        }
    }
}
