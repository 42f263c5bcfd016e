/*
 * Each test starts a fresh example host without setup, because logs wait for setup; tests run
 * AuthV4 setup themselves when they need it. Analytics calls go through the plugin as JSON. Sent
 * logs are checked against what the fake analytics server received, read under a lock on the
 * backend state. Tracker events are checked through the recorded events of Adjust, AppsFlyer and
 * Singular. The consent-mode tests open the screen from a fixed JSON request and then drive it
 * with taps on views found by id.
 */
package com.galvivo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.appsflyer.AppsFlyerLib;
import com.galvivo.Configuration;
import com.galvivo.R;
import com.galvivo.ResultAPI;
import com.galvivo.base.UrlManager;
import com.galvivo.example.ExampleHost;
import com.galvivo.example.FreshAppRunner;
import com.singular.sdk.Singular;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import backend.BackendState;

/** Analytics: game logs to the analytics server, tracker events and the consent-mode screen, through HivePlugin. */
@RunWith(FreshAppRunner.class)
public class AnalyticsJobsTest {
    /**
     * Kept as a constant because tests send setup at different points, and one test sends it
     * twice.
     */
    private static final String SETUP = "{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}";

    private ExampleHost host;
    /**
     * The backend fills this state from its own threads, so every read and write here holds its
     * lock.
     */
    private BackendState state;

    @Before
    public void start() throws Exception {
        host = ExampleHost.start(System.out);
        state = host.backend.getState();
    }

    @After
    public void stop() {
        host.close();
    }

    private JSONObject analytics(String method, String fields) {
        // A non-empty fields must start with a comma, as it follows the targetObject field.
        return host.request("{\"class\":\"Analytics\",\"method\":\"" + method + "\",\"targetObject\":\"game\"" + fields + "}");
    }

    private int remaining() throws Exception {
        return analytics("remainAnalyticsLogCount", "").getInt("remainAnalyticsLogCount");
    }

    /**
     * Lets the sender run until the queue is empty (the SDK's own logs of a setup take a few cycles)
     * and the server has received the category's log (a batch leaves the queue as its send begins).
     */
    private void awaitQueueSent(String category) {
        // The loop waits at most 30 × 500 ms of host time. It stops once the queue is empty and,
        // when a category is given, the server has a log of it; a null category only waits for the
        // queue.
        for (int i = 0; i < 30 && (com.galvivo.Analytics.remainAnalyticsLogCount() > 0 || category != null && received(category).isEmpty()); i++) {
            host.runFor(500);
        }
    }

    /** The logs of a category the analytics server has received. */
    private List<JSONObject> received(String category) {
        List<JSONObject> logs = new ArrayList<>();
        // Locking state keeps the server from appending logs while the list is being read.
        synchronized (state) {
            for (JSONObject log : state.analyticsLogs) {
                if (log.optString("category").equals(category)) {
                    logs.add(log);
                }
            }
        }
        return logs;
    }

    @Test
    public void aGameLogReachesTheAnalyticsServerWithTheDevicesHeader() throws Exception {
        // The setup reply carries the device id that the log must repeat.
        String did = host.request(SETUP).getString("did");
        JSONObject reply = analytics("sendAnalyticsLog", ",\"eventValues\":{\"category\":\"stage_clear\",\"stage\":3}");
        assertTrue(reply.getBoolean("sendAnalyticsLog"));
        awaitQueueSent("stage_clear");

        JSONObject log = received("stage_clear").get(0);
        assertEquals(3, log.getInt("stage"));
        assertEquals(did, log.getString("did"));
        assertEquals(Configuration.getAppId(), log.getString("appId"));
        assertEquals("A", log.getString("os"));
        assertEquals(0, remaining());
        // Setup itself queues a hive_first_open log, which reports installType "install" on a
        // fresh app.
        assertEquals("install", received("hive_first_open").get(0).getString("installType"));
    }

    @Test
    public void logsWaitForSetupBeforeTheyLeave() throws Exception {
        analytics("sendAnalyticsLog", ",\"eventValues\":{\"category\":\"tutorial\"}");
        host.runFor(2500);
        // Two and a half seconds without setup leave the log queued and unsent.
        assertEquals(1, remaining());
        assertTrue(received("tutorial").isEmpty());

        host.request(SETUP);
        awaitQueueSent("tutorial");
        assertEquals(1, received("tutorial").size());
    }

