package com.galvivo.core

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Shows the SDK's screens and strings in the game language (Configuration.setGameLanguage), which
 * may differ from the device's.
 */
object HiveContext {

    /** "zh-hans" and "zh-hant" are the game languages with a script */
    private fun toLocale(language: String): Locale = when (language.lowercase(Locale.US)) {
        "zh-hans" -> Locale.SIMPLIFIED_CHINESE
        "zh-hant" -> Locale.TRADITIONAL_CHINESE
        else -> Locale.forLanguageTag(language)
    }

    /**
     * A context whose resources are in the given language, for an activity's attachBaseContext.
     */
    @JvmStatic
    fun wrap(context: Context, language: String?): Context {
        if (language.isNullOrEmpty()) return context
        val config = Configuration(context.resources.configuration)
        config.setLocale(toLocale(language))
        return context.createConfigurationContext(config)
    }

    /**
     * Puts the SDK's context (the game's activity and its application) in the given language.
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun updateLocale(language: String?) {
        val context = com.galvivo.Configuration.getContext() ?: return
        if (language.isNullOrEmpty()) return
        for (resources in listOf(context.resources, context.applicationContext.resources)) {
            val config = Configuration(resources.configuration)
            config.setLocale(toLocale(language))
            resources.updateConfiguration(config, resources.displayMetrics)
        }
    }
}
