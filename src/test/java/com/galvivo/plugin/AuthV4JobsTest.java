/*
 * Tests the AuthV4 class of the plugin bridge through the example host, one request at a time, in
 * the JSON form the engine sends. Each test starts a fresh host and fake backend, usually sends
 * setup itself, signs in (most often as a guest), and then checks both the reply's result code and
 * the backend's state. Requests that wait for a page, dialog or outside app return null. The test
 * then plays the user's step through playUrl, a click, or answerOutsideApp, and replyTo finds the
 * late reply. relaunch rebuilds the game Activity to test what the SDK restores on the next
 * launch.
 */
package com.galvivo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvivo.Configuration;
import com.galvivo.R;
import com.galvivo.ResultAPI;
import com.galvivo.example.ExampleHost;
import com.galvivo.example.FreshAppRunner;
import com.galvivo.example.GameActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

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
 * AuthV4 setup, sign-in and the player's session, sent through HivePlugin as the example host
 * sends them: sign-in with a type, the sign-in page, the next launch, sign-out, profiles, the
 * blacklist, auth keys, player deletion, access tokens and stored players.
 */
@RunWith(FreshAppRunner.class)
public class AuthV4JobsTest {
    /**
     * Setup with no extra fields. Most tests send it first, because signIn before setup is
     * refused.
     */
    private static final String SETUP = "{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}";
    /**
     * Guest sign-in, the most common way these tests get a session.
     */
    private static final String GUEST = "{\"class\":\"AuthV4\",\"method\":\"signIn\",\"targetObject\":\"game\",\"providerType\":\"GUEST\"}";

    private ExampleHost host;

