/*
 * Drives the AuthV4Helper class of the plugin bridge from start to finish. Each test sends JSON
 * requests through the example host, answers any screen the SDK opens outside the app, and checks
 * the reply's result code against the fake backend's state. Every test begins after the setup in
 * start, so Helper calls always reach an initialized SDK. A null reply from helper or auth means
 * the request is waiting for the user; withGoogle, withFacebook and the host's answerOutsideApp
 * then accept for the user and return the delayed reply. conflict builds the two-player clash that
 * the switchAccount, resolveConflict and showConflict tests share.
 */
package com.galvivo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.AccessToken;
import com.galvivo.Configuration;
import com.galvivo.R;
import com.galvivo.ResultAPI;
import com.galvivo.example.ExampleHost;
import com.galvivo.example.FreshAppRunner;
import com.galvivo.example.GameActivity;
import com.google.android.gms.games.Games;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendState;

/**
 * AuthV4Helper through HivePlugin ("class":"AuthV4Helper"): sign-in with the device's Google account
 * and on the next launch, account sync, connect and disconnect, conflicts (showConflict,
 * switchAccount, resolveConflict), sign-out, player deletion, the provider list and the Google
 * games calls.
 */
@RunWith(FreshAppRunner.class)
public class AuthV4HelperJobsTest {
    /**
     * Created in start and closed in stop, so each test gets its own plugin replies and backend
     * state.
     */
    private ExampleHost host;

