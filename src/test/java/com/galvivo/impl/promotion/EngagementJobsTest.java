/*
 * Each test starts a fresh example host, runs AuthV4 setup and a guest sign-in, and then drives
 * Promotion engagement calls as JSON strings through the plugin. After each call the host is run
 * for a fixed time so that posted work and events can arrive. The results are read back from the
 * plugin's reply list, filtered to "setEngagementHandler" replies, as ordered "TYPE STATE"
 * strings. The visible promotion page is then inspected through the latest dialog.
 */
package com.galvivo.impl.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.base.Resource;
import com.galvivo.example.ExampleHost;
import com.galvivo.example.FreshAppRunner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.PromotionEndpoints;

/** Engagement: deep links, page links, coupons and IAP updates handed to processURI, and the game's readiness. */
@RunWith(FreshAppRunner.class)
public class EngagementJobsTest {
    private ExampleHost host;

    @Before
    public void start() throws Exception {
        host = ExampleHost.start(System.out);
        // Setup must come before sign-in. The coupon test expects usedBy to hold "1", which is the
        // player this guest sign-in produces.
        host.request("{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}");
        host.request("{\"class\":\"AuthV4\",\"method\":\"signIn\",\"targetObject\":\"game\",\"providerType\":\"GUEST\"}");
    }

    @After
    public void stop() {
        host.close();
    }

    private void send(String method, String params) {
        // A non-empty params must start with a comma, because it is pasted right after the
        // targetObject field; "" sends the call with no extra fields. executeNative returns no
        // reply here, so the 1500 ms run is what lets the call take effect.
        host.plugin.executeNative("{\"class\":\"Promotion\",\"method\":\"" + method + "\",\"targetObject\":\"game\"" + params + "}");
        host.runFor(1500);
    }

    /** The game listens to engagement events and is ready for them. */
    private void listenAndBeReady() {
        send("setEngagementListener", "");
        // Order matters: readiness without a listener is refused, as readinessNeedsAListener
        // shows.
        ready(true);
    }

    private JSONObject ready(boolean ready) {
        // The boolean is concatenated unquoted, so isReady reaches the plugin as a JSON true or
        // false.
        return host.request("{\"class\":\"Promotion\",\"method\":\"setEngagementReady\",\"targetObject\":\"game\",\"isReady\":" + ready + "}");
    }

    private boolean processURI(String uri) {
        // The uri is pasted unescaped into the JSON, so it must not contain quotes. optBoolean
        // gives false when the reply has no "processURI" field, so a missing answer counts as not
        // taken. The 2500 ms run afterwards lets the handled link's events arrive before the
        // caller reads them.
        boolean taken = host.request("{\"class\":\"Promotion\",\"method\":\"processURI\",\"targetObject\":\"game\",\"uri\":\"" + uri + "\"}").optBoolean("processURI");
        host.runFor(2500);
        return taken;
    }

