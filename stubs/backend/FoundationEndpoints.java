// Stand-in for the SDK's backend servers: the analytics server's log receiver (key analytics,
// /v1/recv) on BackendServer. The SDK's log senders post a gzip JSON body: the header fields
// (appId, app_version, channel, company, os, sdk_version, market...) and "logBody", the logs. Each
// log is kept in BackendState.analyticsLogs with the header fields beside its own (its own win),
// and the answer is {"success": true}; a body with no appId or no logs is refused with
// {"success": false}, and the SDK keeps those logs to send again.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;

public class FoundationEndpoints {
    private final BackendState state;

    private FoundationEndpoints(BackendState state) {
        this.state = state;
    }

    public static void register(BackendServer server) {
        FoundationEndpoints e = new FoundationEndpoints(server.getState());
        server.register("analytics", "/v1/recv", e::receiveLogs);
    }

    Reply receiveLogs(Request request) throws Exception {
        JSONArray logs = request.json.optJSONArray("logBody");
        boolean success = logs != null && logs.length() > 0 && !request.text("appId").isEmpty();
        for (int i = 0; success && i < logs.length(); i++) {
            JSONObject log = new JSONObject(request.body);
            log.remove("logBody");
            JSONObject own = logs.getJSONObject(i);
            for (Iterator<String> names = own.keys(); names.hasNext(); ) {
                String name = names.next();
                log.put(name, own.get(name));
            }
            state.analyticsLogs.add(log);
        }
        return Reply.bytes("application/json; charset=utf-8",
                new JSONObject().put("success", success).toString().getBytes(StandardCharsets.UTF_8));
    }
}
