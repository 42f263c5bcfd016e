// Stand-in for WeChat's token service (an outside sign-in service, not rebuilt): an HTTPS server on
// the loopback address and a free port that answers the four calls of the SDK's WeChat provider.
// /sns/oauth2/access_token redeems, once, a code the WeChat app stand-in answered
// (WXAPIFactory.redeemCode) for an access token, a refresh token and the user's openid (derived from
// the app id: the device's one WeChat user); /sns/oauth2/refresh_token gives that session a new
// access token; /sns/auth checks an access token and openid; /sns/userinfo answers the token's user's
// profile. A wrong code, token, openid or app id gets WeChat's error reply {errcode, errmsg}.
//
// The SDK keeps WeChat's own URLs and reaches this server through its mirror map (Property
// authv4.mirror_server_domain, which AuthV4 setup takes from the server's answer): getMirror() maps
// WeChat's host and paths to this server's. Its key (wechatapi.p12, a self-signed certificate for
// 127.0.0.1) is the one getClientSocketFactory() trusts.
package wechatapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeChatApiServer implements Closeable {
    /** WeChat's host, whose paths below the mirror map sends here. */
    private static final String HOST = "api.weixin.qq.com";
    private static final String[] PATHS = { "/sns/oauth2/access_token", "/sns/oauth2/refresh_token", "/sns/auth", "/sns/userinfo" };
    private static final char[] PASSWORD = "wechatapi".toCharArray();
    private static final int EXPIRES_IN = 7200;

    /** A signed-in user of an app: its tokens and when the access token expires. */
    private static class Session {
        String appId, openId, scope, accessToken, refreshToken;
        long expiresAt;
    }

    private final HttpsServer server;
    private final SSLSocketFactory clientSocketFactory;
    private final Map<String, Session> byAccessToken = new HashMap<>(), byRefreshToken = new HashMap<>();

    private WeChatApiServer() throws IOException {
        SSLContext context, client;
        try (InputStream in = WeChatApiServer.class.getResourceAsStream("wechatapi.p12")) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, PASSWORD);
            context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            client = SSLContext.getInstance("TLS");
            client.init(null, trust.getTrustManagers(), null);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        clientSocketFactory = client.getSocketFactory();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "wechat-api-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/sns/", this::serve);
    }

    /** Starts the server on a free loopback port. */
    public static WeChatApiServer start() throws IOException {
        WeChatApiServer weChat = new WeChatApiServer();
        weChat.server.start();
        return weChat;
    }

    /** The mirror map: WeChat's host and path to this server's ("127.0.0.1:<port>" and the same path). */
    public JSONObject getMirror() {
        Map<String, String> mirror = new LinkedHashMap<>();
        String address = server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
        for (String path : PATHS) {
            mirror.put(HOST + path, address + path);
        }
        return new JSONObject(mirror);
    }

    /** A socket factory that trusts this server's certificate (for HttpsURLConnection). */
    public SSLSocketFactory getClientSocketFactory() {
        return clientSocketFactory;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String reply;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            synchronized (this) {
                reply = answer(exchange.getRequestURI().getPath(), query).toString();
            }
        } catch (Exception e) {
            reply = "{\"errcode\":-1,\"errmsg\":\"system error\"}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JSONObject answer(String path, Map<String, String> query) throws Exception {
        String appId = query.getOrDefault("appid", "");
        switch (path) {
            case "/sns/oauth2/access_token": {
                String[] issued = "authorization_code".equals(query.get("grant_type")) ? WXAPIFactory.redeemCode(query.get("code")) : null;
                if (issued == null) {
                    return error(40029, "invalid code");
                }
                if (!issued[0].equals(appId)) {
                    return error(40013, "invalid appid");
                }
                Session session = new Session();
                session.appId = appId;
                session.openId = "o" + derive("openid|" + appId);
                session.scope = issued[1];
                session.refreshToken = newToken();
                byRefreshToken.put(session.refreshToken, session);
                return token(session).put("unionid", "u" + derive("unionid|" + session.openId));
            }
            case "/sns/oauth2/refresh_token": {
                Session session = byRefreshToken.get(query.get("refresh_token"));
                if (session == null || !"refresh_token".equals(query.get("grant_type"))) {
                    return error(40030, "invalid refresh_token");
                }
                if (!session.appId.equals(appId)) {
                    return error(40013, "invalid appid");
                }
                byAccessToken.remove(session.accessToken);
                return token(session);
            }
            case "/sns/auth":
            case "/sns/userinfo": {
                Session session = byAccessToken.get(query.get("access_token"));
                if (session == null) {
                    return error(40001, "invalid credential, access_token is invalid or not latest");
                }
                if (System.currentTimeMillis() >= session.expiresAt) {
                    return error(42001, "access_token expired");
                }
                if (!session.openId.equals(query.get("openid"))) {
                    return error(40003, "invalid openid");
                }
                if (path.equals("/sns/auth")) {
                    return error(0, "ok");
                }
                return new JSONObject().put("openid", session.openId).put("nickname", "WeChat " + session.openId.substring(1, 7))
                        .put("sex", 0).put("province", "").put("city", "").put("country", "")
                        .put("headimgurl", "https://thirdwx.qlogo.cn/mmopen/" + session.openId + "/132")
                        .put("privilege", new JSONArray()).put("unionid", "u" + derive("unionid|" + session.openId));
            }
            default:
                return error(40066, "invalid url");
        }
    }

    /** A new access token for the session, in WeChat's token reply. */
    private JSONObject token(Session session) throws Exception {
        session.accessToken = newToken();
        session.expiresAt = System.currentTimeMillis() + EXPIRES_IN * 1000L;
        byAccessToken.put(session.accessToken, session);
        return new JSONObject().put("access_token", session.accessToken).put("expires_in", EXPIRES_IN)
                .put("refresh_token", session.refreshToken).put("openid", session.openId).put("scope", session.scope);
    }

    private static JSONObject error(int code, String message) throws Exception {
        return new JSONObject().put("errcode", code).put("errmsg", message);
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String derive(String input) {
        return UUID.nameUUIDFromBytes(input.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
