/*
 * Registers the Adjust analytics provider at app startup through androidx.startup. create() hands
 * itself to HiveModuleManager.discover and touches the AnalyticsProviderAdjust singleton. The same
 * instance reports version info and returns that singleton as its provider adapter.
 */
package com.galvivo.analytics.provider.adjust

import android.content.Context
import androidx.startup.Initializer
import com.adjust.sdk.Adjust
import com.galvivo.analytics.AnalyticsModule
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.analytics.ProviderAdjust

class AdjustInitializer : Initializer<AdjustInitializer>, ProviderAdjust, AnalyticsModule {

    override fun create(context: Context): AdjustInitializer {
        HiveModuleManager.discover(this)
        // Referencing the object runs its initialization now, before any analytics call reaches
        // it.
        AnalyticsProviderAdjust
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        // androidx.startup runs these two initializers before this one.
        return listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
    }

    override fun getVersionInfo(): Map<String, String> {
        return hashMapOf<String, String>().apply {
            put(ModuleCheckName.hive_Analytics_Adjust, "24.0.0")
            // If reading the SDK version throws, the map still carries the module's own version
            // entry.
            runCatching {
                put(ModuleCheckName.adjust_Sdk, Adjust.getSdkVersion())
            }
        }
    }

    override fun getHiveModuleName(): String {
        return super<ProviderAdjust>.getHiveModuleName()
    }

    override fun getProviderModuleInstance(): AnalyticsProviderAdapter {
        return AnalyticsProviderAdjust
    }
}
