/*
 * Checks the SocialFacebook and SocialGoogle plugin classes through the example host's JSON
 * requests. A call that needs the provider's sign-in or dialog replies null at once;
 * host.answerOutsideApp then acts out the outside screen's result, RESULT_OK or RESULT_CANCELED,
 * and returns the delayed reply. Most tests first run Auth.initialize through initialize(), and
 * facebookUser puts a current AccessToken in place so that the sign-in step is skipped.
 */
package com.galvivo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.facebook.AccessToken;
import com.galvivo.Auth;
import com.galvivo.ResultAPI;
import com.galvivo.example.ExampleHost;
import com.galvivo.example.FreshAppRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * SocialFacebook and SocialGoogle through HivePlugin as the example host sends them: each signs in
 * through the provider's app first when not connected (the user plays it), then answers.
 */
@RunWith(FreshAppRunner.class)
public class SocialFacebookGoogleJobsTest {
    private ExampleHost host;

    @Before
    public void start() throws Exception {
        host = ExampleHost.start(System.out);
    }

    @After
    public void stop() {
        host.close();
    }

    /**
     * Runs Auth.initialize and waits until its callback has stored a result, which must be a
     * success.
     */
    private void initialize() {
        AtomicReference<ResultAPI> answer = new AtomicReference<>();
        Auth.initialize((result, init) -> answer.set(result), null);
        assertTrue(host.await(answer::get).isSuccess());
    }

    /**
     * provider is joined to "Social", so "Facebook" becomes class SocialFacebook; fields is empty
     * or starts with a comma.
     */
    private JSONObject call(String provider, String method, String fields) {
        return host.request("{\"class\":\"Social" + provider + "\",\"method\":\"" + method + "\",\"targetObject\":\"game\"" + fields + "}");
    }

    /** A Facebook user already signed in on the device, with friends. */
    private static AccessToken facebookUser(String... friends) {
        // Setting the token as current makes the provider code see user 1001 already signed in;
        // the friend ids given here come back from getFriends in the same order.
        AccessToken token = new AccessToken("EAAtoken", "1001", Arrays.asList("public_profile", "email"), Arrays.asList(friends));
        AccessToken.setCurrentAccessToken(token);
        return token;
    }

    private static int code(JSONObject reply) throws Exception {
        return reply.getJSONObject("resultAPI").getInt("code");
    }

    @Test
    public void facebookProfileSignsInThroughTheFacebookAppFirst() throws Exception {
        initialize();
        // No token exists yet, so the call goes to sign in first and replies null.
        assertNull(call("Facebook", "getMyProfile", ""));
        JSONObject reply = host.answerOutsideApp(Activity.RESULT_OK);

        assertEquals(0, code(reply));
        AccessToken token = AccessToken.getCurrentAccessToken();
        JSONObject profile = reply.getJSONArray("profileList").getJSONObject(0);
        assertEquals(token.getUserId(), profile.getString("uid"));
        // The profile name is "User " followed by the user id.
        assertEquals("User " + token.getUserId(), profile.getString("username"));
        assertTrue(call("Facebook", "isConnected", "").getBoolean("isConnected"));
        // isConnected and getAccessToken answer at once now that a token is current.
        assertEquals(token.getToken(), call("Facebook", "getAccessToken", "").getString("accessToken"));
    }

    @Test
    public void facebookSignInCancelledCancelsTheCallAndDisconnectSignsOut() throws Exception {
        initialize();
        call("Facebook", "getMyProfile", "");
        // Cancelling the sign-in ends getMyProfile with SocialFacebookCancelGetProfile.
        assertEquals(ResultAPI.Code.SocialFacebookCancelGetProfile.getValue(), code(host.answerOutsideApp(Activity.RESULT_CANCELED)));

        // A user is put back so disconnect has someone to sign out; afterwards the current token
        // is null.
        facebookUser();
        host.plugin.executeNative("{\"class\":\"SocialFacebook\",\"method\":\"disconnect\",\"targetObject\":\"game\"}");
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(call("Facebook", "isConnected", "").getBoolean("isConnected"));
    }

