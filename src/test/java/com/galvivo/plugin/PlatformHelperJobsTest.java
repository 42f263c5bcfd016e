/*
 * Tests that PlatformHelper requests, sent through the example host, start the expected intents
 * and answer once the outside activity returns. started() drains the shadow application's queue of
 * started activities and keeps the last one with the wanted action. host.answerOutsideApp supplies
 * the result code as if the chooser, the permission screen or the browser had ended, and returns
 * the plugin's reply. Each test starts a fresh host in start() and closes it in stop().
 */
package com.galvivo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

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

/** PlatformHelper through HivePlugin: the share chooser, runtime permissions, the in-app browser. */
@RunWith(FreshAppRunner.class)
public class PlatformHelperJobsTest {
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
    public void shareTextOpensTheChooserAndAnswersWhenItCloses() throws Exception {
        // shareType 1 returns no immediate reply and starts a chooser that wraps a plain-text
        // ACTION_SEND.
        assertNull(host.request(helper("share", ",\"shareType\":1,\"shareSubject\":\"score\",\"shareText\":\"I won\"")));

        Intent shared = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertEquals("score", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I won", shared.getStringExtra(Intent.EXTRA_TEXT));
        // Even a chooser closed with RESULT_CANCELED answers isSuccess true.
        assertTrue(host.answerOutsideApp(Activity.RESULT_CANCELED).getBoolean("isSuccess"));
    }

    @Test
    public void shareMediaSendsTheStreamsAndAFailedChooserAnswersFalse() throws Exception {
        // shareType 2 shares a list of media URIs.
        host.request(helper("share", ",\"shareType\":2,\"shareMedia\":[\"content://com.galvivo.provider/a.png\",\"file:///b.png\"]"));

        Intent shared = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        assertEquals("image/*", shared.getType());
        ArrayList<Uri> streams = shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The streams keep the order of shareMedia.
        assertEquals(List.of(Uri.parse("content://com.galvivo.provider/a.png"), Uri.parse("file:///b.png")), streams);
        // RESULT_FIRST_USER from the chooser answers isSuccess false.
        assertFalse(host.answerOutsideApp(Activity.RESULT_FIRST_USER).getBoolean("isSuccess"));
    }

    @Test
    public void shareOfAnUnknownTypeAnswersFalse() throws Exception {
        // An unknown shareType answers false at once, and no chooser is started.
        JSONObject reply = host.request(helper("share", ",\"shareType\":3,\"shareText\":\"I won\""));

        assertFalse(reply.getBoolean("isSuccess"));
        assertNull(started(Intent.ACTION_CHOOSER));
    }

    @Test
    public void requestedPermissionsTheUserAllowsAreGranted() throws Exception {
        host.request(helper("requestUserPermissions", ",\"permissions\":[\"" + Manifest.permission.CAMERA + "\"]"));

        // RESULT_OK from the permission screen grants every permission requested.
        JSONObject reply = host.answerOutsideApp(Activity.RESULT_OK);
        assertEquals(0, reply.getJSONObject("resultAPI").getInt("code"));
        assertEquals("[\"" + Manifest.permission.CAMERA + "\"]", reply.getJSONArray("granted").toString());
        assertEquals(0, reply.getJSONArray("denied").length());
        // The grant is visible to the app itself, not just in the reply.
        assertEquals(PackageManager.PERMISSION_GRANTED, RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA));
    }

    @Test
    public void requestedPermissionsTheUserDeniesAreDenied() throws Exception {
        host.request(helper("requestUserPermissions", ",\"permissions\":[\"" + Manifest.permission.CAMERA + "\",\"" + Manifest.permission.RECORD_AUDIO + "\"]"));

        // RESULT_CANCELED denies both permissions, yet the result code is still 0.
        JSONObject reply = host.answerOutsideApp(Activity.RESULT_CANCELED);
        assertEquals(0, reply.getJSONObject("resultAPI").getInt("code"));
        assertEquals(0, reply.getJSONArray("granted").length());
        assertEquals(2, reply.getJSONArray("denied").length());
    }

    @Test
    public void inAppBrowserOpensThePageAndAnswersWhenTheUserComesBack() throws Exception {
        // No immediate reply; the page opens as an ACTION_VIEW intent.
        assertNull(host.request(helper("showInAppBrowser", ",\"url\":\"https://example.com/event\"")));

        Intent page = started(Intent.ACTION_VIEW);
        assertEquals("https://example.com/event", page.getDataString());
        JSONObject reply = host.answerOutsideApp(Activity.RESULT_OK);
        assertEquals(0, reply.getJSONObject("resultAPI").getInt("code"));
        // Running on for a while and counting proves the browser answers exactly once.
        host.runFor(500);
        assertEquals(1, count("showInAppBrowser"));
    }

    // ---------------------------------------------------------------------------------------------

    private static String helper(String method, String fields) {
        // Fields must be empty or begin with a comma.
        return "{\"class\":\"PlatformHelper\",\"method\":\"" + method + "\",\"targetObject\":\"game\"" + fields + "}";
    }

    /** The last intent started with that action. */
    private static Intent started(String action) {
        // Null if no started intent has the action.
        Intent found = null;
        // getNextStartedActivity removes each intent it returns, so one call empties the queue and
        // later calls see only newer starts.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Counts recorded replies with that method; optString gives "" for a reply without a method,
     * so it never matches.
     */
    private int count(String method) {
        int n = 0;
        for (JSONObject reply : host.plugin.getReplies()) {
            if (method.equals(reply.optString("method"))) {
                n++;
            }
        }
        return n;
    }
}
