/*
 * Drives the Push plugin class through the example host's JSON requests and checks what it leaves
 * behind: stored properties, the push server's token record, Robolectric's alarm and notification
 * shadows, and the local push store. Each test starts a new host in start() and closes it in
 * stop(). Every test but pushIsRefusedBeforeSetup first runs AuthV4 setup, directly or through
 * signIn. Token uploads finish after the reply, so server checks poll through serverTokenWhere
 * rather than reading once. Remote pushes come from the backend's sendPush and reach the device
 * through FirebaseMessaging.deliver, one message per token.
 */
package com.galvivo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.ResultAPI;
import com.galvivo.base.Property;
import com.galvivo.base.UrlManager;
import com.galvivo.example.ExampleHost;
import com.galvivo.example.FreshAppRunner;
import com.galvivo.example.GameActivity;
import com.galvivo.impl.push.NotificationMessage;
import com.galvivo.impl.push.local.DeviceStatusReceiver;
import com.galvivo.impl.push.local.PushResource;
import com.galvivo.impl.push.local.PushResourceHandler;
import com.google.firebase.messaging.FirebaseMessaging;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

/** Push: consent, foreground display, local pushes and remote pushes, through HivePlugin as the example host sends them. */
@RunWith(FreshAppRunner.class)
public class PushJobsTest {
    private ExampleHost host;
    /**
     * Robolectric's application context; the NotificationManager, AlarmManager and package manager
     * are read from it, so their shadows show what the plugin posted or scheduled.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        // Starts a new host for each test, logging to standard output, so backend state and
        // replies do not carry over between tests.
        host = ExampleHost.start(System.out);
    }

    @After
    public void stop() {
        host.close();
    }

    /**
     * Builds the request by plain string concatenation, so fields is either empty or a JSON
     * fragment that begins with a comma, such as ",\"noticeID\":8"; nothing is escaped, so method
     * and fields must already be valid JSON text.
     */
    private JSONObject push(String method, String fields) {
        return host.request("{\"class\":\"Push\",\"method\":\"" + method + "\",\"targetObject\":\"game\"" + fields + "}");
    }

    private JSONObject setup() {
        return host.request("{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}");
    }

    /** Sets AuthV4 up and signs in as a guest; returns the player id. */
    private String signIn() throws Exception {
        setup();
        return String.valueOf(host.request("{\"class\":\"AuthV4\",\"method\":\"signIn\",\"targetObject\":\"game\",\"providerType\":\"GUEST\"}")
                .getJSONObject("playerInfo").getLong("playerId"));
    }

    /**
     * Reads resultAPI.code; a reply without resultAPI makes getJSONObject throw, which fails the
     * test.
     */
    private static int code(JSONObject reply) throws Exception {
        return reply.getJSONObject("resultAPI").getInt("code");
    }

    /** What the push server keeps for this device's FCM token. */
    private JSONObject serverToken() {
        // Reads under the state object's monitor, so the lookup does not interleave with other
        // code that synchronizes on the same object.
        synchronized (host.backend.getState()) {
            // Records are keyed by the FCM registration id that the plugin stored under
            // push.regid_fcm; the answer is null until the server has one.
            return host.backend.getState().pushTokens.get(Property.getInstance().getValue("push.regid_fcm"));
        }
    }

    /** The server's token once it holds (the token is sent after the request's reply), or null after a while. */
    private JSONObject serverTokenWhere(Predicate<JSONObject> holds) {
        // The lambda answers null until a record exists and passes the predicate; await returns
        // the first non-null answer.
        return host.await(() -> {
            JSONObject token = serverToken();
            return token != null && holds.test(token) ? token : null;
        });
    }

    private NotificationManager notifications() {
        return context.getSystemService(NotificationManager.class);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(context.getSystemService(AlarmManager.class));
    }

    @Test
    public void remotePushIsOffUntilTheUserAgrees() throws Exception {
        // With setup done and no consent given, both the notice and the night flags read false.
        setup();
        JSONObject reply = push("getRemotePush", "");

        assertEquals(0, code(reply));
        assertFalse(reply.getJSONObject("remotePush").getBoolean("isAgreeNotice"));
        assertFalse(reply.getJSONObject("remotePush").getBoolean("isAgreeNight"));
    }