    @Before
    public void start() throws Exception {
        // Setup is not sent here, so tests can check what happens before it.
        host = ExampleHost.start(System.out);
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void setupAnswersTheDeviceAndTheAppsProviders() throws Exception {
        JSONObject reply = host.request(SETUP);

        assertEquals(0, reply.getJSONObject("resultAPI").getInt("code"));
        String did = reply.getString("did");
        // The did in the reply has to be a device the backend has registered.
        assertTrue(host.backend.getState().devices.containsKey(did));
        List<String> offered = new ArrayList<>();
        // The backend keeps provider names in lower case, and the reply lists them in upper case,
        // so the backend's names are upper-cased before comparing.
        for (String idp : host.backend.getState().app(com.galvivo.Configuration.getAppId()).idps) {
            offered.add(idp.toUpperCase(Locale.US));
        }
        JSONArray providers = reply.getJSONArray("providerTypeList");
        List<String> answered = new ArrayList<>();
        for (int i = 0; i < providers.length(); i++) {
            answered.add(providers.getString(i));
        }
        // The lists are compared in order, so the reply has to keep the app's order as well as its
        // content.
        assertEquals(offered, answered);
    }

    @Test
    public void guestSignInIsThePlayerTheServerIssued() throws Exception {
        host.request(SETUP);
        JSONObject player = host.request(GUEST).getJSONObject("playerInfo");

        BackendState state = host.backend.getState();
        long playerId = player.getLong("playerId");
        assertTrue(state.players.containsKey(playerId));
        // The token in the reply has to map, in the backend, to the same player.
        assertEquals(Long.valueOf(playerId), state.tokens.get(player.getString("playerToken")));
        // A guest player is owned through the "guest" provider, keyed by the device's did.
        assertEquals(state.owner(com.galvivo.Configuration.getAppId(), "guest", player.getString("did")).id, playerId);
    }

    @Test
    public void signOutForgetsThePlayerAndAllowsANewSignIn() throws Exception {
        host.request(SETUP);
        JSONObject before = host.request(GUEST).getJSONObject("playerInfo");

        JSONObject reply = host.request("{\"class\":\"AuthV4\",\"method\":\"signOut\",\"targetObject\":\"game\"}");
        assertEquals(0, reply.getJSONObject("resultAPI").getInt("code"));
        JSONObject info = host.request("{\"class\":\"AuthV4\",\"method\":\"getPlayerInfo\",\"targetObject\":\"game\"}");
        assertFalse(info.getJSONObject("getPlayerInfo").has("playerId"));

        JSONObject again = host.request(GUEST);
        assertEquals(0, again.getJSONObject("resultAPI").getInt("code"));
        JSONObject after = again.getJSONObject("playerInfo");
        // Signing in as a guest again on the same device returns the same player.
        assertEquals(before.getLong("playerId"), after.getLong("playerId"));
        // The new sign-in issues a new token.
        assertNotEquals(before.getString("playerToken"), after.getString("playerToken"));
    }

    @Test
    public void setupAsksForTheAppsAgreementOnceAndSendsTheConsent() throws Exception {
        BackendState state = host.backend.getState();
        // Backend changes are made under the state's lock, as in every test that edits it.
        synchronized (state) {
            // A required terms agreement makes setup wait for the user's consent.
            state.app(Configuration.getAppId()).agreements.put(new JSONObject().put("type", "terms").put("view_mode", "require").put("version", 1)
                    .put("url", host.backend.getBaseUrl("provision") + "/terms/KR"));
        }
        // The consent is base64-encoded JSON, later URL-encoded because base64 can contain
        // characters that are not safe in a URL query.
        String consent = Base64.getEncoder().encodeToString("{\"item\":{\"age_gate_u13\":0,\"privacy_list\":{\"androidId\":true}}}".getBytes("UTF-8"));

        // Setup waits for the agreement page and so replies null.
        assertNull(host.request(SETUP));
        // Loading the activeuser URL with the consent stands in for the user agreeing on the page.
        JSONObject reply = host.playUrl("c2s://activeuser?agreement=" + URLEncoder.encode(consent, "UTF-8"));

        assertEquals(0, code(reply));
        // The device's stored agreement records the terms type and the scheme URL the consent came
        // through.
        JSONObject agreed = state.devices.get(reply.getString("did")).agreement.getJSONObject(0);
        assertEquals("terms", agreed.getString("type"));
        assertTrue(agreed.getString("scheme").startsWith("c2s://activeuser"));
        relaunch();
        // After a relaunch, setup answers at once, because consent is not asked for again.
        assertEquals(0, code(host.request(SETUP)));
    }

    @Test
    public void anAgreementPageThatFailsToLoadIsSkippedAndSetupGoesOn() throws Exception {
        String terms = host.backend.getBaseUrl("provision") + "/terms/KR";
        synchronized (host.backend.getState()) {
            host.backend.getState().app(Configuration.getAppId()).agreements.put(new JSONObject().put("type", "terms").put("view_mode", "require").put("version", 1)
                    .put("url", terms));
        }
        assertNull(host.request(SETUP));

        // The page's load fails for want of a network, and the WebView reports it as finished
        WebView page = host.shownWebView();
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, terms, null);
        client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", terms);
        client.onPageFinished(page, terms);
        // Gives the SDK 2500 ms of host time to react to the failed page.
        host.runFor(2500);

        List<JSONObject> replies = host.plugin.getReplies();
        // The last reply has to be setup's, so the failed page did not block it.
        assertEquals("setup", replies.get(replies.size() - 1).getString("method"));
        assertEquals(0, code(replies.get(replies.size() - 1)));
    }

    @Test
    public void signInRefusesBeforeSetupAndAgainstTheStoredSession() throws Exception {
        // Any sign-in before setup is refused with AuthV4NotInitialized.
        assertEquals(ResultAPI.Code.AuthV4NotInitialized.getValue(), code(host.request(GUEST)));
        host.request(SETUP);
        // AUTO needs a stored session, and a fresh install has none.
        assertEquals(ResultAPI.Code.AuthV4SessionNotExist.getValue(), code(call("signIn", ",\"providerType\":\"AUTO\"")));
        host.request(GUEST);

        // Once a player is signed in, another sign-in of any type is refused with
        // AuthV4SessionExist.
        assertEquals(ResultAPI.Code.AuthV4SessionExist.getValue(), code(host.request(GUEST)));
        assertEquals(ResultAPI.Code.AuthV4SessionExist.getValue(), code(call("signIn", ",\"providerType\":\"FACEBOOK\"")));
    }

