/*
 * Tests of the Configuration settings, each run on a fresh app, where `gameWithConfig` wraps the
 * app so its hive_config raw resource is read from an XML string in memory. They check four
 * things: values parsed from that XML come back through the getters, setters made before a
 * re-parse keep their values, and the zone is also written to zone.prop. They also check that game
 * language codes become SDK languages and change the app's locale, and that a new server id shows
 * up as analytics logs on the example backend, which `awaitLog` polls for.
 */
package com.galvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.galvivo.base.Property;
import com.galvivo.example.ExampleHost;
import com.galvivo.example.FreshAppRunner;
import com.galvivo.impl.ConfigurationImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import backend.BackendState;

/** The settings: the game's hive_config, the setters that win over it, the game language, the zone, the server id. */
@RunWith(FreshAppRunner.class)
public class ConfigurationTest {
    /**
     * The XML served for hive_config. Its zone "test" is read back as `ZoneType.TEST`, the timeout
     * as the int 3, and with two trackers index 1 is appsflyer. There is a google provider but no
     * line provider.
     */
    private static final String HIVE_CONFIG = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<properties>"
            + "<appId>com.game.sample</appId><zone>test</zone><serverId>s1</serverId>"
            + "<company>ACME</company><channel>CH</channel><httpConnectTimeout>3</httpConnectTimeout>"
            + "<providers><google serverClientId=\"g-client\"/><wechat id=\"wx1\" secret=\"sec\"/></providers>"
            + "<trackers><tracker name=\"adjust\"/><tracker name=\"appsflyer\"/></trackers>"
            + "<facebookPermissions><value>email</value></facebookPermissions></properties>";

    @Test
    public void theGamesHiveConfigSetsTheSettings() throws Exception {
        Configuration.setContext(gameWithConfig(HIVE_CONFIG));

        assertEquals("com.game.sample", Configuration.getAppId());
        assertEquals(Configuration.ZoneType.TEST, Configuration.getZone());
        assertEquals("s1", Configuration.getServerId());
        assertEquals("ACME", Configuration.getCompany());
        assertEquals("CH", Configuration.getChannel());
        // The XML has no market element, yet "GO" is expected, so the market is set from something
        // other than this resource.
        assertEquals("GO", Configuration.getMarket());
        assertEquals(3, Configuration.getHttpConnectTimeout());
        // The lookup "Google" finds the lowercase google element, and the element's attributes are
        // keyed with a leading "@".
        assertEquals("g-client", ConfigurationImpl.getInstance().getProviderFromHiveConfig("Google").getString("@serverClientId"));
        // An absent provider yields an empty JSONObject of length 0, not null.
        assertEquals(0, ConfigurationImpl.getInstance().getProviderFromHiveConfig("line").length());
        assertEquals("appsflyer", Configuration.getTrackers().get(1).toJSON().getString("@name"));
        assertEquals(Arrays.asList("email"), Configuration.getFacebookPermissions());
    }

    @Test
    public void settersWinOverALaterParse() {
        Configuration.setContext(gameWithConfig(HIVE_CONFIG));
        // Both setters run after the first parse, so the re-parse on the next lines shows whether
        // the parsed file can overwrite them.
        Configuration.setCompnay("Mine");
        Configuration.setZone(Configuration.ZoneType.REAL);

        // The re-parse reports success, yet company and zone keep the set values, while channel,
        // never set, still comes from the XML.
        assertTrue(ConfigurationImpl.getInstance().parseXmlConfigurationFile());
        assertEquals("Mine", Configuration.getCompany());
        assertEquals(Configuration.ZoneType.REAL, Configuration.getZone());
        assertEquals("CH", Configuration.getChannel());
    }

    @Test
    public void theZoneIsKeptInItsOwnFileWhichReadingTheConfigurationLeaves() {
        Configuration.setContext(gameWithConfig(HIVE_CONFIG));
        // Building the instance is enough for zone.prop to hold the parsed zone "test".
        ConfigurationImpl.getInstance();
        assertEquals("test", zoneFile());

        Configuration.setZone(Configuration.ZoneType.SANDBOX);
        // After `setZone(SANDBOX)` the parsed configuration map still says TEST, while zone.prop
        // now holds "sandbox". So setZone writes the file and leaves the map as it is.
        assertEquals("TEST", Configuration.getConfiguration().get("zone"));
        assertEquals("sandbox", zoneFile());
    }

