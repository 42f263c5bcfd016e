/*
 * Singleton facade that sends analytics to two places: tracker providers through
 * AnalyticsProviderAdapter, and category-tagged JSON logs through the AnalyticsLogTransfer
 * singleton. initialize() readies the transfer and then compares a stored app version with the
 * running one to report Install or Update before the Open event. Every hive log is a JSONObject
 * carrying a "category" key that goes through sendAnalyticsHiveLog. Funnel section ids are
 * remembered in memory so each one is logged once per instance. onResume and onPause reload and
 * then save-and-clear the transfer's queued logs, so they are meant to be called as a pair.
 */
package com.galvivo.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.galvivo.Auth;
import com.galvivo.AuthV4;
import com.galvivo.Configuration;
import com.galvivo.base.Android;
import com.galvivo.base.Property;
import com.galvivo.impl.analytics.AnalyticsLogTransfer;
import com.galvivo.impl.analytics.AnalyticsProviderAdapter;
import com.galvivo.installreferrer.ReferrerService;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsImpl {
    /**
     * Eagerly created instance; its constructor also touches AnalyticsLogTransfer.getInstance(),
     * so the transfer singleton exists as soon as this class is used.
     */
    private static final AnalyticsImpl analyticsImpl = new AnalyticsImpl();

    /**
     * Section ids already logged by sendUserEntryFunnelsLogs; it lives only in memory, so it
     * resets when the instance is recreated.
     */
    private HashSet<String> usedFunnelStrings = new HashSet<>();

    private AnalyticsImpl() { AnalyticsLogTransfer.getInstance(); }

    public static AnalyticsImpl getInstance() {
        return analyticsImpl;
    }

    /**
     * Called by Auth initialize and AuthV4 setup, once the settings the log header needs are
     * read: from here on the queued logs are sent.
     */
    public void initialize()
    {
        AnalyticsLogTransfer.getInstance().initialize();
        // The ready state is set before sendInstallOrUpdate runs, so the Install, Update and Open
        // logs it produces reach a transfer already marked ready.
        setTransferReadyState(true);

        sendInstallOrUpdate();
    }

    protected void initializeTrackers() {
        AnalyticsProviderAdapter.initializeProviders();
    }

    public boolean sendAnalyticsLog(Map<String, Object> eventValues) {
        return AnalyticsLogTransfer.getInstance().sendAnalyticsLog(eventValues);
    }

    public boolean sendAnalyticsLog(JSONObject eventValues) {
        return AnalyticsLogTransfer.getInstance().sendAnalyticsLog(eventValues);
    }

    protected void setAgeGateU13() {
        AnalyticsProviderAdapter.setAgeGateUnder13();
    }

    public boolean sendAnalyticsHiveLog(JSONObject eventValues) {
        return AnalyticsLogTransfer.getInstance().sendAnalyticsHiveLog(eventValues);
    }

    public void setEnableTracker(String trackerName, Boolean enable) {
        AnalyticsProviderAdapter.setEnableProvider(trackerName, enable);
    }

    public void sendEvent(String eventName) {
        Auth.getAccount();
        AuthV4.getPlayerInfo();

        // Every event name goes to the providers; only Install and Update continue past the checks
        // below and also produce a hive_first_open log.
        AnalyticsProviderAdapter.sendEvents(eventName);

        String installType = "";

        if(eventName.equals(AnalyticsDefineEvent.INSTALL.getValue())){
            installType = "install";
        }else  if(eventName.equals(AnalyticsDefineEvent.UPDATE.getValue())){
            installType = "update";
        }else{
            return;
        }

        JSONObject hiveParam = new JSONObject();
        try {
            // Properties are loaded on demand so the "auth.referrer" value can be read even if
            // nothing loaded them earlier.
            if(!Property.getInstance().isLoaded()) {
                Property.getInstance().loadProperties(Configuration.getContext());
            }
            hiveParam.put("category", "hive_first_open");
            hiveParam.put("referrer", Property.getInstance().getValue("auth.referrer"));
            hiveParam.put("adid", Android.getAdvertisingId());
            hiveParam.put("installType", installType);

        } catch (JSONException e) {
            // If a put fails, the partly filled object is still sent below.
            e.printStackTrace();
        }

        sendAnalyticsHiveLog(hiveParam);
    }

    public static void sendUserEntryFunnelsLogs(FunnelsTrack funnels)
    {
        // The enum's int becomes the section id string; for example LOGIN gives "900", sent with
        // no tag3.
        getInstance().sendUserEntryFunnelsLogs(""+funnels.getValue(),null);
    }

    public void sendUserEntryFunnelsLogs(String sectionID,String tag3 )
    {


        // Empty or null ids are dropped without logging.
        if(TextUtils.isEmpty(sectionID))
        {return;}
        if(usedFunnelStrings.contains(sectionID))
        {return;}
        try {


            JSONObject hiveParam = new JSONObject();

            if(!Property.getInstance().isLoaded()) {
                Property.getInstance().loadProperties(Configuration.getContext());
            }

            hiveParam.put("category", "hive_user_entry_log");
            // A non-numeric id makes Integer.valueOf throw NumberFormatException; the catch below
            // swallows it, and the id is never recorded as used.
            hiveParam.put("sectionId",Integer.valueOf(sectionID));

            if(!TextUtils.isEmpty(tag3)) {
                hiveParam.put("tag3",tag3);
            }
            sendAnalyticsHiveLog(hiveParam);
            // The id is recorded only after the send call, so any exception earlier in the block
            // leaves it free to be tried again.
            usedFunnelStrings.add(sectionID);

        } catch (JSONException e) {
            if (Configuration.getUseLog())
                e.printStackTrace();

        } catch (NumberFormatException e) {
            if (Configuration.getUseLog())
                e.printStackTrace();

        }
    }

    /**
     * The string values are the event names handed to the providers; sendEvent matches names
     * against INSTALL and UPDATE by exact, case-sensitive equality.
     */
    public enum AnalyticsDefineEvent {
        OPEN("Open"),
        LOGIN("Login"),
        INSTALL("Install"),
        UPDATE("Update"),
        PURCHASE("Purchase"),
        TUTORIAL_COMPLETE("TutorialComplete");

        private String value = "";

        AnalyticsDefineEvent(String value) {
            this.value = value;
        }

        public String getValue() { return this.value; }
    }

    public static class AnalyticsRevenue {
        public long amountMicros;
        public String pid;
        public String price;
        public String formattedString;
        public String currency;
        public String refId;
        public int itemCount = 1;
        public String title;
        public String description;

        /**
         * A non-null price takes precedence over the other fields. With price null, amountMicros
         * 1990000 gives 1.99. Otherwise formattedString "$1.99" is stripped to "1.99". With
         * neither set, the result is 0. A price that the default-locale NumberFormat cannot parse
         * falls back to stripping every character except digits and dots.
         */
        public float getPriceFloat() {
            if(price == null) {
                if(amountMicros != 0) {
                    return Float.valueOf(amountMicros / 1000000.0f);
                } else if(formattedString != null) {
                    String amountOnly = formattedString.replaceAll("[^0-9.]", "");
                    return Float.valueOf(amountOnly);
                } else {
                    return 0.0f;
                }
            } else {
                try {
                    return NumberFormat.getInstance().parse(price).floatValue();
                } catch (Exception e) {
                    return Float.valueOf(price.replaceAll("[^0-9.]", ""));
                }
            }
        }

        /**
         * Same selection rules as getPriceFloat, computed in double precision; for example
         * amountMicros 2500000 gives 2.5.
         */
        public double getPriceDouble() {
            if(price == null) {
                if(amountMicros != 0) {
                    return Double.valueOf(amountMicros / 1000000.0);
                } else if(formattedString != null) {
                    String amountOnly = formattedString.replaceAll("[^0-9.]", "");
                    return Double.valueOf(amountOnly);
                } else {
                    return 0;
                }
            } else {
                try {
                    return NumberFormat.getInstance().parse(price).doubleValue();
                } catch (Exception e) {
                    return Double.valueOf(price.replaceAll("[^0-9.]", ""));
                }
            }
        }
    }

    /**
     * Reports a purchase to the trackers as their "Purchase" event, with its revenue.
     */
    public void sendRevenueEvent(AnalyticsRevenue revenue) {
        AnalyticsProviderAdapter.sendRevenueEvents(AnalyticsDefineEvent.PURCHASE.getValue(), revenue);
    }

    public void setCustomUserID(String id) {
        AnalyticsProviderAdapter.setCustomUserID(id);
    }

    public int remainAnalyticsLogCount() {
        return AnalyticsLogTransfer.getInstance().remainLogCount();
    }

    /**
     * Reloads logs that onPause saved, so sending can resume after the app returns to the
     * foreground.
     */
    public void onResume(Activity activity) {
        AnalyticsProviderAdapter.onResumed();
        AnalyticsLogTransfer.getInstance().loadSavedLog();
    }

    public void onPause(Activity activity) {
        AnalyticsProviderAdapter.onPaused();
        // Saves queued logs and clears them from memory while the activity is paused.
        AnalyticsLogTransfer.getInstance().saveAndClearLog();
    }

    public void onReferrerReceive(Context context, Intent intent) {
        AnalyticsProviderAdapter.onReferrerReceives(context, intent);
    }

    public void setTransferReadyState(boolean ready) {
        AnalyticsLogTransfer.getInstance().setSenderReadyState(ready);
    }



    /**
     * The property store is named after the class's simple name. A missing "appVer" means Install,
     * and a stored version different from the running one means Update. A matching version only
     * sends Open.
     */
    private void sendInstallOrUpdate() {
        Property property = new Property(getClass().getSimpleName());
        property.loadProperties();

        AnalyticsDefineEvent event = AnalyticsDefineEvent.OPEN;

        String version = property.getValue("appVer", "");
        if (version.length() == 0) {
            event = AnalyticsDefineEvent.INSTALL;
        } else {
            if (!TextUtils.equals(version, Android.getAppVersion(Configuration.getContext()))) {
                event = AnalyticsDefineEvent.UPDATE;
            }
        }

        if (event != AnalyticsDefineEvent.OPEN) {
            // The referrer lookup is asynchronous, so its result arrives through the listener
            // after the events below have been sent.
            playServiceReferrerStart();

            sendEvent(event.getValue());

            // The send time is written in GMT using Locale.US, so the stored string does not
            // depend on the device's zone or locale.
            String timeFormat = "yyyy-MM-dd HH:mm:ss.SSS";
            SimpleDateFormat sentTimeFormat = new SimpleDateFormat(timeFormat, Locale.US);
            sentTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            String sentTime = sentTimeFormat.format(Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).getTime());

            // Storing the current version makes the next launch with the same version report Open
            // only.
            property.setValue("appVer", Android.getAppVersion(Configuration.getContext()));
            property.setValue("recentlySentType", event.getValue());
            property.setValue("sentTime", sentTime);
            property.writeProperties();
        }

        // Open is sent on every initialize, after any Install or Update.
        sendEvent(AnalyticsDefineEvent.OPEN.getValue());
    }

    private void playServiceReferrerStart() {
        // A new client is built for each call and is closed in the callback once setup finishes.
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(Configuration.getContext()).build();
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Only the OK response reads the referrer; every other code just ends the
                // connection.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        //Connection established
                        try {
                            ReferrerDetails referrerDetails = referrerClient.getInstallReferrer();
                            String referrerUrl = referrerDetails.getInstallReferrer();
                            Intent intent = new Intent(Configuration.getContext(), ReferrerService.class);
                            intent.putExtra("referrer", referrerUrl);
                            // From Android O onward, a service started while the app may be in the
                            // background has to go through startForegroundService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Configuration.getContext().startForegroundService(intent);
                            } else {
                                Configuration.getContext().startService(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                // The connection is ended after every setup result, whether or not the referrer
                // was read.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }

    public void sendReviewClick(String btnType) {
        JSONObject hiveParam = new JSONObject();
        try {
            hiveParam.put("category", "hive_review_click");
            // A null btnType throws NullPointerException here, which the JSONException catch does
            // not handle.
            hiveParam.put("buttontype", btnType.toLowerCase(Locale.US));

            // Portrait is sent as "1"; every other orientation, including landscape and undefined,
            // is sent as "2".
            if(Configuration.getContext().getResources().getConfiguration().orientation ==  android.content.res.Configuration.ORIENTATION_PORTRAIT)
                hiveParam.put("orient", "1");
            else
                hiveParam.put("orient", "2");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendAnalyticsHiveLog(hiveParam);
    }

    public void sendSessionTimespan(long session_start, long session_length){
        JSONObject hiveParam = new JSONObject();
        try {
            hiveParam.put("category", "hive_session_timespan");
            hiveParam.put("session_start", session_start);
            hiveParam.put("session_length", session_length);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendAnalyticsHiveLog(hiveParam);
    }

    public void sendLoginServerSelectLog() {

        JSONObject hiveParam = new JSONObject();
        try {
            hiveParam.put("category", "hive_login_server_select_log");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendAnalyticsHiveLog(hiveParam);
    }

    public void sendClientEmulatorBaseDataLog(String emulator, String baseData) {

        JSONObject hiveParam = new JSONObject();
        try {
            hiveParam.put("category", "hive_client_emulator_base_data_log");
            hiveParam.put("emulator", emulator);
            hiveParam.put("baseData", baseData);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendAnalyticsHiveLog(hiveParam);

    }

    /**
     * The ints are the section ids sent as "sectionId" by sendUserEntryFunnelsLogs; ids are spaced
     * out and rise along the entry flow, from 400 up to 1000.
     */
    public enum FunnelsTrack {
        CREATE_ANALYTICS_ID(400),
        PERMISSION_POPUP(410),
        NOTICE_POPUP(420),
        AGREEMENT_POPUP(430),
        SELECT_SERVER(500),
        SERVER_MAINTENANCE_POPUP(600),
        ADDITIONAL_DOWNLOAD(700),
        ADDITIONAL_DOWNLOAD_COMPLETE(800),
        LOGIN(900),
        PROMOTION_BANNER(1000);

        private int value = 0;


        FunnelsTrack(int value) { this.value = value; }

        public int getValue() { return this.value; }
    }

}
