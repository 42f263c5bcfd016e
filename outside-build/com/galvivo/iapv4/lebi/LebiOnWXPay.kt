/*
 * Runs a WeChat payment for an order described by a URI's query parameters. purchaseLebiOnWechat
 * stores the listener, order id and svc in object-wide fields, builds and signs a PayReq, and
 * sends it through one lazily created IWXAPI. The result returns when onActivityCreated or
 * onActivityNewIntent passes an intent to the shared handler, which reports success, cancel or
 * failure to the stored listener as JSON and then clears the order fields. Because these fields
 * are shared, starting a new purchase overwrites the previous order's listener and ids. The app id
 * and payment key are read on demand, first from the Hive config providers and then from string
 * resources.
 */
package com.galvivo.iapv4.lebi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.base.LoggerImpl
import com.galvivo.base.Resource
import com.galvivo.iapv4.wechat.WXPayConstants
import com.galvivo.iapv4.wechat.WXPayUtil
import com.galvivo.standalone.HiveLifecycle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.util.TreeMap

import org.json.JSONException
import org.json.JSONObject

object LebiOnWXPay {
    
    private const val TAG = "WeChat"
    
    /**
     * Each callback gets JSON with appId, orderId and isSvc. It gets null instead when building
     * the JSON throws.
     */
    interface OnWXPayListener {
        fun onPurchaseSuccess(data: JSONObject?)
        fun onPurchaseCancel(data: JSONObject?)
        fun onPurchaseFail(data: JSONObject?)
    }
    
    /**
     * Set when a purchase starts and cleared by resetOrder. While it is null, responses are still
     * handled but nothing is reported.
     */
    private var mOnWXPayListener: OnWXPayListener? = null
    private var mOrderId: String? = null
    private var mSvc: String? = null
    private var mIWXAPI: IWXAPI? = null
    