    @Test
    public void setRemotePushKeepsTheConsentAndRegistersItWithTheToken() throws Exception {
        String playerId = signIn();
        JSONObject reply = push("setRemotePush", ",\"remotePush\":{\"isAgreeNotice\":true,\"isAgreeNight\":false}");

        assertEquals(0, code(reply));
        assertEquals("true", Property.getInstance().getValue("push.is_agree_notice"));
        assertEquals("false", Property.getInstance().getValue("push.is_agree_night"));
        // Consent reaches the server after the reply, so this waits until the record shows notice
        // 1, then checks that night 0 and the player id as vid came with it.
        JSONObject token = serverTokenWhere(t -> t.optInt("notice") == 1);
        assertEquals(0, token.getInt("night"));
        assertEquals(playerId, token.getString("vid"));
        assertTrue(push("getRemotePush", "").getJSONObject("remotePush").getBoolean("isAgreeNotice"));
    }

    @Test
    public void theTokenIsRegisteredAtSetupAndFiledUnderThePlayerAtSignIn() throws Exception {
        // setup's reply carries the device id that the token record must match.
        String did = setup().getString("did");
        // A predicate that always holds waits only for the record to appear.
        JSONObject token = serverTokenWhere(t -> true);
        String regId = Property.getInstance().getValue("push.regid_fcm");
        assertNotNull(token);
        assertEquals("fcm", token.getString("type"));
        assertEquals(did, token.getString("did"));
        // No one has signed in yet, so the record has no vid.
        assertFalse(token.has("vid"));
        // The sender id comes from the app id: its hashCode, widened to long and masked with
        // 0x7fffffff to clear the sign bit, so a hashCode of -1 becomes 2147483647. The
        // registration id must begin with that number and a colon.
        String senderId = String.valueOf(Configuration.getAppId().hashCode() & 0x7fffffffL);
        assertTrue(regId.startsWith(senderId + ":"));

        String playerId = String.valueOf(host.request("{\"class\":\"AuthV4\",\"method\":\"signIn\",\"targetObject\":\"game\",\"providerType\":\"GUEST\"}")
                .getJSONObject("playerInfo").getLong("playerId"));
        // Signing in files the same token under the player; that also arrives after the reply, so
        // the wait is for vid to appear.
        assertEquals(playerId, serverTokenWhere(t -> t.has("vid")).getString("vid"));
    }

    @Test
    public void setForegroundPushIsKeptAndReadBack() throws Exception {
        setup();
        // Remote display off and local display on, so the two flags can be told apart when read
        // back.
        JSONObject reply = push("setForegroundPush", ",\"pushSetting\":{\"useForegroundRemotePush\":false,\"useForegroundLocalPush\":true}");

        assertEquals(0, code(reply));
        assertFalse(reply.getJSONObject("pushSetting").getBoolean("useForegroundRemotePush"));
        assertEquals("false", Property.getInstance().getValue("push.is_remote_push_enabled_on_running"));
        JSONObject read = push("getForegroundPush", "").getJSONObject("pushSetting");
        assertFalse(read.getBoolean("useForegroundRemotePush"));
        assertTrue(read.getBoolean("useForegroundLocalPush"));
    }

