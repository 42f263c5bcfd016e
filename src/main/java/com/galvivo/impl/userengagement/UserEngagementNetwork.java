/*
 * Sends a coupon redemption request. consumeCoupon gathers language, coupon code, account ids, app
 * id, device id, server and promotion info into a URL-encoded form body. It posts that body
 * through HttpClient to the coupon URL from UrlManager, and the listener receives the response.
 * The class has a single eagerly created instance reached through getInstance.
 */
package com.galvivo.impl.userengagement;

import android.content.Context;
import android.net.Uri;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.base.HttpClient;
import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.impl.AuthV4Impl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.PromotionImpl;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UserEngagementNetwork {
    private static UserEngagementNetwork instance = new UserEngagementNetwork();

    private UserEngagementNetwork() {}

    public static UserEngagementNetwork getInstance() {
        return instance;
    }

    public void consumeCoupon(String couponCode, HttpClient.HttpRequestListener listener) {
        Context context = Configuration.getContext();

        // Uri.Builder is used only to build and percent-encode the form body; no scheme or path is
        // ever set on it.
        Uri.Builder builder = new Uri.Builder();
        try {
            builder.appendQueryParameter("lang", ConfigurationImpl.getInstance().getHiveLanguage());
            builder.appendQueryParameter("coupon", couponCode);
            builder.appendQueryParameter("platform", "k");

            Auth.Account account = Auth.getAccount();
            if (account != null) {
                // vid and vid_type are only sent together: a V4 account reports its own vidType,
                // and any other account is tagged v1. The uid is sent as h independently of the
                // vid.
                if (account.vid != null) {
                    builder.appendQueryParameter("k", account.vid);
                    if (account instanceof AuthV4Impl.AccountV4) {
                        builder.appendQueryParameter("vid_type", ((AuthV4Impl.AccountV4) account).vidType);
                    } else {
                        builder.appendQueryParameter("vid_type", "v1");
                    }
                }
                if (account.uid != null) {
                    builder.appendQueryParameter("h", account.uid);
                }
            }
            builder.appendQueryParameter("appid", Configuration.getAppId());

            // Properties are loaded on demand so that the device id (Auth's "auth.did", AuthV4's
            // "authv4.did") can be read.
            if (!Property.getInstance().isLoaded())
                Property.getInstance().loadProperties(context);

            // The device id key depends on the V4 account's vidType: v1 reads auth.did, and any
            // other value reads authv4.did.
            builder.appendQueryParameter("did", Property.getInstance().getValue("v1".equals(AuthV4Impl.getAccountV4().vidType) ? "auth.did" : "authv4.did"));
            String serverId = ConfigurationImpl.getInstance().getServerId();
            JSONObject etc = new JSONObject();
            // etc carries a JSON string such as {"server":"ko"}, with ko used when no server id is
            // configured.
            etc.put("server", serverId == null ? "ko" : serverId);
            builder.appendQueryParameter("etc", etc.toString());
            builder.appendQueryParameter("additionalinfo", PromotionImpl.getInstance().getAddtionalInfo());
            // The current time in milliseconds makes each request body differ from the last.
            builder.appendQueryParameter("dummy", String.valueOf(System.currentTimeMillis()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObjectCI engagementExtraInfo = new JSONObjectCI();
        Iterator<String> iterKey = engagementExtraInfo.keys();
        while (iterKey.hasNext()) {
            String key = iterKey.next();
            builder.appendQueryParameter(key, engagementExtraInfo.optString(key));
        }

        // getEncodedQuery gives the body without a leading question mark, in the form
        // lang=...&coupon=...&platform=k.
        String queryStr = builder.build().getEncodedQuery();

        HttpClient httpClient = new HttpClient((UrlManager.getInstance().getUrl(UrlManager.UrlKeys.USER_ENGAGEMENT_COUPON)));
        httpClient.setContentTypeHeader(HttpClient.HttpContentType.URL_ENCODING.getValue());
        httpClient.requestHttp(queryStr, listener);
    }
}
