/*
 * Connects the shared analytics provider interface to the Adjust SDK. Settings are read lazily
 * from the provider config: an app key, five app-secret parts and an events array that init()
 * copies into providerEvent as name-to-token pairs. init() builds the AdjustConfig, attaches the
 * did, sets the secret, starts the SDK and reports the push token and launch deep link. sendEvent
 * and sendRevenueEvent find tokens only after init() has filled providerEvent. Those calls, ad
 * revenue and the lifecycle callbacks do nothing while isEnable() is false.
 */
package com.galvivo.analytics.provider.adjust

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.AdjustReferrerReceiver
import com.adjust.sdk.AdjustThirdPartySharing
import com.galvivo.Analytics
import com.galvivo.Logger
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.base.LoggerImpl
import org.json.JSONArray

object AnalyticsProviderAdjust : AnalyticsProviderAdapter(AnalyticsProviderType.ADJUST) {

    private const val KEY_secretId = "@secretId"
    private const val KEY_key = "@key"
    private const val KEY_info1 = "@info1"
    private const val KEY_info2 = "@info2"
    private const val KEY_info3 = "@info3"
    private const val KEY_info4 = "@info4"

    private const val KEY_event = "event"
    private const val KEY_events = "events"
    private const val KEY_name = "@name"
    private const val KEY_value = "@value"

    /**
     * Each config value is read once, on first access; a missing key becomes an empty string,
     * which init() treats as not set.
     */
    private val key by lazy {
        getProvider().optString(KEY_key, "")
    }

    private val secretId by lazy {
        getProvider().optString(KEY_secretId, "")
    }
    private val info1 by lazy {
        getProvider().optString(KEY_info1, "")
    }
    private val info2 by lazy {
        getProvider().optString(KEY_info2, "")
    }
    private val info3 by lazy {
        getProvider().optString(KEY_info3, "")
    }
    private val info4 by lazy {
        getProvider().optString(KEY_info4, "")
    }

    /**
     * A missing or non-array entry becomes an empty array, so setProviderEventData loops zero
     * times.
     */
    private val events: JSONArray by lazy {
        getProvider().optJSONArray(KEY_events) ?: JSONArray()
    }

    /**
     * Callback parameter names attached to each revenue event in sendRevenueEvent.
     */
    object EventKeys {
        const val price = "price"              // 가격 ( 반드시 double 형으로 )
        const val currency = "currency"        // 화폐
        const val orderId = "order_id"         // 결제 시 발행되는 고유의 주문번호 ( reference_id )
        const val serverId = "server_id"       // 결제 서버 아이디
        const val pid = "pid"
        const val title = "title"              // 상품명
        const val quantity = "quantity"        // 수량
        const val revenue = "revenue"
    }

    // 로그에 앱 시크릿 값이 남지 않도록 가림
    private fun mask(value: String): String = if (value.isBlank()) value else "****"

    /**
     * Returns false without starting the SDK when the key is blank; otherwise it configures and
     * starts Adjust and returns true.
     */
    override fun init(did: String?, analyticsId: String?, onCreateIntent: Intent?): Boolean {
        // Runs before the key check, so the name-to-token map is built even when init() returns
        // false.
        setProviderEventData()

        if (key.isBlank()) {
            Log.e("HIVE", "Adjust key empty ")
            return false
        }
        // Only the REAL zone reports to production; every other zone uses the sandbox environment.
        val env = when (Configuration.zone) {
            HiveZoneType.REAL -> AdjustConfig.ENVIRONMENT_PRODUCTION
            else -> AdjustConfig.ENVIRONMENT_SANDBOX
        }

        val context = HiveCoreInitializer.initContext
        val adjustConfig = AdjustConfig(context, key, env)

        // did 값을 adjust에 세션 콜백 파라미터로 넘김
        if (!did.isNullOrBlank()) {
            Adjust.addSessionCallbackParameter("did", did)
        }

        // The secret is set only when all five parts are non-blank. Each part goes through toLong,
        // and a non-numeric part throws before setAppSecret is called; runCatching logs a warning
        // and Adjust still starts, with no secret set.
        if (secretId.isNotBlank() && info1.isNotBlank() && info2.isNotBlank() && info3.isNotBlank() && info4.isNotBlank()) {
            runCatching {
                adjustConfig.setAppSecret(secretId.toLong(), info1.toLong(), info2.toLong(), info3.toLong(), info4.toLong())
                Logger.d("<Adjust> setAppSecret value ( $secretId, ${mask(info1)}, ${mask(info2)}, ${mask(info3)}, ${mask(info4)} )")
            }.onFailure {
                Logger.w("<Adjust> setAppSecret failed.\nThrowable : ${it.message}")
            }
        } else {
            Logger.d("<Adjust> more than one of setAppSecret value is empty. ( $secretId, ${mask(info1)}, ${mask(info2)}, ${mask(info3)}, ${mask(info4)} )")
        }

        Adjust.onCreate(adjustConfig)
        // Uses the FCM registration id stored in Property under push.regid_fcm as the push token.
        Adjust.setPushToken(Property.INSTANCE.getValue("push.regid_fcm", ""), context)
        // Reports a deep link carried by the launching intent once the SDK has started.
        trackDeeplink(onCreateIntent)

        return true
    }

    override fun sendEvent(eventName: String) {
        if (!isEnable() || providerEvent.isEmpty()) {
            return
        }
        // Names with no configured token are dropped without any Adjust call.
        providerEvent[eventName]?.let {
            Adjust.trackEvent(AdjustEvent(it))
        }
    }

