/*
 * Turns game requests into deep-link intents for an installed chat client, or into signed
 * asynchronous GET requests, covering friend adding, guild group binding, joining, unbinding and
 * lookup, and profile customisation. The intent paths (makeFriend, gameBindGroup) validate the
 * caller's Bundle, append mostly Base64-encoded query parameters to a scheme URL and launch it,
 * showing a download-tip dialog when no handler qualifies or the launch throws. The server paths
 * (unBindGroup, checkJoinGroup, checkBindGroup) validate, add appid to the caller's Bundle, build
 * and sign a module/method parameter string, send it, and let a private listener flatten the reply
 * and hand it to the caller on the main thread. gameJoinQQGroup chains checkBindGroup with a deep
 * link built from the returned group code and key. addEmoj, setSummaryCard and publicAccount fill
 * a key-sorted TreeMap that buildUrl completes with token fields and a signature before
 * IndividualListener checks the nested return codes.
 */
package com.tencent.open.forgame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.BaseApi;
import com.tencent.open.TDialog;
import com.tencent.open.a.f;
import com.tencent.open.b.d;
import com.tencent.open.utils.Global;
import com.tencent.open.utils.HttpUtils;
import com.tencent.open.utils.Util;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.net.URLEncoder;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method reads openid, appid and access token from the mToken held by BaseApi, so the token
 * passed to the constructor must already carry a login for the calls that check openid to go
 * ahead.
 */
public class MGameAppOperation extends BaseApi {
    private static final String TAG = "openSDK_LOG.GameAppOperation";
    /**
     * Shared endpoint for unBindGroup, checkJoinGroup and checkBindGroup; the three differ only in
     * the module method name placed in the signed parameter string.
     */
    private static String GAME_BIND_JOIN_GROUP_CGI_URL = "http://bindgroup.gamecenter.qq.com/cgi-bin/gc_bind_group_v2_async_fcgi";
    /**
     * The scheme already ends in a query pair, so each parameter makeFriend appends starts with
     * '&'.
     */
    private static final String ADDFRIEND_SCHEME_URL = "mqqapi://gamesdk/add_friend?src_type=app&version=1";
    /**
     * Base URL for gameBindGroup; like the friend scheme it already carries a query, so appended
     * pairs begin with '&'.
     */
    private static final String BIND_GROUP_SCHEME_URL = "mqqapi://gamesdk/bind_group?src_type=app&version=1";

    // 游戏邀请好友的Key定制信息
    public static final String GAME_FRIEND_OPENID = "fopen_id";
    /**
     * Optional; makeFriend forwards it Base64-encoded only when it is non-empty.
     */
    public static final String GAME_FRIEND_LABEL = "friend_label";
    /**
     * Optional greeting text, also Base64-encoded by makeFriend only when non-empty.
     */
    public static final String GAME_FRIEND_ADD_MESSAGE = "add_msg";

    // 游戏公会ID
    public static final String GAME_UNION_ID = "unionid";

    /**
     * Required by gameBindGroup; an empty value aborts the bind with a toast.
     */
    public static final String GAME_UNION_NAME = "union_name";

    // 游戏分区ID
    public static final String GAME_ZONE_ID = "zoneid";

    // 游戏角色ID
    public static final String GAME_ROLE_ID = "role_id";
    /**
     * makeFriend forwards this key only when the caller sets it to the literal "true",
     * gameBindGroup always sends "true", and gameJoinQQGroup appends a plain is_from_game=true
     * without Base64.
     */
    public static final String GAME_SDK_VERSION = "is_from_game";

    /**
     * The same key names the group code in the flattened checkBindGroup reply and the group code
     * parameter of the join deep link.
     */
    public static final String GAME_GROUP_CODE = "gc";

    /**
     * Join, unbind and both lookups read guild_id and zone_id, while gameBindGroup reads unionid
     * and zoneid, so a caller switching between them must fill both sets of keys.
     */
    public static final String GAME_GUILD_ID = "guild_id";
    public static final String GAME_GUILD_ZONE_ID = "zone_id";
    /**
     * Ends in '?', so genUrl appends the first key=value pair straight after it.
     */
    private static final String GAME_INDIVIDUAL_CGI_URL = "http://proxy.vip.qq.com/cgi-bin/QQConnect.fcgi?";
    private static final String PUBLIC_ACCOUNT_CGI = "http://10.175.98.83/api/send_share_for_inner?";
    /**
     * Read by setSummaryCard and copied into the signed map under the same name.
     */
    public static final String CARD_ID = "card_id";
    public static final String STYLE_ID = "style_id";
    /**
     * Supplied by the caller, never taken from the token; gameBindGroup mixes it into its
     * signature source and the TreeMap requests pass it to sign as the wrapping key.
     */
    public static final String GAME_APP_KEY = "app_key";
    public static final String EMOJ_ID = "emoj_id";
    /**
     * Its value equals the literal "fopenids" that genUrl checks to decide which values get
     * URL-encoded.
     */
    public static final String GAME_FRIEND_INFO = "fopenids";
    public static final String GAME_TAG = "game_tag";
    /**
     * One of the three keys whose values genUrl URL-encodes because they carry full addresses.
     */
    public static final String GAME_IMAGE_URI = "imageUrl";
    public static final String GAME_TARGET_URI = "targetUrl";

    /**
     * Hands the token to BaseApi, which keeps it as the mToken every method here reads.
     */
    public MGameAppOperation(QQToken token) {
        super(token);
    }

