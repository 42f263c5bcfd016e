/*
 * Tests that ProviderGoogle, AuthV4Helper's Play Games screens and ProviderFuntap, reached through
 * the example host, change the stub Games and FuntapSDK state and answer as expected.
 * googleSignIn() runs AuthV4 setup and a GOOGLE sign-in, accepts it with answerOutsideApp, and
 * returns the account id. The Games stubs key each player by "g" plus that id. Calls that give no
 * reply go through google(), which hands the request on and runs the host, and tests then read the
 * stubs' static state.
 */
package com.galvivo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.funtap.sdk.FuntapSDK;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.Property;
import com.galvivo.example.ExampleHost;
import com.galvivo.example.FreshAppRunner;
import com.google.android.gms.games.Games;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The provider plugins through HivePlugin: ProviderGoogle (Play Games achievements, leaderboards and
 * the player id of the signed-in Google account), the Play Games screens of AuthV4Helper, and
 * ProviderFuntap.
 */
@RunWith(FreshAppRunner.class)
public class ProviderPluginJobsTest {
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
    public void achievementsAndScoresGoToTheSignedInGooglePlayer() throws Exception {
        String account = googleSignIn();
        // The calls run in order: the two increments of 3 and 4 add up to "7", and the later,
        // lower score of 900 leaves 1200 stored.
        google("achievementsReveal", "\"achievementId\":\"a1\"");
        google("achievementsUnlock", "\"achievementId\":\"a2\"");
        google("achievementsIncrement", "\"achievementId\":\"a3\",\"value\":3");
        google("achievementsIncrement", "\"achievementId\":\"a3\",\"value\":4");
        google("leaderboardsSubmitScore", "\"leaderboardId\":\"l1\",\"score\":1200");
        google("leaderboardsSubmitScore", "\"leaderboardId\":\"l1\",\"score\":900");

        Map<String, String> achievements = Games.Achievements.state.get("g" + account);
        assertEquals("revealed", achievements.get("a1"));
        assertEquals("unlocked", achievements.get("a2"));
        assertEquals("7", achievements.get("a3"));
        assertEquals(Long.valueOf(1200), Games.Leaderboards.scores.get("g" + account).get("l1"));
    }

    @Test
    public void anAchievementSignsInToGoogleFirst() throws Exception {
        host.request(setup());
        // No sign-in yet, so the unlock first starts a Google sign-in.
        host.plugin.executeNative(googleRequest("achievementsUnlock", "\"achievementId\":\"a2\""));
        host.runFor(500);
        // Accepting that sign-in lets the pending unlock run.
        host.answerOutsideApp(Activity.RESULT_OK);
        host.runFor(500);

        // Exactly one player entry exists, holding a2 unlocked.
        assertEquals(1, Games.Achievements.state.size());
        assertEquals("unlocked", Games.Achievements.state.values().iterator().next().get("a2"));
    }

    @Test
    public void showAchievementsAnswersWhenTheUserLeavesPlayGames() throws Exception {
        googleSignIn();
        // showAchievements answers only when the Play Games screen returns.
        assertNull(host.request(googleRequest("showAchievements", null)));

        JSONObject reply = host.answerOutsideApp(Activity.RESULT_OK);
        assertEquals("showAchievements", reply.getString("method"));
        assertEquals(0, reply.getJSONObject("resultAPI").getInt("code"));
    }

    @Test
    public void signingOutOfPlayGamesInTheLeaderboardsSignsThePlayerOut() throws Exception {
        googleSignIn();
        host.request("{\"class\":\"AuthV4Helper\",\"method\":\"showLeaderboard\",\"targetObject\":\"game\"}");
        host.answerOutsideApp(Activity.RESULT_OK);                          // the Helper checks the account first

        // The leaderboard screen ending with result code 10001 answers AuthV4GoogleLogout, clears
        // the saved player info and leaves Google disconnected.
        JSONObject reply = host.answerOutsideApp(10001);
        assertEquals(ResultAPI.Code.AuthV4GoogleLogout.getValue(), reply.getJSONObject("resultAPI").getInt("code"));
        assertEquals("", Property.getInstance().getValue("authv4.player_info_json", ""));
        assertFalse(host.request(googleRequest("isConnected", null)).getBoolean("isConnected"));
    }

