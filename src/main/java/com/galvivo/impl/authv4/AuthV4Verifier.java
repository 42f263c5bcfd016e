/*
 * Detects whether the installed app version or a set of device attributes differs from the values
 * saved in the shared Property store, and saves the current values for the next run. checkDownload
 * compares the app version with one of two saved keys, chosen by isPrepare, and caches the version
 * in curVersion, which saveCheckDownloadResult then writes back. checkDeviceChanged reads fifteen
 * current attributes into static fields and compares each with its saved key, treating null and
 * empty as equal. saveDeviceInfo persists those same fields on a background thread, running the
 * check first if it has not yet run, and the getters return the cached fields.
 */
package com.galvivo.impl.authv4;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;
import com.galvivo.impl.AnalyticsImpl;
import com.galvivo.impl.ConfigurationImpl;

public class AuthV4Verifier {
    // check download
    private static String curVersion; //current installed app version

    /**
     * Nothing in this class sets this flag to true, so saveCheckDownloadResult writes whatever
     * curVersion an earlier checkDownload or checkDeviceChanged call left.
     */
    private static boolean isCheckDownloadExecuted = false;


    ///////////////////////////////////////////////////////////////////////////
//
// check device change
//
    private static String country;
    private static String language; //system language
    private static String gameLanguage; //hive config's language
    private static String deviceModel;
    private static String osVersion;
    private static String osApiLevel; //ex) 23
    private static String isRooting; //[T/F] root or jailbreak
    private static String advertisingId; //google advertlsing id at device
    private static String deviceId;
    private static String androidId; //settings::secure::android_id
    private static String mdn;
    private static String emulator;
    private static String zone;
    private static String did;
    /**
     * Set by checkDeviceChanged and never reset, so once any check has run, saveDeviceInfo saves
     * the values from the most recent check rather than collecting them again.
     */
    @Deprecated
    private static boolean isCheckDeviceChangedExecuted = false;

    /**
     * Returns true when the saved version is missing or differs from the installed one after
     * trimming. For example, a saved "1.2.0" against an installed "1.2.1" gives true, and a saved
     * " 1.2.0" against "1.2.0" gives false. It also refreshes curVersion as a side effect.
     */
    public static boolean checkDownload(boolean isPrepare) {
        LoggerImpl.iB(AuthV4.TAG, "[AuthV4Verifier] checkDownload(), isPrepare: " + isPrepare);

        // The prepare and normal checks use separate keys, so each one tracks its own last saved
        // version.
        String prevVersion = isPrepare ? Property.getInstance().getValue("authv4.prepare_download_check_app_ver") : Property.getInstance().getValue("authv4.download_check_app_ver");
        curVersion = Android.getAppVersion(Configuration.getContext());
        boolean isDownload = true;

        if (prevVersion != null) {
            try {
                // If trim throws, for example because curVersion is null, the catch below reports
                // no download rather than failing.
                isDownload = !TextUtils.equals(prevVersion.trim(), curVersion.trim());
            } catch (Exception e) {
                e.printStackTrace();
                isDownload = false;
            }
        } else if (isPrepare) {
            // With no saved prepare version, the funnel log is sent on every prepare check until
            // saveCheckDownloadResult(true) stores a version.
            AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.CREATE_ANALYTICS_ID);
        }

        if (isDownload) {
            LoggerImpl.dB(AuthV4.TAG, "[AuthV4Verifier][checkDownload] isUpdatedVersion true : updated app had been installed. " + curVersion);
        } else {
            LoggerImpl.dB(AuthV4.TAG, "[AuthV4Verifier][checkDownload] isUpdatedVersion false : current version is " + curVersion);
        }

