package com.galvivo.core

import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import com.galvivo.Const
import com.galvivo.HiveActivity
import com.galvivo.base.Android
import com.galvivo.impl.ConfigurationImpl
import com.galvivo.protocol.Information

/**
 * The settings as the Kotlin layers read them: a view of com.galvivo.Configuration and its
 * ConfigurationImpl, plus the network layer's own switches.
 */
object Configuration {

    enum class ZoneType { REAL, SANDBOX, TEST, DEV }

    private val impl: ConfigurationImpl
        get() = ConfigurationImpl.getInstance()

    @JvmStatic
    val readTimeoutSeconds: Int
        get() = impl.httpReadTimeout

    @JvmStatic
    val connectTimeoutSeconds: Int
        get() = impl.httpConnectTimeout

    /** A second send of a slow request after 5 seconds (Protocol) */
    @JvmStatic
    var retryNetwork: Boolean = true

    /** The mirror URL is raced against the first one instead of tried after it fails */
    @JvmStatic
    var isMirrorUrlDirect: Boolean = false

    private var mirrorUrlMap: String? = null

    /** The mirror domains as JSON text {"host/path": "mirrorhost/path"}, see protocol.UrlManager */
    @JvmStatic
    val mirrorUrl: String?
        get() = mirrorUrlMap

    @JvmStatic
    fun setMirrorUrl(mirrorUrl: String) {
        mirrorUrlMap = mirrorUrl
    }

    @JvmStatic
    val zone: ZoneType
        get() = when (com.galvivo.Configuration.getZone()) {
            com.galvivo.Configuration.ZoneType.SANDBOX -> ZoneType.SANDBOX
            com.galvivo.Configuration.ZoneType.TEST -> ZoneType.TEST
            else -> ZoneType.REAL
        }

    @JvmStatic
    fun getAppId(): String = impl.appId ?: ""

    val appId: String
        @JvmName("appIdValue") get() = getAppId()

    @JvmStatic
    fun getServerId(): String = impl.serverId ?: ""

    @JvmStatic
    val company: String
        get() = impl.company

    @JvmStatic
    val companyIndex: Int
        get() = impl.companyIndex

    @JvmStatic
    val channel: String
        get() = impl.channel

    @JvmStatic
    val market: String
        get() = impl.market

    @JvmStatic
    val sdkVersion: String
        get() = Const.HIVE_SDK_VERSION

    /** The version of the server protocol the SDK speaks */
    @JvmStatic
    val interfaceVersion: String
        get() = Information.Version

    @JvmStatic
    fun getGameLanguage(): String = impl.hiveLanguage

    val gameLanguage: String
        @JvmName("gameLanguageValue") get() = getGameLanguage()

    @JvmStatic
    val ageGateU13: Boolean
        get() = impl.ageGateU13

    /** The orientation the game's activity asks for, for the SDK's own screens */
    @JvmStatic
    val hiveOrientation: Int
        get() = HiveActivity.recentActivity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    @JvmStatic
    val googleServerClientId: String
        get() = impl.googleServerClientID

    @JvmStatic
    val googlePlayGamesServerClientId: String
        get() = impl.getProviderFromHiveConfig("googleplaygames").optString("@serverClientId", "")

    /** Whether the game runs in Facebook's cloud gaming (asked of the Facebook SDK, when present) */
    @JvmStatic
    val isRunningInFacebookCloud: Boolean
        get() = Android.invokeStaticMethod(
            "com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler", "isRunningInCloud", null
        ) == true

    /** The Google Play services version the app is built with (its meta-data), 0 if it names none */
    @JvmStatic
    val minGooglePlayServices: Int
        get() = try {
            val context = com.galvivo.Configuration.getContext()
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.getInt("com.google.android.gms.version") ?: 0
        } catch (e: Exception) {
            0
        }
}
