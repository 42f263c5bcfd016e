/*
 * Static helpers for the SDK, callable from Java through @JvmStatic, that read the app, the device
 * and its telephony state without throwing. When a context, service or call is missing, each
 * helper returns "", 0, false or null. Background work runs on one shared cached thread pool. The
 * advertising id is read by reflection into two volatile fields, which the async and sync readers
 * both write and the getters only read. The JSON helpers convert between org.json trees and plain
 * Maps and Lists, and fill public fields of a model class by name.
 */
package com.galvivo.base

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.graphics.Point
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Base64
import android.view.View
import android.view.WindowManager
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.impl.ConfigurationImpl
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Device, app and JSON helpers of the SDK.
 */
object Android {

    /**
     * A cached pool starts threads as needed. executeAsync uses two threads per call: one runs the
     * task and one waits for it.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Volatile because a pool thread writes the advertising fields and any thread may read them.
     */
    @Volatile
    private var advertisingId: String = ""

    @Volatile
    private var limitAdTracking: Boolean = false

    /**
     * Once set, the result of the first isEmulator call is returned for the rest of the run. A
     * non-emulator result is "", not null, so it is cached too.
     */
    private var emulatorName: String? = null

    private fun context(): Context? = Configuration.getContext()

    // ---------------------------------------------------------------- app

    @JvmStatic
    fun getPackageName(context: Context?): String = context?.packageName ?: ""

    /**
     * getPackageInfo throws for an unknown package; that and a null context both give null, so the
     * version readers fall back to "" or 0.
     */
    private fun packageInfo(context: Context?): PackageInfo? = try {
        context?.packageManager?.getPackageInfo(context.packageName, 0)
    } catch (e: Exception) {
        null
    }

    @JvmStatic
    fun getAppVersion(context: Context?): String = packageInfo(context)?.versionName ?: ""

    @JvmStatic
    fun getAppVersion(): String = getAppVersion(context())

    val appVersion: String
        @JvmName("appVersionValue") get() = getAppVersion()

    @Suppress("DEPRECATION")
    @JvmStatic
    fun getAppVersionCode(context: Context?): Int = packageInfo(context)?.versionCode ?: 0

    /**
     * Finishes the game's activities: the SDK's exit for the game (maintenance, blocked user).
     */
    @JvmStatic
    fun finish() {
        // finishAffinity closes the recent activity and the activities below it in its task with
        // the same affinity. With no recent activity nothing happens.
        HiveActivity.getRecentActivity()?.finishAffinity()
    }

    @JvmStatic
    fun invokeStaticMethod(className: String, methodName: String, args: Array<Any?>?): Any? = try {
        // A null args array counts as no arguments, so only zero-parameter methods match.
        val arguments = args ?: emptyArray()
        // The first public method whose name and parameter count match is taken, in the order
        // Class.getMethods lists them. None matching throws inside the try, and the caller gets
        // null.
        val method = Class.forName(className).methods.first { it.name == methodName && it.parameterTypes.size == arguments.size }
        method.invoke(null, *arguments)
    } catch (e: Throwable) {
        null
    }

    /**
     * Calls a public no-argument method by name. Any failure, including a null target, gives null.
     */
    private fun invokeMethod(target: Any?, methodName: String): Any? = try {
        target?.javaClass?.getMethod(methodName)?.invoke(target)
    } catch (e: Throwable) {
        null
    }

