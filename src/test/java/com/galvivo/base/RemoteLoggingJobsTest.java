/*
 * Runs remote debug logging through the host. A link in an intent's "action" extra opens a dialog,
 * and accepting it sends the token to the backend, which was seeded with one known token. After
 * acceptance, game log lines turn up in the backend's analytics logs. An unknown token switches
 * logging off instead. A link present before setup is only asked about once setup ends.
 */
package com.galvivo.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.Logger;
import com.galvivo.example.ExampleHost;
import com.galvivo.example.FreshAppRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import backend.BackendState;

/**
 * Remote debug logging: a link with a token (the "action" extra of an intent the game gets) asks the
 * user, the server verifies the token, and the queued log lines go to the analytics server.
 */
@RunWith(FreshAppRunner.class)
public class RemoteLoggingJobsTest {
    /**
     * The token is appended to this prefix to form the link.
     */
    private static final String LINK = "com.galvivo://hive/debug/remoteloging?token=";

    private ExampleHost host;

    @Before
    public void start() throws Exception {
        host = ExampleHost.start(System.out);
        synchronized (host.backend.getState()) {
            // The app gets "operator-token" under its app id, read under the state's lock like the
            // other state accesses.
            host.backend.getState().app(Configuration.getAppId()).remoteLogTokens.put("operator-token", 30);
        }
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void anAcceptedTokenSendsTheLoggedLinesToTheAnalyticsServer() throws Exception {
        setup();
        // The link opens a dialog with the validation title, and its positive button accepts.
        AlertDialog dialog = openLink("operator-token");
        assertEquals(Resource.getString("hive_remotelogging_validation_title"), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runFor(500);
        Logger.log(Logger.HIVELogType.HIVELogTypeW, "Game", "the boss fight stalls");

        // Polls until the analytics store holds the line. A game line has the prefixed tag, the
        // level letter, isSDKLog 0 and the app's id.
        JSONObject line = host.await(() -> remoteLog("the boss fight stalls"));
        assertNotNull(line);
        assertEquals("HIVE_Game", line.getString("logTag"));
        assertEquals("W", line.getString("logLevel"));
        assertEquals(0, line.getInt("isSDKLog"));
        assertEquals(Configuration.getAppId(), line.getString("appId"));
        assertTrue(Logger.isActivateLogging());
    }

    @Test
    public void aTokenTheServerDoesNotKnowStopsRemoteLogging() throws Exception {
        setup();
        // An unknown token is refused after acceptance, and logging is switched off.
        openLink("guessed-token").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runFor(500);
        Logger.log(Logger.HIVELogType.HIVELogTypeW, "Game", "not for the developer");

        assertFalse(Logger.isActivateLogging());
        // Three more seconds pass so any queued send would have arrived, yet no record exists.
        host.runFor(3000);
        assertNull(remoteLog("not for the developer"));
    }

    @Test
    public void aLinkTheGameWasStartedWithIsAskedForAtTheEndOfSetup() {
        host.getActivity().getIntent().putExtra("action", LINK + "operator-token");
        // Before setup, resuming with the link in the starting intent shows no dialog.
        HiveActivity.onResume(host.getActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        setup();

        assertEquals(Resource.getString("hive_remotelogging_validation_title"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Setup shows the dialog and removes the "action" extra from the intent.
        assertFalse(host.getActivity().getIntent().hasExtra("action"));
    }

    private void setup() {
        host.request("{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}");
    }

    /** The game gets an intent whose "action" extra is the remote-logging link; returns the dialog asking the user. */
    private AlertDialog openLink(String token) {
        Intent intent = new Intent().putExtra("action", LINK + token);
        // onNewIntent is protected, so it is called through reflection, as the system would
        // deliver a new intent.
        ReflectionHelpers.callInstanceMethod(host.getActivity(), "onNewIntent", ClassParameter.from(Intent.class, intent));
        host.runFor(100);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The remote-logging record whose text starts with text, if the analytics server has it. */
    private JSONObject remoteLog(String text) {
        BackendState state = host.backend.getState();
        // analyticsLogs is iterated while holding the state's monitor.
        synchronized (state) {
            for (JSONObject log : state.analyticsLogs) {
                // A record matches by its remote-logging category and a baseData that starts with
                // the given text.
                if ("hive_client_remote_logging_log".equals(log.optString("category")) && log.optString("baseData").startsWith(text)) {
                    return log;
                }
            }
        }
        return null;
    }
}