    @Test
    public void theGameLanguageIsMappedToAnSdkLanguageKeptAndShown() {
        Application app = RuntimeEnvironment.getApplication();
        Configuration.setContext(app);
        // The device locale is saved so the finally block can restore it, and the default locale
        // changed below can't leak into the assertions after the try or into later tests.
        Locale device = Locale.getDefault();
        try {
            // Under the starting default locale, "zh" maps to traditional Chinese, while the
            // unknown "xx" falls back to "en".
            assertEquals("zh-hant", Configuration.setGameLanguage("zh"));
            assertEquals("en", Configuration.setGameLanguage("xx"));
            Locale.setDefault(Locale.CHINA);
            // With China as the default locale, the same "zh" gives simplified Chinese, so the
            // device locale decides which script "zh" means.
            assertEquals("zh-hans", Configuration.setGameLanguage("zh"));
        } finally {
            Locale.setDefault(device);
        }
        // The chosen language is stored under config.gameLanguage and applied as the first locale
        // of the app's resources.
        assertEquals("ko", Configuration.setGameLanguage("ko"));
        assertEquals("ko", Property.getInstance().getValue("config.gameLanguage"));
        assertEquals("ko", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void aNewServerIdIsReportedToAnalytics() throws Exception {
        // try-with-resources closes the host even when an assertion fails.
        try (ExampleHost host = ExampleHost.start(System.out)) {
            host.request("{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}");
            // The vid expected on the server-select log is the guest player's playerId, turned
            // into a string.
            String vid = String.valueOf(host.request("{\"class\":\"AuthV4\",\"method\":\"signIn\",\"targetObject\":\"game\",\"providerType\":\"GUEST\"}")
                    .getJSONObject("playerInfo").getLong("playerId"));

            // Only this call changes the server id. Both logs are then matched on server_id "s2",
            // so logs sent earlier for "s1" can't satisfy the assertions.
            Configuration.setServerId("s2");

            JSONObject funnel = awaitLog(host, "hive_user_entry_log", "s2");
            assertNotNull(funnel);
            // The user-entry funnel log for the new server carries section 500.
            assertEquals(500, funnel.getInt("sectionId"));
            JSONObject select = awaitLog(host, "hive_login_server_select_log", "s2");
            assertNotNull(select);
            assertEquals(vid, select.getString("vid"));
        }
    }

    /** The zone written in zone.prop, the file kept for every zone. */
    private static String zoneFile() {
        Property zone = new Property("zone.prop");
        // With the zone ignored, the value is read from the one zone.prop file and not from a
        // per-zone copy.
        zone.setIgnoreZone(true);
        return zone.getValue("zone");
    }

    /** The analytics log of a category sent for a server, once the analytics server has it; null after a while. */
    private static JSONObject awaitLog(ExampleHost host, String category, String serverId) {
        // The lookup runs inside `host.await`, so it is retried until a log matches. It locks the
        // state object while walking `analyticsLogs` so the list isn't read while another holder
        // of that lock changes it.
        BackendState state = host.backend.getState();
        return host.await(() -> {
            synchronized (state) {
                for (JSONObject log : state.analyticsLogs) {
                    // A log matches only when both its category and its server_id are equal;
                    // `optString` gives "" for missing keys, so logs without them never match.
                    if (category.equals(log.optString("category")) && serverId.equals(log.optString("server_id"))) {
                        return log;
                    }
                }
            }
            return null;
        });
    }

    /** The game's app, whose raw resource hive_config holds xml. */
    private static Context gameWithConfig(String xml) {
        Application app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        // These resources share the app's assets, metrics and configuration, and override only the
        // raw-resource read.
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                // The hive_config id is looked up on every call. Only that id is answered with the
                // XML as UTF-8 bytes; every other id is read as usual.
                return id == super.getIdentifier("hive_config", "raw", app.getPackageName())
                        ? new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)) : super.openRawResource(id);
            }
        };
        // The wrapper hands out the patched resources and passes every other call on to the real
        // app.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }
}
