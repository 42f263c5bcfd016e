// Stand-in for the SDK's backend servers: the Auth (v1) endpoints on BackendServer, answered from
// BackendState: the ActiveUser gateway (key au, "/gateway.php", the call named by "api"), the login
// center (key lc: guest and HIVE-account logins, the account choice after a conflict, logout, vid
// and uid lookups) and the adult check (key adult_confirm), with the pages their dialogs open.
//
// Replies are plain JSON as the SDK reads them: {errno, ...} (0 success; 1 a refused request; the
// login center's 10 an invalid vid session, 103 an invalid HIVE session, 2000 a blacklisted vid with
// its block), and {result, result_msg, auth_url} for the adult check (Y: confirm on auth_url,
// N: done, F: refused). The console settings they read: the app's agreements ("terms" is the v1
// agreement, "sms" its optional page) and maintenance notices, a Vid's block, BackendState.adults.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;
import backend.BackendState.Vid;

public class AuthEndpoints {
    static final int REFUSED = 1, INVALID_SESSION = 10, INVALID_HIVE_SESSION = 103, BLACKLISTED = 2000;

    private final BackendState state;

    private AuthEndpoints(BackendState state) {
        this.state = state;
    }

    public static void register(BackendServer server) {
        AuthEndpoints e = new AuthEndpoints(server.getState());
        server.register("au", "/gateway.php", e::gateway);
        server.register("lc", "/api/preLogin", e::preLogin);
        server.register("lc", "/api/guestLogin", e::guestLogin);
        server.register("lc", "/api/login", e::login);
        server.register("lc", "/api/update", e::update);
        server.register("lc", "/api/logout", e::logout);
        server.register("lc", "/api/getVid", e::getVid);
        server.register("lc", "/api/getUid", e::getUid);
        server.register("lc", "/select", e::selectPage);
        server.register("adult_confirm", "", e::adultCheck);
        server.register("adult_confirm", "/auth", request -> Reply.page("Adult confirmation",
                "c2s://adultAuthResult?result=Y&result_msg=confirmed", "c2s://adultAuthResult?result=N&result_msg=not%20confirmed"));
    }