    @Test
    public void theGooglePlayerIdIsTheOneSavedAtSignIn() throws Exception {
        String account = googleSignIn();

        JSONObject reply = host.request(googleRequest("getGooglePlayerId", null));
        assertEquals(0, reply.getJSONObject("resultAPI").getInt("code"));
        // The player id is "g" plus the signed-in account id.
        assertEquals("g" + account, reply.getString("playerId"));
        // The authCode must equal the value stored under that player id in google_games.prop, and
        // it must not be empty.
        Property saved = new Property("google_games.prop");
        saved.loadProperties();
        assertEquals(saved.getValue("g" + account), reply.getString("authCode"));
        assertFalse(reply.getString("authCode").isEmpty());
    }

    @Test
    public void theGooglePlayerIdNeedsAnAppThatOffersGoogle() throws Exception {
        // Removing google from the app's IdPs before setup makes getGooglePlayerId answer
        // errorCode -2 with an empty playerId.
        host.backend.getState().app(Configuration.getAppId()).idps.remove("google");
        host.request(setup());

        JSONObject reply = host.request(googleRequest("getGooglePlayerId", null));
        assertEquals(-2, reply.getJSONObject("resultAPI").getInt("errorCode"));
        assertEquals("", reply.getString("playerId"));
    }

    @Test
    public void funtapUserInfoIsCompleteOnceTheFormIsSubmitted() throws Exception {
        // Completion is tracked per userId: u7 counts as complete only after its form, while u8
        // stays incomplete.
        assertFalse(funtap("checkUserInfoComplete", "u7").getBoolean("isCompleted"));

        assertEquals(0, funtap("showUpdateUserInfo", "u7").getJSONObject("resultAPI").getInt("code"));
        assertTrue(funtap("checkUserInfoComplete", "u7").getBoolean("isCompleted"));
        assertFalse(funtap("checkUserInfoComplete", "u8").getBoolean("isCompleted"));
    }

    @Test
    public void funtapRefusesTheFormWithoutAUser() throws Exception {
        // An empty userId makes the form answer errorCode -1.
        assertEquals(-1, funtap("showUpdateUserInfo", "").getJSONObject("resultAPI").getInt("errorCode"));
    }

    @Test
    public void funtapSavesTheCharacterAndAnswersTheReviewFlag() throws Exception {
        // saveCharacter answers nothing, so it is sent with executeNative and the host runs 200 ms
        // before the stub is read.
        host.plugin.executeNative("{\"class\":\"ProviderFuntap\",\"method\":\"saveCharacter\",\"targetObject\":\"game\",\"roleId\":\"r9\",\"areaId\":\"s2\"}");
        host.runFor(200);
        // savedCharacter holds roleId at index 0 and areaId at index 1.
        assertEquals("r9", FuntapSDK.savedCharacter[0]);
        assertEquals("s2", FuntapSDK.savedCharacter[1]);

        JSONObject review = host.request("{\"class\":\"ProviderFuntap\",\"method\":\"isFunTapUnderGovernmentReview\",\"targetObject\":\"game\"}");
        assertFalse(review.getBoolean("isFunTapUnderGovernmentReview"));
    }

    // ---- helpers

    private static String setup() {
        return "{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}";
    }

    private static String googleRequest(String method, String fields) {
        // A null fields value adds nothing; otherwise the fields follow a comma, unescaped.
        return "{\"class\":\"ProviderGoogle\",\"method\":\"" + method + "\",\"targetObject\":\"game\"" + (fields == null ? "" : "," + fields) + "}";
    }

    /** A ProviderGoogle call that answers nothing: handed on, then the device runs a while. */
    private void google(String method, String fields) {
        // Gives the plugin 200 ms to carry out a request that sends no reply.
        host.plugin.executeNative(googleRequest(method, fields));
        host.runFor(200);
    }

    /** Signs in with Google (the user accepts in the Google app); returns the account id. */
    private String googleSignIn() throws Exception {
        host.request(setup());
        // The GOOGLE sign-in waits for the Google app; answering it with RESULT_OK returns the
        // sign-in reply.
        host.request("{\"class\":\"AuthV4\",\"method\":\"signIn\",\"targetObject\":\"game\",\"providerType\":\"GOOGLE\"}");
        return host.answerOutsideApp(Activity.RESULT_OK).getJSONObject("playerInfo")
                .getJSONObject("providerInfoData").getJSONObject("GOOGLE").getString("providerUserId");
    }

    private JSONObject funtap(String method, String userId) {
        // The userId goes in unescaped, and an empty one is sent as "".
        return host.request("{\"class\":\"ProviderFuntap\",\"method\":\"" + method + "\",\"targetObject\":\"game\",\"userId\":\"" + userId + "\"}");
    }
}