    /**
     * 引导用户添加好友
     *
     * @param activity 操作的Activity
     * @param params 操作的参数
     */
    public void makeFriend(Activity activity, Bundle params) {

        f.c(TAG, "-->makeFriend()  -- start");
        // A null Bundle ends the call before any UI is shown; only the status call below runs.
        if (params == null) {
            f.e(TAG, "-->makeFriend params is null");
            // report
            d.a().a(mToken.getOpenId(), mToken.getAppId(), "ANDROIDQQ.MAKEAFRIEND.XX", "14", "18",
                    "1");
            return;
        }
        // The friend's openid is the one required field; everything else in the link is optional.
        String fOpenid = params.getString(GAME_FRIEND_OPENID);
        if (TextUtils.isEmpty(fOpenid)) { // fopenid不能为空，为空直接返回
            f.e(TAG, "-->make friend, fOpenid is empty.");
            // report
            d.a().a(mToken.getOpenId(), mToken.getAppId(), "ANDROIDQQ.MAKEAFRIEND.XX", "14", "18",
                    "1");
            return;
        }

        String label = params.getString(GAME_FRIEND_LABEL);
        String message = params.getString(GAME_FRIEND_ADD_MESSAGE);

        // The host application's visible label, later Base64-encoded into app_name.
        String appName = Util.getApplicationLable(activity);
        String openid = mToken.getOpenId();
        String appid = mToken.getAppId();

        f.a(TAG, "-->make friend, fOpenid: " + fOpenid + " | " + "label: " + label + " | "
                + "message: " + message + " | " + "openid: " + openid + " | " + "appid:" + appid);

        // Parameters go on in a fixed order: fopen_id, open_id, app_id, friend_label, add_msg,
        // app_name, is_from_game.
        StringBuffer url = new StringBuffer(ADDFRIEND_SCHEME_URL);

        // NO_WRAP keeps the encoded value on one line so no newline lands inside the URI; for
        // example fOpenid "abc" becomes fopen_id=YWJj.
        url.append("&" + GAME_FRIEND_OPENID + "="
                + Base64.encodeToString(Util.getBytesUTF8(fOpenid), Base64.NO_WRAP));
        if (!TextUtils.isEmpty(openid)) {
            url.append("&open_id="
                    + Base64.encodeToString(Util.getBytesUTF8(openid), Base64.NO_WRAP));
        }
        if (!TextUtils.isEmpty(appid)) {
            // Unlike the other values, appid is appended as plain text.
            url.append("&app_id=" + appid);
        }

        if (!TextUtils.isEmpty(label)) {
            url.append("&" + GAME_FRIEND_LABEL
                    + "="
                    + Base64.encodeToString(Util.getBytesUTF8(label), Base64.NO_WRAP));
        }
        if (!TextUtils.isEmpty(message)) {
            url.append("&" + GAME_FRIEND_ADD_MESSAGE
                    + "="
                    + Base64.encodeToString(Util.getBytesUTF8(message), Base64.NO_WRAP));
        }
        // 添加app name
        if (!TextUtils.isEmpty(appName)) {
            url.append("&app_name="
                    + Base64.encodeToString(Util.getBytesUTF8(appName), Base64.NO_WRAP));
        }
        String prefEmpty = params.getString(GAME_SDK_VERSION);
        // Only the exact string "true" is forwarded, encoded as dHJ1ZQ==; any other value, such as
        // "TRUE", is dropped silently.
        if (prefEmpty != null && "true".equals(prefEmpty)) {
            url.append("&" + GAME_SDK_VERSION
                    + "="
                    + Base64.encodeToString(Util.getBytesUTF8(prefEmpty), Base64.NO_WRAP));
            // report
            d.a().a(mToken.getOpenId(), mToken.getAppId(), "2", "110", "1", "0");
        }

        f.a(TAG, "-->make friend, url: " + url.toString());

        // An implicit VIEW intent, so the system resolves the target activity from the scheme of
        // the data URI.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url.toString()));

        // Launch needs both a resolvable handler and a client version not below 5.1.0; if either
        // fails, the user sees the download-tip dialog instead.
        if (hasActivityForIntent(intent) && !Util.isQQVersionBelow(activity, "5.1.0")) {
            f.c(TAG, "-->makeFriend target activity found, qqver greater than 5.1.0");
            try {
                // startActivity can still throw, for example if the handler vanished after the
                // check, so the same dialog fallback is repeated in the catch.
                activity.startActivity(intent);
                // report
                d.a().a(mToken.getOpenId(), mToken.getAppId(), "ANDROIDQQ.MAKEAFRIEND.XX", "14", "18",
                        "0");
            } catch (Exception e) {
                f.b(TAG, "-->make friend, start activity exception.", e);
                showQQVersionTipsPage(activity);
                // report
                d.a().a(mToken.getOpenId(), mToken.getAppId(), "ANDROIDQQ.MAKEAFRIEND.XX", "14", "18",
                        "1");
            }
        } else { // 引导下载
            f.d(TAG, "-->make friend, there is no activity.");
            showQQVersionTipsPage(activity);
            // report
            d.a().a(mToken.getOpenId(), mToken.getAppId(), "ANDROIDQQ.MAKEAFRIEND.XX", "14", "18",
                    "1");
        }

        f.c(TAG, "-->makeFriend()  -- end");
    }

    /**
     * Convenience overload that shows the tip dialog with an empty message.
     */
    private void showQQVersionTipsPage(Activity activity) {
        showQQVersionTipsPage(activity, "");
    }

    private void showQQVersionTipsPage(Activity activity, String message) {
        // The dialog loads the page URL that getCommonDownloadQQUrl builds from the message, using
        // the same token as this API object.
        TDialog dialog = new TDialog(activity, "", getCommonDownloadQQUrl(message), null, mToken);
        dialog.show();
    }