    @Before
    public void start() throws Exception {
        host = ExampleHost.start(System.out);
        // Setup has to succeed before any Helper call. A non-zero code here stops the test before
        // its own assertions run.
        assertEquals(0, code(auth("setup", "")));
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void signInUsesTheDevicesGoogleAccountTheFirstTime() throws Exception {
        // A null reply means the Helper opened Google's sign-in outside the app instead of
        // answering at once.
        assertNull(helper("signIn", ""));

        JSONObject reply = host.answerOutsideApp(Activity.RESULT_OK);

        assertEquals(0, code(reply));
        JSONObject player = reply.getJSONObject("playerInfo");
        String uid = player.getJSONObject("providerInfoData").getJSONObject("GOOGLE").getString("providerUserId");
        // The backend has to record the Google uid from the reply as owned by the player who
        // signed in.
        assertEquals(player.getLong("playerId"), owner("google", uid).id);
    }

    @Test
    public void afterTheFirstGoogleSignInTheGameShowsItsOwnSignIn() throws Exception {
        helper("signIn", "");
        host.answerOutsideApp(Activity.RESULT_OK);
        // The Helper's signOut ends the session, but the device has already used its Google
        // account once.
        helper("signOut", "");

        // The second signIn is refused with AuthV4HelperImplifiedLoginFail instead of opening
        // Google again.
        assertEquals(ResultAPI.Code.AuthV4HelperImplifiedLoginFail.getValue(), code(helper("signIn", "")));
    }

    @Test
    public void signInOnTheNextLaunchSignsTheStoredPlayerIn() throws Exception {
        helper("signIn", "");
        long playerId = host.answerOutsideApp(Activity.RESULT_OK).getJSONObject("playerInfo").getLong("playerId");
        // Rebuilding the activity acts as the next launch. The setup that follows reports that the
        // stored session can sign in automatically.
        Robolectric.buildActivity(GameActivity.class).setup();
        assertTrue(auth("setup", "").getBoolean("isAutoSignIn"));

        // Wrapped in withGoogle because the Helper may open Google's sign-in again before it
        // replies.
        JSONObject reply = withGoogle(helper("signIn", ""));

        assertEquals(0, code(reply));
        assertEquals(playerId, reply.getJSONObject("playerInfo").getLong("playerId"));
    }

    @Test
    public void syncAccountFindsThePlayerOfTheDevicesOtherGoogleAccount() throws Exception {
        helper("signIn", "");
        long deviceAccountOwner = host.answerOutsideApp(Activity.RESULT_OK).getJSONObject("playerInfo").getLong("playerId");
        // The device's Google player signs out so that a separate guest player can take the
        // session.
        auth("signOut", "");
        long playerId = auth("signIn", ",\"providerType\":\"GUEST\"").getJSONObject("playerInfo").getLong("playerId");
        BackendState state = host.backend.getState();
        // The guest is linked in the backend to a different Google uid, so its Google account no
        // longer matches the device's.
        state.link(state.players.get(playerId), "google", "another-google-account");
        Robolectric.buildActivity(GameActivity.class).setup();
        auth("setup", "");
        auth("signIn", ",\"providerType\":\"AUTO\"");

        // syncAccount compares the device's Google account with the one linked to the signed-in
        // player.
        JSONObject reply = withGoogle(helper("syncAccount", ",\"providerType\":\"GOOGLE\""));

        assertEquals(ResultAPI.Code.AuthV4ConflictPlayer.getValue(), code(reply));
        // The conflict reply names the owner of the device's Google account.
        assertEquals(deviceAccountOwner, reply.getJSONObject("playerInfo").getLong("playerId"));
        // The session stays with the guest, because a conflict does not switch players by itself.
        assertEquals(playerId, auth("getPlayerInfo", "").getJSONObject("getPlayerInfo").getLong("playerId"));
    }

    @Test
    public void connectLinksTheProvidersAccount() throws Exception {
        long playerId = auth("signIn", ",\"providerType\":\"GUEST\"").getJSONObject("playerInfo").getLong("playerId");

        JSONObject reply = withFacebook("connect");

        assertEquals(0, code(reply));
        String uid = reply.getJSONObject("playerInfo").getJSONObject("providerInfoData").getJSONObject("FACEBOOK").getString("providerUserId");
        assertEquals(playerId, owner("facebook", uid).id);
        // A second player owns the Facebook uid fb-B, which the current token is then switched to.
        BackendState.Player other = host.backend.getState().newPlayer(Configuration.getAppId());
        host.backend.getState().link(other, "facebook", "fb-B");
        AccessToken.setCurrentAccessToken(new AccessToken("EAAb", "fb-B", List.of(), List.of()));
        // syncAccount checks the current Facebook token, which now belongs to the other player, so
        // it replies with a conflict that names that player.
        JSONObject sync = helper("syncAccount", ",\"providerType\":\"FACEBOOK\"");
        assertEquals(ResultAPI.Code.AuthV4ConflictPlayer.getValue(), code(sync));
        assertEquals(other.id, sync.getJSONObject("playerInfo").getLong("playerId"));
    }

    @Test
    public void disconnectUnlinksTheProvidersAccount() throws Exception {
        auth("signIn", ",\"providerType\":\"GUEST\"");
        String uid = withFacebook("connect").getJSONObject("playerInfo").getJSONObject("providerInfoData").getJSONObject("FACEBOOK").getString("providerUserId");

        // Disconnecting Facebook right after connecting it has to succeed.
        assertEquals(0, code(helper("disconnect", ",\"providerType\":\"FACEBOOK\"")));

        // After disconnect, the backend has no owner left for the Facebook uid.
        assertNull(owner("facebook", uid));
    }

    @Test
    public void connectingAnotherPlayersAccountAnswersTheConflict() throws Exception {
        long[] players = conflict();

        // A conflict reply leaves the session on the player that asked to connect.
        assertEquals(players[0], auth("getPlayerInfo", "").getJSONObject("getPlayerInfo").getLong("playerId"));
    }

    @Test
    public void switchAccountSignsInTheOtherPlayer() throws Exception {
        long[] players = conflict();

        JSONObject reply = helper("switchAccount", "");

        // switchAccount replies AuthV4PlayerChange and moves the session to the account's owner.
        assertEquals(ResultAPI.Code.AuthV4PlayerChange.getValue(), code(reply));
        assertEquals(players[1], reply.getJSONObject("playerInfo").getLong("playerId"));
        assertEquals(players[1], auth("getPlayerInfo", "").getJSONObject("getPlayerInfo").getLong("playerId"));
        // The conflict is used up by the switch, so a later resolveConflict finds no conflict
        // info.
        assertEquals(ResultAPI.Code.AuthV4InvalidConflictInfo.getValue(), code(helper("resolveConflict", "")));
    }

    @Test
    public void resolveConflictKeepsTheCurrentPlayer() throws Exception {
        long[] players = conflict();

        JSONObject reply = helper("resolveConflict", "");

        // resolveConflict replies AuthV4PlayerResolved and keeps the current player.
        assertEquals(ResultAPI.Code.AuthV4PlayerResolved.getValue(), code(reply));
        assertEquals(players[0], reply.getJSONObject("playerInfo").getLong("playerId"));
        // Resolving also clears the conflict, so switchAccount afterwards is refused the same way.
        assertEquals(ResultAPI.Code.AuthV4InvalidConflictInfo.getValue(), code(helper("switchAccount", "")));
    }

    @Test
    public void theConflictDialogKeepsTheCurrentPlayerWhenAskedTo() throws Exception {
        long[] players = conflict();

        // The dialog can only be clicked after showConflict has opened it. Its "no" button keeps
        // the current player.
        JSONObject reply = afterUser("showConflict", () -> ShadowDialog.getLatestDialog().findViewById(R.id.conflictdialog_button_no).performClick());

        assertEquals(ResultAPI.Code.AuthV4PlayerResolved.getValue(), code(reply));
        assertEquals(players[0], reply.getJSONObject("playerInfo").getLong("playerId"));
    }

    @Test
    public void theSingleConflictViewSignsInThePlayerChosenOnItsPage() throws Exception {
        long[] players = conflict();

        // With playerData the conflict appears as a single page instead of a dialog, and the
        // request waits for that page.
        assertNull(helper("showConflict", ",\"playerData\":{\"player_id\":" + players[0] + ",\"game_data\":{\"level\":9}}"));
        // Loading the selectidp URL that the page would open with the other player's id stands in
        // for the user's choice.
        JSONObject reply = host.playUrl("hive://selectidp?action=success&playerid=" + players[1]);

        assertEquals(ResultAPI.Code.AuthV4PlayerChange.getValue(), code(reply));
        assertEquals(players[1], reply.getJSONObject("playerInfo").getLong("playerId"));
    }

    @Test
    public void signOutAndPlayerDeleteEndTheSession() throws Exception {
        long playerId = auth("signIn", ",\"providerType\":\"GUEST\"").getJSONObject("playerInfo").getLong("playerId");
        assertEquals(0, code(helper("signOut", "")));
        // After signOut, the player info has no playerId.
        assertFalse(auth("getPlayerInfo", "").getJSONObject("getPlayerInfo").has("playerId"));
        // A new guest sign-in gives playerDelete a session to delete.
        auth("signIn", ",\"providerType\":\"GUEST\"");

        assertEquals(0, code(helper("playerDelete", "")));

        assertFalse(host.backend.getState().players.containsKey(playerId));
        assertFalse(auth("getPlayerInfo", "").getJSONObject("getPlayerInfo").has("playerId"));
    }

    @Test
    public void getIDPListAnswersTheAppsProviders() throws Exception {
        JSONArray list = helper("getIDPList", "").getJSONArray("idpList");

        // The list has the same length as the fake app's provider list in the backend.
        assertEquals(host.backend.getState().app(Configuration.getAppId()).idps.size(), list.length());
        // The fourth entry is GOOGLE here because of the order of the fake app's providers.
        assertEquals("GOOGLE", list.getString(3));
    }

    @Test
    public void googleGamesCallsReachPlayGamesOnceConnected() throws Exception {
        // Before any Google sign-in, games calls are refused with AuthV4GoogleNeedSignIn.
        assertEquals(ResultAPI.Code.AuthV4GoogleNeedSignIn.getValue(), code(helper("achievementsUnlock", ",\"achievementId\":\"first\",\"handler\":\"h\"")));
        auth("signIn", ",\"providerType\":\"GOOGLE\"");
        // A GOOGLE sign-in opens Google's flow outside the app. Accepting it connects Play Games.
        host.answerOutsideApp(Activity.RESULT_OK);

        assertEquals(0, code(helper("achievementsUnlock", ",\"achievementId\":\"first\",\"handler\":\"h\"")));
        assertEquals(0, code(helper("achievementsIncrement", ",\"achievementId\":\"steps\",\"value\":3,\"handler\":\"h\"")));
        assertEquals(0, code(helper("achievementsReveal", ",\"achievementId\":\"hidden\",\"handler\":\"h\"")));
        assertEquals(0, code(helper("leaderboardsSubmitScore", ",\"leaderboardId\":\"board\",\"score\":1200,\"handler\":\"h\"")));

        // Reads the first account's achievement map in the fake Games state. Only one Google
        // account signs in during this test.
        Map<String, String> achievements = Games.Achievements.state.values().iterator().next();
        assertEquals("unlocked", achievements.get("first"));
        // The increment of 3 on a fresh achievement is stored as the string "3".
        assertEquals("3", achievements.get("steps"));
        assertEquals("revealed", achievements.get("hidden"));
        assertEquals(Long.valueOf(1200), Games.Leaderboards.scores.values().iterator().next().get("board"));
    }

    @Test
    public void playGamesScreensAnswerWhenClosed() throws Exception {
        auth("signIn", ",\"providerType\":\"GOOGLE\"");
        host.answerOutsideApp(Activity.RESULT_OK);

        // Each Play Games screen opens outside the app. Its reply, code 0, arrives only when it is
        // closed with RESULT_OK.
        assertNull(withGoogle(helper("showAchievements", "")));
        assertEquals(0, code(host.answerOutsideApp(Activity.RESULT_OK)));
        assertNull(withGoogle(helper("showLeaderboard", "")));
        assertEquals(0, code(host.answerOutsideApp(Activity.RESULT_OK)));
    }

    /**
     * A player signs in with Facebook and signs out; the device's guest connects the same Facebook
     * account through the Helper: {the guest, the account's owner}.
     */
    private long[] conflict() throws Exception {
        // The first player is created through Facebook, and the null reply shows the request
        // waiting on Facebook's app.
        assertNull(auth("signIn", ",\"providerType\":\"FACEBOOK\""));
        long other = host.answerOutsideApp(Activity.RESULT_OK).getJSONObject("playerInfo").getLong("playerId");
        auth("signOut", "");
        long current = auth("signIn", ",\"providerType\":\"GUEST\"").getJSONObject("playerInfo").getLong("playerId");
        // The guest now connects the Facebook account that the first player owns, so the reply has
        // to be a conflict.
        JSONObject reply = withFacebook("connect");
        assertEquals(ResultAPI.Code.AuthV4ConflictPlayer.getValue(), code(reply));
        assertEquals(other, reply.getJSONObject("playerInfo").getLong("playerId"));
        // Index 0 is the current guest and index 1 is the Facebook account's owner. The callers
        // rely on this order.
        return new long[] { current, other };
    }

    /** The Helper checks the device's Google account: when Google's sign-in opens, its user accepts. */
    private JSONObject withGoogle(JSONObject reply) {
        // A non-null reply needed no user step and is returned unchanged.
        return reply != null ? reply : host.answerOutsideApp(Activity.RESULT_OK);
    }

    /** A Helper request with Facebook; when Facebook's app opens, its user accepts. */
    private JSONObject withFacebook(String method) {
        JSONObject reply = helper(method, ",\"providerType\":\"FACEBOOK\"");
        return reply != null ? reply : host.answerOutsideApp(Activity.RESULT_OK);
    }

    /** Sends showConflict, plays the user's action on its dialog and runs until the reply. */
    private JSONObject afterUser(String method, Runnable userAction) {
        // Counts the replies already received, so an older reply to the same method is never taken
        // for this one.
        int seen = host.plugin.getReplies().size();
        // Sent without waiting for a reply, so the user's action can run while the request is
        // still open.
        host.plugin.executeNative(json("AuthV4Helper", method, ""));
        // Gives the host 1000 ms to show the dialog before it is clicked.
        host.runFor(1000);
        userAction.run();
        // Checks up to 100 times, with 100 ms of host time between checks, before it gives up.
        for (int i = 0; i < 100; i++) {
            List<JSONObject> replies = host.plugin.getReplies();
            for (JSONObject reply : replies.subList(seen, replies.size())) {
                if (reply.optString("method").equals(method)) {
                    return reply;
                }
            }
            host.runFor(100);
        }
        throw new AssertionError("no reply to " + method);
    }

    private JSONObject helper(String method, String fields) {
        return host.request(json("AuthV4Helper", method, fields));
    }

    private JSONObject auth(String method, String fields) {
        return host.request(json("AuthV4", method, fields));
    }

    private BackendState.Player owner(String idp, String uid) {
        return host.backend.getState().owner(Configuration.getAppId(), idp, uid);
    }

    private static String json(String type, String method, String fields) {
        // fields is spliced in after targetObject and has to begin with a comma, or be empty. For
        // example, json("AuthV4","signOut","") yields
        // {"class":"AuthV4","method":"signOut","targetObject":"game"}.
        return "{\"class\":\"" + type + "\",\"method\":\"" + method + "\",\"targetObject\":\"game\"" + fields + "}";
    }

    private static int code(JSONObject reply) throws Exception {
        // Code 0 is success in every assertion here. A reply without resultAPI throws a
        // JSONException, and a null reply fails with a NullPointerException.
        return reply.getJSONObject("resultAPI").getInt("code");
    }
}
