/*
 * Sends real HttpClient.requestHttp calls over loopback to the example host's backend and inspects
 * the response code, content, headers and resultApi. start launches a new host for every test and
 * seeds a remote-logging token before any request; stop closes that host. provision builds URLs on
 * the host's "provision" service, and verifyBody builds the request that the verify endpoint
 * accepts. Routes that a test needs beyond the built-in ones are registered on host.backend before
 * the client is called.
 */
package com.galvivo.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.example.ExampleHost;
import com.galvivo.example.FreshAppRunner;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import backend.BackendServer.Reply;

/**
 * HttpClient against the backend stand-in: the encrypted bodies of each hash type, the reply checks
 * and encodings, error statuses, the mirror domain; and the common fields of every body (JSONObjectCI).
 */
@RunWith(FreshAppRunner.class)
public class TransportTest {
    /**
     * Path of the remote-logging verify endpoint under the provision service. For a known token it
     * answers data.verify true.
     */
    private static final String VERIFY = "/configuration/verifyRemoteLogging";

    private ExampleHost host;

    @Before
    public void start() throws Exception {
        host = ExampleHost.start(System.out);
        // Seeds the token "known" (value 10) for this app while holding the state's monitor, so
        // that verifyBody's token is recognised by the verify endpoint.
        synchronized (host.backend.getState()) {
            host.backend.getState().app(Configuration.getAppId()).remoteLogTokens.put("known", 10);
        }
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void eachHashTypeSendsABodyTheServerReads() throws Exception {
        for (Crypto.CryptoHashType type : Crypto.CryptoHashType.values()) {
            HttpClient.HttpClientResponse response = new HttpClient(provision(VERIFY)).requestHttp(verifyBody(), type, null);

            // The hash type's name is the assertion message, so a failure names the type that
            // broke.
            assertEquals(type.name(), 200, response.code);
            assertTrue(type.name(), new JSONObject(response.content).getJSONObject("data").getBoolean("verify"));
        }
    }

    @Test
    public void aReplyThatDoesNotMatchItsSignatureIsADecryptionFailure() throws Exception {
        String timestamp = "1700000000";
        // The body encrypts result_code 0 under the timestamp, but SIGNATURE hashes result_code 1.
        // The decrypted content therefore cannot match its signature.
        host.backend.register("provision", "/altered", request -> Reply.bytes("application/json",
                        Crypto.encryptAES(Crypto.CryptoHashType.SHA256, timestamp, "{\"result_code\":0}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                .header("TIMESTAMP", timestamp)
                .header("SIGNATURE", Crypto.createHash(Crypto.CryptoHashType.SHA256, "{\"result_code\":1}".getBytes(StandardCharsets.UTF_8))));

        ResultAPI result = new HttpClient(provision("/altered")).requestHttp(verifyBody(), Crypto.CryptoHashType.SHA256, null).resultApi;

        // The mismatch is reported inside resultApi, as errorCode -5 with code
        // CommonHTTPDecryptionFailed, and not thrown.
        assertEquals(-5, result.errorCode);
        assertEquals(ResultAPI.Code.CommonHTTPDecryptionFailed, result.code);
    }

    @Test
    public void gzipAndDeflateRepliesAreReadDecoded() throws Exception {
        for (String encoding : new String[] { "gzip", "deflate" }) {
            HttpClient client = new HttpClient(provision(VERIFY));
            // One encoding is requested per pass. contentEncoding reads the chosen encoding back
            // from the raw headers, while response.content is already decoded JSON.
            client.addHeader("Accept-Encoding", encoding);
            HttpClient.HttpClientResponse response = client.requestHttp(verifyBody(), Crypto.CryptoHashType.SHA256, null);

            assertEquals(encoding, contentEncoding(response));
            assertTrue(new JSONObject(response.content).getJSONObject("data").getBoolean("verify"));
        }
    }

    @Test
    public void aStatusOtherThan200IsAnsweredWithItsCodeAndBody() throws Exception {
        // An unregistered path answers 404. resultApi still reports success, so the status must be
        // read from response.code, and the body's result_code repeats it.
        HttpClient.HttpClientResponse response = new HttpClient(provision("/no/such/page")).requestHttp(verifyBody(), Crypto.CryptoHashType.SHA256, null);

        assertTrue(response.resultApi.isSuccess());
        assertEquals(404, response.code);
        assertEquals(404, new JSONObject(response.content).getInt("result_code"));
    }

    @Test
    public void aSuccessStatusOtherThan200IsReadWithItsBody() throws Exception {
        // A registered route answers 201, so this checks that a success status other than 200
        // still yields its body.
        host.backend.register("provision", "/created", request -> Reply.bytes("application/json", "{\"result_code\":0}".getBytes(StandardCharsets.UTF_8)).status(201));

        HttpClient.HttpClientResponse response = new HttpClient(provision("/created")).requestHttp(verifyBody(), Crypto.CryptoHashType.SHA256, null);

        assertTrue(response.resultApi.isSuccess());
        assertEquals(201, response.code);
        assertEquals(0, new JSONObject(response.content).getInt("result_code"));
    }

    @Test
    public void aCommonErrorIsRetriedOnTheMirrorDomainWithTheSameScheme() throws Exception {
        // Binding port 0 and then closing the socket gives a local port with no listener, so the
        // first connection attempt fails.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String mirror = provision(VERIFY).substring("http://".length());
        Property.getInstance().setValue("authv4.mirror_server_domain", new JSONObject().put("127.0.0.1/provision" + VERIFY, mirror).toString());

        HttpClient.HttpClientResponse response = new HttpClient("http://127.0.0.1:" + closedPort + "/provision" + VERIFY)
                .requestHttp(verifyBody(), Crypto.CryptoHashType.SHA256, null);

        // Success with verify true can only come from the mirror, since the first address is
        // closed.
        assertTrue(response.resultApi.isSuccess());
        assertTrue(new JSONObject(response.content).getJSONObject("data").getBoolean("verify"));
    }

    @Test
    public void everyBodyCarriesTheCommonFields() throws Exception {
        // Server id and language are set before the first body, so their fields appear in it.
        // age_gate_u13 stays absent until setAgeGateU13(true) is called.
        Configuration.setServerId("s7");
        Configuration.setGameLanguage("ja");
        // JSONObjectCI is serialised and reparsed, so the checks see the form that is sent, not
        // the object itself.
        JSONObject body = new JSONObject(new JSONObjectCI().toString());
        assertFalse(body.has("age_gate_u13"));

        Configuration.setAgeGateU13(true);
        body = new JSONObject(new JSONObjectCI().toString());

        assertEquals("s7", body.getString("server_id"));
        assertEquals("ja", body.getString("game_language"));
        assertEquals(Configuration.getHiveSDKVersion(), body.getString("sdk_version"));
        assertEquals("UNKNOWN", body.getString("hive_country"));
        assertEquals(Android.getLanguage(), body.getString("language"));
        assertEquals(Android.getCountry(), body.getString("device_country"));
        assertTrue(body.getJSONObject("timezone").has("zone_id"));
        assertTrue(body.getBoolean("age_gate_u13"));
        // analytics_id is the stored UUID as 16 bytes: the least significant long, then the most
        // significant long, each little-endian, Base64 encoded without line breaks.
        UUID id = UUID.fromString(Property.getInstance().getValue("common.analytics_id"));
        ByteBuffer bytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(id.getLeastSignificantBits()).putLong(id.getMostSignificantBits());
        assertEquals(Base64.encodeToString(bytes.array(), Base64.NO_WRAP), body.getString("analytics_id"));
    }

    /**
     * Header names are matched without regard to case. Only the first value is returned, and null
     * when the header is absent.
     */
    private static String contentEncoding(HttpClient.HttpClientResponse response) {
        for (Map.Entry<String, List<String>> header : response.headerFields.entrySet()) {
            if ("Content-Encoding".equalsIgnoreCase(header.getKey())) {
                return header.getValue().get(0);
            }
        }
        return null;
    }

    /**
     * Joins the base URL of the host's "provision" service with a path, so every request reaches
     * the host started in start.
     */
    private String provision(String path) {
        return host.backend.getBaseUrl("provision") + path;
    }

    /**
     * Builds the verify request with the app id and the seeded token "known". Building it on
     * JSONObjectCI also gives it the common fields.
     */
    private static String verifyBody() throws Exception {
        return new JSONObjectCI().put("appid", Configuration.getAppId()).put("token", "known").toString();
    }
}