    /**
     * 游戏加入QQ群
     */
    public boolean gameJoinQQGroup(Context context, Bundle params) {
        // Returns false only on failed local checks; true means the asynchronous lookup was
        // dispatched, not that the user joined any group.
        f.c(TAG, "gameJoinQQGroup() start");

        // 判断网络是否正常
        if (!checkNetworkAvailable()) {
            Toast.makeText(context, "当前网络不可用，请检查网络设置。", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (params == null) {
            Toast.makeText(context, "外部传参Bundle为空", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->gameJoinQQGroup, params is empty.");
            return false;
        }
        String guilId = params.getString(GAME_GUILD_ID);
        // These three fields are checked here so the user gets feedback at once, even though
        // checkBindGroup repeats the same checks.
        if (TextUtils.isEmpty(guilId)) {
            Toast.makeText(context, "游戏公会ID为空", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->gameJoinQQGroup, game union id is empty.");
            return false;
        }
        String zoneId = params.getString(GAME_GUILD_ZONE_ID);
        if (TextUtils.isEmpty(zoneId)) {
            Toast.makeText(context, "游戏区域ID为空", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->gameJoinQQGroup, game zone id  is empty.");
            return false;
        }

        String userId = params.getString(GAME_ROLE_ID);
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(context, "游戏角色ID为空", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->gameJoinQQGroup, role id  is empty.");
            return false;
        }

        // The openid must exist because both the lookup and the deep link need it; an empty one
        // means the user has not logged in.
        if (TextUtils.isEmpty(mToken.getOpenId())) {
            Toast.makeText(context, "Openid为空，需要先登录。", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->gameJoinQQGroup, openid is empty.");
            // report 上报openid为空
            d.a().a(mToken.getOpenId(), mToken.getAppId(), "ANDROIDQQ.JOININGROUP.XX", "13", "18", "1");
            return false;
        }
        // The anonymous listener turns the lookup result into a join deep link;
        // CheckBindGroupListener delivers its result on the main thread, which the Toast calls
        // here need.
        checkBindGroup(context, params, new IUiListener() {
            @Override
            public void onCancel() {
                f.e(TAG, "onCancel");
            }

            @Override
            public void onComplete(Object response) {
                // Expects the flattened object CheckBindGroupListener builds, holding retCode,
                // retMsg, gc, group_name and group_key.
                JSONObject jsonData = (JSONObject) response;
                // Defaults stay in place when fields are missing, so the failure toast can show
                // retCode = -1 and retMsg = null.
                int retCode = -1;
                String gc = null;
                String retMessage = null;
                String groupKey = null;
                if (jsonData != null) {
                    try {
                        // Fields are read in order and the first missing one throws; org.json
                        // drops a key put with a null value, so a null retMsg upstream leaves gc
                        // unread here.
                        retCode = jsonData.getInt("retCode");
                        retMessage = jsonData.getString("retMsg");
                        gc = jsonData.getString(GAME_GROUP_CODE);
                        // 基本字段解析成功后再读取群key
                        try {
                            gc = jsonData.getString(GAME_GROUP_CODE);
                            groupKey = jsonData.getString("group_key");
                        } catch (Exception e) {
                            // 没有群key时保持为空
                            gc = null;
                        }
                    } catch (Exception e) {
                        // 保留已解析出的字段
                    }
                }
                // An empty gc, whether missing or reset, falls to the error toast rather than the
                // deep link.
                if (!TextUtils.isEmpty(gc)) {
                    StringBuffer url = new StringBuffer();
                    // No action is set, so the system resolves the target from the data URI alone.
                    Intent intent = new Intent();

                    String openid = mToken.getOpenId();
                    String appid = mToken.getAppId();
                    String openkey = mToken.getAccessToken();

                    // The prefix is already percent-encoded, and the group key is appended raw at
                    // its end.
                    String uControlParam = "http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + groupKey;
                    url.append("mqqopensdkapi://bizAgent/qm/qr?url=" + uControlParam);

                    if (!TextUtils.isEmpty(openid)) {
                        url.append("&openid="
                                + Base64.encodeToString(Util.getBytesUTF8(openid),
                                Base64.NO_WRAP));
                    }
                    if (!TextUtils.isEmpty(appid)) {
                        url.append("&appid=" + appid);
                    }
                    if (!TextUtils.isEmpty(openkey)) {
                        url.append("&openkey=" + openkey);
                    }
                    // This launch marks itself as coming from a game with a plain literal, not the
                    // Base64 form that makeFriend and gameBindGroup use.
                    url.append("&is_from_game=true");
                    // The group code is sent twice, as uin and as gc.
                    url.append("&uin=" + gc);
                    url.append("&" + GAME_GUILD_ID + "=" + guilId);
                    url.append("&" + GAME_GUILD_ZONE_ID + "=" + zoneId);
                    url.append("&" + GAME_ROLE_ID + "=" + userId);
                    url.append("&" + GAME_GROUP_CODE + "=" + gc);
                    intent.setData(Uri.parse(url.toString()));
                    try {
                        context.startActivity(intent);
                        // report 统计成功启动手Q,并进群
                        d.a().a(mToken.getOpenId(), mToken.getAppId(), "2", "111", "3", "0");
                    } catch (Exception e) {
                        // report 统计进群失败
                        d.a().a(mToken.getOpenId(), mToken.getAppId(), "2", "111", "3", "1");
                        // The tip dialog needs an Activity, so a plain Context caller gets no
                        // fallback UI when the launch throws.
                        if (context instanceof Activity) {
                            showQQVersionTipsPage((Activity) context);
                        }
                    }
                } else {
                    Toast.makeText(context, " 公会id查询群号出错！ retCode = " + retCode
                            + " retMsg = " + retMessage, Toast.LENGTH_SHORT).show();
                }
                f.b(TAG, "gameJoinQQGroup:  retCode = " + retCode + " retMsg = " + retMessage
                        + " group code = " + gc + " group key = " + groupKey);

            }

            @Override
            public void onError(UiError e) {
                // Lookup errors are only logged, so the user sees no feedback in this case.
                f.e(TAG, "onError: " + e.errorMessage + "detail: " + e.errorDetail);
            }
        });
        return true;
    }

    /**
     * 游戏进行QQ群绑定
     */
    public void gameBindGroup(Activity activity, Bundle params) {

        f.c(TAG, "-->bindQQGroup()  -- start");
        // A null activity is rejected before anything else, since every later toast, label lookup
        // and launch needs it.
        if (activity == null) {
            f.e(TAG, "-->bindQQGroup, activity is empty.");
            d.a().a(mToken.getOpenId(), mToken.getAppId(),
                    "ANDROIDSDK.BINDGROUP.XX", "18", "18", "1");
            return;
        }
        if (params == null) {
            Toast.makeText(activity, "Bundle参数为空", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->bindQQGroup, params is empty.");
            // report
            d.a().a(mToken.getOpenId(), mToken.getAppId(), "ANDROIDSDK.BINDGROUP.XX", "18", "18",
                    "1");
            return;
        }

        // The app label is appended before any required field is checked, so the URL is built step
        // by step and thrown away on the first failed check.
        String applicationName = Util.getApplicationLable(activity);

        StringBuffer url = new StringBuffer(BIND_GROUP_SCHEME_URL);

        if (!TextUtils.isEmpty(applicationName)) {
            url.append("&app_name="
                    + Base64.encodeToString(Util.getBytesUTF8(applicationName), Base64.NO_WRAP));
        }

        // Reads unionid, not the guild_id key used by the join and lookup methods.
        String guilId = params.getString(GAME_UNION_ID);
        if (TextUtils.isEmpty(guilId)) {
            Toast.makeText(activity, "游戏公会ID为空", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->bindQQGroup, game union id is empty.");
            // report
            d.a().a(mToken.getOpenId(), mToken.getAppId(),
                    "ANDROIDSDK.BINDGROUP.XX", "18", "18", "1");
            return;
        }
        url.append("&" + GAME_UNION_ID + "="
                + Base64.encodeToString(Util.getBytesUTF8(guilId), Base64.NO_WRAP));

        String guildName = params.getString(GAME_UNION_NAME);
        if (TextUtils.isEmpty(guildName)) {
            Toast.makeText(activity, "游戏公会名称为空", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->bindQQGroup, game union name is empty.");
            // report
            d.a().a(mToken.getOpenId(), mToken.getAppId(),
                    "ANDROIDSDK.BINDGROUP.XX", "18", "18", "1");
            return;
        }
        url.append("&" + GAME_UNION_NAME + "="
                + Base64.encodeToString(Util.getBytesUTF8(guildName), Base64.NO_WRAP));

        String zoneId = params.getString(GAME_ZONE_ID);
        if (TextUtils.isEmpty(zoneId)) {
            Toast.makeText(activity, "游戏区域ID为空", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->bindQQGroup, game zone id  is empty.");
            // report
            d.a().a(mToken.getOpenId(), mToken.getAppId(),
                    "ANDROIDSDK.BINDGROUP.XX", "18", "18", "1");
            return;
        }
        url.append("&" + GAME_ZONE_ID + "="
                + Base64.encodeToString(Util.getBytesUTF8(zoneId), Base64.NO_WRAP));

        String roleId = params.getString(GAME_ROLE_ID);
        if (TextUtils.isEmpty(roleId)) {
            Toast.makeText(activity, " 角色id为空", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->bindQQGroup, role id  is empty.");
            // report
            d.a().a(mToken.getOpenId(), mToken.getAppId(),
                    "ANDROIDSDK.BINDGROUP.XX", "18", "18", "1");
            return;
        }
        url.append("&" + GAME_ROLE_ID + "="
                + Base64.encodeToString(Util.getBytesUTF8(roleId), Base64.NO_WRAP));

        // The appid is only checked here; it enters the request through the signature, not as a
        // URL parameter of its own.
        String appid = mToken.getAppId();
        if (TextUtils.isEmpty(appid)) {
            Toast.makeText(activity, "appid为空", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->bindQQGroup, appid is empty.");
            // report
            d.a().a(mToken.getOpenId(), mToken.getAppId(),
                    "ANDROIDSDK.BINDGROUP.XX", "18", "18", "1");
            return;
        }

        String openid = mToken.getOpenId();
        if (TextUtils.isEmpty(openid)) {
            Toast.makeText(activity, "Openid为空，需要先登录。", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->bindQQGroup, openid is empty.");
            // report 上报openid为空
            d.a().a(mToken.getOpenId(), mToken.getAppId(),
                    "ANDROIDSDK.BINDGROUP.XX", "18", "18", "1");
            return;
        }
        url.append("&openid="
                + Base64.encodeToString(Util.getBytesUTF8(openid), Base64.NO_WRAP));

        // The app key comes from the caller's Bundle and is never placed in the URL; it is only
        // mixed into the signature source.
        String appkey = params.getString(GAME_APP_KEY);
        if (TextUtils.isEmpty(appkey)) {
            Toast.makeText(activity, "appkey为空", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->bindQQGroup, appkey is empty.");
            // report
            d.a().a(mToken.getOpenId(), mToken.getAppId(),
                    "ANDROIDSDK.BINDGROUP.XX", "18", "18", "1");
            return;
        }

        // Joins openid, appid, app key, guild id and zone id with underscores, for example openid
        // "o", appid "1", key "k", guild "g", zone "z" gives "o_1_k_g_z".
        StringBuffer signtSource = new StringBuffer();
        signtSource.append(openid).append("_").append(appid).append("_").append(appkey).append("_")
                .append(guilId).append("_").append(zoneId);
        // The value Util.encrypt returns is itself Base64-encoded before it is appended.
        String signature = Util.encrypt(signtSource.toString());

        url.append("&signature="
                + Base64.encodeToString(Util.getBytesUTF8(signature), Base64.NO_WRAP));
        // gameBindGroup always marks the request as coming from a game, unlike makeFriend, which
        // forwards the flag only on request.
        String prefEmpty = "true";
        url.append("&" + GAME_SDK_VERSION
                + "="
                + Base64.encodeToString(Util.getBytesUTF8(prefEmpty), Base64.NO_WRAP));

        Bundle customActivityParams = composeActivityParams();
        // 需要单独再对customActivityParams的参数进行编码
        for (String key : customActivityParams.keySet()) {
            customActivityParams.putString(key, Base64.encodeToString(
                    Util.getBytesUTF8(customActivityParams.getString(key)), Base64.NO_WRAP));
        }
        // 将Bundle转化成String拼接到url上
        url.append("&" + HttpUtils.encodeUrl(customActivityParams));
        f.a(TAG, "-->bindQQGroup, url: " + url.toString());

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url.toString()));

        // Same gate as makeFriend: a resolvable handler and a client version of at least 5.1.0 are
        // both needed, otherwise the download-tip dialog is shown.
        if (hasActivityForIntent(intent) && !Util.isQQVersionBelow(activity, "5.1.0")) {// 需要手Q 5.1.0及以上版本
            f.c(TAG, "-->bingQQGroup target activity found, qqver > 5.1.0");
            try {
                activity.startActivity(intent);
                // report 拉起成功
                d.a().a(mToken.getOpenId(), mToken.getAppId(), "2",
                        "111", "1", "0");
            } catch (Exception e) {
                f.b(TAG, "-->bind group, start activity exception.", e);
                // report 异常，则输出异常信息
                d.a().a(mToken.getOpenId(), mToken.getAppId(), "2",
                        "111", "1", "1");
                showQQVersionTipsPage(activity);
            }
        } else { // 引导下载
            f.d(TAG, "-->bind group, there is no activity, show download page.");
            // report 报异常，下载兜底页
            d.a().a(mToken.getOpenId(), mToken.getAppId(), "2",
                    "111", "1", "1");
            showQQVersionTipsPage(activity);
        }
        f.c(TAG, "-->bindQQGroup()  -- end");
    }

    /**
     * 游戏解除QQ群绑定
     */
    public void unBindGroup(Context context, Bundle params, IUiListener listener) {

        // Failed local checks only toast and return; the listener gets a callback only for the
        // network case or the server reply.
        if (params == null) {
            Toast.makeText(context, "外部传参Bundle为空", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->unBindGroup, params is empty.");
            return;
        }
        String guilId = params.getString(GAME_GUILD_ID);
        if (TextUtils.isEmpty(guilId)) {
            Toast.makeText(context, "游戏公会ID为空", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->unBindGroup, game union id is empty.");
            return;
        }

        String zoneId = params.getString(GAME_GUILD_ZONE_ID);
        if (TextUtils.isEmpty(zoneId)) {
            Toast.makeText(context, "游戏区域ID为空", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->unBindGroup, game zone id  is empty.");
            return;

        }

        String userId = params.getString(GAME_ROLE_ID);
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(context, "游戏角色ID为空", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->unBindGroup, role id  is empty.");
            return;

        }

        if (TextUtils.isEmpty(mToken.getOpenId())) {
            Toast.makeText(context, "Openid为空，需要先登录", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->unBindGroup, open id  is empty.");
            return;
        }
        // 判断网络是否正常
        if (!checkNetworkAvailable()) {
            if (listener != null) {
                listener.onComplete(unavailableNetworkJson());
            }
            return;
        }

        // These puts change the caller's own Bundle, so a Bundle reused later still carries platid
        // and appid.
        params.putString("platid", "2");
        params.putString("appid", mToken.getAppId());
        // The module and method names pick the server operation; only the method differs among the
        // three server calls.
        Bundle _params = new Bundle();
        _params.putString("module", "gc_bind_group_svr");
        _params.putString("method", "unbind_group_by_guild");
        String _encode = HttpUtils.constructParams(params, _params);
        // The signature covers the combined parameter string with a constant suffix and is sent
        // upper-cased, so the server must compare it in the same case.
        String signture = HttpUtils.encrypt(_encode + "YOUR_APP_Q_KEY");
        Bundle httpParams = new Bundle();
        httpParams.putString("openid", mToken.getOpenId());
        httpParams.putString("openkey", mToken.getAccessToken());
        httpParams.putString("appid", mToken.getAppId());
        // The full parameter string travels alongside the token fields, and its signature is sent
        // next to it.
        httpParams.putString("param", _encode);
        httpParams.putString("signature", signture.toUpperCase());
        f.a(TAG, "unBindGroup params: " + _encode);
        // The listener posts the flattened reply back to the main thread before calling the
        // caller's listener.
        BaseRequestListener UnBindGroupRequestListener = new UnBindGroupRequestListener(listener);
        // The request uses the global application context, not the passed context, so it does not
        // hold a reference to the caller.
        HttpUtils.requestAsync(mToken, Global.getContext(), GAME_BIND_JOIN_GROUP_CGI_URL,
                httpParams, "GET", UnBindGroupRequestListener);

        // report
        d.a().a(mToken.getOpenId(), mToken.getAppId(), "2",
                "111", "4", "0");
        f.c(TAG, "-->unBindGroup()  -- end");
    }

    /**
     * 游戏检查是否已经和Q群进行绑定
     */
    public void checkJoinGroup(Context context, Bundle params, IUiListener listener) {
        // Like unBindGroup, but role_id is not required and platid is not added.
        if (params == null) {
            Toast.makeText(context, "外部传参Bundle为空", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->checkJoinGroup, params is empty.");
            return;
        }
        String guilId = params.getString(GAME_GUILD_ID);
        if (TextUtils.isEmpty(guilId)) {
            Toast.makeText(context, "公会id为空", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->checkJoinGroup,  guild id is empty.");
            return;
        }

        String zoneId = params.getString(GAME_GUILD_ZONE_ID);
        if (TextUtils.isEmpty(zoneId)) {
            Toast.makeText(context, "公会区域id 为空", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->checkJoinGroup,  gruild zone id is empty.");
            return;
        }

        // Without an openid the request cannot be signed for a user, so the caller is told to log
        // in first.
        if (TextUtils.isEmpty(mToken.getOpenId())) {
            Toast.makeText(context, "Openid为空，需要先登录", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->checkBindGroup, open id  is empty.");
            return;
        }
        // 判断网络是否正常
        if (!checkNetworkAvailable()) {
            if (listener != null) {
                listener.onComplete(unavailableNetworkJson());
            }
            return;
        }

        // Only appid is added to the caller's Bundle here.
        params.putString("appid", mToken.getAppId());
        Bundle _params = new Bundle();
        _params.putString("module", "gc_bind_group_svr");
        // The reply of this method carries the relation value that CheckJoinGroupRequestListener
        // pulls out.
        _params.putString("method", "get_group_relation_by_union");
        String _encode = HttpUtils.constructParams(params, _params);
        String signture = HttpUtils.encrypt(_encode + "YOUR_APP_Q_KEY");
        Bundle httpParams = new Bundle();
        httpParams.putString("openid", mToken.getOpenId());
        httpParams.putString("openkey", mToken.getAccessToken());
        httpParams.putString("appid", mToken.getAppId());
        httpParams.putString("param", _encode);
        httpParams.putString("signature", signture.toUpperCase());
        f.a(TAG, "checkJoinGroup params: " + _encode);
        // The variable name is reused from unBindGroup, but the object is a
        // CheckJoinGroupRequestListener, which also reports relation.
        BaseRequestListener UnBindGroupRequestListener = new CheckJoinGroupRequestListener(
                listener);
        HttpUtils.requestAsync(mToken, Global.getContext(), GAME_BIND_JOIN_GROUP_CGI_URL,
                httpParams, "GET", UnBindGroupRequestListener);
        f.c(TAG, "-->checkJoinGroup()  -- end");

    }

    /**
     * Looks up which group is bound to a guild and zone; gameJoinQQGroup relies on it, and the
     * result reaches the listener as a flat object with retCode, retMsg, gc, group_name and
     * group_key.
     */
    public void checkBindGroup(Context context, Bundle params, IUiListener listener) {
        if (params == null) {
            Toast.makeText(context, "外部传参Bundle为空", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->queryGCbyGuildID, params is empty.");
            return;

        }
        String guilId = params.getString(GAME_GUILD_ID);
        if (TextUtils.isEmpty(guilId)) {
            Toast.makeText(context, "游戏公会ID为空", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->queryGCbyGuildID, game union id is empty.");
            return;
        }

        String zoneId = params.getString(GAME_GUILD_ZONE_ID);
        if (TextUtils.isEmpty(zoneId)) {
            Toast.makeText(context, "游戏区域ID为空", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->unBindGroup, game zone id  is empty.");
            return;

        }

        // role_id is required here, even though the lookup sends it only inside the signed
        // parameter string.
        String userId = params.getString(GAME_ROLE_ID);
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(context, "游戏角色ID为空", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->queryGCbyGuildID, role id  is empty.");
            return;
        }

        if (TextUtils.isEmpty(mToken.getOpenId())) {
            Toast.makeText(context, "Openid为空，需要先登录", Toast.LENGTH_SHORT).show();
            f.e(TAG, "-->checkBindGroup, open id  is empty.");
            return;
        }
        // 判断网络是否正常
        if (!checkNetworkAvailable()) {
            if (listener != null) {
                listener.onComplete(unavailableNetworkJson());
            }
            return;
        }

        // Adds appid to the caller's Bundle, which gameJoinQQGroup passes straight through.
        params.putString("appid", mToken.getAppId());
        Bundle _params = new Bundle();
        _params.putString("module", "gc_bind_group_svr");
        // query_bind_info is the operation whose reply holds the group code, name and key.
        _params.putString("method", "query_bind_info");
        String _encode = HttpUtils.constructParams(params, _params);
        String signture = HttpUtils.encrypt(_encode + "YOUR_APP_Q_KEY");
        Bundle httpParams = new Bundle();
        httpParams.putString("openid", mToken.getOpenId());
        httpParams.putString("openkey", mToken.getAccessToken());
        httpParams.putString("appid", mToken.getAppId());
        httpParams.putString("param", _encode);
        httpParams.putString("signature", signture.toUpperCase());
        f.a(TAG, "queryGCbyGuildID params: " + _encode);
        // CheckBindGroupListener flattens the nested reply before the caller sees it.
        BaseRequestListener UnBindGroupRequestListener = new CheckBindGroupListener(listener);
        HttpUtils.requestAsync(mToken, Global.getContext(), GAME_BIND_JOIN_GROUP_CGI_URL,
                httpParams, "GET", UnBindGroupRequestListener);

        // report
        d.a().a(mToken.getOpenId(), mToken.getAppId(), "2",
                "111", "2", "0");
        f.c(TAG, "-->queryGCbyGuildID()  -- end");
    }

    /**
     * Turns the nested unbind reply into a two-field object and delivers it to the caller's
     * listener on the main thread.
     */
    private class UnBindGroupRequestListener extends BaseRequestListener {

        private IUiListener lis;
        private final Handler mHandler;

        public UnBindGroupRequestListener(IUiListener lis) {
            this.lis = lis;
            // The handler is bound to the main looper, so onComplete may run on any thread while
            // the caller's listener still runs on the UI thread.
            mHandler = new Handler(Global.getContext().getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // Only message code 0 is handled, and onComplete is the only sender shown.
                        case 0:
                            // A null caller listener is allowed; the reply is then dropped.
                            if (UnBindGroupRequestListener.this.lis != null) {
                                UnBindGroupRequestListener.this.lis.onComplete(msg.obj);
                            }
                            break;
                    }
                }
            };
        }

        @Override
        public void onComplete(final JSONObject jsonData) {
            // Defaults of -1 and null mark fields that could not be parsed.
            int eCode = -1;
            int loginCost = -1;
            int timeCost = -1;
            int retCode = -1;
            String moduleName = null;
            String methodName = null;
            String retMsg = null;
            JSONObject jsonObj = null;
            JSONObject retBody = null;
            try {
                // Parsing stops at the first missing or mistyped field, so later values keep their
                // defaults; a reply lacking data.key still produces retCode -1.
                eCode = jsonData.getInt("ecode");
                loginCost = jsonData.getInt("login_cost");
                timeCost = jsonData.getInt("time_cost");
                jsonObj = jsonData.getJSONObject("data");
                // The cast assumes the key entry is an object; the result fields live under
                // data.key.
                JSONObject keyMap = (JSONObject) jsonObj.get("key");
                moduleName = keyMap.getString("module");
                methodName = keyMap.getString("method");
                retMsg = keyMap.getString("retMsg");
                retCode = keyMap.getInt("retCode");
                retBody = keyMap.getJSONObject("retBody");
            } catch (JSONException e) {
                f.b(TAG, "CheckBindGroupRequestListener  decode exception = + " + e.toString());
            }

            f.b(
                    TAG,
                    "CheckBindGroupRequestListener onComplete eCode = " + eCode + " login cost = "
                            + loginCost + " time Cost= " + timeCost + " jsonData = "
                            + (jsonObj == null ? "null" : jsonObj.toString()) + " module name = "
                            + moduleName + " method name = " + methodName + " ret msg = " + retMsg
                            + " retCode = " + retCode + " retBody = "
                            + (retBody == null ? "null" : retBody.toString()));
            // Only retCode and retMsg reach the caller; a null retMsg is dropped by put, leaving
            // that key out.
            JSONObject json = new JSONObject();
            try {
                json.put("retCode", retCode);
                json.put("retMsg", retMsg);
            } catch (Exception e) {
                f.b(TAG,
                        "CheckBindGroupRequestListener encode exception = + " + e.toString()
                );
            }

            // The result goes through the main-looper handler rather than calling lis directly
            // here.
            Message msg = mHandler.obtainMessage();
            msg.obj = json;
            msg.what = 0;
            mHandler.sendMessage(msg);
        }

        @Override
        protected void handleException(Exception e) {
            if (lis != null) {
                lis.onError(new UiError(100, e.getMessage(), null));
            }
        }

    }

    /**
     * Same flow as the unbind listener, plus a relation value read from retBody.data.
     */
    private class CheckJoinGroupRequestListener extends BaseRequestListener {

        private IUiListener lis;
        private final Handler mHandler;

        public CheckJoinGroupRequestListener(IUiListener lis) {
            this.lis = lis;
            mHandler = new Handler(Global.getContext().getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            if (CheckJoinGroupRequestListener.this.lis != null) {
                                CheckJoinGroupRequestListener.this.lis.onComplete(msg.obj);
                            }

                            break;
                    }
                }
            };
        }

        @Override
        public void onComplete(final JSONObject jsonData) {
            int eCode = -1;
            int loginCost = -1;
            int timeCost = -1;
            int retCode = -1;
            // relation defaults to 0, so a failed parse reports relation 0 together with retCode
            // -1 or whatever code was already read.
            int relation = 0;
            String moduleName = null;
            String methodName = null;
            String retMsg = null;
            JSONObject jsonObj = null;
            JSONObject retBody = null;
            try {
                eCode = jsonData.getInt("ecode");
                loginCost = jsonData.getInt("login_cost");
                timeCost = jsonData.getInt("time_cost");
                jsonObj = jsonData.getJSONObject("data");
                JSONObject keyMap = (JSONObject) jsonObj.get("key");
                moduleName = keyMap.getString("module");
                methodName = keyMap.getString("method");
                retMsg = keyMap.getString("retMsg");
                retCode = keyMap.getInt("retCode");
                retBody = keyMap.getJSONObject("retBody");
                // Read last, so a reply without retBody.data still yields its retCode and retMsg.
                relation = ((JSONObject) retBody.get("data")).getInt("relation");
            } catch (JSONException e) {
                f.b(TAG, "CheckBindGroupRequestListener  decode exception = + " + e.toString());
            }

            f.b(
                    TAG,
                    "CheckBindGroupRequestListener onComplete eCode = " + eCode + " login cost = "
                            + loginCost + " time Cost= " + timeCost + " jsonData = "
                            + (jsonObj == null ? "null" : jsonObj.toString()) + " module name = "
                            + moduleName + " method name = " + methodName + " ret msg = " + retMsg
                            + " retCode = " + retCode + " retBody = "
                            + (retBody == null ? "null" : retBody.toString()) + " relation = "
                            + relation);
            JSONObject json = new JSONObject();
            try {
                json.put("retCode", retCode);
                json.put("retMsg", retMsg);
                // The caller gets retCode, retMsg and relation in one flat object.
                json.put("relation", relation);
            } catch (Exception e) {
                f.b(TAG,
                        "CheckBindGroupRequestListener encode exception = + " + e.toString()
                );
            }

            Message msg = mHandler.obtainMessage();
            msg.obj = json;
            msg.what = 0;
            mHandler.sendMessage(msg);
        }

        @Override
        protected void handleException(Exception e) {
            if (lis != null) {
                lis.onError(new UiError(100, e.getMessage(), null));
            }
        }
    }

    /**
     * Flattens the bind-lookup reply into retCode, retMsg, gc, group_name and group_key for the
     * caller, delivered on the main thread.
     */
    private class CheckBindGroupListener extends BaseRequestListener {

        private IUiListener lis;
        private final Handler mHandler;

        public CheckBindGroupListener(IUiListener lis) {
            this.lis = lis;
            mHandler = new Handler(Global.getContext().getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            // The join flow in gameJoinQQGroup receives the flattened object here.
                            CheckBindGroupListener.this.lis.onComplete(msg.obj);

                            break;
                    }
                }
            };
        }

        @Override
        public void onComplete(final JSONObject jsonData) {
            int eCode = -1;
            int loginCost = -1;
            int timeCost = -1;
            int retCode = -1;
            String gc = null;
            String groupName = null;
            String moduleName = null;
            String methodName = null;
            String retMsg = null;
            JSONObject jsonObj = null;
            JSONObject retBody = null;
            // group_key stays null when absent, and gameJoinQQGroup then skips the launch.
            String groupKey = null;
            try {
                eCode = jsonData.getInt("ecode");
                loginCost = jsonData.getInt("login_cost");
                timeCost = jsonData.getInt("time_cost");
                jsonObj = jsonData.getJSONObject("data");
                JSONObject keyMap = (JSONObject) jsonObj.get("key");
                moduleName = keyMap.getString("module");
                methodName = keyMap.getString("method");
                retMsg = keyMap.getString("retMsg");
                retCode = keyMap.getInt("retCode");
                retBody = keyMap.getJSONObject("retBody");
                // The three group fields come from retBody.data and are read in order, so a
                // missing gc leaves the name and key unread too.
                gc = (String) retBody.getJSONObject("data").get("gc");
                groupName = (String) retBody.getJSONObject("data").get("group_name");
                groupKey = (String) retBody.getJSONObject("data").get("group_key");
            } catch (JSONException e) {
                f.b(TAG, "CheckBindGroupRequestListener  decode exception = + " + e.toString());
            }

            f.b(
                    TAG,
                    "CheckBindGroupRequestListener onComplete eCode = " + eCode + " login cost = "
                            + loginCost + " time Cost= " + timeCost + " jsonData = "
                            + (jsonObj == null ? "null" : jsonObj.toString()) + " module name = "
                            + moduleName + " method name = " + methodName + " ret msg = " + retMsg
                            + " retCode = " + retCode + " retBody = "
                            + (retBody == null ? "null" : retBody.toString()) + " group code = "
                            + gc + " group name = " + groupName + " group key = " + groupKey);
            JSONObject json = new JSONObject();
            try {
                json.put("retCode", retCode);
                json.put("retMsg", retMsg);
                // Null group fields are dropped by put, so the reader must cope with absent keys.
                json.put(GAME_GROUP_CODE, gc);
                json.put("group_name", groupName);
                json.put("group_key", groupKey);
            } catch (Exception e) {
                f.b(TAG,
                        "CheckBindGroupRequestListener encode exception = + " + e.toString()
                );
            }

            Message msg = mHandler.obtainMessage();
            msg.obj = json;
            msg.what = 0;
            mHandler.sendMessage(msg);
        }

        @Override
        protected void handleException(Exception e) {
            // Unlike the success path, this checks for a null listener before reporting code 100.
            if (lis != null) {
                lis.onError(new UiError(100, e.getMessage(), null));
            }
        }
    }

    /**
     * Needs emoj_id and app_key; failed checks report code -5 through onError right away, without
     * any request.
     */
    public void addEmoj(Activity activity, Bundle params, IUiListener listener) {
        String itemID = params.getString(EMOJ_ID);
        if (TextUtils.isEmpty(itemID)) {
            listener.onError(new UiError(-5, "no card id", ""));
            return;
        }
        String appKey = params.getString(GAME_APP_KEY);
        if (TextUtils.isEmpty(appKey)) {
            listener.onError(new UiError(-5, "no app key", ""));
            return;
        }

        // A TreeMap keeps keys sorted, which fixes the order used both for the signature string
        // and for the URL.
        TreeMap<String, String> treeMap = new TreeMap<String, String>();
        treeMap.put("item_id", params.getString(EMOJ_ID));
        treeMap.put("cmd", "qc_add_emoji");

        // individualRequest still checks the token's appid before buildUrl adds the shared fields.
        individualRequest(activity, params.getString(GAME_APP_KEY), treeMap, listener);
    }

    /**
     * Needs card_id, style_id and app_key, each checked in that order with a -5 error on the first
     * missing one.
     */
    public void setSummaryCard(Activity activity, Bundle params, IUiListener listener) {
        String cardId = params.getString(CARD_ID);
        if (TextUtils.isEmpty(cardId)) {
            listener.onError(new UiError(-5, "no card id", ""));
            return;
        }
        String styleId = params.getString(STYLE_ID);
        if (TextUtils.isEmpty(styleId)) {
            listener.onError(new UiError(-5, "no style id", ""));
            return;
        }
        String appKey = params.getString(GAME_APP_KEY);
        if (TextUtils.isEmpty(appKey)) {
            listener.onError(new UiError(-5, "no app key", ""));
            return;
        }

        // cmd names the server command; the other entries are its arguments.
        TreeMap<String, String> treeMap = new TreeMap<String, String>();
        treeMap.put("card_id", params.getString(CARD_ID));
        treeMap.put("style_id", params.getString(STYLE_ID));
        treeMap.put("cmd", "qc_set_summary_card");
        individualRequest(activity, params.getString(GAME_APP_KEY), treeMap, listener);
    }

    /**
     * Checks params, fopenids, game_tag, the token appid, imageUrl, targetUrl and app_key in that
     * order, each failing with code -5 and its own message.
     */
    public void publicAccount(Activity activity, Bundle params, IUiListener listener) {
        if(params == null) {
            listener.onError(new UiError(-5, "invalid params.", "no param."));
            return;
        }
        String openids = params.getString(GAME_FRIEND_INFO);
        if (TextUtils.isEmpty(openids)) {
            listener.onError(new UiError(-5, "No friend info", "no friend info"));
            return;
        }

        String tag = params.getString(GAME_TAG);
        if(TextUtils.isEmpty(tag)) {
            listener.onError(new UiError(-5, "No tag.", "no tag."));
            return;
        }
        String appid = mToken.getAppId();
        if (TextUtils.isEmpty(appid)) {
            listener.onError(new UiError(-5, "No appid", "no app id"));
            return;
        }
        String imageUri = params.getString(GAME_IMAGE_URI);
        if(TextUtils.isEmpty(imageUri)) {
            listener.onError(new UiError(-5, "No image uri.", "no image uri"));
            return;
        }
        String targetUri = params.getString(GAME_TARGET_URI);
        if(TextUtils.isEmpty(targetUri)) {
            listener.onError(new UiError(-5, "No target uri", "no target uri."));
            return;
        }
        String appKey = params.getString(GAME_APP_KEY);
        if (TextUtils.isEmpty(appKey)) {
            listener.onError(new UiError(-5, "no app key", ""));
            return;
        }

        // fopenids, imageUrl and targetUrl are the only values genUrl URL-encodes, since they may
        // hold reserved characters.
        TreeMap<String, String> treeMap = new TreeMap<String, String>();
        treeMap.put("game_tag", tag);
        treeMap.put(GAME_FRIEND_INFO, openids);
        treeMap.put(GAME_IMAGE_URI, imageUri);
        treeMap.put(GAME_TARGET_URI, targetUri);
        treeMap.put("cmd", "send_share_for_inner");
        individualRequest(activity, params.getString(GAME_APP_KEY), treeMap, listener);
    }

    private void individualRequest(Activity acticity, String appKey,
                                   TreeMap<String, String> treeMap, IUiListener listener) {
        // Without an appid the oauth_consumer_key and signature would be meaningless, so the
        // request stops with -5.
        if (TextUtils.isEmpty(mToken.getAppId())) {
            listener.onError(new UiError(-5, "没有appid", "没有appid"));
            return;
        }

        // The whole query sits in the URL, which is why the request below passes null parameters.
        String url = buildUrl(appKey, treeMap);
        HttpUtils.requestAsync(mToken, Global.getContext(), url, null, "GET",
                new IndividualListener(listener));
    }

    /**
     * Completes the caller's map in place with the token fields and platform 2, then signs it and
     * renders the final URL.
     */
    private String buildUrl(String appKey, TreeMap<String, String> treeMap) {
        treeMap.put("access_token", mToken.getAccessToken());
        treeMap.put("oauth_consumer_key", mToken.getAppId());
        treeMap.put("openid", mToken.getOpenId());
        treeMap.put("platform", "2");
        // The signature is computed before "sign" itself is inserted, so it covers every other
        // entry but not itself.
        String sign = sign(appKey, treeMap);
        treeMap.put("sign", sign);
        String url = genUrl(treeMap);
        return url;
    }

    /**
     * 生成URL，仅对fopenids、imageUrl和targetUrl的值进行encode
     */
    private String genUrl(TreeMap<String, String> params) {
        // Each key appears once, in ascending order from the TreeMap.
        StringBuilder url = new StringBuilder(GAME_INDIVIDUAL_CGI_URL);

        for (String key : params.keySet()) {
            // Only these three values are URL-encoded; all others, including access_token and
            // sign, are appended as they are.
            if (key.equals("fopenids") || key.equals(GAME_IMAGE_URI) || key.equals(GAME_TARGET_URI)) {
                url.append(key);
                url.append("=");
                // The one-argument URLEncoder.encode uses the platform default charset, which on
                // Android is UTF-8.
                url.append(URLEncoder.encode(params.get(key)));
                url.append("&");
            } else {
                url.append(key);
                url.append("=");
                url.append(params.get(key));
                url.append("&");
            }
        }
        // Removes the trailing '&'; for example {cmd=x, openid=o} gives "...?cmd=x&openid=o", and
        // buildUrl always adds entries, so the map is never empty here.
        url.replace(url.length() - 1, url.length(), "");
        return url.toString();
    }

    /**
     * 生成签名
     */
    private String sign(String key, TreeMap<String, String> params) {
        // An empty or null map yields an empty signature; buildUrl always adds four entries first,
        // so it never hits this case.
        if (params == null || params.size() == 0) {
            return "";
        }
        // Builds "$key$value" pairs in sorted order, for example {a=1, b=2} gives "$a$1$b$2" after
        // the trailing '$' is trimmed.
        StringBuilder s = new StringBuilder("$");
        for (String k : params.keySet()) {
            s.append(k);
            s.append("$");
            s.append(params.get(k));
            s.append("$");
        }
        s.replace(s.length() - 1, s.length(), "");
        // The app key wraps the string on both sides, for example "K$a$1$b$2K" for key K, and the
        // encrypted result is lower-cased.
        String s2 = key + s.toString() + key;
        return Util.encrypt(s2).toLowerCase();
    }


    /**
     * Checks a two-level return code and delivers either the full response or a UiError to the
     * caller on the main thread.
     */
    class IndividualListener extends BaseRequestListener {

        IUiListener uiListener;
        /**
         * Bound to the main looper so both result and error reach the caller's listener on the UI
         * thread.
         */
        private Handler H = new Handler(Looper.getMainLooper());

        IndividualListener(IUiListener uiListener) {
            this.uiListener = uiListener;
        }

        @Override
        public void onComplete(JSONObject response) {

            try {
                // A non-zero top-level ret is a failure with its msg, and the inner data is not
                // examined.
                int ret = response.getInt("ret");
                if (ret != 0) {
                    notifyError(new UiError(ret, response.getString("msg"), ""));
                } else {
                    JSONObject data = response.getJSONObject("data");
                    // The inner code may be named ret or retcode; optInt's -1 default means a
                    // missing ret falls back to retcode, and a real ret of -1 also falls back.
                    int retcode = data.optInt("ret", -1);
                    if (retcode == -1) {
                        retcode = data.optInt("retcode", -1);
                    }
                    // For example {"ret":0,"data":{"retcode":0}} reads inner ret as -1, falls back
                    // to retcode 0 and succeeds.
                    if (retcode != 0) {
                        notifyError(new UiError(retcode, data.getString("msg"), ""));
                    } else {
                        // On success the caller gets the whole top-level response, not just data.
                        notifyResult(response);
                    }
                }

            } catch (Exception e) {
                // Any parse failure, such as a missing data or msg field, becomes error 10001 with
                // the exception message.
                notifyError(new UiError(10001, e.getMessage(), ""));
            }
        }

        @Override
        protected void handleException(Exception e) {
            // Transport failures use the same 10001 code as parse failures, so callers cannot tell
            // them apart by code.
            notifyError(new UiError(10001, e.getMessage(), ""));

        }

        private void notifyResult(final JSONObject result) {
            // The listener is copied to a final local for the posted Runnable; a null listener
            // makes the post a no-op.
            final IUiListener l = uiListener;
            H.post(new Runnable() {

                @Override
                public void run() {
                    if (l != null) {
                        l.onComplete(result);
                    }
                }
            });

        }

        private void notifyError(final UiError e) {
            // Errors are posted the same way as results, so the caller always hears back on the
            // main thread.
            final IUiListener l = uiListener;
            H.post(new Runnable() {

                @Override
                public void run() {
                    if (l != null) {
                        l.onError(e);
                    }
                }
            });

        }

    }

}
