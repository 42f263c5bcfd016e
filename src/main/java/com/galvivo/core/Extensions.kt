package com.galvivo.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.galvivo.base.JSONObjectCI
import com.galvivo.impl.ConfigurationImpl
import org.json.JSONObject

/** Puts a value under a key's wire name (a null value removes the key, as JSONObject.put) */
fun JSONObject.put(key: HiveKeys, obj: Any?): JSONObject = put(key.value, obj)

/** Puts a value under a key's wire name into the given object */
@JvmName("putInto")
fun put(json: JSONObject, key: HiveKeys, obj: Any?): JSONObject = json.put(key, obj)

/** Puts the value only when there is one */
fun JSONObject.putCheck(key: String, obj: Any?): JSONObject = if (obj != null) put(key, obj) else this

/** Adds the common identifying fields (language, country, server id, ...) of JSONObjectCI */
fun JSONObject.putCI(): JSONObject = JSONObjectCI.putCommonIdentifier(this)

fun JSONObject.optStringOrNull(name: String): String? = if (has(name) && !isNull(name)) optString(name) else null

fun JSONObject.optBooleanOrNull(name: String): Boolean? = if (has(name) && !isNull(name)) optBoolean(name) else null

/**
 * Starts an activity; a failure (no app takes the intent, not allowed) goes to onError instead of
 * being thrown.
 */
fun Context.startActivityCatching(intent: Intent, onError: (Exception) -> Unit = {}) {
    try {
        startActivity(intent)
    } catch (e: Exception) {
        Logger.w("startActivity failed: $e")
        onError(e)
    }
}

fun Activity.startActivityForResultCatching(intent: Intent, requestCode: Int, onError: (Exception) -> Unit = {}) {
    try {
        startActivityForResult(intent, requestCode)
    } catch (e: Exception) {
        Logger.w("startActivityForResult failed: $e")
        onError(e)
    }
}

/** This context with its resources in the game language */
fun Context.getResourceContext(): Context = HiveContext.wrap(this, ConfigurationImpl.getInstance().hiveLanguage)
