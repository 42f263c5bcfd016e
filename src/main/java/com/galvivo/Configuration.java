/*
 * Exposes the SDK's settings as static getters and setters, most of which forward to the shared
 * ConfigurationImpl.getInstance() object, so other modules reading that instance see what callers
 * set here. The class itself holds only the context, split into an Activity slot and a plain
 * Context slot that getContext chooses between. Trackers are kept as a JSONArray inside the
 * implementation and handed out as Analytics.Tracker lists, converted in both directions here.
 * getConfiguration is the one reader that does not use the shared instance: it parses the XML
 * configuration into a fresh ConfigurationImpl and returns that object's map.
 */
package com.galvivo;

import android.app.Activity;
import android.content.Context;

import com.galvivo.impl.ConfigurationImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Configuration {
    /**
     * Screen kinds whose custom UI can be switched on per kind through the getUseCustomUI and
     * setUseCustomUI maps; getValue gives each kind's string key.
     */
    public enum HIVECustomUIType {
        SIGN_IN("signIn"),
        CONNECT("connect"),
        ACHIEVEMENT("achievement"),
        SYNC_ACCOUNT("syncAccount");

        private String value;
        HIVECustomUIType(String value) {
            this.value = value;
        }
        public String getValue() {
            return this.value;
        }
    }

    /**
     * Server zones, each carrying the lowercase key that getEnum matches against.
     */
    public enum ZoneType {
        SANDBOX("sandbox"),
        TEST("test"),
        REAL("real");

        private String value;

        ZoneType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
        /**
         * Matching uses String.equals, so it is exact and case-sensitive: "test" gives TEST, while
         * "Test", "live" or "" all fall through to REAL. A null argument throws
         * NullPointerException on the first comparison instead of reaching the REAL fallback.
         */
        public static ZoneType getEnum(String value) {
            for (ZoneType i : values()) {
                if (value.equals(i.getValue())) {
                    return i;
                }
            }
            return ZoneType.REAL;
        }
    }

    /**
     * The languages the SDK's screens are shown in (Configuration.setGameLanguage).
     */
    public enum HIVELanguage {
        HIVELanguageKO("ko"),
        HIVELanguageEN("en"),
        HIVELanguageJA("ja"),
        HIVELanguageZHS("zh-hans"),
        HIVELanguageZHT("zh-hant"),
        HIVELanguageRU("ru"),
        HIVELanguageDE("de"),
        HIVELanguageFR("fr"),
        HIVELanguageES("es"),
        HIVELanguageID("id"),
        HIVELanguageTH("th"),
        HIVELanguageTR("tr"),
        HIVELanguageVI("vi"),
        HIVELanguageIT("it"),
        HIVELanguagePT("pt");

        private String value;

        HIVELanguage(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Keys for the map passed to setPermissions and returned by getPermissions; there is one
     * constant, SDWRITE.
     */
    public enum HIVEPermissionType {
        SDWRITE("sdwrite");

        private String value;

        HIVEPermissionType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Two slots are kept so that storing a plain Context never replaces an Activity already
     * stored; getContext returns the Activity whenever one is present.
     */
    private static Context context = null;
    private static Activity activityContext = null;

    public static String getHiveSDKVersion() {
        return Const.HIVE_SDK_VERSION;
    }
    public static String getReferenceSDKVersion() {
        return ConfigurationImpl.getInstance().getReferenceSDKVersion();
    }
    public static Context getContext() {
        return activityContext != null ? activityContext : context;
    }
    /**
     * The branch depends on the argument's runtime type: an Activity goes only into
     * activityContext and any other Context only into context. The second instanceof test fails
     * only for null, so setContext(null) changes neither slot. Example: setContext(appContext)
     * followed by setContext(activity) makes getContext return activity, and the reverse order
     * gives the same result.
     */
    public static void setContext(Context context) {
        if (context instanceof Activity) {
            Configuration.activityContext = (Activity)context;
        }else if (context instanceof Context) {
            Configuration.context = context;
        }
    }
    public static String getAppId() {
        return ConfigurationImpl.getInstance().getAppId();
    }
    public static void setAppId(String appId) {
        ConfigurationImpl.getInstance().setAppId(appId);
    }
    public static ZoneType getZone() {
        return ConfigurationImpl.getInstance().getZone();
    }
    public static void setZone(ZoneType zone) {
        ConfigurationImpl.getInstance().setZone(zone);
    }
    public static String getServerId() {
        return ConfigurationImpl.getInstance().getServerId();
    }
    public static void setServerId(String serverId) {
        ConfigurationImpl.getInstance().setServerId(serverId);
    }
    /**
     * Passes the code to setHiveLanguage with its second argument set to true and returns that
     * call's String result. HiveActivity.attachBaseContext reads the language back through
     * getHiveLanguage on the same shared instance.
     */
    public static String setGameLanguage(String language) {
        return ConfigurationImpl.getInstance().setHiveLanguage(language, true);
    }
    public static Boolean getUseLog() { return ConfigurationImpl.getInstance().getUseLog(); }
    public static void setUseLog(Boolean log) { ConfigurationImpl.getInstance().setUseLog(log); }
    public static Boolean isRemoteLogging() {
        return false;
    }
    public static Boolean setIsRemoteLogging(Boolean remote) {
        return false;
    }
    public static Boolean isRemoteDetailLogging() {
        return false;
    }
    public static void setIsRemoteDetailLogging(Boolean detail) {
    }
    public static String getLogUserId() {
        return "";
    }
    public static void setLogUserId(String userId) {
    }
    public static boolean getAgeGateU13() {
        return ConfigurationImpl.getInstance().getAgeGateU13();
    }
    public static void setAgeGateU13(boolean ageGateU13) {
        ConfigurationImpl.getInstance().setAgeGateU13(ageGateU13);
    }
    public static Boolean getUsePush() { return ConfigurationImpl.getInstance().getUsePush(); }
    public static void setUsePush(Boolean push) {
        ConfigurationImpl.getInstance().setUsePush(push);
    }
    public static Map<HIVEPermissionType, Object> getPermissions() {
        return ConfigurationImpl.getInstance().getPermissions();
    }
    public static void setPermissions(Map<HIVEPermissionType, Object> permissions) {
        ConfigurationImpl.getInstance().setPermissions(permissions);
    }
    public static String getCompany() {
        return ConfigurationImpl.getInstance().getCompany();
    }
    /**
     * Writes through to ConfigurationImpl.setCompany; getCompany reads from the same instance.
     */
    public static void setCompnay(String company) {
        ConfigurationImpl.getInstance().setCompany(company);
    }
    public static int getCompanyIndex() {
        return ConfigurationImpl.getInstance().getCompanyIndex();
    }
    /**
     * Writes through to ConfigurationImpl.setCompanyIndex, which getCompanyIndex reads.
     */
    public static void setCompnayIndex(int index) {
        ConfigurationImpl.getInstance().setCompanyIndex(index);
    }
    public static String getChannel() {
        return ConfigurationImpl.getInstance().getChannel();
    }
    public static void setChannel(String channel) {
        ConfigurationImpl.getInstance().setChannel(channel);
    }
    public static String getMarket() {
        return ConfigurationImpl.getInstance().getMarket();
    }
    public static void setMarket(String market) {
        ConfigurationImpl.getInstance().setMarket(market);
    }
    public static String getHiveCountry() {
        return ConfigurationImpl.getInstance().getHiveCountry();
    }
    public static int getHttpConnectTimeout() {
        return ConfigurationImpl.getInstance().getHttpConnectTimeout();
    }
    /**
     * The value is in seconds, whatever the parameter's name says: HttpClient multiplies it by
     * 1000.
     */
    public static void setHttpConnectTimeout(int milliseconds) {
        ConfigurationImpl.getInstance().setHttpConnectTimeout(milliseconds);
    }
    public static int getHttpReadTimeout() {
        return ConfigurationImpl.getInstance().getHttpReadTimeout();
    }
    public static void setHttpReadTimeout(int milliseconds) {
        ConfigurationImpl.getInstance().setHttpReadTimeout(milliseconds);
    }
    public static int getMaxGameLogSize() {
        return ConfigurationImpl.getInstance().getMaxGameLogSize();
    }
    public static void setMaxGameLogSize(int size) {
        ConfigurationImpl.getInstance().setMaxGameLogSize(size);
    }
    /**
     * The trackers of hive_config ({"@name": ..., ...} each), or null when it names none.
     */
    public static List<Analytics.Tracker> getTrackers() {
        // A new list is built on every call, so adding to or removing from the returned list does
        // not change the stored configuration until the list is passed back through setTrackers.
        JSONArray trackers = ConfigurationImpl.getInstance().getTrackers();
        if (trackers == null) {
            return null;
        }
        List<Analytics.Tracker> list = new ArrayList<>();
        // Elements that are not JSON objects make optJSONObject return null and are dropped, so
        // the list can be shorter than the array. For example, [{"@name":"a"}, 5] gives a single
        // tracker.
        for (int i = 0; i < trackers.length(); i++) {
            JSONObject tracker = trackers.optJSONObject(i);
            if (tracker != null) {
                list.add(new Analytics.Tracker(tracker));
            }
        }
        return list;
    }
    public static void setTrackers(List<Analytics.Tracker> trackers) {
        // A null list stores null, and getTrackers then returns null as well. An empty list
        // instead stores an empty array and comes back as an empty list, so the two cases stay
        // distinct.
        JSONArray array = null;
        if (trackers != null) {
            array = new JSONArray();
            for (Analytics.Tracker tracker : trackers) {
                // Each tracker is serialized through toJSON at the moment of this call, and that
                // JSON is what is stored.
                array.put(tracker.toJSON());
            }
        }
        ConfigurationImpl.getInstance().setTrackers(array);
    }

    public static Map<String, Object> getConfiguration() {
        // A separate instance is used instead of getInstance, so the returned map is built from
        // what this fresh object parses out of the XML file. When parsing reports failure, the
        // result is null rather than an empty map.
        ConfigurationImpl impl = new ConfigurationImpl();
        if (impl.parseXmlConfigurationFile()) {
            return impl.toMap();
        }
        return null;
    }

    public static String getQQAppId() {
        return ConfigurationImpl.getInstance().getQQAppId();
    }
    public static void setQQAppId(String appId) {
        ConfigurationImpl.getInstance().setQQAppId(appId);
    }
    public static String getVKAppId() {
        return ConfigurationImpl.getInstance().getVKAppId();
    }
    public static void setVKAppId(String appId) {
        ConfigurationImpl.getInstance().setVKAppId(appId);
    }
    public static String getWechatAppId() {
        return ConfigurationImpl.getInstance().getWechatAppId();
    }
    public static String getWechatAppSecret() {
        return ConfigurationImpl.getInstance().getWechatAppSecret();
    }

    public static String getWechatPaymentKey() {
        return ConfigurationImpl.getInstance().getWechatPaymentKey();
    }

    /**
     * Returns the whole per-kind map, while the overload below answers for a single kind as a
     * boolean.
     */
    public static Map<HIVECustomUIType, Object> getUseCustomUI() {
        return ConfigurationImpl.getInstance().getUseCustomUI();
    }
    public static boolean getUseCustomUI(HIVECustomUIType type) {
        return ConfigurationImpl.getInstance().getUseCustomUI(type);
    }
    /**
     * The map replaces the custom UI settings on the shared instance; both getUseCustomUI
     * overloads read from that same instance.
     */
    public static void setUseCustomUI(Map<HIVECustomUIType, Object> isUse) {
        ConfigurationImpl.getInstance().setUseCustomUI(isUse);
    }
    public static int getSystemUI() {
        return ConfigurationImpl.getInstance().getSystemUI();
    }
    public static void setSystemUI(int systemUIVisibility) {
        ConfigurationImpl.getInstance().setSystemUI(systemUIVisibility);
    }
    public static boolean getExitEventEnabled() {
        return ConfigurationImpl.getInstance().getExitEventEnabled();
    }
    public static List<String> getFacebookPermissions() {
        return ConfigurationImpl.getInstance().getFacebookPermissions();
    }
    public static void setFacebookPermissions(List<String> permissions) {
        ConfigurationImpl.getInstance().setFacebookPermissions(permissions);
    }

    public static int getAnalyticsSendLimit() {
        return ConfigurationImpl.getInstance().getAnalyticsSendLimit();
    }
    /**
     * Limits and the send cycle below are kept on the shared instance, and the getters above read
     * them back from it.
     */
    public static void setAnalyticsSendLimit(int limit) {
        ConfigurationImpl.getInstance().setAnalyticsSendLimit(limit);
    }
    public static int getAnalyticsQueueLimit() {
        return ConfigurationImpl.getInstance().getAnalyticsQueueLimit();
    }
    public static void setAnalyticsQueueLimit(int limit) {
        ConfigurationImpl.getInstance().setAnalyticsQueueLimit(limit);
    }
    public static float getAnalyticsSendCycleSeconds() {
        return ConfigurationImpl.getInstance().getAnalyticsSendCycleSeconds();
    }
    /**
     * The cycle is a float in seconds, as the HTTP timeouts are whole seconds.
     */
    public static void setAnalyticsSendCycleSeconds(float seconds) {
        ConfigurationImpl.getInstance().setAnalyticsSendCycleSeconds(seconds);
    }
}
