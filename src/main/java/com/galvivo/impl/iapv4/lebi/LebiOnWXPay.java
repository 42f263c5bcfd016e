/*
 * Runs a WeChat Pay purchase and reports its result. purchaseLebiOnWechat reads the order fields
 * from a URI and keeps the listener, order id and svc value in static fields. It then builds and
 * signs a PayReq and sends it through one shared IWXAPI. WeChat's reply reaches
 * WXPayEntryActivity, which passes the intent to onActivityCreated or onActivityNewIntent. There
 * handleIntent dispatches to mIWXAPIPayHandler, which turns the errCode into a success, cancel or
 * fail callback with a JSON payload and then clears the static order state. Because that state is
 * static, starting a second purchase overwrites the listener and order id of one still pending.
 */
package com.galvivo.impl.iapv4.lebi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galvivo.Configuration;
import com.galvivo.base.LoggerImpl;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.iap.wechat.WXPayConstants;
import com.galvivo.impl.iap.wechat.WXPayUtil;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LebiOnWXPay {

    /**
     * When a lebi paymentMethodFlow is called, after success or cancel, the paymentMethodFlow result including
     * success, cancel or fail will be callback.
     */
    public interface OnWXPayListener {

        void onPurchaseSuccess(JSONObject data);

        void onPurchaseCancel(JSONObject data);

        void onPurchaseFail(JSONObject data);

    }

    /**
     * Created on the first getIWXAPI call and reused by every later call for as long as the class
     * stays loaded.
     */
    private static IWXAPI mIWXAPI;
    /**
     * Pending-purchase state: set by purchaseLebiOnWechat, copied into every callback payload, and
     * cleared by resetOrder.
     */
    private static OnWXPayListener mOnWXPayListener;
    private static String mOrderId;
    private static String mSvc;

    /**
     * After this runs, a late response finds no listener, so no callback fires, and any payload
     * would carry null orderId and isSvc.
     */
    private static void resetOrder() {
        mOnWXPayListener = null;
        mOrderId = null;
        mSvc = null;
    }

    /**
     * Passing null makes a first-time creation fall back to Configuration.getContext() and the
     * configured app id.
     */
    public static void onActivityNewIntent(Intent intent) {
        LoggerImpl.iB("WeChat", "WeChatImpl : onActivityNewIntent");
        IWXAPI api = getIWXAPI(null);
        boolean isSucceed = api.handleIntent(intent, mIWXAPIPayHandler);
        LoggerImpl.iB("WeChat", "mIWXAPI.handleIntent : " + isSucceed);
    }

    /**
     * Handles the intent that launched the activity, which is how the pay result arrives when the
     * entry activity is newly created.
     */
    public static void onActivityCreated(Activity activity) {
        LoggerImpl.iB("WeChat", "WeChatImpl : onActivityCreated");
        IWXAPI api = getIWXAPI(activity);
        Intent intent = activity.getIntent();
        boolean isSucceed = api.handleIntent(intent, mIWXAPIPayHandler);
        LoggerImpl.iB("WeChat", "mIWXAPI.handleIntent : " + isSucceed);
    }

    /**
     * A call back function to paymentMethodFlow failed.
     * 실패는 errCode "-1" 로 전달한다.
     *
     * @param listener
     */
    static void callOnPurchaseFailBack(final OnWXPayListener listener) {
        // The order state is reset after this block even when there is no listener, so a failure
        // always ends the pending purchase.
        if (listener != null) {
            JSONObject data = new JSONObject();
            try {
                // The fail payload carries errCode as the string "-1", while the cancel and
                // success payloads carry WeChat's integer code.
                data.put("errCode", "-1");
                data.put("appId", ConfigurationImpl.getInstance().getWechatAppId());
                data.put("orderId", mOrderId);
                data.put("isSvc", mSvc);
            } catch (JSONException e) {
                e.printStackTrace();
                data = null;
            }
            // The listener gets null if filling the JSON threw.
            listener.onPurchaseFail(data);
        }
        resetOrder();
    }

    /**
     * Receives the responses that handleIntent decodes from the entry activity's intents.
     */
    private static IWXAPIEventHandler mIWXAPIPayHandler = new IWXAPIEventHandler() {

        /**
         * 이벤트 요청 함수
         * @param req
         */
        @Override
        public void onReq(BaseReq req) {
            LoggerImpl.iB("WeChat", "mIXAPIPayHandler : onReq!!!!!!!");
        }

        /**
         * 이벤트 응답 함수
         * @param resp
         */
        @Override
        public void onResp(BaseResp resp) {
            LoggerImpl.iB("WeChat", "mIXAPIPayHandler : onResp!!!!!!!");
            // Any response that is not a pay response is reported as a purchase failure.
            if (resp instanceof PayResp) {
                PayResp payResp = (PayResp) resp;
                LoggerImpl.iB("WeChat", ":: errCode : " + resp.errCode);
                LoggerImpl.iB("WeChat", ":: errStr : " + resp.errStr);
                LoggerImpl.iB("WeChat", ":: transaction : " + resp.transaction);
                LoggerImpl.iB("WeChat", ":: openId : " + resp.openId);

                JSONObject data = null;

                // For example, errCode 0 leads to onPurchaseSuccess and -2 leads to
                // onPurchaseCancel. Any other value, such as -1, leads to onPurchaseFail with
                // errCode "-1", so the real code reaches only the log.
                switch (payResp.errCode) {
                    case -2:
                        //사용자가 페이를 취소함.
                        data = new JSONObject();
                        try {
                            data.put("errCode", resp.errCode);
                            data.put("errStr", resp.errStr);
                            data.put("transcation", resp.transaction);
                            data.put("openId", resp.openId);
                            data.put("appId", ConfigurationImpl.getInstance().getWechatAppId());
                            data.put("orderId", mOrderId);
                            data.put("isSvc", mSvc);
                        } catch (Exception e) {
                            LoggerImpl.iB("WeChat", ":: generating jsonData exception : ");
                            e.printStackTrace();
                            data = null;
                        }

                        // The state is reset whether or not a listener was registered.
                        if (mOnWXPayListener != null)
                            mOnWXPayListener.onPurchaseCancel(data);
                        resetOrder();
                        break;
                    case 0:
                        //결제 성공.
                        data = new JSONObject();
                        try {
                            data.put("errCode", resp.errCode);
                            data.put("errStr", resp.errStr);
                            data.put("transcation", resp.transaction);
                            data.put("openId", resp.openId);
                            data.put("appId", ConfigurationImpl.getInstance().getWechatAppId());
                            data.put("orderId", mOrderId);
                            data.put("isSvc", mSvc);
                        } catch (Exception e) {
                            LoggerImpl.iB("WeChat", ":: generating jsonData exception : ");
                            e.printStackTrace();
                            data = null;
                        }

                        if (mOnWXPayListener != null)
                            mOnWXPayListener.onPurchaseSuccess(data);
                        resetOrder();
                        break;
                    default:
                        // 기타 에러.
                        callOnPurchaseFailBack(mOnWXPayListener);
                        break;
                }
            } else {
                callOnPurchaseFailBack(mOnWXPayListener);
            }
        }

    };

    /**
     * A null appId makes registerApp use Configuration.getWechatAppId().
     */
    public static IWXAPI getIWXAPI(Activity activity){
        return getIWXAPI(activity, null);
    }

    /**
     * IWXAPI 를 한 번만 생성하고 등록한다.
     */
    public static IWXAPI getIWXAPI(Context context, String appId){
        // Only the first call creates and registers the API; later calls ignore their context and
        // appId and return that same instance.
        if(mIWXAPI == null){
            mIWXAPI = WXAPIFactory.createWXAPI((context==null) ? Configuration.getContext() : context, appId);
            mIWXAPI.registerApp((appId==null) ? Configuration.getWechatAppId() : appId);
        }
        return mIWXAPI;
    }

    /**
     * WeChat 설치 여부 체크
     */
    public static boolean isWechatAppInstalled(Context context) {
        IWXAPI api = getIWXAPI(context, Configuration.getWechatAppId());
        return api.isWXAppInstalled();
    }

    /**
     * Runs the whole send step. Every early exit reports through callOnPurchaseFailBack, and a
     * successful send reports later through mIWXAPIPayHandler.
     */
    public static void purchaseLebiOnWechat(Activity activity, Uri uri, OnWXPayListener purchaseListener) {

        // Stored before any check so that every failure path below can reach the caller.
        mOnWXPayListener = purchaseListener;

        String partnerid   = uri.getQueryParameter("partnerid");
        String prepay_id   = uri.getQueryParameter("prepay_id");
        String packageValue = uri.getQueryParameter("package");
        int    cash        = Integer.valueOf(uri.getQueryParameter("cash"));
        int    money       = Integer.valueOf(uri.getQueryParameter("money"));
        String orderid     = uri.getQueryParameter("orderid");
        String timeStamp   = uri.getQueryParameter("timestamp");
        String paySign     = uri.getQueryParameter("sign");
        String noncestr    = uri.getQueryParameter("nonce_str");
        String svc         = uri.getQueryParameter("svc");

        // Saved before the install and signature checks so that fail payloads still carry the
        // order id and svc.
        mOrderId = orderid;
        mSvc = svc;

        IWXAPI api = getIWXAPI(activity, Configuration.getWechatAppId());

        // When WeChat is missing, failure is reported and no request is built.
        if(!api.isWXAppInstalled()){
            // WeChat 이 설치되어 있지 않으면 결제 실패로 처리함.
            callOnPurchaseFailBack(mOnWXPayListener);
            return;
        }

        // WeChat Pay 결제 정보
        PayReq request = new PayReq();
        request.appId = ConfigurationImpl.getInstance().getWechatAppId();
        request.nonceStr     = WXPayUtil.generateNonceStr();
        // Adds the "Sign=" prefix only when it is missing. For example, "WXPay" becomes
        // "Sign=WXPay", while "Sign=WXPay" stays as it is.
        request.packageValue = (packageValue.startsWith("Sign=") ? "" : "Sign=") + packageValue ;
        request.partnerId    = partnerid;
        request.prepayId     = prepay_id;
        // Adds a fixed offset to the current timestamp and keeps only the first 10 characters of
        // its decimal string. The signed map below uses this same value.
        request.timeStamp    = String.valueOf((WXPayUtil.getCurrentTimestamp() + 28800L)).substring(0, 10); // 꼭 타임스탬프 체크!
        long startTime = WXPayUtil.getCurrentTimestamp();
        long endTime = startTime + 28800000L;
        String startTime_SystemTime = String.valueOf(endTime);
        String endTime_SystemTime = String.valueOf(startTime + 28800L);

        // TreeMap keeps the keys in ascending order (appid, noncestr, package, partnerid,
        // prepayid, timestamp) for the signature. Each value is read back from the request, so
        // what is signed matches what is sent.
        SortedMap<String, String> signData = new TreeMap<>();
        signData.put("appid", request.appId);
        signData.put("noncestr", request.nonceStr);
        signData.put("package", request.packageValue);
        signData.put("partnerid", request.partnerId);
        signData.put("prepayid", request.prepayId);
        signData.put("timestamp", request.timeStamp);

        try {
            // Signs with HMAC-SHA256 and the configured payment key. If this throws, failure is
            // reported and nothing is sent.
            request.sign = WXPayUtil.generateSignature(signData, Configuration.getWechatPaymentKey(), WXPayConstants.SignType.HMACSHA256);
        } catch (Exception e) {
            e.printStackTrace();

            /*
             * 서명 생성을 실패했을때 처리.
             * 그냥 구매 오류로 넘어씀.
             */
            callOnPurchaseFailBack(mOnWXPayListener);

            return;
        }

        // The checkArgs result is only logged; the request goes out whether it passes or not.
        LoggerImpl.dB(null, "request.checkArgs() : " + request.checkArgs());

        // WeChat 이 결제 API 를 지원하는 버전인지 확인. sendReq 실패 시 false 반환.
        if(api.getWXAppSupportAPI() >= 0x22000001) {
            // Hands the order id to the entry activity before sending, so it is already set when
            // the reply starts that activity.
            WXPayEntryActivity.setOrderId(orderid);

            // True here only means the request was dispatched; the outcome comes back later
            // through the entry activity and the handler.
            if(!api.sendReq(request)) {
                callOnPurchaseFailBack(mOnWXPayListener);
            }
        }else{
            callOnPurchaseFailBack(mOnWXPayListener);
        }

    }

}
