package com.galvivo.core

import android.content.Context
import androidx.startup.Initializer

/**
 * Keeps the application context for the Kotlin layers: App Startup creates it first (the other
 * initializers depend on it); before that, or without App Startup, the context the game handed to
 * com.galvivo.Configuration serves.
 */
class HiveCoreInitializer : Initializer<HiveCoreInitializer> {

    override fun create(context: Context): HiveCoreInitializer {
        appContext = context.applicationContext
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    companion object {
        private var appContext: Context? = null

        @JvmStatic
        val initContext: Context
            get() = appContext ?: com.galvivo.Configuration.getContext().applicationContext
    }
}
