/*
 * Registers the AppsFlyer analytics provider with the module manager during androidx.startup
 * initialization, and reports module and SDK versions. The startup library runs create only after
 * the two initializers named in dependencies. create passes this instance to
 * HiveModuleManager.discover and then touches AnalyticsProviderAppsFlyer so it is set up at
 * startup. getProviderModuleInstance returns that same object as the adapter for the analytics
 * module.
 */
package com.galvivo.analytics.provider.appsflyer

import android.content.Context

import androidx.startup.Initializer

import com.appsflyer.AppsFlyerLib
import com.galvivo.analytics.AnalyticsModule
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.analytics.ProviderAppsFlyer

import java.util.HashMap

class AppsFlyerInitializer: Initializer<AppsFlyerInitializer>, ProviderAppsFlyer, AnalyticsModule {
    override fun getProviderModuleInstance(): AnalyticsProviderAdapter {
        return AnalyticsProviderAppsFlyer
    }

    override fun getVersionInfo(): Map<String, String> {
        return HashMap<String, String>().apply {
            put(ModuleCheckName.hive_Analytics_AppsFlyer, "24.0.0")

            // If reading the SDK version throws, runCatching swallows the error, and the map then
            // holds only the module entry.
            runCatching {
                val sdkVersion = AppsFlyerLib.getInstance().sdkVersion
                put(ModuleCheckName.appsflyer_Sdk, sdkVersion)
            }
        }
    }

    override fun create(context: Context): AppsFlyerInitializer {
        HiveModuleManager.discover(this)
        // Evaluating the reference on its own runs any initialization AnalyticsProviderAppsFlyer
        // has, here rather than on first use.
        AnalyticsProviderAppsFlyer
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
    }

}