        return isDownload;
    }

    /**
     * Stores curVersion under the key chosen by isPrepare and returns the result of writing the
     * properties. curVersion must already be set by a check, or null is what gets stored.
     */
    public static synchronized boolean saveCheckDownloadResult(boolean isPrepare) {
        LoggerImpl.iB(AuthV4.TAG, "[AuthV4Verifier] saveCheckDownloadResult(), isPrepare: " + isPrepare);

        boolean result = false;

        if (isCheckDownloadExecuted) {
            checkDownload(isPrepare);
        }

        // Save Check download data
        if (isPrepare) {
            Property.getInstance().setValue("authv4.prepare_download_check_app_ver", curVersion);
        } else {
            Property.getInstance().setValue("authv4.download_check_app_ver", curVersion);
        }

        // setValue only changes the in-memory values; this write persists them, and its boolean
        // becomes the method's result.
        result = Property.getInstance().writeProperties();

        return result;
    }

    @Deprecated
    public static synchronized boolean checkDeviceChanged() {
        LoggerImpl.iB(AuthV4.TAG, "[AuthV4Verifier] checkDeviceChanged()");

        boolean isChanged = false;
        Context context = Configuration.getContext();

        // Get current data
        country = Android.getCountry();
        language = Android.getLanguage();
        gameLanguage = ConfigurationImpl.getInstance().getHiveLanguage();
        deviceModel = Android.getDeviceModel();
        osVersion = Android.getOSVersion();
        osApiLevel = String.valueOf(Android.getOSVersionCode());
        isRooting = String.valueOf(Android.isRooting());
        advertisingId = Android.getSyncAdvertisingID(context);
        deviceId = Android.getDeviceID(context);
        androidId = Android.getAndroidId(context);
        mdn = Android.getMobileDeviceNumber(context);
        // The emulator check needs an Activity; the configured context may be the application's,
        // so the recent activity is used, as setup does.
        emulator = Android.isEmulator(HiveActivity.getRecentActivity());
        zone = Configuration.getZone().name();
        // Unlike the other attributes, did comes from the property store and not from the device,
        // so it changes only when another part of the program rewrites "authv4.did".
        did = Property.getInstance().getValue("authv4.did");
        curVersion = Android.getAppVersion(Configuration.getContext());

        // This is set before the comparison, so saveDeviceInfo will skip its own check even if the
        // rest of this method does not finish.
        isCheckDeviceChangedExecuted = true;

        // Get saved data
        String prevCountry = Property.getInstance().getValue("authv4.devicecheck_country");
        String prevLanguage = Property.getInstance().getValue("authv4.devicecheck_language");
        String prevGameLanguage = Property.getInstance().getValue("authv4.devicecheck_game_language");
        String prevDeviceModel = Property.getInstance().getValue("authv4.devicecheck_device_model");
        String prevOsVersion = Property.getInstance().getValue("authv4.devicecheck_os_version");
        String prevOsApiLevel = Property.getInstance().getValue("authv4.devicecheck_os_api_level");
        String prevIsRooting = Property.getInstance().getValue("authv4.devicecheck_is_rooting");
        String prevAdvertisingId = Property.getInstance().getValue("authv4.devicecheck_advertising_id");
        String prevDeviceId = Property.getInstance().getValue("authv4.devicecheck_device_id");
        String prevAndroidId = Property.getInstance().getValue("authv4.devicecheck_android_id");
        String prevMdn = Property.getInstance().getValue("authv4.devicecheck_mdn");
        String prevEmulator = Property.getInstance().getValue("authv4.devicecheck_emulator");
        String prevZone = Property.getInstance().getValue("authv4.devicecheck_zone");
        String prevDid = Property.getInstance().getValue("authv4.devicecheck_did");
        String prevCurVersion = Property.getInstance().getValue("authv4.devicecheck_app_version");

        // Starting from the download check means an app version change alone reports a device
        // change. That check compares against the "authv4.download_check_app_ver" key, not the
        // device-check version compared below.
        isChanged = checkDownload(false);

        // Compare saved data VS current data & Check change
        if (!isEquals(country, prevCountry))
            isChanged = true;
        if (!isEquals(language, prevLanguage))
            isChanged = true;
        if (!isEquals(gameLanguage, prevGameLanguage))
            isChanged = true;
        if (!isEquals(deviceModel, prevDeviceModel))
            isChanged = true;
        if (!isEquals(osVersion, prevOsVersion))
            isChanged = true;
        if (!isEquals(osApiLevel, prevOsApiLevel))
            isChanged = true;
        if (!isEquals(isRooting, prevIsRooting))
            isChanged = true;
        if (!isEquals(advertisingId, prevAdvertisingId))
            isChanged = true;
        if (!isEquals(deviceId, prevDeviceId))
            isChanged = true;
        if (!isEquals(androidId, prevAndroidId))
            isChanged = true;
        if (!isEquals(mdn, prevMdn))
            isChanged = true;
        if (!isEquals(emulator, prevEmulator))
            isChanged = true;
        if (!isEquals(zone, prevZone))
            isChanged = true;
        if (!isEquals(did, prevDid))
            isChanged = true;
        if (!isEquals(curVersion, prevCurVersion))
            isChanged = true;

        LoggerImpl.iB(AuthV4.TAG, "[AuthV4Verifier] checkDeviceChanged() : " + isChanged);

        return isChanged;
    }

    @Deprecated
    public static synchronized void saveDeviceInfo() {
        LoggerImpl.iB(AuthV4.TAG, "[AuthV4Verifier] saveDeviceInfo()");

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any check already run supplies the values saved below; otherwise a fresh check
                // fills the static fields first.
                if (!isCheckDeviceChangedExecuted) {
                    checkDeviceChanged();
                }

                // Save current device information
                Property.getInstance().setValue("authv4.devicecheck_country", country);
                Property.getInstance().setValue("authv4.devicecheck_language", language);
                Property.getInstance().setValue("authv4.devicecheck_game_language", gameLanguage);
                Property.getInstance().setValue("authv4.devicecheck_device_model", deviceModel);
                Property.getInstance().setValue("authv4.devicecheck_os_version", osVersion);
                Property.getInstance().setValue("authv4.devicecheck_os_api_level", osApiLevel);
                Property.getInstance().setValue("authv4.devicecheck_is_rooting", isRooting);
                Property.getInstance().setValue("authv4.devicecheck_advertising_id", advertisingId);
                Property.getInstance().setValue("authv4.devicecheck_device_id", deviceId);
                Property.getInstance().setValue("authv4.devicecheck_android_id", androidId);
                Property.getInstance().setValue("authv4.devicecheck_mdn", mdn);
                Property.getInstance().setValue("authv4.devicecheck_emulator", emulator);
                // did is written back under the device-check key, not "authv4.did", so the next
                // comparison sees the did value read during this check.
                Property.getInstance().setValue("authv4.devicecheck_did", did);
                Property.getInstance().setValue("authv4.devicecheck_zone", zone);
                Property.getInstance().setValue("authv4.devicecheck_app_version", curVersion);

                // The Property result is ignored here, so a failed write is not reported to the
                // caller.
                Property.getInstance().writeProperties();
            }
        }).start();
    }

    /**
     * This getter and the ones below return values cached by the last checkDeviceChanged call, or
     * by checkDownload in the case of curVersion, and return null if no check has run.
     */
    @Deprecated
    public static String getCurVersion() {
        return curVersion;
    }

    @Deprecated
    public static String getCountry() {
        return country;
    }

    @Deprecated
    public static String getLanguage() {
        return language;
    }

    @Deprecated
    public static String getGameLanguage() {
        return gameLanguage;
    }

    @Deprecated
    public static String getDeviceModel() {
        return deviceModel;
    }

    @Deprecated
    public static String getOsVersion() {
        return osVersion;
    }

    @Deprecated
    public static String getOsApiLevel() {
        return osApiLevel;
    }

    @Deprecated
    public static String getIsRooting() {
        return isRooting;
    }

    @Deprecated
    public static String getAdvertisingId() {
        return advertisingId;
    }

    @Deprecated
    public static String getDeviceId() {
        return deviceId;
    }

    @Deprecated
    public static String getAndroidId() {
        return androidId;
    }

    @Deprecated
    public static String getMdn() {
        return mdn;
    }

    @Deprecated
    public static String getEmulator() {
        return emulator;
    }

    /**
     * Null and empty are both mapped to "" before comparing, so a null saved value matches an
     * empty current value. For example, isEquals(null, "") gives true, while isEquals(null, "KR")
     * gives false.
     */
    private static boolean isEquals(String str1, String str2) {
        String compare1 = TextUtils.isEmpty(str1) ? "" : str1;
        String compare2 = TextUtils.isEmpty(str2) ? "" : str2;

        return TextUtils.equals(compare1, compare2);
    }

    @Deprecated
    public static String getZone() {
        return zone;
    }

    @Deprecated
    public static String getDid() {
        return did;
    }
}
