// Stand-in for the SDK's backend servers (a game platform's servers are not rebuilt): one plain
// HTTP server on the loopback address, a free port, whose answers are computed from each request
// and the in-memory BackendState.
//
// Each of the SDK's URL keys (UrlManager.UrlKeys values) is served under its own path prefix:
// the base URL of key "authv4" is getBaseUrl("authv4") = "http://127.0.0.1:<port>/authv4", and the
// SDK appends its paths to it ("/auth/signin"). Point the SDK at it with
// UrlManager.getInstance().setUrl(key, getBaseUrlHex(key)) for each key of the zone in use.
// Request bodies encrypted by base.Crypto (the MD5, SHA1 or SHA256 headers of base.HttpClient) are
// read with that class; replies go back plain, gzip- or deflate-encoded when the request accepts it
// (Accept-Encoding), and a gzip request body (Content-Encoding) is read unzipped.
//
// Each area's endpoints live in their own class, which registers them in start() below through
// register(key, path, endpoint) and keeps what it shares in getState().
package backend;

import com.galvivo.base.Crypto;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class BackendServer implements Closeable {
    /** Computes the reply to one request; it runs holding the state's lock. */
    public interface Endpoint {
        Reply handle(Request request) throws Exception;
    }

    public static class Request {
        /** The URL key (e.g. "authv4"), the path after it (e.g. "/auth/signin") and the key's base URL. */
        public final String key, path, baseUrl;
        public final Headers headers;
        /** The body as sent, decrypted; json is that body as a JSON object, empty when it is none. */
        public final String body;
        public final JSONObject json;

        Request(String key, String path, String baseUrl, Headers headers, String body) {
            this.key = key;
            this.path = path;
            this.baseUrl = baseUrl;
            this.headers = headers;
            this.body = body;
            JSONObject parsed;
            try {
                parsed = new JSONObject(body);
            } catch (Exception e) {
                parsed = new JSONObject();
            }
            this.json = parsed;
        }

        /** A text field of the body; "" when it is missing or JSON null (the SDK sends empty values as null). */
        public String text(String name) {
            return json.isNull(name) ? "" : json.optString(name);
        }

        /** The player token the SDK sends in the Authorization header, or null. */
        public String authorization() {
            return headers.getFirst("Authorization");
        }
    }

    public static class Reply {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        JSONObject envelope;
        byte[] bytes;
        final Map<String, String> headers = new LinkedHashMap<>();

        /** The platform's envelope: {result_code, result_msg, data}; a null data is sent as JSON null. */
        public static Reply result(int code, String message, Object data) {
            Reply reply = new Reply();
            reply.envelope = new JSONObject();
            reply.put("result_code", code).put("result_msg", message).put("data", data == null ? JSONObject.NULL : data);
            return reply;
        }

        public static Reply ok(Object data) {
            return result(0, "success", data);
        }

        /** A web page listing the links a user can follow (the SDK's dialogs catch their schemes). */
        public static Reply page(String title, String... links) {
            StringBuilder html = new StringBuilder("<html><body><h1>").append(escape(title)).append("</h1>");
            for (String link : links) {
                html.append("<p><a href=\"").append(escape(link)).append("\">").append(escape(link)).append("</a></p>");
            }
            return bytes("text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Reply bytes(String contentType, byte[] bytes) {
            Reply reply = new Reply();
            reply.contentType = contentType;
            reply.bytes = bytes;
            return reply;
        }

        /** Adds a field to the envelope beside data (e.g. "list"). */
        public Reply put(String name, Object value) {
            try {
                envelope.put(name, value);
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public Reply status(int status) {
            this.status = status;
            return this;
        }

        void render() {
            if (bytes == null) {
                bytes = envelope.toString().getBytes(StandardCharsets.UTF_8);
            }
        }

        private static String escape(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }

    private final HttpServer server;
    private final BackendState state = new BackendState();
    private final Map<String, Endpoint> endpoints = new HashMap<>();

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::serve);
    }

    /** Starts a server on a free loopback port, with every area's endpoints. */
    public static BackendServer start() throws IOException {
        BackendServer backend = new BackendServer();
        AuthV4Endpoints.register(backend);
        PromotionEndpoints.register(backend);
        FoundationEndpoints.register(backend);
        AuthEndpoints.register(backend);
        SocialEndpoints.register(backend);
        IAPEndpoints.register(backend);
        backend.server.start();
        return backend;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL of a URL key, e.g. "http://127.0.0.1:40123/authv4". */
    public String getBaseUrl(String key) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort() + "/" + key;
    }

    /** getBaseUrl in the hex form that UrlManager.setUrl takes. */
    public String getBaseUrlHex(String key) {
        StringBuilder hex = new StringBuilder();
        for (byte b : getBaseUrl(key).getBytes(StandardCharsets.UTF_8)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public BackendState getState() {
        return state;
    }

    /** Serves path under key; a path ending in "/" serves every path that starts with it. */
    public synchronized void register(String key, String path, Endpoint endpoint) {
        endpoints.put(key + path, endpoint);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized Endpoint find(String route) {
        Endpoint endpoint = endpoints.get(route);
        for (int slash = route.lastIndexOf('/'); endpoint == null && slash > 0; slash = route.lastIndexOf('/', slash - 1)) {
            endpoint = endpoints.get(route.substring(0, slash + 1));
        }
        return endpoint;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String route = exchange.getRequestURI().getPath().substring(1);
            int slash = route.indexOf('/');
            String key = slash < 0 ? route : route.substring(0, slash);
            InputStream in = exchange.getRequestBody();
            String body = plainBody(exchange.getRequestHeaders(), read("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in));
            Endpoint endpoint = find(route);
            if (endpoint == null) {
                reply = Reply.result(404, "no endpoint " + route, null).status(404);
            } else if (body == null) {
                reply = Reply.result(400, "the body does not match its signature", null).status(400);
            } else {
                Request request = new Request(key, route.substring(key.length()), getBaseUrl(key), exchange.getRequestHeaders(), body);
                synchronized (state) {
                    reply = endpoint.handle(request);
                    reply.render();
                }
            }
        } catch (Exception e) {
            reply = Reply.result(500, String.valueOf(e), null).status(500);
        }
        reply.render();
        byte[] out = reply.bytes;
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        // The SDK asks for "Connection: close". The JDK server closes the connection after the reply
        // but does not say so, and the JDK client would then pool it: another request on it at once
        // meets a reset. Saying so, as a server should, keeps the client from pooling it.
        if ("close".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Connection"))) {
            exchange.getResponseHeaders().set("Connection", "close");
        }
        String accepted = String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Encoding"));
        if (out.length > 0 && (accepted.contains("gzip") || accepted.contains("deflate"))) {
            boolean gzip = accepted.contains("gzip");
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            try (OutputStream stream = gzip ? new GZIPOutputStream(encoded) : new DeflaterOutputStream(encoded)) {
                stream.write(out);
            }
            out = encoded.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", gzip ? "gzip" : "deflate");
        }
        exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static String read(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int length; (length = stream.read(buffer)) > 0; ) {
            out.write(buffer, 0, length);
        }
        return out.toString("UTF-8");
    }

    /**
     * The plain body: decrypted with the timestamp header as key when HttpClient's hash headers
     * are present (null when it does not match the hash), else the body as sent.
     */
    private static String plainBody(Headers headers, String body) {
        Crypto.CryptoHashType type;
        String key, hash;
        if (headers.containsKey("SIGNATURE")) {
            type = Crypto.CryptoHashType.SHA256;
            key = headers.getFirst("TIMESTAMP");
            hash = headers.getFirst("SIGNATURE");
        } else if (headers.containsKey("REQ-AUTHKEY")) {
            type = Crypto.CryptoHashType.MD5;
            key = headers.getFirst("REQ-TIMESTAMP");
            hash = headers.getFirst("REQ-AUTHKEY");
        } else if (headers.containsKey("Hash")) {
            type = Crypto.CryptoHashType.SHA1;
            key = headers.getFirst("Timestamp");
            hash = headers.getFirst("Hash");
        } else {
            return body;
        }
        String plain = key == null ? null : Crypto.decryptAES(type, key, body);
        if (plain == null || !hash.equalsIgnoreCase(Crypto.createHash(type, plain.getBytes(StandardCharsets.UTF_8)))) {
            return null;
        }
        return plain;
    }
}