    @Test
    public void aBatchThatFindsNoServerIsKeptAndSentAgain() throws Exception {
        host.request(SETUP);
        // Draining setup's own logs first means the later count of 1 refers only to the gacha log.
        awaitQueueSent(null);
        String analytics = UrlManager.UrlKeys.ANALYTICS.getValue();
        // The analytics URL is redirected to the backend's "unreachable" address, so the next
        // batch cannot be delivered and stays in the queue.
        UrlManager.getInstance().setUrl(analytics, host.backend.getBaseUrlHex("unreachable"));
        analytics("sendAnalyticsLog", ",\"eventValues\":{\"category\":\"gacha\"}");
        host.runFor(2500);
        assertEquals(1, remaining());

        // Restoring the analytics URL lets the kept batch go out on a later cycle, once and only
        // once.
        UrlManager.getInstance().setUrl(analytics, host.backend.getBaseUrlHex(analytics));
        awaitQueueSent("gacha");
        assertEquals(0, remaining());
        assertEquals(1, received("gacha").size());
    }

    /** Sets AuthV4 up on an app that asks for its terms; the user agrees, which starts the trackers. */
    private void setupAgreeingToTerms() throws Exception {
        synchronized (state) {
            // The required terms entry must be added before setup, so that setup asks for
            // agreement.
            state.app(Configuration.getAppId()).agreements.put(new JSONObject().put("type", "terms").put("view_mode", "require")
                    .put("url", host.backend.getBaseUrl("provision") + "/terms").put("version", "1"));
        }
        host.request(SETUP);
        // The agreement answer is JSON, Base64-encoded into the activeuser link; playing that link
        // finishes setup with code 0.
        String agreement = new JSONObject().put("item", new JSONObject().put("push", 0).put("night_push", 0).put("age_gate_u13", 0)
                .put("privacy_list", new JSONObject())).toString();
        JSONObject setup = host.playUrl("c2s://activeuser?agreement=" + Base64.getEncoder().encodeToString(agreement.getBytes(StandardCharsets.UTF_8)));
        assertEquals(0, setup.getJSONObject("resultAPI").getInt("code"));
    }

    private static List<String> adjustTokens() {
        List<String> tokens = new ArrayList<>();
        for (AdjustEvent event : Adjust.getTrackedEvents()) {
            tokens.add(event.getEventToken());
        }
        return tokens;
    }

    @Test
    public void sendEventReachesEveryTrackerUnderItsNameThere() throws Exception {
        setupAgreeingToTerms();
        host.plugin.executeNative("{\"class\":\"Analytics\",\"method\":\"sendEvent\",\"targetObject\":\"game\",\"eventName\":\"Login\"}");

        // The single name "Login" is sent to each tracker under its own name: the token
        // adjust_login, af_login and sng_login, each checked as the latest event.
        assertTrue(adjustTokens().contains("adjust_login"));
        assertEquals("af_login", AppsFlyerLib.getInstance().getTrackedEvents().get(AppsFlyerLib.getInstance().getTrackedEvents().size() - 1).get("name"));
        assertEquals("sng_login", Singular.getEvents().get(Singular.getEvents().size() - 1).get(0));
    }

    @Test
    public void aDisabledTrackerGetsNoEvents() throws Exception {
        setupAgreeingToTerms();
        // Adjust is disabled before the event, so only Adjust misses it while AppsFlyer still gets
        // af_login.
        host.plugin.executeNative("{\"class\":\"Analytics\",\"method\":\"setEnableTracker\",\"targetObject\":\"game\",\"trackerName\":\"adjust\",\"enable\":false}");
        host.plugin.executeNative("{\"class\":\"Analytics\",\"method\":\"sendEvent\",\"targetObject\":\"game\",\"eventName\":\"Login\"}");

        assertFalse(adjustTokens().contains("adjust_login"));
        assertEquals("af_login", AppsFlyerLib.getInstance().getTrackedEvents().get(AppsFlyerLib.getInstance().getTrackedEvents().size() - 1).get("name"));
    }

    // ---- consent mode

    private static final String CONSENT = "{\"class\":\"Analytics\",\"method\":\"showConsentMode\",\"targetObject\":\"game\",\"isRequire\":false,"
            + "\"consentMode\":{\"title\":\"Your data\",\"privacyPolicy\":\"\",\"formList\":["
            + "{\"providerName\":\"Game\",\"isMainForm\":true,\"dataUsageTitle\":\"Use of data\",\"retentionPeriod\":30},"
            + "{\"providerName\":\"Adjust\",\"isMainForm\":false,\"dataUsageTitle\":\"Attribution\",\"personalizationTitle\":\"Ads\",\"retentionPeriod\":7}]}}";

