/*
 * Checks the SocialHive plugin class through the example host's JSON requests against the
 * backend's member, friend, profile and message records. signIn initializes Auth, logs in with the
 * ACCOUNT type, ends the Hive page load by hand and plays the login result URL, so the session
 * belongs to a new member. member() and player() add further members, the latter with a vid in
 * this app. Tests seed state directly (friendships, received messages), then check both the
 * plugin's reply and the records the server kept.
 */
package com.galvivo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.galvivo.Auth;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.example.ExampleHost;
import com.galvivo.example.FreshAppRunner;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import backend.BackendState;

/**
 * SocialHive: profiles, friends, messages, invitations, the badge and the Hive web dialog, through
 * HivePlugin as the example host sends them, for a HIVE member signed in with Auth (v1).
 */
@RunWith(FreshAppRunner.class)
public class SocialHiveJobsTest {
    private ExampleHost host;
    /**
     * The backend's shared state, read and seeded directly by the tests.
     */
    private BackendState state;

    @Before
    public void start() throws Exception {
        host = ExampleHost.start(System.out);
        state = host.backend.getState();
        // On a device the WebView lets CookieSyncManager be had; Robolectric's WebView does not.
        CookieSyncManager.createInstance(host.getActivity());
    }

    @After
    public void stop() {
        host.close();
    }

    private void initialize() {
        AtomicReference<ResultAPI> answer = new AtomicReference<>();
        // Waits until the callback has stored a result, which must be a success.
        Auth.initialize((result, init) -> answer.set(result), null);
        assertTrue(host.await(answer::get).isSuccess());
    }

    /** Initializes Auth and signs a new HIVE member in on the Hive login page; returns the member. */
    private BackendState.Member signIn() {
        BackendState.Member member = member();
        initialize();
        AtomicReference<ResultAPI> answer = new AtomicReference<>();
        // The ACCOUNT login opens the Hive login page; the callback keeps only the result.
        Auth.login(Auth.LoginType.ACCOUNT, (result, type, current, used) -> answer.set(result));
        // The Hive page shows its WebView once loaded; Robolectric's WebView loads no page, so its client hears of it here.
        WebView page = host.await(ExampleHost::loadingWebView);
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        // A short run lets the page react before the login URL is played.
        host.runFor(100);
        host.playUrl("c2shub://login?error_code=0&uid=" + member.uid + "&sessionkey=" + member.sessionKey);
        assertTrue(host.await(answer::get).isSuccess());
        return member;
    }

    private BackendState.Member member() {
        // Created under the state's monitor, so it does not interleave with other code that locks
        // the same object.
        synchronized (state) {
            return state.newMember();
        }
    }

    /** A member who plays the app (has a vid in it). */
    private BackendState.Vid player() {
        synchronized (state) {
            // A new member plus a vid for this app id, so the member counts as playing the app.
            return state.newVid(Configuration.getAppId(), state.newMember().uid);
        }
    }

    private JSONObject social(String method, String fields) {
        // Built by plain concatenation: fields is empty or starts with a comma.
        return host.request("{\"class\":\"SocialHive\",\"method\":\"" + method + "\",\"targetObject\":\"game\"" + fields + "}");
    }

    private static JSONObject result(JSONObject reply) throws Exception {
        return reply.getJSONObject("resultAPI");
    }

    private static JSONObject profile(JSONObject reply, int index) throws Exception {
        return reply.getJSONArray("profileList").getJSONObject(index);
    }

    @Test
    public void getMyProfileAnswersTheSignedInMember() throws Exception {
        BackendState.Member me = signIn();
        JSONObject reply = social("getMyProfile", "");

        assertEquals(0, result(reply).getInt("code"));
        assertEquals(me.uid, profile(reply, 0).getString("uid"));
        // The vid comes from the account Auth holds after login.
        assertEquals(Auth.getAccount().vid, profile(reply, 0).getString("vid"));
    }