    /** The engagement events the game got, as "TYPE STATE". */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        // The reply list grows across the whole test, so this gives every engagement event so far,
        // in arrival order.
        for (JSONObject reply : host.plugin.getReplies()) {
            if (reply.optString("method").equals("setEngagementHandler")) {
                events.add(reply.optString("engagementEventType") + " " + reply.optString("engagementEventState"));
            }
        }
        return events;
    }

    private JSONObject lastEvent() {
        JSONObject last = null;
        for (JSONObject reply : host.plugin.getReplies()) {
            // Keeps the latest matching reply, so the result is null when no engagement event has
            // arrived.
            last = reply.optString("method").equals("setEngagementHandler") ? reply : last;
        }
        return last;
    }

    private static PromotionView shownView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null instead of failing when no promotion dialog is showing. The page view is
        // the first child of the dialog's main layout.
        return dialog instanceof PromotionDialog && dialog.isShowing() ? (PromotionView) ((PromotionDialog) dialog).mMainLayout.getChildAt(0) : null;
    }

    @Test
    public void aDeepLinkOpensItsPromotionOnceTheGameIsReady() throws Exception {
        send("setEngagementListener", "");
        // The listener is set but the game is not yet ready, so the deep link must be held and no
        // event may reach the game.
        HiveActivity.onNewIntent(host.getActivity(), new Intent(Intent.ACTION_VIEW, Uri.parse("interwork://hive/promotion?type=notice")));
        host.runFor(1500);
        assertTrue(events().isEmpty());

        // Reporting ready releases the held link; the 2500 ms run gives its banner page time to
        // open.
        assertEquals(0, ready(true).getJSONObject("resultAPI").getInt("errorCode"));
        host.runFor(2500);
        PromotionView view = shownView();
        assertTrue(view instanceof PromotionViewBanner);
        JSONObject sent = new JSONObject(view.mPostdata);
        assertEquals("notice", sent.getJSONObject("promotion").getString("type_webview"));
        assertEquals("notice", sent.getString("type"));

        host.playUrl("hivepromotion://close");
        // Closing the page is what adds END and FINISH after the BEGIN and START sent on opening.
        assertEquals(List.of("PROMOTION_VIEW BEGIN", "PROMOTION_VIEW START", "PROMOTION_VIEW END", "PROMOTION_VIEW FINISH"), events());
        assertEquals("notice", lastEvent().getJSONObject("param").getJSONObject("query").getString("type"));
    }

    @Test
    public void aPageLinkToTheOfferwallClosesThePageAndOpensIt() throws Exception {
        listenAndBeReady();
        host.request("{\"class\":\"Promotion\",\"method\":\"showPromotion\",\"targetObject\":\"game\",\"promotionType\":\"news\",\"isForced\":false}");
        host.playUrl("interwork://hive/offerwall");
        host.runFor(2500);

        // reduce((a, b) -> b) picks the last showPromotion reply: the news view reports CLOSED
        // because the offerwall link replaced it.
        assertEquals("CLOSED", host.plugin.getReplies().stream().filter(r -> r.optString("method").equals("showPromotion")).reduce((a, b) -> b).get().getString("promotionViewResultType"));
        assertEquals("offerwall", new JSONObject(shownView().mPostdata).getJSONObject("promotion").getString("type_webview"));
        assertEquals(List.of("OFFERWALL_VIEW BEGIN", "OFFERWALL_VIEW START"), events());
    }

    @Test
    public void aCouponIsConsumedOncePerPlayer() throws Exception {
        listenAndBeReady();
        assertTrue(processURI("interwork://hive/coupon?coupon=WELCOME"));
        assertEquals(List.of("COUPON BEGIN", "COUPON START", "COUPON END", "COUPON FINISH"), events());
        PromotionEndpoints.Coupon coupon = host.backend.getState().promotion(Configuration.getAppId()).coupons.get("WELCOME");
        // After the first use the backend's stored quantity reads 99, and the guest's id is
        // recorded as a user.
        assertEquals(99, coupon.quantity);
        assertTrue(coupon.usedBy.contains("1"));

        // The second use of the same code is refused: the events stop at END with
        // couponConsumeResult "Used", and the sequence has no FINISH until the popup is dismissed.
        processURI("interwork://hive/coupon?coupon=WELCOME");
        JSONObject end = lastEvent();
        assertEquals("END", end.getString("engagementEventState"));
        assertEquals("Used", end.getJSONObject("param").getString("couponConsumeResult"));
        assertEquals("COUPON END", events().get(events().size() - 1));
        // Clicking the popup's left button is what sends the held FINISH.
        ShadowDialog.getLatestDialog().findViewById(Resource.getViewId(RuntimeEnvironment.getApplication(), "hive_default_popup_dialog_3button_1_left")).performClick();
        host.runFor(1000);
        assertEquals("FINISH", lastEvent().getString("engagementEventState"));
    }

    @Test
    public void iapUpdatesAndGameLinksAreHandedToTheGame() throws Exception {
        listenAndBeReady();
        processURI("interwork://hive/iapupdated");
        // A link whose scheme is the app's own package name comes back as an EVENT, with its query
        // parameters (item=7) passed in param.query.
        processURI(RuntimeEnvironment.getApplication().getPackageName() + "://game/reward?item=7");
        assertEquals(List.of("IAP_UPDATED BEGIN", "IAP_UPDATED START", "IAP_UPDATED END", "IAP_UPDATED FINISH",
                "EVENT BEGIN", "EVENT START", "EVENT END", "EVENT FINISH"), events());
        assertEquals("7", lastEvent().getJSONObject("param").getJSONObject("query").getString("item"));
    }

    @Test
    public void aLaunchLinkIsRunOnResumeAndRemovedFromTheIntent() throws Exception {
        listenAndBeReady();
        // A launch intent carrying a link is handled on resume; its data is then cleared so a
        // later resume does not run the link again.
        host.getActivity().setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("interwork://hive/iapupdated")));
        HiveActivity.onResume(host.getActivity());
        host.runFor(1500);
        assertNull(host.getActivity().getIntent().getData());
        // Index 3 is the fourth event, the FINISH that follows BEGIN, START and END.
        assertEquals("IAP_UPDATED FINISH", events().get(3));
    }

    @Test
    public void otherLinksAreLeftToTheGame() throws Exception {
        // No listener is set in this test. The three links are refused for three reasons: a
        // foreign scheme, an interwork host other than hive, and an unknown path under hive.
        assertFalse(processURI("https://example.com/promotion"));
        assertFalse(processURI("interwork://other/promotion"));
        assertFalse(processURI("interwork://hive/unknown"));
    }

    @Test
    public void readinessNeedsAListener() throws Exception {
        // With no engagement listener set, readiness is answered with code 5502.
        assertEquals(5502, ready(true).getJSONObject("resultAPI").getInt("code"));
    }
}
