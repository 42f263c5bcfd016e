/*
 * Keeps a static registry of attribution library adapters, one per enum type, and fans app events
 * out to them. getInstance returns a subclass singleton only when that library's entry class can
 * be loaded. Each adapter's constructor registers itself in providerMap, so the broadcast methods
 * reach only adapters already constructed. initializeProviders walks every type in enum order and
 * calls init on each one that is available.
 */
package com.galvivo.impl.analytics;

import android.content.Context;
import android.content.Intent;

import com.galvivo.impl.AnalyticsImpl;
import com.galvivo.impl.ConfigurationImpl;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public abstract class AnalyticsProviderAdapter {
    /**
     * Each constant's string value is the name looked up in the configuration for that adapter.
     */
    public enum AnalyticsProviderType {
        SINGULAR("Singular"),
        ADJUST("Adjust"),
        APPSFLYER("AppsFlyer");

        private String value;
        AnalyticsProviderType(final String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private static Map<AnalyticsProviderType, AnalyticsProviderAdapter > providerMap = new HashMap<>();

    /**
     * Class.forName loads and initializes the named class. Any Exception, such as
     * ClassNotFoundException when the library is absent, gives false.
     */
    protected static boolean findClassForName(final String targetName)
    {
        try {
            Class.forName(targetName);
        }catch (Exception e){
            return false;
        }
        return true;
    }

    public static AnalyticsProviderAdapter getInstance(final AnalyticsProviderType providerType)
    {
        // A type whose library class is missing yields null, so callers check the result.
        switch (providerType)
        {
            case SINGULAR:
                if(findClassForName("com.singular.sdk.Singular"))
                    return ProviderSingular.getInstance();
                return null;

            case ADJUST:
                if(findClassForName("com.adjust.sdk.Adjust"))
                    return ProviderAdjust.getInstance();
                return null;
            case APPSFLYER:
                if(findClassForName("com.appsflyer.AppsFlyerLib"))
                    return ProviderAppsFlyer.getInstance();
                return null;
        }
        return null;
    }

    public static void initializeProviders()
    {
        AnalyticsProviderType[] analyticsProviderTypeList = AnalyticsProviderType.values();
        for(final  AnalyticsProviderType providerType : analyticsProviderTypeList)
        {
            AnalyticsProviderAdapter providerAdapter = getInstance(providerType);
            // The boolean returned by init is not examined.
            if(providerAdapter != null)
                providerAdapter.init();
        }
    }

    public static void setEnableProvider(final String enable_provider, final Boolean enable)
    {
         // The name is upper-cased in the US locale, so "adjust" maps to ADJUST. A name matching
         // no constant makes valueOf throw IllegalArgumentException, and a type never constructed
         // finds no entry, so nothing changes.
         AnalyticsProviderAdapter providerAdapter = providerMap.get(AnalyticsProviderType.valueOf(enable_provider.toUpperCase(Locale.US)));
         if(providerAdapter != null)
         {
             providerAdapter.isEnable = enable;
         }
    }

    public static void sendEvents(final String eventToken)
    {
        // HashMap keys come back in no fixed order, so adapters receive the event in an
        // unspecified sequence.
        for(AnalyticsProviderType analyticsProviderType : providerMap.keySet())
        {
            providerMap.get(analyticsProviderType).sendEvent(eventToken);
        }
    }

    public static void onReferrerReceives(final Context context, Intent intent){
        // Unlike the other broadcasts, this goes through getInstance for each type instead of
        // through the registry.
        AnalyticsProviderType[] analyticsProviderTypeList = AnalyticsProviderType.values();
        for(final  AnalyticsProviderType providerType : analyticsProviderTypeList)
        {
            AnalyticsProviderAdapter providerAdapter = getInstance(providerType);
            if(providerAdapter != null)
                providerAdapter.onReferrerReceive(context, intent);
        }
    }

    public static void sendRevenueEvents(final String eventToken, AnalyticsImpl.AnalyticsRevenue analyticsRevenue)
    {
        for(AnalyticsProviderType analyticsProviderType : providerMap.keySet())
        {
            providerMap.get(analyticsProviderType).sendRevenueEvent(eventToken, analyticsRevenue);
        }
    }

    public static void onResumed()
    {
        for(AnalyticsProviderType analyticsProviderType : providerMap.keySet())
        {
            providerMap.get(analyticsProviderType).onResume();
        }
    }

    public static void onPaused()
    {
        for(AnalyticsProviderType analyticsProviderType : providerMap.keySet())
        {
            providerMap.get(analyticsProviderType).onPause();
        }
    }

    public static void setAgeGateUnder13()
    {
        for(AnalyticsProviderType analyticsProviderType : providerMap.keySet())
        {
            providerMap.get(analyticsProviderType).trackUnder13();
        }
    }

    public static void setCustomUserID(final String id)
    {
        for(AnalyticsProviderType analyticsProviderType : providerMap.keySet())
        {
            providerMap.get(analyticsProviderType).setCustomId(id);
        }
    }

    private final AnalyticsProviderType providerType;
    protected Map<String, String> providerEvent;
    protected JSONObject providerJsonObject;
    protected Boolean isEnable;

    /**
     * Reads this provider's block from the configuration under the enum's string value.
     */
    protected JSONObject getProviderFromHiveConfig() {
        return ConfigurationImpl.getInstance().getProviderFromHiveConfig(providerType.getValue());
    }

    public AnalyticsProviderAdapter(final AnalyticsProviderType providerType)
    {
        this.providerType = providerType;
        // Runs in the constructor, so the configuration is read when the adapter is first built.
        providerJsonObject = getProviderFromHiveConfig();
        providerEvent = new HashMap<>();
        // Every adapter starts enabled until setEnableProvider changes it.
        isEnable = true;
        // Registering here is what lets the static broadcast methods reach this adapter. A second
        // construction of the same type replaces the entry.
        providerMap.put(this.providerType, this);
    }

    public abstract boolean init();
    public abstract void sendEvent(final String eventToken);
    public abstract void onReferrerReceive(final Context context, Intent intent);
    public abstract void sendRevenueEvent(final String eventToken, AnalyticsImpl.AnalyticsRevenue analyticsRevenue);

    /**
     * Default no-ops that subclasses override as needed.
     */
    public void onResume() {};
    public void onPause() {}

    void trackUnder13() {};
    void setCustomId(String customId) {};
}
