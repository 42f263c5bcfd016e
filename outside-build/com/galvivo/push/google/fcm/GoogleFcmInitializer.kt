/*
 * Registers this module with HiveModuleManager at app startup and adds an Fcm remote push
 * instance, built on the application context, to PushImpl. androidx.startup runs create only after
 * the core and base initializers that dependencies lists. getVersionInfo reports fixed version
 * strings for this module and for the messaging library.
 */
package com.galvivo.push.google.fcm

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.push.GoogleFcm
import com.galvivo.push.PushImpl

class GoogleFcmInitializer: Initializer<GoogleFcmInitializer>, GoogleFcm {
    override fun create(context: Context): GoogleFcmInitializer {
        HiveModuleManager.discover(this)
        PushImpl.addRemotePushInstance(Fcm(context.applicationContext, PushImpl.RemotePushType.FCM))
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
    }

    override fun getVersionInfo(): Map<String, String> {
        val versionMap = HashMap<String, String>()
        versionMap[ModuleCheckName.hive_Push_Google_Fcm] = "26.2.0"
        try {
            versionMap[ModuleCheckName.firebase_Messaging] = "24.1.2"
        } catch (_: Throwable) {}
        return versionMap
    }
}