    override fun onReferrerReceive(context: Context, intent: Intent) {
        // Hands the referrer broadcast to Adjust's own receiver.
        AdjustReferrerReceiver().onReceive(context, intent)
    }

    override fun sendRevenueEvent(eventName: String, analyticsRevenue: Analytics.AnalyticsRevenue) {
        if (!isEnable()) {
            return
        }

        // The order id, price and currency go both into Adjust's revenue fields and into callback
        // parameters. Numbers are sent as strings, so a priceDouble of 1.99 becomes "1.99".
        providerEvent[eventName]?.let {
            val adjustEvent = AdjustEvent(it)
            adjustEvent.setRevenue(analyticsRevenue.priceDouble, analyticsRevenue.currency)      // revenue
            adjustEvent.setOrderId(analyticsRevenue.refId)

            adjustEvent.addCallbackParameter(EventKeys.price, analyticsRevenue.priceDouble.toString())
            adjustEvent.addCallbackParameter(EventKeys.currency, analyticsRevenue.currency)
            adjustEvent.addCallbackParameter(EventKeys.orderId, analyticsRevenue.refId)

            adjustEvent.addCallbackParameter(EventKeys.pid, analyticsRevenue.pid)
            adjustEvent.addCallbackParameter(EventKeys.title, analyticsRevenue.title)
            adjustEvent.addCallbackParameter(EventKeys.serverId, Configuration.getServerId())
            adjustEvent.addCallbackParameter(EventKeys.quantity, analyticsRevenue.itemCount.toString())
            adjustEvent.addCallbackParameter(EventKeys.revenue, analyticsRevenue.revenue.toString())

            Adjust.trackEvent(adjustEvent)
        }
    }

    override fun sendAdRevenueEvent(analyticsAdRevenue: Analytics.AnalyticsAdRevenue) {
        if (!isEnable()) {
            return
        }

        val revenue = analyticsAdRevenue.revenue
        // The rename is written back onto the caller's object, so it still reads adx_sdk after
        // this call.
        if (analyticsAdRevenue.adPlatform == "ADX") {
            analyticsAdRevenue.adPlatform = "adx_sdk"
        }
        val adjustAdRevenue = AdjustAdRevenue(analyticsAdRevenue.adPlatform)
        adjustAdRevenue.setRevenue(revenue, analyticsAdRevenue.currency)
        adjustAdRevenue.setAdRevenueUnit(analyticsAdRevenue.adUnitId)
        adjustAdRevenue.setAdRevenuePlacement(analyticsAdRevenue.adPlacement)

        Adjust.trackAdRevenue(adjustAdRevenue)
    }


    /**
     * A null or empty id removes the vid session parameter; any other value is added under vid.
     */
    override fun setCustomUserId(userId: String?) {
        if (TextUtils.isEmpty(userId)) {
            Adjust.removeSessionCallbackParameter("vid")
        } else {
            Adjust.addSessionCallbackParameter("vid", userId)
        }
    }

    override fun onResume() {
        if (isEnable()) {
            Adjust.onResume()
        }
    }

    override fun onPause() {
        if (isEnable()) {
            Adjust.onPause()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        if (isEnable()) {
            trackDeeplink(intent)
        }
    }

    /**
     * Only intents that carry a data URI are reported. This method does not check isEnable()
     * itself, so onNewIntent applies that check.
     */
    fun trackDeeplink(intent: Intent?) {
        intent?.data?.let {
            Adjust.appWillOpenUrl(it, HiveCoreInitializer.initContext)
        }
    }

    /**
     * Only the exact value granted counts; a missing key or any other value counts as denied. If
     * either flag is granted, sharing is enabled, google_dma options are sent as 1 or 0, and
     * measurement consent follows ad_personalization. For example, ad_user_data granted with
     * ad_personalization denied sends 1 and 0 and measurement consent false. If neither flag is
     * granted, sharing is switched off and no measurement consent call is made.
     */
    override fun setConsent(settings: Map<String, String>) {
        val adUserData = settings["ad_user_data"] == "granted"
        val adPersonalization = settings["ad_personalization"] == "granted"

        if (adUserData || adPersonalization) {
            LoggerImpl.d("[AnalyticsProviderAdjust] setConsent: adUserData($adUserData), adPersonalization($adPersonalization) ")

            val adjustThirdPartySharing = AdjustThirdPartySharing(true)
            adjustThirdPartySharing.addGranularOption("google_dma", "ad_user_data", if (adUserData) "1" else "0")
            adjustThirdPartySharing.addGranularOption("google_dma", "ad_personalization", if (adPersonalization) "1" else "0")
            Adjust.trackThirdPartySharing(adjustThirdPartySharing)

            Adjust.trackMeasurementConsent(adPersonalization)
            return
        }

        LoggerImpl.d("[AnalyticsProviderAdjust] setConsent: trackThirdPartySharing false")
        Adjust.trackThirdPartySharing(AdjustThirdPartySharing(false))
    }

    private fun setProviderEventData() {
        for (i in 0 until events.length()) {
            val event = events.optJSONObject(i) ?: continue
            try {
                if (!event[KEY_name].toString().isBlank() && !event[KEY_value].toString().isBlank()) {
                    providerEvent[event.getString(KEY_name)] = event.getString(KEY_value)
                }
            } catch (e: Exception) {
                continue
            }
        }
    }
}
