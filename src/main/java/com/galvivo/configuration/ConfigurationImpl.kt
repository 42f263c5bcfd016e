/*
 * Reads each setting from the com.galvivo.impl.ConfigurationImpl singleton on every access and
 * turns a null app or server id into an empty string. The theme comes from the device's night-mode
 * flag instead.
 */
package com.galvivo.configuration

import android.content.res.Configuration
import org.json.JSONObject

/**
 * The settings of com.galvivo.impl.ConfigurationImpl as the Kotlin screens read them.
 */
object ConfigurationImpl {

    /** The look of the SDK's web pages */
    enum class HiveTheme(val value: String) { Light("Light"), Dark("Dark") }

    private val impl: com.galvivo.impl.ConfigurationImpl
        get() = com.galvivo.impl.ConfigurationImpl.getInstance()

    @JvmStatic
    fun getAppId(): String = impl.appId ?: ""

    val appId: String
        @JvmName("appIdValue") get() = getAppId()

    @JvmStatic
    val serverId: String
        get() = impl.serverId ?: ""

    @JvmStatic
    fun getHiveLanguage(): String = impl.hiveLanguage

    val hiveLanguage: String
        @JvmName("hiveLanguageValue") get() = getHiveLanguage()

    @JvmStatic
    fun getCompanyIndex(): Int = impl.companyIndex

    @JvmStatic
    val exitEventEnabled: Boolean
        get() = impl.exitEventEnabled

    @JvmStatic
    val httpConnectTimeout: Int
        get() = impl.httpConnectTimeout

    @JvmStatic
    fun getProviderFromHiveConfig(key: String): JSONObject = impl.getProviderFromHiveConfig(key)

    /** Dark when the device is in night mode */
    @JvmStatic
    fun getHiveTheme(): HiveTheme {
        // Without a context uiMode is 0, which is not night mode, so the theme falls back to
        // Light.
        val uiMode = com.galvivo.Configuration.getContext()?.resources?.configuration?.uiMode ?: 0
        return if (uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) HiveTheme.Dark else HiveTheme.Light
    }
}
