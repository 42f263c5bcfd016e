package com.galvivo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.galvivo.example.ExampleHost;
import com.galvivo.example.FreshAppRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import backend.BackendState;

/** AuthV4 setup, guest sign-in and sign-out, sent through HivePlugin as the example host sends them. */
@RunWith(FreshAppRunner.class)
public class AuthV4JobsTest {
    private static final String SETUP = "{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}";
    private static final String GUEST = "{\"class\":\"AuthV4\",\"method\":\"signIn\",\"targetObject\":\"game\",\"providerType\":\"GUEST\"}";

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
    public void setupAnswersTheDeviceAndTheAppsProviders() throws Exception {
        JSONObject reply = host.request(SETUP);

        assertEquals(0, reply.getJSONObject("resultAPI").getInt("code"));
        String did = reply.getString("did");
        assertTrue(host.backend.getState().devices.containsKey(did));
        List<String> offered = new ArrayList<>();
        for (String idp : host.backend.getState().app(com.galvivo.Configuration.getAppId()).idps) {
            offered.add(idp.toUpperCase(Locale.US));
        }
        JSONArray providers = reply.getJSONArray("providerTypeList");
        List<String> answered = new ArrayList<>();
        for (int i = 0; i < providers.length(); i++) {
            answered.add(providers.getString(i));
        }
        assertEquals(offered, answered);
    }

    @Test
    public void guestSignInIsThePlayerTheServerIssued() throws Exception {
        host.request(SETUP);
        JSONObject player = host.request(GUEST).getJSONObject("playerInfo");

        BackendState state = host.backend.getState();
        long playerId = player.getLong("playerId");
        assertTrue(state.players.containsKey(playerId));
        assertEquals(Long.valueOf(playerId), state.tokens.get(player.getString("playerToken")));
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
        assertEquals(before.getLong("playerId"), after.getLong("playerId"));
        assertNotEquals(before.getString("playerToken"), after.getString("playerToken"));
    }
}