    /** The user's finger goes down and up in the middle of the view. */
    private void tap(int id) {
        View view = ExampleHost.shownView(id);
        assertNotNull(view);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            // The touch lands at the view's centre, using its laid-out size, and each event is
            // recycled after dispatch.
            MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        host.runFor(500);
    }

    private JSONObject lastReply() {
        List<JSONObject> replies = host.plugin.getReplies();
        return replies.get(replies.size() - 1);
    }

    @Test
    public void theConsentScreenAnswersTheConsentsGiven() throws Exception {
        host.plugin.executeNative(CONSENT);
        host.runFor(500);
        assertNotNull(ExampleHost.shownView(R.id.hive_consent_mode_title));

        // The sub button is tapped before the main button; after both, Adjust is reported granted
        // for data use and personalization.
        tap(R.id.hive_consent_mode_sub_button);
        tap(R.id.hive_consent_mode_main_button);

        JSONObject reply = lastReply();
        assertEquals("showConsentMode", reply.getString("method"));
        assertEquals(0, reply.getJSONObject("resultAPI").getInt("code"));
        JSONArray statuses = reply.getJSONArray("consentStatus");
        assertEquals("Adjust", statuses.getJSONObject(1).getString("providerName"));
        assertEquals("granted", statuses.getJSONObject(1).getString("ad_user_data"));
        assertEquals("granted", statuses.getJSONObject(1).getString("ad_personalization"));
        JSONObject adjust = statuses.getJSONObject(1);
        // A 7-day retention gives expireTime − consentTime = 7 × 24 × 60 × 60 × 1000 = 604,800,000
        // ms.
        assertEquals(7L * 24 * 60 * 60 * 1000, adjust.getLong("expireTime") - adjust.getLong("consentTime"));
        assertTrue(ExampleHost.shownView(R.id.hive_consent_mode_title) == null);
    }

    @Test
    public void closingTheConsentScreenIsACancel() throws Exception {
        host.plugin.executeNative(CONSENT);
        host.runFor(500);
        tap(R.id.hive_consent_mode_button_close);

        JSONObject reply = lastReply();
        // Closing the screen counts as a cancel, with error code -6 and the consent-mode cancel
        // code, and reports no statuses.
        assertEquals(-6, reply.getJSONObject("resultAPI").getInt("errorCode"));
        assertEquals(ResultAPI.Code.AnalyticsConsentModeCanceled.getValue(), reply.getJSONObject("resultAPI").getInt("code"));
        assertEquals(0, reply.getJSONArray("consentStatus").length());
    }

    @Test
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public void aRowThatShowedTheMainFormShowsTheSubFormsPersonalizationWhenReused() throws Exception {
        host.plugin.executeNative(CONSENT);
        host.runFor(500);
        RecyclerView list = (RecyclerView) ExampleHost.shownView(R.id.hive_consent_mode_recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        // A single holder is created and then bound to position 0 (the main form) and position 1
        // (Adjust), as a recycled row would be.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, 0);

        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);

        // Rebinding must make the divider and personalization layout visible again, even though
        // the main form's binding came before.
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.hive_consent_mode_form_divider).getVisibility());
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.hive_consent_mode_form_personalization_layout).getVisibility());
    }

    @Test
    public void withdrawingTheMainFormsDataUseWithdrawsEveryProvider() throws Exception {
        host.plugin.executeNative(CONSENT);
        host.runFor(500);
        tap(R.id.hive_consent_mode_sub_button);
        // A click on the first data-usage title found withdraws data use before the main button
        // confirms.
        ExampleHost.shownView(R.id.hive_consent_mode_form_data_usage_title).performClick();
        host.runFor(300);
        tap(R.id.hive_consent_mode_main_button);

        JSONArray statuses = lastReply().getJSONArray("consentStatus");
        // After that withdrawal, every provider must be denied for both data use and
        // personalization.
        for (int i = 0; i < statuses.length(); i++) {
            assertEquals("denied", statuses.getJSONObject(i).getString("ad_user_data"));
            assertEquals("denied", statuses.getJSONObject(i).getString("ad_personalization"));
        }
    }
}
