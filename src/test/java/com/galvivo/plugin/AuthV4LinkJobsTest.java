/*
 * Drives AuthV4 provider linking end to end through ExampleHost. Each test builds a JSON request
 * with json(), sends it through host.request, and reads the numeric resultAPI.code and the
 * playerInfo from the reply. Where a reply alone cannot prove ownership, the test checks the
 * backend's BackendState. Most conflict tests start from conflict(), which leaves a guest signed
 * in while the FACEBOOK account belongs to another player, so selectConflict,
 * showConflictSelection and resolveConflict each act on that one pending conflict. withFacebook()
 * covers requests that open the provider's app, where a null reply means the answer comes later
 * from an accepting user.
 */
package com.galvivo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.example.ExampleHost;
import com.galvivo.example.FreshAppRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import backend.BackendState;

/**
 * AuthV4 provider links through HivePlugin: the conflict of a provider account that another
 * player owns (selectConflict, showConflictSelection, resolveConflict) and the refusals of connect,
 * disconnect, checkProvider and friends (ProviderJobsTest has those jobs themselves). Facebook's
 * stand-in plays the provider's app.
 */
@RunWith(FreshAppRunner.class)
public class AuthV4LinkJobsTest {
    /**
     * Created in start() and closed in stop(), so each test gets its own host with its plugin,
     * backend state and shown web view.
     */
    private ExampleHost host;

    @Before
    public void start() throws Exception {
        host = ExampleHost.start(System.out);
        // Every test starts from a successful setup (code 0), so a failure here points at setup
        // rather than at the behaviour under test.
        assertEquals(0, code(call("setup", "")));
    }

    @After
    public void stop() {
        // Runs even when a test fails, so the host started in start() is always closed.
        host.close();
    }

    @Test
    public void aProviderConnectsOnceAndDisconnectsOnce() throws Exception {
        // A guest session must exist before connect; this reply is not checked because only the
        // link behaviour matters here.
        call("signIn", ",\"providerType\":\"GUEST\"");
        assertEquals(0, code(withFacebook("connect")));

        // Connecting the provider that is already linked is refused with its own code instead of
        // being treated as success.
        assertEquals(ResultAPI.Code.AuthV4ProviderAlreadyConnected.getValue(), code(withFacebook("connect")));
        assertEquals(0, code(withFacebook("disconnect")));
        // After a successful disconnect the FACEBOOK key is gone from providerInfoData, which is
        // how the removal of the link is observed.
        assertFalse(call("getPlayerInfo", "").getJSONObject("getPlayerInfo").getJSONObject("providerInfoData").has("FACEBOOK"));
        assertEquals(ResultAPI.Code.AuthV4ProviderAlreadyDisconnected.getValue(), code(withFacebook("disconnect")));
    }

    @Test
    public void connectingAnAccountOfAnotherPlayerAnswersThatPlayer() throws Exception {
        // Signing in with the account first creates the player that will own it, before the guest
        // exists.
        long other = player(withFacebook("signIn")).getLong("playerId");
        call("signOut", "");
        long current = player(call("signIn", ",\"providerType\":\"GUEST\"")).getLong("playerId");

        JSONObject reply = withFacebook("connect");

        assertEquals(ResultAPI.Code.AuthV4ConflictPlayer.getValue(), code(reply));
        // The reply names the account's owner in conflictPlayer, while the session stays on the
        // guest until the conflict is decided.
        assertEquals(other, reply.getJSONObject("conflictPlayer").getLong("playerId"));
        assertEquals(current, call("getPlayerInfo", "").getJSONObject("getPlayerInfo").getLong("playerId"));
    }

    @Test
    public void selectingTheCurrentPlayerTakesTheAccountOver() throws Exception {
        // players[0] is the signed-in guest and players[1] is the FACEBOOK account's owner, in the
        // order conflict() returns them.
        long[] players = conflict();

        JSONObject reply = call("selectConflict", ",\"selectedPlayerId\":" + players[0]);

        assertEquals(0, code(reply));
        assertEquals(players[0], player(reply).getLong("playerId"));
        // Ownership is checked in the backend by the account's providerUserId, so the test proves
        // the guest now owns what the other player held, not only that the reply says so.
        String uid = facebookOf(player(reply)).getString("providerUserId");
        assertEquals(players[0], owner("facebook", uid).id);
    }

