/*
 * Drives AuthV4 signIn, connect, disconnect, checkProvider, signOut and getProviderFriendsList as
 * JSON requests through the example host. The provider's outside-app step is answered with
 * host.answerOutsideApp, or for HIVE with host.playUrl carrying the login page's URL. After each
 * step the test reads resultAPI and playerInfo from the reply and cross-checks the backend state:
 * which player owns the provider account, its name and image, and how many players exist. Provider
 * SDK state is checked after sign-in and again after signOut. Each test gets a new host and state,
 * and AuthV4 setup is requested before any test step.
 */
package com.galvivo.impl.Provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.base.Property;
import com.galvivo.example.ExampleHost;
import com.galvivo.example.FreshAppRunner;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.tencent.tauth.Tencent;
import com.twitter.sdk.android.core.TwitterCore;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.BackendState;

/**
 * Sign-in, connect, check and friends with each sign-in provider the SDK offers, through HivePlugin
 * as the example host sends them; the user answers in the provider's app (or on the HIVE page).
 * Each sign-in also signs out, which logs out of the provider.
 */
@RunWith(FreshAppRunner.class)
public class ProviderJobsTest {
    /**
     * Started anew before each test and closed after it. Every request and every outside-app
     * answer goes through it.
     */
    private ExampleHost host;
    /**
     * The same object as host.backend.getState(), kept so tests can read players and account
     * owners directly.
     */
    private BackendState state;

