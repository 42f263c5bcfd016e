// Stand-in for the Tencent QQ open SDK (com.tencent.connect), not the QQ server: get_user_info answers
// from the session of the token, a nickname and avatar URLs derived from its openid, or ret 100030 when
// there is no session.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final JSONObject response = new JSONObject();
        try {
            if (token == null || !token.isSessionValid()) {
                response.put("ret", 100030).put("msg", "user not authorized");
            } else {
                String openId = token.getOpenId();
                String avatar = "https://qzapp.qlogo.cn/qzapp/" + token.getAppId() + "/" + openId;
                response.put("ret", 0).put("msg", "").put("nickname", "QQ" + openId.substring(0, 6))
                        .put("figureurl", avatar + "/30").put("figureurl_qq_1", avatar + "/40")
                        .put("figureurl_qq_2", avatar + "/100");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(response));
    }
}
