/*
 * Holds process-wide static state shared across the package: an application context, flags, header
 * and event maps, and a snapshot of device, locale and time-zone details. The static initializer
 * fills the device and locale fields once, when the class is first loaded, so later changes to the
 * default locale or time zone are not picked up. appContext is not set here and must be assigned
 * before anything uses it.
 */
package it.dorlatro.sdk;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class DeviceInfo {
    static Context appContext;
    static Integer statusCode;

    static Map eventCache;
    static Map headerMap;
    static String sdkVersion;

    static boolean trackingEnabled;
    static boolean reportingPaused;
    static boolean debugMode;
    static String actionHost;
    static String protocolVersion;
    static String sdkBuild;
    /**
     * Boxed and left null by the initializer, so unboxing it before it is assigned throws
     * NullPointerException.
     */
    static Boolean enabledFlag;
    static int appId;

    static String language;
    static String country;
    static float scaleFactor;
    static String deviceModel;
    static String deviceBrand;
    static String deviceManufacturer;
    static String osVersion;
    static String buildDisplay;
    static String localeName;
    static String deviceCodename;
    static String osVersionLabel;
    static int timezoneOffset;
    static String timezoneId;
    static String cachedAdId;
    static Object pendingObject;
    static Map pendingParams;
    static boolean initialized;
    static String trackingId;
    static String cachedUrl;
    static String cachedReferrer;
    static String cachedToken;

    static {
        initialized = false;
        cachedAdId = null;
        cachedUrl = null;
        cachedReferrer = null;
        cachedToken = null;
        pendingObject = null;
        trackingEnabled = true;
        reportingPaused = false;
        debugMode = false;
        // The maps start empty rather than null, so callers can add entries without a null check.
        pendingParams = new HashMap();
        eventCache = new HashMap();
        headerMap = new HashMap();
        actionHost = "action.adzcore.com";
        protocolVersion = "1";
        sdkBuild = "1";
        language = Locale.getDefault().getLanguage();
        country = Locale.getDefault().getCountry();
        deviceModel = Build.MODEL;
        deviceBrand = Build.BRAND;
        deviceManufacturer = Build.MANUFACTURER;
        osVersion = Build.VERSION.RELEASE;
        localeName = Locale.getDefault().toString();
        deviceCodename = Build.DEVICE;
        buildDisplay = Build.DISPLAY;
        // UTC offset in seconds
        timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        timezoneId = TimeZone.getDefault().getID();
        osVersionLabel = "Android " + Build.VERSION.RELEASE;
    }
}