    @JvmStatic
    fun runOnMainThread(runnable: Runnable) {
        // On the main thread the runnable runs at once, before this method returns; from any other
        // thread it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            Handler(Looper.getMainLooper()).post(runnable)
        }
    }

    /**
     * Runs the task in the background; when it has not ended after timeoutMillis it is interrupted
     * and onTimeout runs instead.
     */
    @JvmStatic
    fun <T> executeAsync(callable: Callable<T>, timeoutMillis: Int, onTimeout: Runnable): Future<T> {
        // The task is submitted first, so the watcher below has a future to wait on.
        val future = executor.submit(callable)
        executor.execute {
            try {
                // Blocks this pool thread for up to timeoutMillis. With 500, a task still running
                // after half a second is cancelled.
                future.get(timeoutMillis.toLong(), TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                // cancel(true) interrupts the task's thread. Whether the task stops then depends
                // on whether it checks for interruption.
                future.cancel(true)
                // onTimeout runs on the watcher thread, not on the main thread.
                onTimeout.run()
            } catch (e: Exception) {
                // A task that fails or is cancelled elsewhere only logs here; its exception is
                // still thrown by the returned future's get.
                LoggerImpl.w("[Android] executeAsync: $e")
            }
        }
        return future
    }

    @JvmStatic
    fun isGrantedPermission(context: Context?, permission: String): Boolean =
        context != null && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Whether the app's manifest asks for a permission the user must grant at run time.
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun hasDangerousPermissions(context: Context?): Boolean {
        // No context, or no requested permissions in the manifest, means false.
        if (context == null) return false
        val requested = try {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        } catch (e: Exception) {
            null
        } ?: return false
        return requested.any {
            try {
                // protectionLevel can carry extra flag bits, so it is masked to its base before
                // the comparison. A permission the system does not know throws and counts as not
                // dangerous.
                context.packageManager.getPermissionInfo(it, 0).protectionLevel and PermissionInfo.PROTECTION_MASK_BASE == PermissionInfo.PROTECTION_DANGEROUS
            } catch (e: Exception) {
                false
            }
        }
    }

    @JvmStatic
    fun copyToClipboard(context: Context?, label: String?, text: String?) {
        // Without a context or clipboard service the copy is skipped silently.
        val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    // ---------------------------------------------------------------- device

    @JvmStatic
    fun getLanguage(): String = Locale.getDefault().language

    /** The device language as a tag, e.g. "ko-KR" */
    @JvmStatic
    fun getLanguageCode(): String = Locale.getDefault().toLanguageTag()

    @JvmStatic
    fun getCountry(): String = Locale.getDefault().country

    val country: String
        @JvmName("countryValue") get() = getCountry()

    @JvmStatic
    fun getDeviceModel(): String = Build.MODEL ?: ""

    val deviceModel: String
        @JvmName("deviceModelValue") get() = getDeviceModel()

    @JvmStatic
    fun getOSVersion(): String = Build.VERSION.RELEASE ?: ""

    @JvmStatic
    fun getOSVersionCode(): Int = Build.VERSION.SDK_INT

    @JvmStatic
    fun getCPUType(): String = Build.SUPPORTED_ABIS.firstOrNull() ?: ""

    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getAndroidId(context: Context?): String =
        context?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) } ?: ""

    /**
     * The device id of the phone; apps may no longer read it since Android 10, so it is empty there
     * or without the phone permission.
     */
    @SuppressLint("HardwareIds", "MissingPermission")
    @Suppress("DEPRECATION")
    @JvmStatic
    fun getDeviceID(context: Context?): String = try {
        (context?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.deviceId ?: ""
    } catch (e: Exception) {
        ""
    }

    private fun telephony(context: Context?): TelephonyManager? =
        context?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    /** The phone number, read only with the phone permission */
    @SuppressLint("HardwareIds", "MissingPermission")
    @JvmStatic
    fun internalGetMobileDeviceNumber(context: Context?): String = try {
        // line1Number may be null or empty even with the permission; both give "".
        telephony(context)?.line1Number ?: ""
    } catch (e: Exception) {
        ""
    }

    /** The phone number, "" without the phone permission */
    @JvmStatic
    fun getMobileDeviceNumber(context: Context?): String = internalGetMobileDeviceNumber(context)

    /**
     * The operator string starts with the three-digit country code, so "31026" gives "310". A
     * shorter string gives "".
     */
    @JvmStatic
    fun getMobileCountryCode(context: Context?): String =
        telephony(context)?.networkOperator?.takeIf { it.length >= 3 }?.substring(0, 3) ?: ""

    /**
     * The rest after the first three digits is the network code, so "31026" gives "26"; exactly
     * three digits give "".
     */
    @JvmStatic
    fun getMobileNetworkCode(context: Context?): String =
        telephony(context)?.networkOperator?.takeIf { it.length > 3 }?.substring(3) ?: ""

    @JvmStatic
    fun getNetworkCountryIso(context: Context?): String = telephony(context)?.networkCountryIso ?: ""

    @Suppress("DEPRECATION")
    @JvmStatic
    fun getDisplaySize(context: Context?): Point {
        // The Point stays at 0,0 when there is no window service or display. getSize leaves out
        // the system bars, while getRealDisplaySize below counts them.
        val size = Point()
        (context?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.getSize(size)
        return size
    }

    @Suppress("DEPRECATION")
    @JvmStatic
    fun getRealDisplaySize(context: Context?): Point {
        val size = Point()
        (context?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.getRealSize(size)
        return size
    }

    @JvmStatic
    fun getStatusBarHeight(activity: Activity?): Int {
        val resources = activity?.resources ?: return 0
        // getIdentifier returns 0 when the resource does not exist, so the height is then 0.
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    /** The game's system UI flags (Configuration.setSystemUI), applied to a window's decor view */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun setSystemUiVisibility(view: View?) {
        val flags = ConfigurationImpl.getInstance().systemUI
        // Flags of 0 leave the view as it is instead of clearing what the app set.
        if (view != null && flags != 0) {
            view.systemUiVisibility = flags
        }
    }

    /** Applies the game's system UI flags again whenever the system shows its bars */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun setOnSystemUiVisibilityChangeListener(view: View?) {
        setSystemUiVisibility(view)
        view?.setOnSystemUiVisibilityChangeListener { visibility ->
            val flags = ConfigurationImpl.getInstance().systemUI
            // When the system shows its bars, the visibility changes to something other than the
            // game's flags, so the flags are set again. A change that already matches them is
            // ignored, so no loop starts.
            if (flags != 0 && visibility != flags) setSystemUiVisibility(view)
        }
    }

    @JvmStatic
    fun isRooting(): Boolean =
        listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk", "/data/local/xbin/su")
            .any { File(it).exists() } || Build.TAGS?.contains("test-keys") == true

    /**
     * @return the name of the emulator the app runs on, "" on a device; found once per run
     */
    @JvmStatic
    fun isEmulator(activity: Activity?): String {
        // Return the cached result if there is one, "" included, so detection runs only once.
        emulatorName?.let { return it }
        // With no activity, the configured context is used. A null detection result becomes "".
        val name = EmulatorDetector(activity ?: context()).checkEmulator()?.emulatorName ?: ""
        emulatorName = name
        return name
    }

    @JvmStatic
    fun isEmulator(): String = isEmulator(HiveActivity.getRecentActivity())

    /** Whether the app runs in Google Play Games on PC */
    @JvmStatic
    fun isGPGEmulator(): Boolean =
        context()?.packageManager?.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE") == true

    val isGPGEmulator: Boolean
        @JvmName("isGPGEmulatorValue") get() = isGPGEmulator()

    /**
     * Whether Google Play services, at least in the given version, are on the device.
     * @param ui when true, a missing or old version is reported in the log for the user's support
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    @JvmOverloads
    fun isGooglePlayServicesAvailable(context: Context?, ui: Boolean = false, minVersion: Int = 0): Boolean {
        val version = try {
            context?.packageManager?.getPackageInfo("com.google.android.gms", 0)?.versionCode ?: -1
        } catch (e: Exception) {
            -1
        }
        // version is -1 when the package is missing or cannot be read. With minVersion 0 that
        // still fails, so only an installed package passes.
        val available = version >= 0 && version >= minVersion
        if (!available && ui) {
            LoggerImpl.w("[Android] Google Play services missing or too old: $version < $minVersion")
        }
        return available
    }

    // ---------------------------------------------------------------- advertising id

    private fun readAdvertisingIdInfo(context: Context?) {
        // The Play services class is found by reflection. Without it on the classpath the call
        // gives null and the saved values stay unchanged.
        val info = invokeStaticMethod(
            "com.google.android.gms.ads.identifier.AdvertisingIdClient", "getAdvertisingIdInfo", arrayOf(context)
        ) ?: return
        // A missing or non-text id becomes "", and a missing flag becomes false.
        advertisingId = invokeMethod(info, "getId") as? String ?: ""
        limitAdTracking = invokeMethod(info, "isLimitAdTrackingEnabled") as? Boolean ?: false
    }

    /** Reads the advertising id in the background, for getAdvertisingId */
    @JvmStatic
    fun updateAdvertisingId(activity: Activity?) {
        // The application context is handed on so the background read does not hold the activity.
        // With no activity nothing is read.
        val context = activity?.applicationContext ?: return
        executor.execute { readAdvertisingIdInfo(context) }
    }

    /** The advertising id last read, "" before */
    @JvmStatic
    fun getAdvertisingId(): String = advertisingId

    @JvmStatic
    fun getIsLimitAdTracking(): Boolean = limitAdTracking

    /** Reads the advertising id now; call it off the main thread */
    @JvmStatic
    fun getSyncAdvertisingID(context: Context?): String {
        // Runs the reflective read on the calling thread and also updates the values
        // getAdvertisingId returns. If the read fails, the previous values are returned.
        readAdvertisingIdInfo(context)
        return advertisingId
    }

    @JvmStatic
    fun getSyncIsLimitAdTracking(context: Context?): Boolean {
        readAdvertisingIdInfo(context)
        return limitAdTracking
    }

    // ---------------------------------------------------------------- JSON and serialization

    /** optString that gives the default for a missing, null or empty value */
    @JvmStatic
    fun jsonOptString(json: JSONObject?, key: String, defaultValue: String?): String? {
        // JSON null and a missing key both give the default before optString can turn them into
        // text.
        if (json == null || json.isNull(key)) return defaultValue
        val value = json.optString(key)
        // An empty value also gives the default, while non-text values come back as text: {"a":5}
        // gives "5".
        return if (value.isEmpty()) defaultValue else value
    }

    private fun fromJsonValue(value: Any?): Any? = when (value) {
        is JSONObject -> jsonToMap(value)
        is JSONArray -> jsonToList(value)
        // JSONObject.NULL becomes a real null, so Maps and Lists never hold the JSON null marker.
        JSONObject.NULL -> null
        else -> value
    }

    @JvmStatic
    fun jsonToMap(json: JSONObject?): MutableMap<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        // LinkedHashMap keeps the keys in the order the JSONObject gives them. Nested objects and
        // arrays are converted all the way down.
        json?.keys()?.forEach { map[it] = fromJsonValue(json.opt(it)) }
        return map
    }

    @JvmStatic
    fun jsonToList(json: JSONArray?): MutableList<Any?> {
        val list = ArrayList<Any?>()
        // A null array gives an empty list, not null.
        if (json != null) for (i in 0 until json.length()) list.add(fromJsonValue(json.opt(i)))
        return list
    }

    /** A Map becomes a JSONObject and a List a JSONArray, deeply; other values stay (null too) */
    @JvmStatic
    fun mapToJSON(value: Any?): Any? = when (value) {
        is Map<*, *> -> JSONObject().also { json -> value.forEach { (k, v) -> json.put(k.toString(), mapToJSON(v) ?: JSONObject.NULL) } }
        is Collection<*> -> JSONArray().also { json -> value.forEach { json.put(mapToJSON(it) ?: JSONObject.NULL) } }
        else -> value
    }

    /**
     * A new T whose public fields take the values of the keys of the same name.
     */
    @JvmStatic
    fun <T> fromJSON(json: JSONObject?, type: Class<T>): T? {
        // A null object gives null before any instance is made.
        if (json == null) return null
        return try {
            // The class needs a no-argument constructor. isAccessible lets a private one be used.
            val model = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
            // type.fields lists public fields only, inherited ones included, so other fields keep
            // their constructor values.
            for (field in type.fields) {
                // Missing or null keys leave the field at its default rather than setting 0, false
                // or "".
                if (!json.has(field.name) || json.isNull(field.name)) continue
                when (field.type) {
                    // optString turns a number into text, so {"level":3} fills a String field with
                    // "3".
                    String::class.java -> field.set(model, json.optString(field.name))
                    Int::class.javaPrimitiveType -> field.setInt(model, json.optInt(field.name))
                    Long::class.javaPrimitiveType -> field.setLong(model, json.optLong(field.name))
                    Double::class.javaPrimitiveType -> field.setDouble(model, json.optDouble(field.name))
                    Boolean::class.javaPrimitiveType -> field.setBoolean(model, json.optBoolean(field.name))
                    else -> {
                        val value = fromJsonValue(json.opt(field.name))
                        // Other types get the converted value only when it fits the field, for
                        // example a JSON object into a Map field. A value of the wrong type leaves
                        // the field unchanged.
                        if (value != null && field.type.isInstance(value)) field.set(model, value)
                    }
                }
            }
            model
        } catch (e: Exception) {
            LoggerImpl.w("[Android] fromJSON ${type.simpleName}: $e")
            null
        }
    }

    /** Java serialization as Base64 text, "" if it fails */
    @JvmStatic
    fun serialize(value: Any?): String = try {
        // writeObject needs every object in the graph to be Serializable; if one is not, the
        // result is "".
        val bytes = ByteArrayOutputStream()
        // use closes the stream, which flushes it, before the bytes are read.
        ObjectOutputStream(bytes).use { it.writeObject(value) }
        // NO_WRAP gives a single line with no line breaks. deserialize decodes with the same flag.
        Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
    } catch (e: Exception) {
        ""
    }

    @JvmStatic
    fun deserialize(text: String?): Any? = try {
        // Bad Base64, bytes that are not a serialized object, or a class missing at run time all
        // give null.
        ObjectInputStream(ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP))).use { it.readObject() }
    } catch (e: Exception) {
        null
    }
}
