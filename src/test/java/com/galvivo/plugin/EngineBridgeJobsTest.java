/*
 * Drives the engine bridge by handing JSON requests to HivePlugin.executeNative and checking the
 * string it returns at once. It also checks the lines the plugin relays to the engine later, which
 * are collected in getReplies. Each test gets a fresh ExampleHost started in start and closed in
 * stop, so no SDK state carries over between tests. call builds every request from a class, a
 * method and raw extra fields, and line picks out the newest relayed line for a tag.
 */
package com.galvivo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvivo.base.JSONObjectCI;
import com.galvivo.base.Property;
import com.galvivo.example.ExampleHost;
import com.galvivo.example.FreshAppRunner;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

/**
 * The engine bridge itself: Configuration and Logger, which HivePlugin calls by reflection and which
 * answer at once, and the answers to a class or method the bridge does not serve.
 */
@RunWith(FreshAppRunner.class)
public class EngineBridgeJobsTest {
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
    public void configurationSettersReachTheSdkAndGettersAnswerAtOnce() throws Exception {
        // A setter answers the empty string straight away, and the value is only read back through
        // the getters below.
        assertEquals("", call("Configuration", "setServerId", ",\"serverId\":\"kr-7\""));
        // The result is not checked here; getCompanyIndex reads the 4 back further down.
        call("Configuration", "setCompnayIndex", ",\"companyIndex\":4");

        // The getter's reply echoes the request's class and handler, and holds the value under a
        // key named after the method.
        JSONObject serverId = new JSONObject(call("Configuration", "getServerId", ",\"handler\":3"));
        assertEquals("Configuration", serverId.getString("class"));
        assertEquals(3, serverId.getInt("handler"));
        assertEquals("kr-7", serverId.getString("getServerId"));
        assertEquals(4, new JSONObject(call("Configuration", "getCompanyIndex", "")).getInt("getCompanyIndex"));
        // A new JSONObjectCI reads server_id as kr-7, so the value set through the bridge has
        // reached the SDK's own state.
        assertEquals("kr-7", new JSONObjectCI().getString("server_id"));
        // The zone is never set in this test, so sandbox is the value a fresh app reports.
        assertEquals("sandbox", new JSONObject(call("Configuration", "getZone", "")).getString("getZone"));
    }

    @Test
    public void setGameLanguageAnswersTheLanguageInUse() throws Exception {
        JSONObject reply = new JSONObject(call("Configuration", "setGameLanguage", ",\"language\":\"ja\""));

        assertEquals("ja", reply.getString("setGameLanguage"));
        // The language is stored under config.gameLanguage as well as being returned in the reply.
        assertEquals("ja", Property.getInstance().getValue("config.gameLanguage"));
        assertEquals("ja", new JSONObjectCI().getString("game_language"));
    }

    @Test
    public void configurationMapsAndListsCrossTheBridge() throws Exception {
        // The map has a key, nothing, that is not an option, and the assertion on customUI below
        // expects it to be dropped.
        call("Configuration", "setUseCustomUI", ",\"useCustomUI\":{\"signIn\":true,\"nothing\":true}");
        call("Configuration", "setFacebookPermissions", ",\"facebookPermissions\":[\"email\",\"user_friends\"]");
        call("Configuration", "setTrackers", ",\"trackers\":[{\"@name\":\"adjust\",\"@key\":\"k1\"}]");

        JSONObject customUI = new JSONObject(call("Configuration", "getUseCustomUI", "")).getJSONObject("getUseCustomUI");
        assertTrue(customUI.getBoolean("signIn"));
        assertFalse(customUI.has("nothing"));
        // The JSON array reaches com.galvivo.Configuration as a Java List of the same strings, in
        // the same order.
        assertEquals(List.of("email", "user_friends"), com.galvivo.Configuration.getFacebookPermissions());
        assertEquals("[\"email\",\"user_friends\"]", new JSONObject(call("Configuration", "getFacebookPermissions", "")).getJSONArray("getFacebookPermissions").toString());
        JSONObject tracker = new JSONObject(call("Configuration", "getTrackers", "")).getJSONArray("getTrackers").getJSONObject(0);
        assertEquals("adjust", tracker.getString("@name"));
        assertEquals("k1", tracker.getString("@key"));
    }

    @Test
    public void loggerListenerRelaysEachLineToTheEngine() throws Exception {
        // The listener has to be set before log is called, or the line below is not relayed.
        call("Logger", "setLoggerListener", "");
        assertEquals("", call("Logger", "log", ",\"type\":\"W\",\"title\":\"Game\",\"message\":\"low memory\""));
        // log answers the empty string at once, and the relayed line only arrives while the host
        // runs.
        host.runFor(200);

        // The tag is HIVE_ followed by the title given to log.
        JSONObject line = line("HIVE_Game");
        assertEquals("Logger", line.getString("class"));
        assertEquals("setLoggerListener", line.getString("method"));
        // The type is written in brackets ahead of the message, so the test only checks the start
        // of the line.
        assertTrue(line.getString("message"), line.getString("message").startsWith("[W] low memory"));
        assertTrue(new JSONObject(call("Logger", "isActivateLogging", "")).getBoolean("isActivateLogging"));
        // With a listener set, nothing is written to the Android log under that tag.
        assertTrue(ShadowLog.getLogsForTag("HIVE_Game").isEmpty());
    }

    @Test
    public void unservedClassesAndMethodsAnswerEmptyAndNeverReply() throws Exception {
        // The count is taken first so that only replies produced by the calls below are compared.
        int before = host.plugin.getReplies().size();

        assertEquals("", call("Matchmaker", "start", ""));
        assertEquals("", call("Configuration", "getNothing", ""));
        assertEquals("", call("AuthV4", "noSuchMethod", ""));
        assertEquals("", call("DataStore", "get", ",\"key\":\"coins\""));
        assertEquals("", call("MatchMaking", "requestMatchMaking", ""));
        // Text that is not JSON also gets the empty string back instead of an exception.
        assertEquals("", host.plugin.executeNative("not json"));
        // Running for 500 ms gives any late reply time to show up before the count is compared.
        host.runFor(500);
        assertEquals(before, host.plugin.getReplies().size());
    }

    // ---------------------------------------------------------------------------------------------

    /** A request that answers at once: HivePlugin's return value. */
    private String call(String className, String method, String fields) {
        // The fields are appended unescaped right after targetObject, so they must be empty or
        // begin with a comma.
        return host.plugin.executeNative("{\"class\":\"" + className + "\",\"method\":\"" + method + "\",\"targetObject\":\"game\"" + fields + "}");
    }

    /** The line of that tag the engine got last. */
    private JSONObject line(String tag) {
        List<JSONObject> replies = host.plugin.getReplies();
        // The list is walked from the end, so the most recent line with that tag wins.
        for (int i = replies.size() - 1; i >= 0; i--) {
            if (tag.equals(replies.get(i).optString("tag"))) {
                return replies.get(i);
            }
        }
        // With no match the object is empty, and getString on it throws, which fails the test.
        return new JSONObject();
    }
}
