// Stand-in for the Tencent QQ open SDK (com.tencent.tauth), not the QQ app or its server. login starts
// the QQ app for result (request 11101) with the app id and scope; the app's answer is the result
// intent, which onActivityResultData reads: RESULT_OK gives an openid and access token derived from
// the app id, anything else is a cancel. The session lives in memory until logout.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    public static final int REQUEST_API = 10102;
    private static final Map<String, Tencent> instances = new HashMap<>();

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static synchronized Tencent createInstance(String appId, Context context) {
        if (appId == null || appId.isEmpty()) {
            return null;
        }
        Tencent tencent = instances.get(appId);
        if (tencent == null) {
            tencent = new Tencent(appId);
            instances.put(appId, tencent);
        }
        return tencent;
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public QQToken getQQToken() {
        return token;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Intent intent = new Intent("com.tencent.qq.action.LOGIN")
                .putExtra("client_id", token.getAppId())
                .putExtra("scope", scope);
        activity.startActivityForResult(intent, REQUEST_LOGIN);
        return 0;
    }

    public void logout(Context context) {
        token.setOpenId(null);
        token.setAccessToken(null, "0");
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN && requestCode != REQUEST_API) {
            return false;
        }
        if (listener == null) {
            return true;
        }
        String appId = data == null ? null : data.getStringExtra("client_id");
        Tencent tencent;
        synchronized (Tencent.class) {
            tencent = appId == null ? null : instances.get(appId);
        }
        if (resultCode != Activity.RESULT_OK || tencent == null) {
            listener.onCancel();
            return true;
        }
        String openId = derive("openid|" + appId).toUpperCase();
        String accessToken = derive("token|" + appId + "|" + openId);
        tencent.token.setOpenId(openId);
        tencent.token.setAccessToken(accessToken, "7776000");
        try {
            listener.onComplete(new JSONObject().put("ret", 0).put("openid", openId)
                    .put("access_token", accessToken).put("expires_in", 7776000));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, e.toString(), null));
        }
        return true;
    }

    static String derive(String input) {
        return UUID.nameUUIDFromBytes(input.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