    @Test
    public void theSignInPageSignsInWithTheProviderPicked() throws Exception {
        String did = host.request(SETUP).getString("did");

        // showSignIn opens a WebView and replies only after the user picks a provider.
        assertNull(call("showSignIn", ""));
        assertNotNull(host.shownWebView());
        // Loading the page's signin URL with idp=guest picks the guest provider.
        JSONObject reply = host.playUrl("hive://signin?idp=guest");

        assertEquals(0, code(reply));
        // The player has to be the guest owner of the device id from setup.
        assertEquals(owner("guest", did).id, reply.getJSONObject("playerInfo").getLong("playerId"));
        // A successful pick closes the page.
        assertNull(host.shownWebView());
    }

    @Test
    public void closingTheSignInPageCancels() throws Exception {
        host.request(SETUP);
        call("showSignIn", "");

        // The close button sits in the page's view hierarchy, not in the WebView's content.
        host.shownWebView().getRootView().findViewById(R.id.hive_authv4_close_button).performClick();

        // The cancel reply arrives only after the click, so replyTo waits for it.
        assertEquals(ResultAPI.Code.AuthV4CancelDialog.getValue(), code(replyTo("showSignIn")));
        // A cancelled page leaves no session, so a guest sign-in still succeeds.
        assertEquals(0, code(host.request(GUEST)));
    }

    @Test
    public void theNextLaunchSignsTheStoredPlayerInAgain() throws Exception {
        host.request(SETUP);
        call("signIn", ",\"providerType\":\"FACEBOOK\"");
        // The Facebook sign-in goes through Facebook's app, which is accepted here.
        JSONObject before = host.answerOutsideApp(Activity.RESULT_OK).getJSONObject("playerInfo");

        relaunch();
        assertTrue(host.request(SETUP).getBoolean("isAutoSignIn"));
        JSONObject reply = call("signIn", ",\"providerType\":\"AUTO\"");

        assertEquals(0, code(reply));
        JSONObject after = reply.getJSONObject("playerInfo");
        assertEquals(before.getLong("playerId"), after.getLong("playerId"));
        assertEquals(before.getJSONObject("providerInfoData").getJSONObject("FACEBOOK").getString("providerUserId"),
                after.getJSONObject("providerInfoData").getJSONObject("FACEBOOK").getString("providerUserId"));
        // isAutoSignIn stays true after the automatic sign-in.
        assertTrue(call("isAutoSignIn", "").getBoolean("isAutoSignIn"));
    }

    @Test
    public void aSessionTheServerRefusesIsSignedOut() throws Exception {
        host.request(SETUP);
        host.request(GUEST);
        relaunch();
        host.request(SETUP);
        synchronized (host.backend.getState()) {
            // Clearing every token makes the stored session unknown to the server.
            host.backend.getState().tokens.clear();
        }

        JSONObject reply = call("signIn", ",\"providerType\":\"AUTO\"");

        // The SDK reports AuthV4InvalidSession and drops the stored session.
        assertEquals(ResultAPI.Code.AuthV4InvalidSession.getValue(), code(reply));
        assertFalse(call("getPlayerInfo", "").getJSONObject("getPlayerInfo").has("playerId"));
        // With the session dropped, a new guest sign-in is allowed.
        assertEquals(0, code(host.request(GUEST)));
    }

