/*
 * Builds and sends the in-app purchase server requests for markets, products, purchase steps and
 * signatures, and turns their responses into ResultAPI values. Every request starts with
 * setBasePostBody, which adds the command name and the app, device and account fields, and then
 * caller-supplied JSON keys are added. market, product and signature send asynchronously and hand
 * the response to a callback class that posts the outcome to the main looper. purchase suspends
 * and returns the Purchase itself, then either sends an analytics revenue event or passes the
 * request to IapV4LogSender.
 */
package com.galvivo.iapv4

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.galvivo.Analytics
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Android
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.base.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.iapv4.IapV4
import com.galvivo.protocol.iapv4.Market
import com.galvivo.protocol.iapv4.Product
import com.galvivo.protocol.iapv4.Purchase
import com.galvivo.protocol.iapv4.Signature
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject
import java.util.Random

internal object IapV4Network {

    /**
     * Each value is the string setBasePostBody writes to the api field.
     */
    enum class REQUEST_NETWORK_API(val value: String) {
        REQUEST_MARKET("market"),                    // 마켓 정보 요청
        REQUEST_PRODUCT("product"),                  // 상품 정보 요청
        REQUEST_PRE_PURCHASE("pre-purchase"),        // 마켓 오픈 전 준비 작업 요청
        REQUEST_PURCHASE("purchase"),                // 구매 요청
        REQUEST_POST_PURCHASE("post-purchase"),      // 구매 완료 요청
        REQUEST_SIGNATURE("signature")               // 서명 요청
    }