    @Test
    public void selectingTheOtherPlayerSwitchesToIt() throws Exception {
        long[] players = conflict();

        JSONObject reply = call("selectConflict", ",\"selectedPlayerId\":" + players[1]);

        assertEquals(0, code(reply));
        JSONObject player = call("getPlayerInfo", "").getJSONObject("getPlayerInfo");
        assertEquals(players[1], player.getLong("playerId"));
        // The session token must map to the chosen player in the backend's token table, which
        // shows the switch is a real sign-in.
        assertEquals(Long.valueOf(players[1]), host.backend.getState().tokens.get(player.getString("playerToken")));
    }

    @Test
    public void theConflictPageShowsBothPlayersAndSignsInTheChosenOne() throws Exception {
        long[] players = conflict();

        // A null reply means the answer waits for the page; the page's outcome arrives later
        // through host.playUrl.
        assertNull(call("showConflictSelection", ",\"currentPlayerData\":{\"player_id\":" + players[0] + ",\"game_data\":{\"level\":3}}"
                + ",\"conflictPlayerData\":{\"player_id\":" + players[1] + "}"));
        assertNotNull(host.shownWebView());
        // Plays the page's selection URL as if the user chose the owner; its return value is the
        // reply the game gets.
        JSONObject reply = host.playUrl("hive://selectidp?action=success&playerid=" + players[1]);

        assertEquals(0, code(reply));
        assertEquals(players[1], player(reply).getLong("playerId"));
    }

    @Test
    public void cancellingTheConflictPageDropsTheConflict() throws Exception {
        long[] players = conflict();
        call("showConflictSelection", ",\"conflictPlayerData\":{\"player_id\":" + players[1] + "}");

        JSONObject reply = host.playUrl("hive://selectidp?action=cancel");

        assertEquals(ResultAPI.Code.AuthV4CancelDialog.getValue(), code(reply));
        // After cancelling, the session stays on the guest and the pending conflict is dropped, so
        // resolveConflict finds no conflict info.
        assertEquals(players[0], call("getPlayerInfo", "").getJSONObject("getPlayerInfo").getLong("playerId"));
        assertEquals(ResultAPI.Code.AuthV4InvalidConflictInfo.getValue(), code(call("resolveConflict", "")));
    }

    @Test
    public void resolveConflictKeepsThePlayersApart() throws Exception {
        long[] players = conflict();

        // resolveConflict leaves both players as they were and uses up the conflict, so the later
        // selectConflict is refused.
        assertEquals(0, code(call("resolveConflict", "")));

        JSONObject player = call("getPlayerInfo", "").getJSONObject("getPlayerInfo");
        assertEquals(players[0], player.getLong("playerId"));
        assertFalse(player.getJSONObject("providerInfoData").has("FACEBOOK"));
        assertEquals(ResultAPI.Code.AuthV4InvalidConflictInfo.getValue(), code(call("selectConflict", ",\"selectedPlayerId\":" + players[1])));
    }

    @Test
    public void anAuthKeyConflictIsResolvedAsAProviderConflictIs() throws Exception {
        // Builds the owner directly in the backend, linked to two custom accounts, so that each of
        // two auth keys can raise a separate conflict.
        BackendState state = host.backend.getState();
        BackendState.Player other = state.newPlayer(Configuration.getAppId());
        state.link(other, "mygame", "user-7");
        state.link(other, "mygame2", "user-8");
        long current = player(call("signIn", ",\"providerType\":\"GUEST\"")).getLong("playerId");
        // The key is issued for mygame/user-7, which other already owns, so connecting with it
        // must conflict.
        String key = ",\"authKey\":\"" + state.issueAuthKey(Configuration.getAppId(), "mygame", "user-7") + "\"";

        assertEquals(ResultAPI.Code.AuthV4ConflictPlayer.getValue(), code(call("connectWithAuthKey", key)));
        assertEquals(0, code(call("resolveConflict", "")));
        // Resolving keeps the account with its existing owner.
        assertEquals(other.id, owner("mygame", "user-7").id);
        // A second conflict on the same key is decided on the page in favour of the guest; user-7
        // then moves to the guest and shows under customProviderInfoData.
        call("connectWithAuthKey", key);
        call("showConflictSelection", ",\"currentPlayerData\":{\"player_id\":" + current + "},\"conflictPlayerData\":{\"player_id\":" + other.id + "}");
        assertTrue(player(host.playUrl("hive://selectidp?action=success&playerid=" + current)).getJSONObject("customProviderInfoData").has("mygame"));
        assertEquals(current, owner("mygame", "user-7").id);
        // A third conflict, on mygame2/user-8, which other still owns, is decided by
        // selectConflict in favour of other, and the reply's player is other.
        call("connectWithAuthKey", ",\"authKey\":\"" + state.issueAuthKey(Configuration.getAppId(), "mygame2", "user-8") + "\"");
        assertEquals(other.id, player(call("selectConflict", ",\"selectedPlayerId\":" + other.id)).getLong("playerId"));
    }