    @Test
    public void setMyProfileKeepsTheCommentOnTheServer() throws Exception {
        BackendState.Member me = signIn();
        JSONObject reply = social("setMyProfile", ",\"comment\":\"Looking for a guild\"");

        assertEquals(0, result(reply).getInt("code"));
        // The comment is kept in the server's profile record under the member's uid and read back
        // by getMyProfile.
        assertEquals("Looking for a guild", state.socialProfiles.get(me.uid).getString("comment"));
        assertEquals("Looking for a guild", profile(social("getMyProfile", ""), 0).getString("comment"));
    }

    @Test
    public void getProfilesAnswersEachVidAndLeavesAnUnknownOneWithoutUid() throws Exception {
        signIn();
        BackendState.Vid friend = player();
        // Profiles come back in vidList order; 999 matches no player, so it keeps its vid but gets
        // no uid.
        JSONObject reply = social("getProfiles", ",\"vidList\":[\"" + friend.vid + "\",\"999\"]");

        assertEquals(0, result(reply).getInt("code"));
        assertEquals(friend.vid, profile(reply, 0).getString("vid"));
        assertEquals(friend.uid, profile(reply, 0).getString("uid"));
        assertEquals("999", profile(reply, 1).getString("vid"));
        assertFalse(profile(reply, 1).has("uid"));
    }

    @Test
    public void getFriendsSplitsThoseWhoPlayTheAppFromTheOthers() throws Exception {
        BackendState.Member me = signIn();
        BackendState.Vid playing = player();
        BackendState.Member other = member();
        // Friendships are made directly on the server with a route; the reply gives the route
        // upper-cased, FACEBOOK and HIVE.
        state.befriend(me.uid, playing.uid, "facebook");
        state.befriend(me.uid, other.uid, "hive");

        // in_game and OUT_GAME differ in case and both are accepted; the player is in game, the
        // other member out of game, and ALL_GAME holds both.
        JSONObject inGame = social("getFriends", ",\"friendType\":\"in_game\"");
        assertEquals(0, result(inGame).getInt("code"));
        assertEquals(1, inGame.getJSONArray("profileList").length());
        assertEquals(playing.vid, profile(inGame, 0).getString("vid"));
        assertEquals("FACEBOOK", profile(inGame, 0).getString("relationRoute"));
        assertTrue(profile(inGame, 0).getBoolean("gameFriend"));

        JSONObject outGame = social("getFriends", ",\"friendType\":\"OUT_GAME\"");
        assertEquals(other.uid, profile(outGame, 0).getString("uid"));
        assertEquals("HIVE", profile(outGame, 0).getString("relationRoute"));
        assertEquals(2, social("getFriends", ",\"friendType\":\"ALL_GAME\"").getJSONArray("profileList").length());
    }

    @Test
    public void getFriendsWithoutAFriendTypeFromTheEngineThreadAnswersNothing() throws Exception {
        // Counts the replies already received, so any reply this call produced would show as
        // growth.
        int before = host.plugin.getReplies().size();
        // The call comes from its own thread and names no friendType; after the thread ends and
        // 300 ms more, no reply has been added.
        Thread engine = new Thread(() -> host.plugin.executeNative("{\"class\":\"SocialHive\",\"method\":\"getFriends\",\"targetObject\":\"game\"}"));
        engine.start();
        engine.join();
        host.runFor(300);

        assertEquals(before, host.plugin.getReplies().size());
    }

    @Test
    public void sendMessageToVidsReachesTheirMembers() throws Exception {
        BackendState.Member me = signIn();
        BackendState.Vid first = player(), second = player();
        // The vid field is one string with both vids joined by a comma; the server keeps one
        // message per recipient, in order, so index 1 went to the second player.
        JSONObject reply = social("sendMessage", ",\"messageContent\":{\"vid\":\"" + first.vid + "," + second.vid + "\",\"message\":\"Help me\",\"usePush\":true}");

        assertEquals(0, result(reply).getInt("code"));
        assertEquals(2, state.socialMessages.size());
        JSONObject sent = state.socialMessages.get(1);
        assertEquals(me.uid, sent.getString("from"));
        assertEquals(second.uid, sent.getString("to"));
        assertEquals("Help me", sent.getString("text"));
        assertTrue(sent.getBoolean("push"));
        // The message is marked push true, as asked, and invite false.
        assertFalse(sent.getBoolean("invite"));
    }

