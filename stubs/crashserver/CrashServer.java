// Stand-in for the crash server that com.pelvotec.Presto.SDK.CrashSendLog posts its reports to
// (http://crash-report.example/Crashlytics), which nothing here serves: a plain HTTP server on the
// loopback address, a free port, that keeps each report it receives (the posted JSON object).
//
// The run reaches it as the JVM's proxy for plain http (http.proxyHost and http.proxyPort set to
// getHost() and getPort()), so CrashSendLog's URL stays as it is; loopback addresses (the backend)
// stay direct. A request for any other server or path is answered 404: none leaves the machine.
package crashserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashServer implements Closeable {
    private static final String HOST = "crash-report.example", PATH = "/Crashlytics";

    private final HttpServer server;
    private final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    private CrashServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 10);
        server.createContext("/", this::serve);
    }

    /** Starts a server on a free loopback port. */
    public static CrashServer start() throws IOException {
        CrashServer crashServer = new CrashServer();
        crashServer.server.start();
        return crashServer;
    }

    public String getHost() {
        return server.getAddress().getAddress().getHostAddress();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The reports received, oldest first. */
    public List<JSONObject> getReports() {
        return reports;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":80$", "");
        byte[] body = exchange.getRequestBody().readAllBytes();
        JSONObject report = null;
        if (HOST.equals(host) && PATH.equals(exchange.getRequestURI().getPath()) && "POST".equals(exchange.getRequestMethod())) {
            try {
                report = new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // not a report: answered 404 as any other request
            }
        }
        exchange.sendResponseHeaders(report == null ? 404 : 200, -1);
        exchange.close();
        if (report != null) {
            reports.add(report);
        }
    }
}