    @Test
    public void setAutoLoginEnabledFalseLeavesTheNextLaunchSignedOut() throws Exception {
        host.request(SETUP);
        host.request(GUEST);

        JSONObject reply = call("setAutoLoginEnabled", ",\"enabled\":false");

        assertEquals(0, code(reply));
        // The reply echoes the new setting.
        assertFalse(reply.getBoolean("enabled"));
        relaunch();
        assertFalse(host.request(SETUP).getBoolean("isAutoSignIn"));
        // With automatic sign-in turned off, the next launch has no session that AUTO can use.
        assertEquals(ResultAPI.Code.AuthV4SessionNotExist.getValue(), code(call("signIn", ",\"providerType\":\"AUTO\"")));
    }

    @Test
    public void aBlacklistedPlayerIsShownItsBlockAndRefused() throws Exception {
        host.request(SETUP);
        long playerId = host.request(GUEST).getJSONObject("playerInfo").getLong("playerId");
        call("signOut", "");
        BackendState.Player player = host.backend.getState().players.get(playerId);
        synchronized (host.backend.getState()) {
            // Setting a blacklist entry on the player makes the server refuse that player's
            // sign-in.
            player.blacklist = new JSONObject().put("block_category_title", "Blocked").put("block_msg", "Cheating").put("block_category_action", 3);
        }

        // The sign-in waits on the block dialog instead of replying.
        assertNull(host.request(GUEST));
        // Pressing the dialog's left button lets the sign-in reply.
        ShadowDialog.getLatestDialog().findViewById(R.id.auth_maintenance_dialog_3button_1_left).performClick();

        assertEquals(ResultAPI.Code.AuthV4UserInBlacklist.getValue(), code(replyTo("signIn")));
        synchronized (host.backend.getState()) {
            player.blacklist = null;
        }
        // Once the blacklist entry is cleared, the same guest signs in again.
        assertEquals(playerId, host.request(GUEST).getJSONObject("playerInfo").getLong("playerId"));
    }

    @Test
    public void getProfileAnswersThePlayersProfilesAndRefreshesTheOwn() throws Exception {
        host.request(SETUP);
        long playerId = host.request(GUEST).getJSONObject("playerInfo").getLong("playerId");
        BackendState state = host.backend.getState();
        BackendState.Player other = state.newPlayer(Configuration.getAppId());
        synchronized (state) {
            other.name = "Ann";
            state.players.get(playerId).name = "Bob";
        }

        // The ids are sent as strings in playerIdList.
        JSONObject reply = call("getProfile", ",\"playerIdList\":[\"" + playerId + "\",\"" + other.id + "\"]");

        assertEquals(0, code(reply));
        JSONArray profiles = reply.getJSONArray("profileInfoList");
        assertEquals(2, profiles.length());
        // Index 1 is the other player, following the order of the ids in the request.
        assertEquals("Ann", profiles.getJSONObject(1).getString("playerName"));
        // Asking for profiles that include the current player also refreshes the player's own name
        // in the player info.
        assertEquals("Bob", call("getPlayerInfo", "").getJSONObject("getPlayerInfo").getString("playerName"));
    }

    @Test
    public void theProfilePageOpensUntilClosed() throws Exception {
        host.request(SETUP);
        long playerId = host.request(GUEST).getJSONObject("playerInfo").getLong("playerId");

        // showProfile opens a WebView and waits until it is closed.
        assertNull(call("showProfile", ",\"playerId\":" + playerId));
        assertNotNull(host.shownWebView());

        // The page's close URL replies with code 0 and closes the view.
        assertEquals(0, code(host.playUrl("hive://close")));
        assertNull(host.shownWebView());
        // A playerId of 0 is refused with AuthV4InvalidParamPlayerID.
        assertEquals(ResultAPI.Code.AuthV4InvalidParamPlayerID.getValue(), code(call("showProfile", ",\"playerId\":0")));
    }