    @Test
    public void checkProviderFailsWhenTheProvidersAppIsLeft() throws Exception {
        // checkProvider waits on the provider's app; answering RESULT_CANCELED, as if the user
        // left it, yields the fail code.
        assertNull(call("checkProvider", ",\"providerType\":\"FACEBOOK\""));

        assertEquals(ResultAPI.Code.AuthV4ResponseFailCheckProvider.getValue(), code(host.answerOutsideApp(Activity.RESULT_CANCELED)));
    }

    @Test
    public void friendsOfAProviderWithoutFriendListsAreRefused() throws Exception {
        call("signIn", ",\"providerType\":\"GUEST\"");

        JSONObject reply = call("getProviderFriendsList", ",\"providerType\":\"GOOGLE\"");

        // A provider without friend lists is refused outright, and that reply carries no
        // providerUserIdList.
        assertEquals(ResultAPI.Code.AuthV4NotSupportedProviderType.getValue(), code(reply));
        assertFalse(reply.has("providerUserIdList"));
    }

    /**
     * A player signs in with Facebook, signs out, signs in as the device's guest and connects the
     * same Facebook account: {the current (guest) player, the account's owner}.
     */
    private long[] conflict() throws Exception {
        long other = player(withFacebook("signIn")).getLong("playerId");
        call("signOut", "");
        long current = player(call("signIn", ",\"providerType\":\"GUEST\"")).getLong("playerId");
        // Asserting the conflict code means every caller starts from a pending conflict, never
        // from a silent link.
        assertEquals(ResultAPI.Code.AuthV4ConflictPlayer.getValue(), code(withFacebook("connect")));
        return new long[] { current, other };
    }

    /** A Facebook request; when Facebook's app opens, its user accepts. */
    private JSONObject withFacebook(String method) {
        JSONObject reply = call(method, ",\"providerType\":\"FACEBOOK\"");
        // A non-null reply means the request finished without leaving the app. A null reply means
        // it waits on the provider's app, so the accepting user's answer supplies the reply.
        return reply != null ? reply : host.answerOutsideApp(Activity.RESULT_OK);
    }

    private JSONObject call(String method, String fields) {
        // Returns the reply to this request, or null when the answer waits on a page or an outside
        // app, as the assertNull checks rely on.
        return host.request(json(method, fields));
    }

    private static String json(String method, String fields) {
        // fields is spliced in raw after targetObject, so it must be empty or start with a comma;
        // for example json("signIn", ",\"providerType\":\"GUEST\"") ends in
        // "targetObject":"game","providerType":"GUEST"}.
        return "{\"class\":\"AuthV4\",\"method\":\"" + method + "\",\"targetObject\":\"game\"" + fields + "}";
    }

    private BackendState.Player owner(String idp, String uid) {
        // Asks the backend which player of this app owns uid at provider idp. Here idp is the
        // backend's lower-case name, unlike the FACEBOOK key used in replies.
        return host.backend.getState().owner(Configuration.getAppId(), idp, uid);
    }

    private static JSONObject player(JSONObject reply) throws Exception {
        return reply.getJSONObject("playerInfo");
    }

    private static JSONObject facebookOf(JSONObject player) throws Exception {
        return player.getJSONObject("providerInfoData").getJSONObject("FACEBOOK");
    }

    private static int code(JSONObject reply) throws Exception {
        // Every reply carries its outcome in resultAPI.code, and 0 means success throughout these
        // tests.
        return reply.getJSONObject("resultAPI").getInt("code");
    }
}
