// Stand-in for the SDK's backend servers: the Social and Push endpoints on BackendServer, answered
// from BackendState: the push server (key push_new: token registrations, the stored agreement,
// opened pushes, the FCM sender ids). The analytics receiver is FoundationEndpoints'.
//
// The Hive web pages the social dialog shows (sc_web_cn, sc_fri_web_cn /message, customer_center)
// offer the dialog's close link (c2shub://close).
//
// The push server answers plain JSON with its HTTP status (200 accepted; else {code, message}).
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;

public class SocialEndpoints {
    private final BackendState state;

    private SocialEndpoints(BackendState state) {
        this.state = state;
    }

    public static void register(BackendServer server) {
        SocialEndpoints e = new SocialEndpoints(server.getState());
        server.register("push_new", "/push/2/tokens", e::tokens);
        server.register("push_new", "/push/agreement/info", e::agreementInfo);
        server.register("push_new", "/push/opens", e::opens);
        server.register("push_new", "/push/apps/google/senderId", e::senderId);
        server.register("customer_center", "", request -> Reply.page("Customer center", "c2shub://close"));
        server.register("sc_web_cn", "/", request -> Reply.page("Hive " + request.path, "c2shub://close"));
        server.register("sc_fri_web_cn", "/message", request -> Reply.page("Messages", "c2shub://close"));
        server.register("sc_fri_web_cn", "/message/", request -> Reply.page("Messages " + request.path, "c2shub://close"));
    }

    /** A plain JSON reply with an HTTP status. */
    private static Reply json(int status, JSONObject body) {
        return Reply.bytes("application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8)).status(status);
    }

    private static Reply pushError(int status, String message) throws Exception {
        return json(status, new JSONObject().put("code", status).put("message", message));
    }

    // ---- push server (push_new)

    /** Keeps a device token with the account and the consent sent with it; a body without reg_id is refused. */
    Reply tokens(Request request) throws Exception {
        String regId = request.text("reg_id");
        if (regId.isEmpty() || request.text("appid").isEmpty()) {
            return pushError(400, "no reg_id or appid");
        }
        state.pushTokens.put(regId, new JSONObject(request.body));
        return json(200, new JSONObject().put("reg_id", regId).put("notice", request.json.optInt("notice")).put("night", request.json.optInt("night")));
    }

    /** The consent of the device's (and account's, when one is sent) last registration; 404 when it has none. */
    Reply agreementInfo(Request request) throws Exception {
        JSONObject found = null;
        for (JSONObject token : state.pushTokens.values()) {
            if (token.optString("appid").equals(request.text("appid")) && token.optString("did").equals(request.text("did"))
                    && (request.text("vid").isEmpty() || token.optString("vid").equals(request.text("vid")))) {
                found = token;
            }
        }
        if (found == null) {
            return pushError(404, "no agreement for this device");
        }
        return json(200, new JSONObject().put("agreementNotice", found.optInt("notice")).put("agreementNight", found.optInt("night")));
    }

    /** Records that a push this server sent was opened (its "open" value). */
    Reply opens(Request request) throws Exception {
        if (!state.sentPushes.containsKey(request.text("open"))) {
            return pushError(404, "not a push of this server");
        }
        state.pushOpens.add(new JSONObject(request.body));
        return json(200, new JSONObject().put("opened", state.pushOpens.size()));
    }

    /** The FCM sender ids of the app: those its operator set, else its project number derived from the appid. */
    Reply senderId(Request request) throws Exception {
        String appid = request.text("appid");
        if (appid.isEmpty()) {
            return pushError(400, "no appid");
        }
        List<String> ids = state.pushSenderIds.get(appid);
        if (ids == null) {
            ids = Collections.singletonList(String.valueOf(appid.hashCode() & 0x7fffffffL));
        }
        return json(200, new JSONObject().put("senderIds", new JSONArray(ids)));
    }
}