    @Before
    public void start() throws Exception {
        host = ExampleHost.start(System.out);
        state = host.backend.getState();
        // Requests AuthV4 setup ahead of every sign-in, connect or check request in the tests.
        host.request("{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}");
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void facebookSignInAndOut() throws Exception {
        String uid = signedIn("FACEBOOK", "facebook");
        // The providerUserId in the reply equals the user id of the current Facebook access token.
        assertEquals(AccessToken.getCurrentAccessToken().getUserId(), uid);

        signOut();
        // signOut also logs out of Facebook, so the current access token is cleared.
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void googleSignInAndOut() throws Exception {
        signedIn("GOOGLE", "google");
        // Connection is read through the ProviderGoogle isConnected request, which the
        // isGoogleConnected helper sends.
        assertTrue(isGoogleConnected());

        signOut();
        assertFalse(isGoogleConnected());
    }

    @Test
    public void hiveSignsInTheMemberOfTheLoginPage() throws Exception {
        BackendState.Member member = state.newMember();
        host.request(request("signIn", "HIVE"));
        // playUrl hands the URL to the waiting sign-in and returns its reply. profile_name uses
        // "+" for a space and reads back as "Member One".
        JSONObject reply = host.playUrl("hive://login?sessionkey=" + member.sessionKey + "&uid=" + member.uid + "&did=1&member="
                + member.memberSession + "&profile_name=Member+One&profile_img=https://img.invalid/1.png");

        assertEquals(member.uid, checkSignedIn(reply, "HIVE", "hive"));
        assertEquals("Member One", reply.getJSONObject("playerInfo").getString("playerName"));
        // The member parameter is stored as the property authv4.hive_member_session.
        assertEquals(member.memberSession, Property.getInstance().getValue("authv4.hive_member_session"));

        signOut();
        // After signOut, the HIVE session property reads as an empty string.
        assertEquals("", Property.getInstance().getValue("authv4.hive_session"));
    }

    @Test
    public void hiveRefusesAMemberWithAnotherSessionKey() throws Exception {
        BackendState.Member member = state.newMember();
        host.request(request("signIn", "HIVE"));
        // The session key is "sk" followed by the uid, not the member's own key. The sign-in is
        // refused with errorCode -9, and no player is created.
        JSONObject reply = host.playUrl("hive://login?sessionkey=sk" + member.uid + "&uid=" + member.uid + "&did=1&member="
                + member.memberSession + "&profile_name=Member+One&profile_img=");

        assertEquals(-9, reply.getJSONObject("resultAPI").getInt("errorCode"));
        assertTrue(state.players.isEmpty());
    }

    @Test
    public void lineSignInAndOut() throws Exception {
        signedIn("LINE", "line");
        // LINE's SESSIONS map holds an entry while signed in, and signOut empties it.
        assertFalse(LineLoginApi.SESSIONS.isEmpty());

        signOut();
        assertTrue(LineLoginApi.SESSIONS.isEmpty());
    }

    @Test
    public void qqSignInAndOut() throws Exception {
        String openId = signedIn("QQ", "qq");
        // Creating the Tencent instance with this app id string reaches the QQ token, whose open
        // id must equal the providerUserId.
        Tencent tencent = Tencent.createInstance("1104000001", Configuration.getContext());
        assertEquals(openId, tencent.getQQToken().getOpenId());

        signOut();
        // After signOut the QQ session is no longer valid.
        assertFalse(tencent.isSessionValid());
    }

    @Test
    public void vkSignInAndOut() throws Exception {
        signedIn("VK", "vk");
        assertTrue(VKSdk.isLoggedIn());

        signOut();
        assertFalse(VKSdk.isLoggedIn());
    }

    @Test
    public void twitterSignInAndOut() throws Exception {
        String uid = signedIn("TWITTER", "twitter");
        // Twitter's active session holds a numeric user id, which is compared as a string with the
        // providerUserId.
        assertEquals(uid, String.valueOf(TwitterCore.getInstance().getSessionManager().getActiveSession().getUserId()));

        signOut();
        // signOut clears Twitter's active session.
        assertNull(TwitterCore.getInstance().getSessionManager().getActiveSession());
    }

    @Test
    public void weChatSignsInTheUserOfWeChatsTokenService() throws Exception {
        // No answerOutsideApp call is made for WeChat; this request already returns the final
        // signed-in reply.
        JSONObject reply = host.request(request("signIn", "WECHAT"));
        String openId = checkSignedIn(reply, "WECHAT", "wechat");
        // the profile is the one WeChat's userinfo answers for that user
        assertEquals("WeChat " + openId.substring(1, 7), reply.getJSONObject("playerInfo").getString("playerName"));

        signOut();
        // A second sign-in after signOut gives the same open id and reuses the existing player, so
        // there is still exactly one player.
        reply = host.request(request("signIn", "WECHAT"));
        assertEquals(openId, checkSignedIn(reply, "WECHAT", "wechat"));
        assertEquals(1, state.players.size());
    }

    @Test
    public void aCodeWeChatNeverIssuedSignsInNobody() throws Exception {
        // Registered before the request, so the callback runs when WXEntryActivity is created
        // during sign-in. The other lifecycle callbacks do nothing.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle saved) {
                // the WeChat app's answer comes back with a code that WeChat's token service never issued
                if (activity instanceof WXEntryActivity) {
                    activity.getIntent().putExtra("_wxapi_sendauth_resp_token", "0123456789abcdef0123456789abcdef");
                }
            }

            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        JSONObject result = host.request(request("signIn", "WECHAT")).getJSONObject("resultAPI");

        // A code that was never issued fails as errorCode -99 with AuthV4WechatResponseFailLogin,
        // and no player is made.
        assertEquals(-99, result.getInt("errorCode"));
        assertEquals(ResultAPI.Code.AuthV4WechatResponseFailLogin.getValue(), result.getInt("code"));
        assertTrue(state.players.isEmpty());
    }

    @Test
    public void weChatWithoutTheWeChatAppIsNotSupported() throws Exception {
        // Removing the package com.tencent.mm from the shadow package manager makes the WeChat app
        // appear uninstalled.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.tencent.mm");
        JSONObject result = host.request(request("signIn", "WECHAT")).getJSONObject("resultAPI");

        assertEquals(-2, result.getInt("errorCode"));
        assertEquals(ResultAPI.Code.AuthV4WechatNotSupportedRequest.getValue(), result.getInt("code"));
        assertEquals("WX App is not installed", result.getString("errorMessage"));
        assertTrue(state.players.isEmpty());
    }

    @Test
    public void weiboAndAppleAnswerNotSupported() throws Exception {
        for (String type : new String[] { "WEIBO", "APPLE", "SIGNIN_APPLE" }) {
            // Each of these three types answers errorCode -2. The type is the message, so a
            // failure names it.
            assertEquals(type, -2, host.request(request("signIn", type)).getJSONObject("resultAPI").getInt("errorCode"));
        }
        assertTrue(state.players.isEmpty());
    }

    @Test
    public void aCanceledProviderAppSignsInNobody() throws Exception {
        // The three providers are tried in turn against one host. Cancelling gives -8 for GOOGLE
        // and -6 for VK and LINE, and never creates a player.
        for (String type : new String[] { "VK", "GOOGLE", "LINE" }) {
            host.request(request("signIn", type));
            JSONObject result = host.answerOutsideApp(Activity.RESULT_CANCELED).getJSONObject("resultAPI");

            assertEquals(type, type.equals("GOOGLE") ? -8 : -6, result.getInt("errorCode"));
            assertTrue(type, state.players.isEmpty());
        }
        // VK stays logged out after its cancelled sign-in.
        assertFalse(VKSdk.isLoggedIn());
    }

    @Test
    public void connectLinksTheProviderAccountToThePlayer() throws Exception {
        // A guest sign-in creates the player that connect then links the LINE account to.
        long playerId = guest();
        host.request(request("connect", "LINE"));
        JSONObject reply = host.answerOutsideApp(Activity.RESULT_OK);

        assertEquals(0, reply.getJSONObject("resultAPI").getInt("code"));
        String uid = LineLoginApi.SESSIONS.values().iterator().next()[0];
        assertEquals(playerId, state.owner(Configuration.getAppId(), "line", uid).id);
        assertEquals("LINE " + uid.substring(1, 7), state.players.get(playerId).name);
    }

    @Test
    public void disconnectUnlinksAndLogsOutOfTheProvider() throws Exception {
        long playerId = guest();
        // QQ is connected and answered OK first, so disconnect has both a link and a session to
        // undo.
        host.request(request("connect", "QQ"));
        host.answerOutsideApp(Activity.RESULT_OK);
        Tencent tencent = Tencent.createInstance("1104000001", Configuration.getContext());
        String openId = tencent.getQQToken().getOpenId();

        JSONObject reply = host.request(request("disconnect", "QQ"));
        assertEquals(0, reply.getJSONObject("resultAPI").getInt("code"));
        // Disconnect removes only the link: the owner lookup is null, while the player stays and
        // the QQ session ends.
        assertNull(state.owner(Configuration.getAppId(), "qq", openId));
        assertTrue(state.players.containsKey(playerId));
        assertFalse(tencent.isSessionValid());
    }

    @Test
    public void checkProviderAnswersTheAccountWithoutAPlayer() throws Exception {
        // checkProvider reports the provider account in providerInfo without signing in, so the
        // players map stays empty.
        host.request(request("checkProvider", "TWITTER"));
        JSONObject info = host.answerOutsideApp(Activity.RESULT_OK).getJSONObject("providerInfo");

        assertEquals(String.valueOf(TwitterCore.getInstance().getSessionManager().getActiveSession().getUserId()),
                info.getString("providerUserId"));
        assertTrue(state.players.isEmpty());
    }

    @Test
    public void vkFriendsAreAnsweredWithTheirPlayers() throws Exception {
        // One backend player owns VK id 1001. VK has friends 1001 and 1002, but only 1001 has a
        // player, so the list holds one entry mapping 1001 to that player's id.
        BackendState.Player friend = state.newPlayer(Configuration.getAppId());
        state.link(friend, "vk", "1001");
        VKApi.addFriend("1001");
        VKApi.addFriend("1002");
        signedIn("VK", "vk");

        JSONObject reply = host.request(request("getProviderFriendsList", "VK"));
        assertEquals(0, reply.getJSONObject("resultAPI").getInt("code"));
        JSONObject friends = reply.getJSONObject("providerUserIdList");
        assertEquals(1, friends.length());
        assertEquals(friend.id, friends.getLong("1001"));
    }

    @Test
    public void facebookWithoutFriendsAnswersAnEmptyList() throws Exception {
        // No Facebook friends were added, so the call succeeds with an empty providerUserIdList.
        signedIn("FACEBOOK", "facebook");

        JSONObject reply = host.request(request("getProviderFriendsList", "FACEBOOK"));
        assertEquals(0, reply.getJSONObject("resultAPI").getInt("code"));
        assertEquals(0, reply.getJSONObject("providerUserIdList").length());
    }

    // ---- helpers

    private static String request(String method, String providerType) {
        // Builds the AuthV4 request JSON for one method and provider type, addressed to
        // targetObject "game".
        return "{\"class\":\"AuthV4\",\"method\":\"" + method + "\",\"targetObject\":\"game\",\"providerType\":\"" + providerType + "\"}";
    }

    /**
     * Signs in as GUEST and returns the new player's id from playerInfo.
     */
    private long guest() throws Exception {
        return host.request("{\"class\":\"AuthV4\",\"method\":\"signIn\",\"targetObject\":\"game\",\"providerType\":\"GUEST\"}")
                .getJSONObject("playerInfo").getLong("playerId");
    }

    /** Signs in with a provider whose app the user answers OK; checks the player and returns the account id. */
    private String signedIn(String providerType, String idpId) throws Exception {
        // The reply to signIn is not read here. The sign-in finishes when answerOutsideApp
        // supplies RESULT_OK, and that call returns the final reply.
        host.request(request("signIn", providerType));
        return checkSignedIn(host.answerOutsideApp(Activity.RESULT_OK), providerType, idpId);
    }

    /** The signed-in player is the account's owner on the server, with the provider's profile uploaded. */
    private String checkSignedIn(JSONObject reply, String providerType, String idpId) throws Exception {
        assertEquals(0, reply.getJSONObject("resultAPI").getInt("code"));
        JSONObject player = reply.getJSONObject("playerInfo");
        // The account id comes from providerInfoData under the provider type key, for example
        // providerInfoData.FACEBOOK.providerUserId.
        String uid = player.getJSONObject("providerInfoData").getJSONObject(providerType).getString("providerUserId");
        // The owner is looked up by app id, lowercase idp id and account id. The reply's player
        // must be that owner, with a non-empty name, and the same name and image URL.
        BackendState.Player owner = state.owner(Configuration.getAppId(), idpId, uid);
        assertEquals(player.getLong("playerId"), owner.id);
        assertNotEquals("", owner.name);
        assertEquals(owner.name, player.getString("playerName"));
        assertEquals(owner.imageUrl, player.getString("playerImageUrl"));
        return uid;
    }

    private void signOut() throws Exception {
        // Sign-out takes no providerType; it must answer code 0 before the tests check the
        // provider's own session.
        JSONObject reply = host.request("{\"class\":\"AuthV4\",\"method\":\"signOut\",\"targetObject\":\"game\"}");
        assertEquals(0, reply.getJSONObject("resultAPI").getInt("code"));
    }

    private boolean isGoogleConnected() throws Exception {
        // Returns the isConnected flag from the ProviderGoogle request's reply.
        return host.request("{\"class\":\"ProviderGoogle\",\"method\":\"isConnected\",\"targetObject\":\"game\"}").getBoolean("isConnected");
    }
}