    @Test
    public void anAuthKeySignsInTheGamesOwnAccount() throws Exception {
        host.request(SETUP);
        // The key is issued for the game's own provider "mygame" and the uid user-7.
        String key = host.backend.getState().issueAuthKey(Configuration.getAppId(), "mygame", "user-7");

        JSONObject reply = call("signInWithAuthKey", ",\"authKey\":\"" + key + "\"");

        assertEquals(0, code(reply));
        JSONObject player = reply.getJSONObject("playerInfo");
        assertEquals(owner("mygame", "user-7").id, player.getLong("playerId"));
        // Game providers appear under customProviderInfoData, keyed by provider name.
        assertEquals("user-7", player.getJSONObject("customProviderInfoData").getJSONObject("mygame").getString("providerUserId"));
        // Signs out first, since another sign-in would otherwise be refused with
        // AuthV4SessionExist.
        call("signOut", "");
        // A key the backend never issued comes back as AuthV4ServerResponseError.
        assertEquals(ResultAPI.Code.AuthV4ServerResponseError.getValue(), code(call("signInWithAuthKey", ",\"authKey\":\"unknown\"")));
    }

    @Test
    public void connectWithAuthKeyLinksTheGamesOwnAccount() throws Exception {
        host.request(SETUP);
        long playerId = host.request(GUEST).getJSONObject("playerInfo").getLong("playerId");
        String key = host.backend.getState().issueAuthKey(Configuration.getAppId(), "mygame", "user-7");

        assertEquals(0, code(call("connectWithAuthKey", ",\"authKey\":\"" + key + "\"")));

        // The game account is linked to the guest player that is already signed in.
        assertEquals(playerId, owner("mygame", "user-7").id);
        assertTrue(call("getPlayerInfo", "").getJSONObject("getPlayerInfo").getJSONObject("customProviderInfoData").has("mygame"));
    }

    @Test
    public void disconnectWithNameUnlinksTheGamesOwnAccount() throws Exception {
        host.request(SETUP);
        host.request(GUEST);
        call("connectWithAuthKey", ",\"authKey\":\"" + host.backend.getState().issueAuthKey(Configuration.getAppId(), "mygame", "user-7") + "\"");

        assertEquals(0, code(call("disconnectWithName", ",\"providerName\":\"mygame\"")));

        assertNull(owner("mygame", "user-7"));
        // The player info stops listing the provider after the unlink.
        assertFalse(call("getPlayerInfo", "").getJSONObject("getPlayerInfo").getJSONObject("customProviderInfoData").has("mygame"));
        // Disconnecting the same provider again is refused with AuthV4ProviderAlreadyDisconnected.
        assertEquals(ResultAPI.Code.AuthV4ProviderAlreadyDisconnected.getValue(), code(call("disconnectWithName", ",\"providerName\":\"mygame\"")));
    }

    @Test
    public void playerDeleteDeletesThePlayerOnTheServerAndSignsOut() throws Exception {
        host.request(SETUP);
        long playerId = host.request(GUEST).getJSONObject("playerInfo").getLong("playerId");

        assertEquals(0, code(call("playerDelete", "")));

        assertFalse(host.backend.getState().players.containsKey(playerId));
        assertFalse(call("getPlayerInfo", "").getJSONObject("getPlayerInfo").has("playerId"));
        // After the deletion, the same device signs in as a new guest player.
        assertNotEquals(playerId, host.request(GUEST).getJSONObject("playerInfo").getLong("playerId"));
    }

    @Test
    public void refreshAccessTokenReplacesThePlayersAccessToken() throws Exception {
        host.request(SETUP);
        long playerId = host.request(GUEST).getJSONObject("playerInfo").getLong("playerId");

        String first = call("refreshAccessToken", "").getString("accessToken");
        // Each refresh replaces the token, so only the last one stays valid.
        String second = call("refreshAccessToken", "").getString("accessToken");

        // The player info holds the newest token.
        assertEquals(second, call("getPlayerInfo", "").getJSONObject("getPlayerInfo").getString("accessToken"));
        assertEquals(Long.valueOf(playerId), host.backend.getState().tokens.get(second));
        // The backend no longer knows the first token.
        assertFalse(host.backend.getState().tokens.containsKey(first));
    }