    /**
     * This handler instance is passed to every handleIntent call. Any response that is not a
     * PayResp goes to the fail path.
     */
    private val mIWXAPIPayHandler = object : IWXAPIEventHandler {
        override fun onReq(baseReq: BaseReq) {
            LoggerImpl.i(TAG, "mIXAPIPayHandler : onReq!")
        }
        
        override fun onResp(baseResp: BaseResp) {
            LoggerImpl.i(TAG, "mIXAPIPayHandler : onResp!")
            if (baseResp !is PayResp) {
                callOnPurchaseFailBack(mOnWXPayListener)
                return
            }
            LoggerImpl.iL(TAG, ":: errCode : ${baseResp.errCode}")
            LoggerImpl.iL(TAG, ":: errStr : ${baseResp.errStr}")
            LoggerImpl.iL(TAG, ":: transaction : ${baseResp.transaction}")
            LoggerImpl.iL(TAG, ":: openId : ${baseResp.openId}")
            LoggerImpl.iR(TAG, ":: errCode : ")
            LoggerImpl.iR(TAG, ":: errStr : ")
            LoggerImpl.iR(TAG, ":: transaction : ")
            LoggerImpl.iR(TAG, ":: openId : ")
            // A response with ERR_OK (0) reports success, and ERR_USER_CANCEL (-2) reports cancel.
            // Every other code goes to the fail path, whose JSON carries errCode "-1" instead of
            // the SDK's code.
            when (baseResp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    var jsonData: JSONObject? = null
                    try {
                        jsonData = JSONObject()
                        jsonData.put("errCode", baseResp.errCode)
                        jsonData.put("errStr", baseResp.errStr)
                        // The key is spelled "transcation" here and in the cancel branch, so
                        // consumers must read it under that name.
                        jsonData.put("transcation", baseResp.transaction)
                        jsonData.put("openId", baseResp.openId)
                        jsonData.put("appId", wechatAppId)
                        jsonData.put("orderId", mOrderId)
                        jsonData.put("isSvc", mSvc)
                    } catch (e: Exception) {
                        LoggerImpl.i(TAG, ":: generating jsonData exception : ")
                        e.printStackTrace()
                        jsonData = null
                    }
                    // The listener is notified before resetOrder, while the order fields still
                    // hold their values. A later duplicate response then finds a null listener and
                    // reports nothing.
                    mOnWXPayListener?.onPurchaseSuccess(jsonData)
                    resetOrder()
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    var jsonData: JSONObject? = null
                    try {
                        jsonData = JSONObject()
                        jsonData.put("errCode", baseResp.errCode)
                        jsonData.put("errStr", baseResp.errStr)
                        jsonData.put("transcation", baseResp.transaction)
                        jsonData.put("openId", baseResp.openId)
                        jsonData.put("appId", wechatAppId)
                        jsonData.put("orderId", mOrderId)
                        jsonData.put("isSvc", mSvc)
                    } catch (e: Exception) {
                        LoggerImpl.i(TAG, ":: generating jsonData exception : ")
                        e.printStackTrace()
                        jsonData = null
                    }
                    mOnWXPayListener?.onPurchaseCancel(jsonData)
                    resetOrder()
                }
                else -> {
                    // This path also clears the order through resetOrder.
                    callOnPurchaseFailBack(mOnWXPayListener)
                }
            }
        }
    }
    
    /**
     * The lookup runs only while the value is blank, so the first non-blank result is cached.
     * Provider keys match "wechat" ignoring case, and if several keys match, the last one wins.
     * Exceptions are swallowed, which lets the lookup fall through to the "wechat_appid" resource.
     * If both sources fail, a blank is returned and the lookup runs again on the next read.
     */
    var wechatAppId: String = ""
        get() {
            if (field.isBlank()) {
                HiveLifecycle.getHiveConfigProviders()?.let { providers ->
                    try {
                        providers.keys().forEach { key ->
                            if (key.equals("wechat", true)) {
                                field = providers.getJSONObject(key).optString("@id", "") ?: ""
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            }
            if (field.isBlank()) {
                try {
                    field = Resource.getString("wechat_appid") ?: ""
                } catch (e: Exception) {
                }
            }
            return field
        }
    
    var wechatPaymentKey: String = ""
        get() {
            if (field.isBlank()) {
                HiveLifecycle.getHiveConfigProviders()?.let { providers ->
                    try {
                        providers.keys().forEach { key ->
                            if (key.equals("wechat", true)) {
                                field = providers.getJSONObject(key).optString("@paymentKey", "") ?: ""
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            }
            if (field.isBlank()) {
                try {
                    field = Resource.getString("wechat_key") ?: ""
                } catch (e: Exception) {
                }
            }
            return field
        }
    
    /**
     * Clears only the per-order state. The shared IWXAPI is kept.
     */
    private fun resetOrder() {
        mOnWXPayListener = null
        mSvc = null
        mOrderId = null
    }
    
    fun onActivityNewIntent(intent: Intent) {
        LoggerImpl.i(TAG, "WeChatImpl : onActivityNewIntent")
        // With no instance yet, this creates one from the init context with a null appid, and
        // registerApp then falls back to wechatAppId.
        val result = getIWXAPI(null).handleIntent(intent, mIWXAPIPayHandler)
        LoggerImpl.i(TAG, "mIWXAPI.handleIntent : $result")
    }
    
    fun onActivityCreated(activity: Activity) {
        LoggerImpl.i(TAG, "WeChatImpl : onActivityCreated")
        val intent = activity.intent
        // Handles the launching intent, so a result is delivered when the activity is created from
        // a WeChat callback.
        val result = getIWXAPI(activity).handleIntent(intent, mIWXAPIPayHandler)
        LoggerImpl.i(TAG, "mIWXAPI.handleIntent : $result")
    }
    
    /**
     * Builds the JSON before resetOrder, so it still carries the current orderId and svc. The
     * order is reset even when the listener is null.
     */
    internal fun callOnPurchaseFailBack(listener: OnWXPayListener?) {
        if (listener != null) {
            var jsonData: JSONObject? = null
            try {
                jsonData = JSONObject()
                jsonData.put("errCode", "-1")
                jsonData.put("appId", wechatAppId)
                jsonData.put("orderId", mOrderId)
                jsonData.put("isSvc", mSvc)
            } catch (e: JSONException) {
                e.printStackTrace()
                jsonData = null
            }
            listener.onPurchaseFail(jsonData)
        }
        resetOrder()
    }
    
    fun getIWXAPI(activity: Activity?): IWXAPI {
        return getIWXAPI(activity as Context?, null)
    }
    
    fun getIWXAPI(context: Context?, appid: String?): IWXAPI {
        if (mIWXAPI == null) {
            // Only the first call creates the instance. Later context and appid arguments are
            // ignored.
            mIWXAPI = WXAPIFactory.createWXAPI(context ?: HiveCoreInitProvider.getInitContext(), appid)
            mIWXAPI!!.registerApp(appid ?: wechatAppId)
        }
        return mIWXAPI!!
    }
    
    /**
     * This check may create the shared instance.
     */
    fun isWechatAppInstalled(context: Context) = getIWXAPI(context, wechatAppId).isWXAppInstalled
    
    fun purchaseLebiOnWechat(activity: Activity, uri: Uri, listener: OnWXPayListener) {
        mOnWXPayListener = listener
        val partnerId = uri.getQueryParameter("partnerid")
        val prepayId = uri.getQueryParameter("prepay_id")
        val `package` = uri.getQueryParameter("package")
        // Integer.valueOf throws NumberFormatException on a non-numeric value before any callback
        // fires. A missing parameter becomes 0.
        val cash = Integer.valueOf(uri.getQueryParameter("cash") ?: "0")
        val money = Integer.valueOf(uri.getQueryParameter("money") ?: "0")
        val orderId = uri.getQueryParameter("orderid")
        val timeStamp = uri.getQueryParameter("timestamp")
        val sign = uri.getQueryParameter("sign")
        val nonceStr = uri.getQueryParameter("nonce_str")
        val svc = uri.getQueryParameter("svc")
        // Stored before any failure check, so every fail JSON below includes them.
        mOrderId = orderId
        mSvc = svc
        
        val api = getIWXAPI(activity, wechatAppId)
        // When WeChat is not installed, the failure is reported at once and no request is built.
        if (!api.isWXAppInstalled) {
            callOnPurchaseFailBack(mOnWXPayListener)
            return
        }
        val request = PayReq()
        request.appId = wechatAppId
        // The nonce is generated fresh here rather than taken from the URI.
        request.nonceStr = WXPayUtil.generateNonceStr()
        // Adds the "Sign=" prefix only when it is absent. For example, "prepay_id=abc" becomes
        // "Sign=prepay_id=abc", while "Sign=WXPay" is kept as is.
        request.packageValue = (if (`package` != null && `package`.startsWith("Sign=")) "" else "Sign=") + `package`
        request.partnerId = partnerId
        request.prepayId = prepayId
        // Adds 28800 to the current timestamp and keeps the first ten characters. For example,
        // 1000000000 becomes "1000028800".
        request.timeStamp = (WXPayUtil.getCurrentTimestamp() + 60 * 60 * 8).toString().substring(0, 10)
        
        val orderDate = WXPayUtil.getCurrentTimestamp()
        val start = (60 * 60 * 8 * 1000 + orderDate).toString()
        val end = (orderDate + 60 * 60 * 8).toString()
        
        // TreeMap iterates keys in ascending order, so the signature sees the six request fields
        // sorted by key. The map's values must equal the request fields for the signature to match
        // them.
        val map = TreeMap<String, String>()
        map["appid"] = request.appId
        map["noncestr"] = request.nonceStr
        map["package"] = request.packageValue
        map["partnerid"] = request.partnerId
        map["prepayid"] = request.prepayId
        map["timestamp"] = request.timeStamp
    
        // Signs with HMAC-SHA256 using wechatPaymentKey. Any exception reports failure and returns
        // before anything is sent.
        try {
            request.sign = WXPayUtil.generateSignature(
                map,
                wechatPaymentKey,
                WXPayConstants.SignType.HMACSHA256
            )
        } catch (e: Exception) {
            e.printStackTrace()
            callOnPurchaseFailBack(mOnWXPayListener)
            return
        }
        
        // checkArgs is only logged, and its result does not decide whether the request is sent.
        LoggerImpl.d("request.checkArgs() : ${request.checkArgs()}")
        // minimum WeChat API level required for the payment request
        if (api.wxAppSupportAPI >= 570425345) {
            // The order id reaches WXPayEntryActivity only when present and only after the
            // API-level check passes.
            if (orderId != null) {
                WXPayEntryActivity.setOrderId(orderId)
            }
            // When sendReq returns true, the outcome arrives later through the handler. When it
            // returns false, the failure is reported here.
            if (!api.sendReq(request)) callOnPurchaseFailBack(mOnWXPayListener)
        } else callOnPurchaseFailBack(mOnWXPayListener)
    }
}
