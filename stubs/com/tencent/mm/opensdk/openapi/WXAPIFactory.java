// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk), not the WeChat app: the app is "installed"
// when the device has the package com.tencent.mm, and it answers a request the way WeChat does, by
// starting <app package>.wxapi.WXEntryActivity (sign-in) or .WXPayEntryActivity (pay) with the answer
// in the intent, which handleIntent reads back. A sign-in answers a code derived from the app id and
// state, which WeChat's token service (stubs/wechatapi) redeems once; a payment answers unpaid (user
// cancel) unless a test sets another result.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class WXAPIFactory {
    static final String WECHAT_PACKAGE = "com.tencent.mm";
    /** The lowest WeChat API level that supports the sign-in request. */
    static final int SUPPORTED_API = 0x21020001;
    private static final String EXTRA_TYPE = "_wxapi_command_type";

    private static int payResult = BaseResp.ErrCode.ERR_USER_CANCEL;
    /** The sign-in codes the app answered that WeChat's service has not redeemed: code to {app id, scope}. */
    private static final Map<String, String[]> issuedCodes = new HashMap<>();

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context.getApplicationContext() != null ? context.getApplicationContext() : context, appId);
    }

    /** WeChat's service takes a code the app answered, once: its {app id, scope}, or null. */
    public static synchronized String[] redeemCode(String code) {
        return issuedCodes.remove(code);
    }

    /** For tests only: the errCode the stand-in WeChat app answers to the next payments. */
    public static void setPayResult(int errCode) {
        payResult = errCode;
    }

    private static final class Api implements IWXAPI {
        private final Context context;
        private String appId;
        private boolean registered;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            if (appId == null || appId.isEmpty() || !isWXAppInstalled()) {
                return false;
            }
            this.appId = appId;
            registered = true;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return installedWeChat() != null;
        }

        @Override
        public int getWXAppSupportAPI() {
            PackageInfo info = installedWeChat();
            return info == null ? 0 : (int) info.getLongVersionCode();
        }

        @Override
        public boolean isWXAppSupportAPI() {
            return getWXAppSupportAPI() >= SUPPORTED_API;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!registered || req == null || !req.checkArgs() || !isWXAppSupportAPI()) {
                return false;
            }
            Intent answer = new Intent().putExtra(EXTRA_TYPE, req.getType())
                    .putExtra("_wxapi_baseresp_transaction", req.transaction)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (req instanceof SendAuth.Req) {
                SendAuth.Req auth = (SendAuth.Req) req;
                String code = derive(appId + "|" + auth.scope + "|" + auth.state);
                synchronized (WXAPIFactory.class) {
                    issuedCodes.put(code, new String[] { appId, auth.scope });
                }
                answer.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXEntryActivity")
                        .putExtra("_wxapi_baseresp_errcode", BaseResp.ErrCode.ERR_OK)
                        .putExtra("_wxapi_sendauth_resp_token", code)
                        .putExtra("_wxapi_sendauth_resp_state", auth.state);
            } else if (req instanceof PayReq) {
                PayReq pay = (PayReq) req;
                answer.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity")
                        .putExtra("_wxapi_baseresp_errcode", payResult)
                        .putExtra("_wxapi_payresp_prepayid", pay.prepayId)
                        .putExtra("_wxapi_payresp_extdata", pay.extData);
            } else {
                return false;
            }
            context.startActivity(answer);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null || !intent.hasExtra(EXTRA_TYPE)) {
                return false;
            }
            BaseResp resp;
            int type = intent.getIntExtra(EXTRA_TYPE, 0);
            if (type == SendAuth.TYPE) {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = intent.getStringExtra("_wxapi_sendauth_resp_token");
                auth.state = intent.getStringExtra("_wxapi_sendauth_resp_state");
                resp = auth;
            } else if (type == PayReq.TYPE) {
                PayResp pay = new PayResp();
                pay.prepayId = intent.getStringExtra("_wxapi_payresp_prepayid");
                pay.extData = intent.getStringExtra("_wxapi_payresp_extdata");
                resp = pay;
            } else {
                return false;
            }
            resp.errCode = intent.getIntExtra("_wxapi_baseresp_errcode", BaseResp.ErrCode.ERR_COMM);
            resp.errStr = resp.errCode == BaseResp.ErrCode.ERR_OK ? null : "errCode " + resp.errCode;
            resp.transaction = intent.getStringExtra("_wxapi_baseresp_transaction");
            handler.onResp(resp);
            return true;
        }

        private PackageInfo installedWeChat() {
            try {
                return context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
    }

    private static String derive(String input) {
        return UUID.nameUUIDFromBytes(input.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