    @Test
    public void anInvitationIsSentAndListedAsInvited() throws Exception {
        BackendState.Member me = signIn();
        BackendState.Member friend = member();
        JSONObject reply = social("sendInvitationMessage", ",\"inviteContents\":{\"uid\":\"" + friend.uid + "\",\"message\":\"Join us\"}");

        assertEquals(0, result(reply).getInt("code"));
        assertTrue(state.socialMessages.get(0).getBoolean("invite"));
        assertEquals(me.uid, state.socialMessages.get(0).getString("from"));
        // The invited member is then listed by getFriends under INVITED.
        assertEquals(friend.uid, profile(social("getFriends", ",\"friendType\":\"INVITED\""), 0).getString("uid"));
    }

    @Test
    public void anInvitationToNoMemberIsRefusedByTheServer() throws Exception {
        signIn();
        // uid 999 is no member, so the server refuses, the plugin answers SocialHIVEResponseFail,
        // and no message is stored.
        JSONObject reply = social("sendInvitationMessage", ",\"inviteContents\":{\"uid\":\"999\",\"message\":\"Join us\"}");

        assertEquals(ResultAPI.Code.SocialHIVEResponseFail.getValue(), result(reply).getInt("code"));
        assertTrue(state.socialMessages.isEmpty());
    }

    @Test
    public void getBadgeInfoCountsTheMessagesReceived() throws Exception {
        BackendState.Member me = signIn();
        for (int i = 0; i < 2; i++) {
            // Two messages to the signed-in member are seeded straight into the server's list,
            // each from a new member; the badge must count both.
            state.socialMessages.add(new JSONObject().put("from", member().uid).put("to", me.uid).put("invite", false));
        }
        JSONObject reply = social("getBadgeInfo", "");

        assertEquals(0, result(reply).getInt("code"));
        assertEquals(2, reply.getJSONObject("socialBadge").getInt("messageCount"));
    }

    @Test
    public void showHiveDialogShowsTheMembersPageUntilItIsClosed() throws Exception {
        signIn();
        BackendState.Vid friend = player();
        // The dialog gives no reply until it is closed.
        assertEquals(null, social("showHiveDialog", ",\"hiveDialogType\":\"USER\",\"vid\":\"" + friend.vid + "\""));
        Context shown = host.await(ExampleHost::loadingWebView).getContext();
        // The WebView's context may be wrapped; unwrapping base contexts reaches the Activity
        // whose intent carries the page url, which must end in /profile/ and the friend's uid.
        while (!(shown instanceof Activity)) {
            shown = ((ContextWrapper) shown).getBaseContext();
        }
        assertTrue(((Activity) shown).getIntent().getStringExtra("url").endsWith("/profile/" + friend.uid));

        JSONObject reply = host.playUrl("c2shub://close");
        assertEquals(ResultAPI.Code.SocialHIVESocialDialogClosed.getValue(), result(reply).getInt("code"));
    }

    @Test
    public void socialCallsNeedAuthInitializedAndAMember() throws Exception {
        // Before Auth is initialized, SocialHive refuses with SocialHIVENotInitialized.
        assertEquals(ResultAPI.Code.SocialHIVENotInitialized.getValue(), result(social("getMyProfile", "")).getInt("code"));

        initialize();
        AtomicReference<ResultAPI> login = new AtomicReference<>();
        // A GUEST login succeeds but is not a HIVE member sign-in, so getMyProfile fails with
        // SocialHIVEResponseFailGetMyProfile and an empty profileList.
        Auth.login(Auth.LoginType.GUEST, (result, type, current, used) -> login.set(result));
        assertTrue(host.await(login::get).isSuccess());
        JSONObject reply = social("getMyProfile", "");
        assertEquals(ResultAPI.Code.SocialHIVEResponseFailGetMyProfile.getValue(), result(reply).getInt("code"));
        assertEquals(0, reply.getJSONArray("profileList").length());
    }
}