    @Test
    public void aStoredPlayerSignsInAgainByItsId() throws Exception {
        host.request(SETUP);
        long playerId = host.request(GUEST).getJSONObject("playerInfo").getLong("playerId");

        // The current player's id is stored so it can sign in again after sign-out.
        assertEquals(0, code(call("storeCurrentPlayerId", "")));
        call("signOut", "");
        // The stored list survives sign-out and holds the player's id first.
        assertEquals(playerId, call("getStoredPlayerIdList", "").getJSONArray("playerIdList").getLong(0));
        JSONObject reply = call("signInWithStoredPlayerId", ",\"playerId\":" + playerId + ",\"useAutoSignIn\":true");

        assertEquals(0, code(reply));
        assertEquals(playerId, reply.getJSONObject("playerInfo").getLong("playerId"));
    }

    @Test
    public void aDeletedStoredPlayerIsNoLongerOffered() throws Exception {
        host.request(SETUP);
        long playerId = host.request(GUEST).getJSONObject("playerInfo").getLong("playerId");
        call("storeCurrentPlayerId", "");
        call("signOut", "");

        // Deleting the stored id succeeds even while no one is signed in.
        assertEquals(0, code(call("deleteStoredPlayerId", ",\"playerId\":" + playerId)));

        assertEquals(0, call("getStoredPlayerIdList", "").getJSONArray("playerIdList").length());
        // A deleted stored id can no longer be used to sign in.
        assertEquals(ResultAPI.Code.AuthV4InvalidParamPlayerID.getValue(),
                code(call("signInWithStoredPlayerId", ",\"playerId\":" + playerId + ",\"useAutoSignIn\":false")));
    }

    @Test
    public void getHashedDiAnswersThePlayersVerifiedIdentity() throws Exception {
        host.request(SETUP);
        long playerId = host.request(GUEST).getJSONObject("playerInfo").getLong("playerId");
        // Without a verified identity, the reply has no hashedDi field.
        assertFalse(call("getHashedDi", "").has("hashedDi"));
        synchronized (host.backend.getState()) {
            // Gives the player an identity record in the backend.
            host.backend.getState().players.get(playerId).identity = new JSONObject().put("hashed_di", "5f0c").put("date_of_birth", "2000-01-02");
        }

        JSONObject reply = call("getHashedDi", "");

        assertEquals(0, code(reply));
        assertEquals("5f0c", reply.getString("hashedDi"));
    }

    /** The game's Activity is created again, as on the next launch; the SDK starts over from its stored state. */
    private void relaunch() {
        Robolectric.buildActivity(GameActivity.class).setup();
    }

    /** Runs until the engine gets the reply of a request that waited for the user. */
    private JSONObject replyTo(String method) {
        // Counts the replies at the moment of the call, so only replies that arrive after it are
        // checked.
        int seen = host.plugin.getReplies().size();
        for (int i = 0; i < 100; i++) {
            // Host time runs before each check, for up to 100 rounds of 100 ms.
            host.runFor(100);
            List<JSONObject> replies = host.plugin.getReplies();
            for (JSONObject reply : replies.subList(seen, replies.size())) {
                if (reply.optString("method").equals(method)) {
                    return reply;
                }
            }
        }
        throw new AssertionError("no reply to " + method);
    }

    private JSONObject call(String method, String fields) {
        // fields has to begin with a comma, or be empty, because it is spliced in after
        // targetObject.
        return host.request("{\"class\":\"AuthV4\",\"method\":\"" + method + "\",\"targetObject\":\"game\"" + fields + "}");
    }

    private BackendState.Player owner(String idp, String uid) {
        return host.backend.getState().owner(Configuration.getAppId(), idp, uid);
    }

    private static int code(JSONObject reply) throws Exception {
        // Reads resultAPI.code, where 0 means success. A null reply fails with a
        // NullPointerException.
        return reply.getJSONObject("resultAPI").getInt("code");
    }
}