    /**
     * Code 0 is success with the server message, -1 is a network error carrying the transport
     * result's message, and any other code, e.g. 5, is a response failure with the server message.
     */
    internal fun IapV4.IapV4Response.toResultAPI(): ResultAPI {
        return when (iapV4Result) {
            0 -> ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, iapV4ResultMsg)
            -1 -> ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4NetworkError, result.message)
            else -> ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ServerResponseError, iapV4ResultMsg)
        }
    }

    /**
     * 마켓 정보를 요청한다.
     *
     * @param pidType
     * @param callback
     */
    internal fun market(
        pidType: String,
        callback: (result: ResultAPI, response: Market, responseMarketList: ArrayList<IapV4Impl.IAPV4Market>?, responseMarketSelectUrl: String?) -> Unit
    ){
        val protocol = Protocol<Market>()
        // Results are posted through this main-looper handler, so the caller's callback runs on
        // the main thread whatever thread delivers the response.
        val handler = Handler(Looper.getMainLooper())
        // Gives a tag from 0 to 99998 whose only use is to tie this call's log lines together.
        val rnd = Random().nextInt(99999)
        // Play 스토어 / Play 서비스 확인 후 마켓 정보를 요청한다.
        checkGoogleService(context = HiveCoreInitializer.initContext) {
            LoggerImpl.d("[HiveIAPNetwork] [$rnd] internalRequestNetwork")
            val cachedSpec = IapV4NetworkCache.CachedSpec(pidType = pidType)
            protocol.setBasePostBody(REQUEST_NETWORK_API.REQUEST_MARKET).apply {
                setParam(HiveKeys.KEY_market_pid_type, pidType)
            }.request(MarketResponseCallback(handler, cachedSpec, callback))
        }
    }

    /**
     * 상품 정보 요청
     *
     * @param pidType
     * @param marketProductInfo
     * @param callback
     */
    internal fun product(
        pidType: String,
        marketProductInfo: JSONObject?,
        callback: (result: ResultAPI, response: Product, responseProductList: ArrayList<IAPV4.IAPV4Product>?) -> Unit
    ){
        val protocol = Protocol<Product>()
        val handler = Handler(Looper.getMainLooper())
        val rnd = Random().nextInt(99999)
        LoggerImpl.d("[HiveIAPNetwork] [$rnd] internalRequestNetwork")
        val cachedSpec = IapV4NetworkCache.CachedSpec(pidType = pidType)

        with(IapV4NetworkCache) {
            compareMarketProducts(cachedSpec, marketProductInfo)
            val cachedProductUpdateDate = getCachedProductUpdateDate(cachedSpec)
            protocol.setBasePostBody(REQUEST_NETWORK_API.REQUEST_PRODUCT).apply {
                setParam(HiveKeys.KEY_market_pid_type, pidType)
                // update_date is sent only when the cache holds a date for this pid type;
                // otherwise the field is left out.
                cachedProductUpdateDate?.let {
                    setParam(HiveKeys.KEY_update_date, it)
                }
                // Every key of the market product info is set as a parameter after the base
                // fields; a null info adds nothing.
                marketProductInfo?.let { info ->
                    info.keys().forEach { key ->
                        setParam(key, info.opt(key))
                    }
                }
            }.request(ProductResponseCallback(cachedSpec, handler, callback))
        }
    }

    /**
     * 구매 프로세스에 필요한 통신을 처리한다.
     *
     * @param requestCmd 전송하고자 하는 커맨드
     * @param jsonObj 요청 전송하려는 JSONObject
     * @param iapV4Receipt Analytics 에 기록할 영수증 정보
     * @return
     */
    internal suspend fun purchase(requestCmd: REQUEST_NETWORK_API, jsonObj: JSONObject?, iapV4Receipt: IAPV4.IAPV4Receipt? = null): Purchase {
        val purchase = Protocol<Purchase>().apply {
            setBasePostBody(requestCmd).apply {
                jsonObj?.let { obj ->
                    obj.keys().forEach { key ->
                        setParam(key, obj.opt(key))
                    }
                }
            }
        }.request() as Purchase
        // A revenue event is built only for the post-purchase step when a receipt is given; every
        // other command gets null.
        val analyticsRevenue = if (iapV4Receipt != null && requestCmd == REQUEST_NETWORK_API.REQUEST_POST_PURCHASE) IapV4Impl.createAnalyticsRevenue(iapV4Receipt) else null
        // When sendAnalyticsRevenue rejects the result code, the request URL, body and any revenue
        // go to IapV4LogSender, except for the pre-purchase step.
        if (!sendAnalyticsRevenue(purchase.response.iapV4Result, analyticsRevenue)) {
            if (requestCmd != REQUEST_NETWORK_API.REQUEST_PRE_PURCHASE) {
                // A failure while handing off the log is only logged, so the server response is
                // still returned.
                try {
                    IapV4LogSender.offer(purchase.coreRequest.url, String(purchase.coreRequest.body), analyticsRevenue)
                } catch (e: Exception) {
                    LoggerImpl.w("[HiveIAPNetwork] $requestCmd Exception: $e")
                }
            }
        }
        // The Purchase is returned whatever its result code; callers read the outcome from its
        // response.
        return purchase
    }

    /**
     * 서명을 요청한다.
     *
     * @param requestCmd 전송하고자 하는 커맨드
     * @param jsonObj 요청 전송하려는 JSONObject
     * @param callback
     */
    internal fun signature(requestCmd: REQUEST_NETWORK_API, jsonObj: JSONObject?, callback: (signature: String?) -> Unit) {
        val signature = Protocol<Signature>()
        val handler = Handler(Looper.getMainLooper())
        // Unlike market, no Play services check runs first.
        signature.setBasePostBody(requestCmd).apply {
            jsonObj?.let { obj ->
                obj.keys().forEach { key ->
                    setParam(key, obj.opt(key))
                }
            }
        }.request(SignatureResponseCallback(handler = handler, callback = callback))
    }

    /**
     * Analytics Revenue event 를 전송한다.
     *
     * @param iapV4Result IAPV4 결과 코드
     * @param analyticsRevenue Revenue data
     * @return
     */
    internal fun sendAnalyticsRevenue(iapV4Result: Int, analyticsRevenue: Analytics.AnalyticsRevenue?): Boolean {
        LoggerImpl.dL("[HiveIAPNetwork] sendAnalyticsRevenue - iapV4Result: $iapV4Result, analyticsRevenue: $analyticsRevenue")
        LoggerImpl.dR("[HiveIAPNetwork] sendAnalyticsRevenue - iapV4Result: $iapV4Result, analyticsRevenue: ")
        // Returns true when no fallback log is needed. On 0 the revenue event is sent if present.
        // 1000503 and 1000512 also return true without sending revenue. Every other code returns
        // false.
        return when (iapV4Result) {
            0 -> {
                analyticsRevenue?.let {
                    AnalyticsImpl.sendRevenueEvent(it)
                }
                true
            }
            1000503, 1000512 -> true
            else -> false
        }
    }

    /**
     * 프로토콜의 Prefix 를 담당한다.
     *
     * @param requestCmd [REQUEST_NETWORK_API] commend
     * @return
     */
    internal fun Protocol<*>.setBasePostBody(requestCmd: REQUEST_NETWORK_API): Protocol<*> {
        LoggerImpl.d("[HiveIAPNetwork] basePostBody")
        val did = HiveLifecycle.account.did
        val userAccountInfo = HiveLifecycle.account

        return apply {
            setParam(HiveKeys.KEY_api, requestCmd.value)
            // A selected market of 0 is sent as JSON null, so the key is still present.
            setParam(HiveKeys.KEY_market_id, if (IapV4Impl.selectedMarket == 0) JSONObject.NULL else IapV4Impl.selectedMarket)
            setParam(HiveKeys.KEY_appid, Configuration.appId)
            setParam(HiveKeys.KEY_appversion, Android.appVersion)
            setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
            setParam(HiveKeys.KEY_did, did)
            setParam(HiveKeys.KEY_country, Android.country)
            setParam(HiveKeys.KEY_vid_type, userAccountInfo.vidType)
            setParam(HiveKeys.KEY_vid, userAccountInfo.vid)
            // When vid is null or blank but uid is not, vid is set a second time with the uid
            // value. For example, an empty vid and a uid of "12" put "12" under the vid key.
            if (userAccountInfo.vid.isNullOrBlank() && !userAccountInfo.uid.isNullOrBlank()) {
                setParam(HiveKeys.KEY_vid, userAccountInfo.uid)
            }
            setParam(HiveKeys.KEY_uid, userAccountInfo.uid)
            setParam(HiveKeys.KEY_vid_sessionkey, userAccountInfo.accessToken)
            setParam(HiveKeys.KEY_uid_sessionkey, userAccountInfo.uidSession)
            setParam(HiveKeys.KEY_device_model, Android.deviceModel)
            setParam(HiveKeys.KEY_os_version, Android.getOSVersion())
            setParam(HiveKeys.KEY_os_api_level, Android.getOSVersionCode())
            // The API version is fixed at 2 for every request.
            setParam(HiveKeys.KEY_api_ver, 2)
        }
    }

    /**
     * Runs on a new thread each call and invokes callback on that thread, not the main thread; the
     * method returns before the callback fires.
     */
    private fun checkGoogleService(
        context: Context,
        callback: (Boolean) -> Unit
    ) {
        LoggerImpl.i("[HiveIAPNetwork] checkGoogleService")
        val check: Thread = object : Thread() {
            override fun run() {
                // check play store
                val pMgr = context.packageManager
                try {
                    // A missing store package throws NameNotFoundException. That path reports
                    // false and returns without checking Play services.
                    pMgr.getPackageInfo("com.android.vending", 0)
                } catch (e: PackageManager.NameNotFoundException) {
                    LoggerImpl.w("[HiveIAPNetwork] CheckGoogleService, Device does not have package com.android.vending")
                    callback(false)
                    return
                }

                // check play service
                val isGooglePlayServicesAvailable: Boolean = Android.isGooglePlayServicesAvailable(context)
                LoggerImpl.i("[HiveIAPNetwork] CheckGoogleService, isGooglePlayServicesAvailable: $isGooglePlayServicesAvailable")
                callback(isGooglePlayServicesAvailable)
            }
        }
        check.start()
    }
}
