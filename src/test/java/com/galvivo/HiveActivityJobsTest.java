/*
 * Tests of the game Activity relay. Each test starts a fresh example host in `start` and closes it
 * in `stop`. One pair of tests checks launch links on resume: a promotion link in the intent's
 * "action" extra is handled once as an engagement and then removed, while a plain VIEW link that
 * is not an engagement stays in the intent untouched. The third test opens the terms dialog and
 * checks that the SDK's internal activity becomes the recent activity, takes over the game
 * window's keep-screen-on flag, and goes away once the dialog is cancelled.
 */
package com.galvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import com.galvivo.example.ExampleHost;
import com.galvivo.example.FreshAppRunner;
import com.galvivo.example.GameActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;


/**
 * The game Activity's relay: a link the game is opened with reaches the promotion's engagement
 * handling; the SDK's own dialog host relays its lifecycle as the game's Activity does.
 */
@RunWith(FreshAppRunner.class)
public class HiveActivityJobsTest {
    /**
     * Its path "/reward" is what the engagement handler reply is expected to report.
     */
    private static final String LINK = "com.galvivo://game/reward?item=7";

    private ExampleHost host;

    @Before
    public void start() throws Exception {
        host = ExampleHost.start(System.out);
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void actionExtraOfTheLaunchIntentRunsOnResumeOnce() throws Exception {
        readyForEngagement();
        GameActivity game = host.getActivity();
        game.setIntent(new Intent().putExtra("action", LINK));

        // The second resume checks that the link runs only once: four states in total means a
        // single BEGIN–FINISH cycle.
        resume(game);
        resume(game);
        assertEquals(List.of("BEGIN", "START", "END", "FINISH"), engagementStates());
        assertEquals("/reward", lastReply("setEngagementHandler").getJSONObject("param").getString("path"));
        // The "action" extra is cleared after handling, which is what keeps the second resume from
        // running it again.
        assertNull(game.getIntent().getStringExtra("action"));
    }

    @Test
    public void linkThatIsNoEngagementStaysInTheIntent() throws Exception {
        readyForEngagement();
        GameActivity game = host.getActivity();
        // An `ACTION_VIEW` intent with an ordinary web URI, to check that the resume relay leaves
        // links it doesn't treat as engagements alone.
        game.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/news")));

        resume(game);
        assertEquals("https://example.com/news", game.getIntent().getDataString());
        assertTrue(engagementStates().isEmpty());
    }

    @Test
    public void dialogHostRelaysItsLifecycleWhileItsDialogIsShown() throws Exception {
        // The flag is set on the game window before the dialog opens, so its presence on the
        // internal activity's window below shows it was carried over.
        host.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        host.request("{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}");
        // A null reply means `showTerms` answers later; its result is read from the plugin replies
        // after the dialog closes.
        assertNull(host.request("{\"class\":\"AuthV4\",\"method\":\"showTerms\",\"targetObject\":\"game\"}"));

        Activity shown = HiveActivity.getRecentActivity();
        assertTrue(shown instanceof HiveInternalActivity);
        assertEquals(shown, HiveInternalActivity.getRecentActivity());
        assertTrue((shown.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertNotNull(host.shownWebView());
        // Cancelling the dialog stands for the user dismissing it. `runFor` gives the result
        // callback and the activity teardown time to run.
        ShadowDialog.getLatestDialog().cancel();
        host.runFor(500);
        assertEquals(0, lastReply("showTerms").getJSONObject("resultAPI").getInt("code"));
        assertTrue(shown.isDestroyed());
        assertNull(HiveInternalActivity.getRecentActivity());
        // After the internal activity is destroyed, the recent activity falls back to the game's
        // own Activity.
        assertEquals(host.getActivity(), HiveActivity.getRecentActivity());
    }

    // ---------------------------------------------------------------------------------------------

    /** A signed-in player, and the game listening to engagement events and ready for them. */
    private void readyForEngagement() throws Exception {
        host.request("{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}");
        host.request("{\"class\":\"AuthV4\",\"method\":\"signIn\",\"targetObject\":\"game\",\"providerType\":\"GUEST\"}");
        // The listener is set and given 200 ms before readiness is announced, so the ready call
        // reaches a registered listener.
        host.plugin.executeNative("{\"class\":\"Promotion\",\"method\":\"setEngagementListener\",\"targetObject\":\"game\"}");
        host.runFor(200);
        String ready = host.plugin.executeNative("{\"class\":\"Promotion\",\"method\":\"setEngagementReady\",\"targetObject\":\"game\",\"isReady\":true}");
        // Readiness must succeed with code 0, or engagement events for a resumed link wouldn't be
        // expected.
        assertEquals(0, new JSONObject(ready).getJSONObject("resultAPI").getInt("code"));
    }

    /** The game comes back to the front: paused, then resumed. */
    private void resume(Activity game) {
        // Pause comes before resume, as when the game returns to the front; `runFor` then lets
        // work posted by `onResume` finish.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(game);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(game);
        host.runFor(300);
    }

    /**
     * Collects the `engagementEventState` of each `setEngagementHandler` reply, in the order the
     * replies arrived.
     */
    private List<String> engagementStates() {
        List<String> states = new ArrayList<>();
        for (JSONObject reply : host.plugin.getReplies()) {
            if ("setEngagementHandler".equals(reply.optString("method"))) {
                states.add(reply.optString("engagementEventState"));
            }
        }
        return states;
    }

    private JSONObject lastReply(String method) {
        List<JSONObject> replies = host.plugin.getReplies();
        // Scans from the newest reply backwards, so the latest reply for the method wins.
        for (int i = replies.size() - 1; i >= 0; i--) {
            if (method.equals(replies.get(i).optString("method"))) {
                return replies.get(i);
            }
        }
        // An empty object when nothing matched, so a caller's `getJSONObject` fails with a
        // JSONException and not a NullPointerException.
        return new JSONObject();
    }
}