    private static Reply json(JSONObject body) {
        return Reply.bytes("application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply errno(int errno, String error) throws Exception {
        return json(new JSONObject().put("errno", errno).put("error", error));
    }

    private static String country(Request request) {
        return request.text("country").isEmpty() ? Locale.getDefault().getCountry() : request.text("country");
    }

    /** Keeps the plain fields a device reports. */
    private static void merge(JSONObject into, JSONObject from) throws Exception {
        for (Iterator<String> names = from.keys(); names.hasNext(); ) {
            String name = names.next();
            if (!from.isNull(name) && !(from.get(name) instanceof JSONArray) && !(from.get(name) instanceof JSONObject)) {
                into.put(name, from.get(name));
            }
        }
    }

    private JSONObject config() throws Exception {
        return new JSONObject().put("session_max_num", state.sessionMaxNum).put("session_max_time", state.sessionMaxTime);
    }

    /** The app's agreement of a type ("terms", "sms"), or null. */
    private JSONObject agreementOf(String appid, String type) throws Exception {
        JSONArray all = state.app(appid).agreements;
        for (int i = 0; i < all.length(); i++) {
            if (type.equals(all.getJSONObject(i).optString("type"))) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    // ---- the ActiveUser gateway (au)

    Reply gateway(Request request) throws Exception {
        switch (request.text("api")) {
            case "get_agreement": return getAgreement(request);
            case "agreement": return agreement(request);
            case "get_notice": return getNotice(request);
            case "download": return download(request);
            case "update_did": return updateDid(request);
            case "session_log": return sessionLog(request);
            case "referrer": return referrer(request);
            default: return errno(REFUSED, "unknown api " + request.text("api"));
        }
    }

    /** The app's terms (shown when it has some) and SMS page, with the company, the country and its time zone. */
    private Reply getAgreement(Request request) throws Exception {
        String appid = request.text("appid"), country = country(request);
        BackendState.App app = state.app(appid);
        JSONObject terms = agreementOf(appid, "terms"), sms = agreementOf(appid, "sms");
        JSONObject reply = new JSONObject().put("errno", 0).put("company", app.company).put("company_index", app.companyIndex)
                .put("hive_country", country).put("agreement", new JSONObject().put("show", terms == null ? 0 : 1)
                        .put("version", terms == null ? 0 : terms.optInt("version")).put("url", terms == null ? "" : terms.optString("url"))
                        .put("review_url", terms == null ? "" : terms.optString("review_url")));
        if (sms != null) {
            reply.put("agreement_ex", new JSONObject().put("url", sms.optString("url")));
        }
        TimeZone zone = TimeZone.getDefault();
        boolean dst = zone.inDaylightTime(new java.util.Date());
        reply.put("timezone", new JSONObject().put("zone_id", zone.getID()).put("country_code", country)
                .put("zone_name", zone.getDisplayName(dst, TimeZone.LONG, Locale.US)).put("country_name", new Locale("", country).getDisplayCountry(Locale.US))
                .put("abbreviation", zone.getDisplayName(dst, TimeZone.SHORT, Locale.US))
                .put("gmt_offset", String.valueOf(zone.getOffset(System.currentTimeMillis()) / 1000)).put("dst", dst ? "1" : "0"));
        return json(reply);
    }

    /** The agreement log of a device (with the vid of a login): kept in the device's agreement list. */
    private Reply agreement(Request request) throws Exception {
        if (request.text("did").isEmpty()) {
            return errno(REFUSED, "no did");
        }
        BackendState.Device device = state.device(request.text("did"));
        if (device.agreement == null) {
            device.agreement = new JSONArray();
        }
        device.agreement.put(new JSONObject().put("type", "terms").put("country", request.text("country"))
                .put("agreement", request.text("agreement")).put("agreement_ex", request.text("agreement_ex")).put("vid", request.text("vid")));
        return errno(0, "");
    }

    /** The first maintenance notice of the app for the request's server (notices without server_id are for all). */
    private Reply getNotice(Request request) throws Exception {
        JSONArray all = state.app(request.text("appid")).maintenance;
        JSONObject reply = new JSONObject().put("errno", 0);
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (!item.has("server_id") || item.optString("server_id").equals(request.text("server_id"))) {
                JSONObject notice = new JSONObject();
                for (String name : new String[] { "title", "message", "button", "action", "url", "remaining_time", "button_list" }) {
                    notice.putOpt(name, item.opt(name));
                }
                reply.put("notice", notice);
                break;
            }
        }
        return json(reply);
    }

    /** The first run of an app version: the device's did (a new one for a new device) and the session limits. */
    private Reply download(Request request) throws Exception {
        BackendState.Device device = state.device(request.text("did"));
        merge(device.info, request.json);
        device.downloads++;
        return json(new JSONObject().put("errno", 0).put("did", device.did).put("config", config()));
    }

    private Reply updateDid(Request request) throws Exception {
        BackendState.Device device = state.devices.get(request.text("did"));
        if (device == null) {
            return errno(REFUSED, "unknown did");
        }
        merge(device.info, request.json);
        return json(new JSONObject().put("errno", 0).put("did", device.did));
    }

    private Reply sessionLog(Request request) throws Exception {
        JSONArray sessions = request.json.optJSONArray("sessions");
        if (!state.devices.containsKey(request.text("did")) || sessions == null) {
            return errno(REFUSED, "unknown did or no sessions");
        }
        JSONArray log = state.sessionLogs.computeIfAbsent(request.text("did"), did -> new JSONArray());
        for (int i = 0; i < sessions.length(); i++) {
            log.put(sessions.get(i));
        }
        return json(new JSONObject().put("errno", 0).put("config", config()));
    }

    private Reply referrer(Request request) throws Exception {
        if (request.text("referrer").isEmpty()) {
            return errno(REFUSED, "no referrer");
        }
        state.referrers.add(request.text("referrer"));
        return errno(0, "");
    }

    // ---- the login center (lc)

    /** The vid the request names (vid and sessionkey), when its session is the current one; else null. */
    private Vid signedIn(Request request) {
        Vid vid = state.vids.get(request.text("vid"));
        return vid == null || vid.sessionKey == null || !vid.sessionKey.equals(request.text("sessionkey")) ? null : vid;
    }

    /** Starts a session of a vid on the request's device, unless it is blacklisted. */
    private Reply start(Vid vid, Request request) throws Exception {
        if (vid.block != null) {
            return json(new JSONObject().put("errno", BLACKLISTED).put("error", "blacklisted").put("vid", vid.vid).put("block", vid.block));
        }
        vid.sessionKey = state.randomText(16);
        vid.did = request.text("did");
        return json(new JSONObject().put("errno", 0).put("vid", vid.vid).put("sessionkey", vid.sessionKey));
    }

    /** Whether the request's HIVE account (uid and its session token) is a member's current session. */
    private boolean memberSignedIn(Request request) {
        BackendState.Member member = state.members.get(request.text("uid"));
        return member != null && member.sessionKey.equals(request.text("token"));
    }

    /** The HIVE account that last signed in on this device. */
    Reply preLogin(Request request) throws Exception {
        JSONObject reply = new JSONObject().put("errno", 0);
        for (Vid vid : state.vids.values()) {
            if (vid.appid.equals(request.text("appid")) && vid.uid != null && vid.did != null && vid.did.equals(request.text("did"))) {
                reply.put("vid", vid.vid).put("platform", "hub").put("uid", vid.uid);
            }
        }
        return json(reply);
    }

    /** The device's guest (made on its first login), or the stored guest the request resumes. */
    Reply guestLogin(Request request) throws Exception {
        String appid = request.text("appid"), did = request.text("did");
        if (did.isEmpty()) {
            return errno(REFUSED, "no did");
        }
        Vid guest = null;
        if (!request.text("vid").isEmpty()) {
            guest = signedIn(request);
            if (guest == null || guest.uid != null) {
                return errno(INVALID_SESSION, "invalid session");
            }
        }
        for (Vid vid : state.vids.values()) {
            if (guest == null && vid.appid.equals(appid) && vid.uid == null && did.equals(vid.did)) {
                guest = vid;
            }
        }
        return start(guest != null ? guest : state.newVid(appid, null), request);
    }

    /**
     * Login with a HIVE account: the member's vid; a member without one takes the guest the request
     * carries, or a new vid. A guest carried by a member who has another vid is a conflict: no
     * session, and the page where the user picks one of the two.
     */
    Reply login(Request request) throws Exception {
        if (!memberSignedIn(request)) {
            return errno(INVALID_HIVE_SESSION, "invalid HIVE session");
        }
        Vid carried = null;
        if (!request.text("vid").isEmpty() && (carried = signedIn(request)) == null) {
            return errno(INVALID_SESSION, "invalid session");
        }
        String appid = request.text("appid"), uid = request.text("uid");
        Vid account = state.vidOfMember(appid, uid);
        boolean guest = carried != null && carried.uid == null;
        if (account != null && guest) {
            return json(new JSONObject().put("errno", 0).put("vid", account.vid).put("url", request.baseUrl + "/select"));
        }
        if (account == null) {
            account = guest ? carried : state.newVid(appid, null);
            account.uid = uid;
        }
        return start(account, request);
    }

    /** After a conflict: the member keeps its vid (update_vid is that vid) or takes the guest's (the guest's vid). */
    Reply update(Request request) throws Exception {
        if (!memberSignedIn(request)) {
            return errno(INVALID_HIVE_SESSION, "invalid HIVE session");
        }
        Vid guest = signedIn(request), account = state.vidOfMember(request.text("appid"), request.text("uid"));
        if (guest == null || guest.uid != null) {
            return errno(INVALID_SESSION, "invalid session");
        }
        String chosen = request.text("update_vid");
        if (account != null && chosen.equals(account.vid)) {
            return start(account, request);
        }
        if (!chosen.equals(guest.vid)) {
            return errno(REFUSED, "update_vid is neither account");
        }
        if (account != null) {
            account.uid = null;
            account.sessionKey = null;
        }
        guest.uid = request.text("uid");
        return start(guest, request);
    }

    /** Ends the session of the request's vid. */
    Reply logout(Request request) throws Exception {
        Vid vid = signedIn(request);
        if (vid != null) {
            vid.sessionKey = null;
        }
        return errno(vid == null ? INVALID_SESSION : 0, vid == null ? "invalid session" : "");
    }

    /** The vid of each member of uid_list ("" for none). */
    Reply getVid(Request request) throws Exception {
        if (signedIn(request) == null) {
            return errno(INVALID_SESSION, "invalid session");
        }
        JSONArray uids = request.json.optJSONArray("uid_list"), list = new JSONArray();
        for (int i = 0; uids != null && i < uids.length(); i++) {
            Vid vid = state.vidOfMember(request.text("appid"), uids.optString(i));
            list.put(vid == null ? "" : vid.vid);
        }
        return json(new JSONObject().put("errno", 0).put("vid_list", list));
    }

    /** The member uid of each vid of vid_list ("0" for a guest or an unknown vid, as the social code reads it). */
    Reply getUid(Request request) throws Exception {
        if (signedIn(request) == null) {
            return errno(INVALID_SESSION, "invalid session");
        }
        JSONArray vids = request.json.optJSONArray("vid_list"), list = new JSONArray();
        for (int i = 0; vids != null && i < vids.length(); i++) {
            Vid vid = state.vids.get(vids.optString(i));
            list.put(vid == null || vid.uid == null ? "0" : vid.uid);
        }
        return json(new JSONObject().put("errno", 0).put("uid_list", list));
    }

    /** The account choice page: a link for the posted guest account's vid and one for the official account's. */
    Reply selectPage(Request request) throws Exception {
        JSONObject guest = request.json.optJSONObject("guest_account"), official = request.json.optJSONObject("official_account");
        return Reply.page("Select the account", "c2s://logincenter?vid=" + (guest == null ? "" : guest.optString("vid")),
                "c2s://logincenter?vid=" + (official == null ? "" : official.optString("vid")));
    }

    // ---- the adult check (adult_confirm)

    /** Y with the confirmation page for a signed-in user not yet checked, N for one already checked, F otherwise. */
    Reply adultCheck(Request request) throws Exception {
        String vid = request.text("vid"), key = request.text("vid_sessionkey");
        boolean v4 = "v4".equals(request.text("vid_type"));
        Vid v1 = v4 ? null : state.vids.get(vid);
        BackendState.Player player = v4 ? state.playerOfToken(key) : null;
        if (v4 ? player == null || !String.valueOf(player.id).equals(vid) : v1 == null || v1.sessionKey == null || !v1.sessionKey.equals(key)) {
            return json(new JSONObject().put("result", "F").put("result_msg", "invalid session"));
        }
        if (state.adults.contains(request.text("vid_type") + ":" + vid)) {
            return json(new JSONObject().put("result", "N").put("result_msg", "already confirmed"));
        }
        return json(new JSONObject().put("result", "Y").put("result_msg", "").put("auth_url", request.baseUrl + "/auth"));
    }
}