    @Test
    public void facebookFriendsAreTheUsersFriends() throws Exception {
        initialize();
        facebookUser("2001", "2002");
        JSONObject reply = call("Facebook", "getFriends", "");

        assertEquals(0, code(reply));
        assertEquals(2, reply.getJSONArray("profileList").length());
        // Friends keep the order given, so the second is 2002.
        assertEquals("2002", reply.getJSONArray("profileList").getJSONObject(1).getString("uid"));
    }

    @Test
    public void facebookGameRequestIsSentToItsRecipients() throws Exception {
        initialize();
        facebookUser("2001");
        // Even with a user present, sendMessage waits on the outside dialog before replying.
        assertNull(call("Facebook", "sendMessage", ",\"facebookMessage\":{\"message\":\"Help me\",\"recipients\":[\"2001\"]}"));
        assertEquals(0, code(host.answerOutsideApp(Activity.RESULT_OK)));

        // The invitation goes to those the user picks in the dialog (none here): the content names no recipients.
        assertNull(call("Facebook", "showInvitationDialog", ",\"facebookMessage\":{\"message\":\"Join us\",\"recipients\":[\"2001\"]}"));
        JSONObject reply = host.answerOutsideApp(Activity.RESULT_OK);
        assertEquals(0, code(reply));
        assertEquals(0, reply.getJSONArray("recipients").length());
    }

    @Test
    public void facebookPostSharesTheLink() throws Exception {
        initialize();
        facebookUser();
        // Without contentURL, postFacebook is refused at once with SocialFacebookInvalidParamPost;
        // with one, it opens the share and replies later.
        assertEquals(ResultAPI.Code.SocialFacebookInvalidParamPost.getValue(), code(call("Facebook", "postFacebook", "")));

        assertNull(call("Facebook", "postFacebook", ",\"contentURL\":\"https://game.invalid/event\""));
        assertEquals(0, code(host.answerOutsideApp(Activity.RESULT_OK)));
    }

    @Test
    public void facebookMessagesNeedAuthWhereProfilesTakeAuthV4() throws Exception {
        // Only AuthV4 is set up here, not Auth; getFriends still answers, while sendMessage is
        // refused with AuthV4NotInitialized.
        host.request("{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}");
        facebookUser("2001");

        assertEquals(0, code(call("Facebook", "getFriends", "")));
        assertEquals(ResultAPI.Code.AuthV4NotInitialized.getValue(), code(call("Facebook", "sendMessage", ",\"facebookMessage\":{\"recipients\":[\"2001\"]}")));
    }

    @Test
    public void googleProfileSignsInThroughTheGoogleAppFirst() throws Exception {
        initialize();
        assertNull(call("Google", "getMyProfile", ""));
        JSONObject reply = host.answerOutsideApp(Activity.RESULT_OK);

        assertEquals(0, code(reply));
        JSONObject profile = reply.getJSONArray("profileList").getJSONObject(0);
        // Only the email's domain is checked.
        assertTrue(profile.getString("email").endsWith("@gmail.com"));
        assertTrue(call("Google", "isConnected", "").getBoolean("isConnected"));

        // After disconnect, isConnected answers false.
        host.plugin.executeNative("{\"class\":\"SocialGoogle\",\"method\":\"disconnect\",\"targetObject\":\"game\"}");
        assertFalse(call("Google", "isConnected", "").getBoolean("isConnected"));
    }

    @Test
    public void googleNeedsAuthAndHasNoFriendsList() throws Exception {
        // Before Auth is initialized, Google refuses getMyProfile.
        assertEquals(ResultAPI.Code.SocialGoogleNotInitialized.getValue(), code(call("Google", "getMyProfile", "")));
        initialize();
        JSONObject reply = call("Google", "getFriends", ",\"friendType\":\"ALL_GAME\"");
        // After initialize, getFriends for ALL_GAME fails with errorCode -2 and an empty
        // profileList.
        assertEquals(-2, reply.getJSONObject("resultAPI").getInt("errorCode"));
        assertEquals(0, reply.getJSONArray("profileList").length());
    }
}