    @Test
    public void aLocalPushIsScheduledAndShownWhenItsAlarmGoesOff() throws Exception {
        setup();
        // Elapsed realtime before the request; the alarm's trigger time is measured from it.
        long before = android.os.SystemClock.elapsedRealtime();
        // after is in seconds: 60 here should put the alarm 60,000 ms later.
        JSONObject reply = push("registerLocalPush", ",\"localPush\":{\"noticeID\":7,\"title\":\"Energy\",\"msg\":\"Your energy is full\",\"after\":60}");

        assertEquals(0, code(reply));
        assertEquals(7, reply.getJSONObject("localPush").getInt("noticeID"));
        // The local push store is keyed by noticeID as a string.
        assertTrue(PushResourceHandler.load(context).containsKey("7"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Allows 1,000 ms either way for the time spent between reading before and scheduling the
        // alarm.
        assertEquals(before + 60000, alarm.getTriggerAtMs(), 1000);

        // Fires the alarm by hand, then gives the host 200 ms to post the notification under id 7.
        alarms().fireAlarm(alarm);
        host.runFor(200);
        Notification shown = shadowOf(notifications()).getNotification(7);
        assertEquals("Energy", shadowOf(shown).getContentTitle().toString());
        assertEquals("Your energy is full", shadowOf(shown).getContentText().toString());
        // Once shown, the push is gone from the store.
        assertFalse(PushResourceHandler.load(context).containsKey("7"));
    }

    @Test
    public void aLocalPushKeepsItsTimeWhenTheClockIsSetAndTheDeviceRestarts() throws Exception {
        setup();
        push("registerLocalPush", ",\"localPush\":{\"noticeID\":9,\"title\":\"Chest\",\"msg\":\"Your chest is open\",\"after\":60}");
        // The trigger time that must hold after both broadcasts.
        long due = alarms().peekNextScheduledAlarm().getTriggerAtMs();

        // 20 s pass on the device while its wall clock is set back by as much
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        // The receiver is driven directly with the time-changed and boot-completed broadcasts;
        // after both, the alarm must still be due at the time first scheduled, within 1 s.
        DeviceStatusReceiver receiver = new DeviceStatusReceiver();
        receiver.onReceive(context, new Intent(Intent.ACTION_TIME_CHANGED));
        receiver.onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(due, alarms().peekNextScheduledAlarm().getTriggerAtMs(), 1000);
    }

    @Test
    public void aLocalPushSavedBeforeTheDeviceRestartedIsDueOnTimeWhenTheAppStarts() throws Exception {
        setup();
        // Saved 20 s ago, ten hours into the boot before this one, to fire 60 s later
        LinkedHashMap<String, PushResource> saved = new LinkedHashMap<>();
        // The record holds an elapsed-realtime value 36,000,000 ms (ten hours) ahead of this
        // boot's clock, a wall-clock save time 20,000 ms ago and a 60,000 ms delay; 60,000 −
        // 20,000 leaves the 40,000 ms the alarm is expected to use.
        saved.put("7", new PushResource("7", "Chest", "Your chest is open", "", "", "7", "", "", "", "", context.getPackageName(),
                SystemClock.elapsedRealtime() + 36_000_000L, System.currentTimeMillis() - 20_000L, 60_000L, "", 0, 1, "", ""));
        // Written straight to the store, as if left over from before the restart, with no alarm
        // scheduled.
        PushResourceHandler.save(context, saved);

        // A Push call naming a push that is not in the store (8), so push 7 is untouched;
        // executeNative's return is not used, and runFor gives the call time to run.
        host.plugin.executeNative("{\"class\":\"Push\",\"method\":\"unregisterLocalPush\",\"targetObject\":\"game\",\"noticeID\":8}");
        host.runFor(200);
        // Push 7 must be due 40,000 ms from now on this boot's clock, within 1 s, not at the saved
        // elapsed-realtime value.
        assertEquals(SystemClock.elapsedRealtime() + 40_000L, alarms().peekNextScheduledAlarm().getTriggerAtMs(), 1000);
    }

    @Test
    public void unregisterLocalPushCancelsItsAlarm() throws Exception {
        setup();
        push("registerLocalPush", ",\"localPush\":{\"noticeID\":8,\"title\":\"Raid\",\"msg\":\"The raid starts\",\"after\":30}");
        host.plugin.executeNative("{\"class\":\"Push\",\"method\":\"unregisterLocalPush\",\"targetObject\":\"game\",\"noticeID\":8}");
        host.runFor(200);

        // No alarm is left, and the store no longer holds push 8.
        assertNull(alarms().peekNextScheduledAlarm());
        assertFalse(PushResourceHandler.load(context).containsKey("8"));
    }

    /** The game's Activity is the app's launcher, as the game's manifest declares it. */
    private void gameIsTheLauncher() {
        // Registers GameActivity with a MAIN/LAUNCHER filter in the shadow package manager, so the
        // app's launch intent resolves to it; the remote push test needs this to see the game
        // opened after a tap.
        ComponentName game = new ComponentName(context, GameActivity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(game, launcher);
    }

    /** The operator pushes to the player; FCM hands each message to the device holding its token. */
    private Map<String, Map<String, String>> operatorPushes(String playerId, String title) throws Exception {
        // sendPush answers each message it sent, keyed by the token it went to; each is delivered
        // to this device, and deliver must report success.
        Map<String, Map<String, String>> sent = host.backend.getState().sendPush(Configuration.getAppId(), playerId, title, "Come back", false);
        for (Map.Entry<String, Map<String, String>> message : sent.entrySet()) {
            assertTrue(FirebaseMessaging.deliver(context, message.getKey(), message.getValue()));
        }
        // Gives the plugin 300 ms to handle the delivered messages before the caller checks
        // notifications.
        host.runFor(300);
        return sent;
    }

    @Test
    public void aRemotePushIsShownAndItsOpeningReportedAndTheGameOpened() throws Exception {
        gameIsTheLauncher();
        String playerId = signIn();
        push("setRemotePush", ",\"remotePush\":{\"isAgreeNotice\":true,\"isAgreeNight\":false}");
        operatorPushes(playerId, "Gift");

        // The remote notification is looked up under id 1000001 and must carry the pushed title.
        Notification shown = shadowOf(notifications()).getNotification(1000001);
        assertEquals("Gift", shadowOf(shown).getContentTitle().toString());

        // The PendingIntent's saved Intent is what a tap would send; building NotificationMessage
        // with it acts out the tap.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        Activity opened = Robolectric.buildActivity(NotificationMessage.class, tap).setup().get();
        host.runFor(300);
        // The tap is reported to the server as an open, with the device id stored under
        // authv4.did.
        assertEquals("1", host.backend.getState().pushOpens.get(0).getString("open"));
        assertEquals(Property.getInstance().getValue("authv4.did"), host.backend.getState().pushOpens.get(0).getString("did"));
        // The tap then starts the game's launcher activity with the push title as an extra, and no
        // notification stays active.
        Intent game = shadowOf(opened).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("Gift", game.getStringExtra("title"));
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    @Test
    public void pushIsRefusedBeforeSetup() throws Exception {
        // No setup has run, so Push refuses the call with PushNotInitialized.
        JSONObject reply = push("getRemotePush", "");

        assertEquals(-7, reply.getJSONObject("resultAPI").getInt("errorCode"));
        assertEquals(ResultAPI.Code.PushNotInitialized.getValue(), code(reply));
    }

    @Test
    public void underTheAgeGateNoTokenLeavesTheDeviceAndPushIsRefused() throws Exception {
        // The age gate is set before setup so the token step runs under it; 500 ms gives any
        // upload time to happen before checking that none did.
        Configuration.setAgeGateU13(true);
        setup();
        host.runFor(500);

        assertEquals(ResultAPI.Code.PushAgeGateUnder13.getValue(), code(push("getRemotePush", "")));
        assertTrue(host.backend.getState().pushTokens.isEmpty());
    }

    @Test
    public void setRemotePushWithoutASettingIsRefused() throws Exception {
        setup();
        // The request has no remotePush object.
        JSONObject reply = push("setRemotePush", "");

        assertEquals(-1, reply.getJSONObject("resultAPI").getInt("errorCode"));
        assertEquals(ResultAPI.Code.PushInvalidParamRemotePush.getValue(), code(reply));
    }

    @Test
    public void aTokenThePushServerMissedIsSentAgainWhenTheGameComesBack() throws Exception {
        signIn();
        // Points the PUSH_NEW URL at a backend address named unreachable, so the consent upload
        // does not reach the push server, whose record keeps notice 0.
        UrlManager.getInstance().setUrl(UrlManager.UrlKeys.PUSH_NEW.getValue(), host.backend.getBaseUrlHex("unreachable"));
        push("setRemotePush", ",\"remotePush\":{\"isAgreeNotice\":true,\"isAgreeNight\":true}");
        host.runFor(300);
        assertEquals(0, serverToken().getInt("notice"));

        // Restores the push address and acts out the game coming back to the foreground; onStart
        // must send the token again with both consents, notice 1 and night 1.
        UrlManager.getInstance().setUrl(UrlManager.UrlKeys.PUSH_NEW.getValue(), host.backend.getBaseUrlHex(UrlManager.UrlKeys.PUSH_NEW.getValue()));
        HiveActivity.onStart(host.getActivity());
        assertEquals(1, serverTokenWhere(t -> t.optInt("notice") == 1).getInt("night"));
    }

    @Test
    public void aRemotePushIsNotShownOverTheGameWhenForegroundDisplayIsOff() throws Exception {
        String playerId = signIn();
        push("setRemotePush", ",\"remotePush\":{\"isAgreeNotice\":true,\"isAgreeNight\":false}");
        push("setForegroundPush", ",\"pushSetting\":{\"useForegroundRemotePush\":false,\"useForegroundLocalPush\":true}");
        // Reports the app's own process as the foreground process through the ActivityManager
        // shadow, so the plugin sees the game running.
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), android.os.Process.myPid(), null);
        game.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(java.util.Collections.singletonList(game));
        // Exactly one message is delivered, yet with foreground remote display off nothing is
        // shown under 1000001.
        assertEquals(1, operatorPushes(playerId, "Gift").size());

        assertNull(shadowOf(notifications()).getNotification(1000001));
    }
}
