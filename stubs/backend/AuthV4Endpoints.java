// Stand-in for the SDK's backend servers: the AuthV4 endpoints (keys authv4, provision, membership,
// profile_api, profile_web, customer_center, sc_web_cn) on BackendServer, answered from
// BackendState: setup (provision), sign-in and sign-out, provider links and conflicts, friends,
// profiles, maintenance, blacklist, policies, auth keys and tokens, the membership session and
// identity, device management and real-name verification, and the pages the SDK's dialogs open.
//
// result_code as the SDK reads it: 0 success, 1002 the provider account belongs to another player
// (data: that player), 2001 the player is blacklisted (data: the block), 7000 no valid player token
// or HIVE session; 3001 any other refusal (a missing field, a wrong code, an unknown id).
package backend;

import com.galvivo.base.Crypto;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;
import backend.BackendState.Player;

/**
 * Answers the SDK's sign-in, provisioning, membership, profile, device and real-name requests by
 * reading and changing the shared BackendState that register takes from the server, binding each
 * path to a handler of one instance. Handlers that act for a player resolve it through player(),
 * which accepts the Authorization token or a body player_token and gives up (7000) when the body's
 * player_id names someone else; sign-ins hand out a token from issueToken in the Authorization
 * header, and get-token replaces the player's previous access token. Device registration needs
 * send-code, then verify-code, then register, and change-phone needs the registered phone verified
 * plus a code sent to the new one. Real-name checks run verify-name (giving a name_token), then a
 * sent code through confirm-code, then verify-phone. The tokens of those checks live in nameChecks
 * on this instance, not in BackendState.
 */
public class AuthV4Endpoints {
    static final int CONFLICT = 1002, BLACKLISTED = 2001, REFUSED = 3001, INVALID_SESSION = 7000;

    private final BackendState state;
    /** Real-name checks by name token: the identity found and the phone confirmed for it. */
    private final Map<String, JSONObject> nameChecks = new HashMap<>();

    private AuthV4Endpoints(BackendState state) {
        this.state = state;
    }

    public static void register(BackendServer server) {
        AuthV4Endpoints e = new AuthV4Endpoints(server.getState());
        server.register("authv4", "/auth/signin", e::signIn);
        server.register("authv4", "/auth/signinplayer", e::signInPlayer);
        server.register("authv4", "/auth/signinidp", e::signInIdp);
        server.register("authv4", "/idp", e::idp);
        server.register("authv4", "/auth/connect", e::connect);
        server.register("authv4", "/auth/disconnect", e::disconnect);
        server.register("authv4", "/auth/selectidp", e::selectIdp);
        server.register("authv4", "/blacklist", e::blacklist);
        server.register("authv4", "/player/get-idpuid", e::getIdpUid);
        server.register("authv4", "/player/get-policy", e::getPolicy);
        server.register("authv4", "/player/delete", e::deletePlayer);
        server.register("authv4", "/token/get-uid", e::getUid);
        server.register("authv4", "/token/get-token", e::getToken);
        server.register("authv4", "/view/idp", e::idpPage);
        server.register("authv4", "/view/selectidp", e::selectIdpPage);
        server.register("provision", "/provision/get-blocked-country", e::blockedCountry);
        server.register("provision", "/provision/get-agreement", e::getAgreement);
        server.register("provision", "/provision/integration", e::integration);
        server.register("provision", "/provision/add-download", e::addDownload);
        server.register("provision", "/provision/addset-info", e::addSetInfo);
        server.register("provision", "/provision/get-maintenance", e::getMaintenance);
        server.register("provision", "/configuration/verifyRemoteLogging", e::verifyRemoteLogging);
        server.register("membership", "/api/player/get-session", e::getSession);
        server.register("membership", "/api/token/get-id", e::getId);
        server.register("membership", "/main/login", e::loginPage);
        server.register("profile_api", "/v4/profile/get-player", e::getPlayer);
        server.register("profile_api", "/v4/profile/upload", e::upload);
        server.register("profile_api", "/v4/profile/upload-file", e::upload);
        server.register("profile_api", "/v4/profile/image/", e::image);
        server.register("profile_api", "/profile/get-user-origin", e::getUserOrigin);
        server.register("profile_web", "/v4/view/profile/information/", e::profilePage);
        server.register("provision", "/terms/", request -> Reply.page("Terms of service " + request.path.substring("/terms/".length()), "hive://close"));
        server.register("authv4", "/device/info", e::deviceInfo);
        server.register("authv4", "/device/send-code", e::deviceSendCode);
        server.register("authv4", "/device/verify-code", e::deviceVerifyCode);
        server.register("authv4", "/device/register", e::deviceRegister);
        server.register("authv4", "/device/rename", e::deviceRename);
        server.register("authv4", "/device/delete", e::deviceDelete);
        server.register("authv4", "/device/change-phone", e::deviceChangePhone);
        server.register("authv4", "/realname/verify-name", e::verifyName);
        server.register("authv4", "/realname/send-code", e::realNameSendCode);
        server.register("authv4", "/realname/confirm-code", e::confirmCode);
        server.register("authv4", "/realname/verify-phone", e::verifyPhone);
    }

    private static Reply refused(String message) {
        return Reply.result(REFUSED, message, null);
    }

    private static Reply invalidSession() {
        return Reply.result(INVALID_SESSION, "invalid player token", null);
    }

    /** The player of the request's token, when it is the player_id the body names (if it names one). */
    private Player player(Request request) {
        Player player = state.playerOfToken(request.authorization());
        if (player == null && !request.text("player_token").isEmpty()) {
            player = state.playerOfToken(request.text("player_token"));
        }
        boolean named = request.json.has("player_id") && !request.json.isNull("player_id");
        return player == null || (named && request.json.optLong("player_id") != player.id) ? null : player;
    }

    /** The country of a device: the one it reported, else where the server stands (the loopback's). */
    private String country(String did) {
        BackendState.Device device = state.devices.get(did);
        String country = device == null ? "" : device.info.optString("country");
        return country.isEmpty() ? Locale.getDefault().getCountry() : country;
    }

    /** Keeps the device fields a request reports. */
    private static void merge(JSONObject into, JSONObject from) throws Exception {
        for (Iterator<String> names = from == null ? null : from.keys(); names != null && names.hasNext(); ) {
            String name = names.next();
            if (!from.isNull(name) && !(from.get(name) instanceof JSONArray) && !(from.get(name) instanceof JSONObject)) {
                into.put(name, from.get(name));
            }
        }
    }

    private static long idAtEnd(Request request) {
        try {
            return Long.parseLong(request.path.substring(request.path.lastIndexOf('/') + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The reply to a sign-in of a player: its token in the Authorization header, or the block. */
    private Reply signedIn(Player player, JSONObject data) throws Exception {
        if (player.blacklist != null) {
            return Reply.result(BLACKLISTED, "blacklisted player", player.blacklist);
        }
        return Reply.ok(data.put("player_id", player.id)).header("Authorization", state.issueToken(player));
    }

    // ---- sign-in, links and players (authv4)

    /** Guest sign-in: the device's guest player, made on its first sign-in. */
    Reply signIn(Request request) throws Exception {
        String appid = request.text("appid"), did = request.text("did");
        if (did.isEmpty()) {
            return refused("no did");
        }
        merge(state.device(did).info, request.json);
        Player player = state.owner(appid, "guest", did);
        if (player == null) {
            state.link(player = state.newPlayer(appid), "guest", did);
        }
        return signedIn(player, new JSONObject());
    }

    /** Sign-in of the stored player with its token: answers its provider accounts. */
    Reply signInPlayer(Request request) throws Exception {
        Player player = player(request);
        if (player == null) {
            return invalidSession();
        }
        if (player.blacklist != null) {
            return Reply.result(BLACKLISTED, "blacklisted player", player.blacklist);
        }
        return Reply.ok(state.linksOf(player));
    }

    /** Sign-in with a provider account: its owner, or a new player for it; a HIVE account with its member's session key. */
    Reply signInIdp(Request request) throws Exception {
        String appid = request.text("appid"), idp = request.text("idp_id"), uid = request.text("idp_user_id");
        if (idp.isEmpty() || uid.isEmpty()) {
            return refused("no provider account");
        }
        BackendState.Member member = state.members.get(uid);
        if (idp.equals("hive") && (member == null || !member.sessionKey.equals(request.text("idp_token")))) {
            return Reply.result(INVALID_SESSION, "invalid HIVE session", null);
        }
        Player player = state.owner(appid, idp, uid);
        if (player == null) {
            state.link(player = state.newPlayer(appid), idp, uid);
        }
        JSONArray list = state.linksOf(player);
        return signedIn(player, new JSONObject().put("idp_id", idp).put("idp_user_id", uid)).put("list", list);
    }

    Reply idp(Request request) throws Exception {
        JSONArray data = new JSONArray();
        for (String idp : state.app(request.text("appid")).idps) {
            data.put(new JSONObject().put("idp_id", idp));
        }
        return Reply.ok(data);
    }

    /** Links a provider account to the player, unless another player owns it (1002 with that player). */
    Reply connect(Request request) throws Exception {
        Player player = player(request);
        String idp = request.text("idp_id"), uid = request.text("idp_user_id");
        if (player == null) {
            return invalidSession();
        }
        if (idp.isEmpty() || uid.isEmpty()) {
            return refused("no provider account");
        }
        JSONObject account = new JSONObject().put("idp_id", idp).put("idp_user_id", uid);
        Player owner = state.owner(player.appid, idp, uid);
        if (owner != null && owner != player) {
            return Reply.result(CONFLICT, "the account belongs to another player", account.put("player_id", owner.id));
        }
        String linked = state.uidOf(player, idp);
        if (linked != null && !linked.equals(uid)) {
            return refused("the player has another account of " + idp);
        }
        state.link(player, idp, uid);
        return Reply.ok(account.put("player_id", player.id));
    }

    Reply disconnect(Request request) throws Exception {
        Player player = player(request);
        if (player == null) {
            return invalidSession();
        }
        String key = BackendState.linkKey(player.appid, request.text("idp_id"), request.text("idp_user_id"));
        Long owner = state.links.get(key);
        if (owner == null || owner != player.id) {
            return refused("the account is not linked to the player");
        }
        state.links.remove(key);
        return Reply.ok(null);
    }

    /** After a conflict the current player keeps the account: player{player_id, idp_id, idp_user_id} names the account and its owner. */
    Reply selectIdp(Request request) throws Exception {
        Player player = player(request);
        if (player == null) {
            return invalidSession();
        }
        JSONObject conflict = request.json.optJSONObject("player");
        String idp = conflict == null ? "" : conflict.optString("idp_id"), uid = conflict == null ? "" : conflict.optString("idp_user_id");
        Player owner = state.owner(player.appid, idp, uid);
        if (owner == null || owner.id != conflict.optLong("player_id")) {
            return refused("no such conflict");
        }
        state.link(player, idp, uid);
        return Reply.ok(null);
    }

    Reply blacklist(Request request) throws Exception {
        Player player = player(request);
        if (player == null && request.authorization() != null) {
            return invalidSession();
        }
        return Reply.ok(player == null ? null : player.blacklist);
    }

    /** Which of the comma-joined accounts of a provider have players: [{idp_user_id, player_id}]. */
    Reply getIdpUid(Request request) throws Exception {
        Player player = player(request);
        if (player == null) {
            return invalidSession();
        }
        JSONArray data = new JSONArray();
        for (String uid : request.text("idp_user_id").split(",")) {
            Player owner = state.owner(player.appid, request.text("idp_id"), uid.trim());
            if (owner != null) {
                data.put(new JSONObject().put("idp_user_id", uid.trim()).put("player_id", owner.id));
            }
        }
        return Reply.ok(data);
    }

    Reply getPolicy(Request request) throws Exception {
        Player player = player(request);
        if (player == null) {
            return invalidSession();
        }
        String url = state.app(player.appid).policyUrls.get(request.text("policy_type"));
        String uid = state.uidOf(player, "hive");
        return Reply.ok(new JSONObject().put("is_policy", url != null).put("url", url == null ? "" : url)
                .put("idp_user_id", uid == null ? "" : uid).put("player_id", player.id));
    }

    Reply deletePlayer(Request request) throws Exception {
        Player player = player(request);
        if (player == null) {
            return invalidSession();
        }
        state.delete(player);
        return Reply.ok(null);
    }

    /** The custom provider account an auth key stands for. */
    Reply getUid(Request request) throws Exception {
        String[] account = state.authKeys.get(request.text("auth_key"));
        if (account == null || !account[0].equals(request.text("appid"))) {
            return refused("unknown auth key");
        }
        return Reply.ok(new JSONObject().put("idp_id", account[1]).put("idp_user_id", account[2]));
    }

    /** A new access token for the player; the one before stops working. */
    Reply getToken(Request request) throws Exception {
        Player player = player(request);
        if (player == null) {
            return invalidSession();
        }
        if (player.accessToken != null) {
            state.tokens.remove(player.accessToken);
        }
        player.accessToken = state.issueToken(player);
        return Reply.ok(new JSONObject().put("access_token", player.accessToken));
    }

    /** The sign-in page: one link per provider the app offers. */
    Reply idpPage(Request request) {
        List<String> links = new ArrayList<>();
        for (String idp : state.app(request.text("appid")).idps) {
            links.add("hive://signin?idp=" + idp);
        }
        return Reply.page("Sign in", links.toArray(new String[0]));
    }

    /** The conflict page: a link per player of data[], and cancel. */
    Reply selectIdpPage(Request request) throws Exception {
        JSONArray data = request.json.optJSONArray("data");
        List<String> links = new ArrayList<>();
        for (int i = 0; data != null && i < data.length(); i++) {
            links.add("hive://selectidp?action=success&playerid=" + data.getJSONObject(i).optLong("player_id"));
        }
        links.add("hive://selectidp?action=cancel");
        return Reply.page("Select the player (" + request.text("view_id") + ")", links.toArray(new String[0]));
    }

    // ---- provision

    Reply blockedCountry(Request request) throws Exception {
        return Reply.ok(new JSONObject().put("maintenance", state.app(request.text("appid")).blockedCountry));
    }

    /** The app's agreements, each shown unless the request's agreed list holds its type (terms: for this country). */
    Reply getAgreement(Request request) throws Exception {
        BackendState.App app = state.app(request.text("appid"));
        String country = country(request.text("did"));
        JSONArray agreed = request.json.optJSONArray("agreement"), list = new JSONArray();
        for (int i = 0; i < app.agreements.length(); i++) {
            JSONObject item = new JSONObject(app.agreements.getJSONObject(i).toString());
            boolean shown = true;
            for (int j = 0; agreed != null && j < agreed.length(); j++) {
                JSONObject done = agreed.optJSONObject(j);
                if (done != null && done.optString("type").equals(item.optString("type"))
                        && (!"terms".equals(item.optString("type")) || done.optString("country").equals(country))) {
                    shown = false;
                }
            }
            list.put(item.put("show", shown));
        }
        return Reply.ok(new JSONObject().put("hive_country", country).put("company", app.company)
                .put("company_index", app.companyIndex).put("agreement", list));
    }

    /** The device's did (a new one for a new device), its country, the maintenance notices, its time zone and the mirror map. */
    Reply integration(Request request) throws Exception {
        BackendState.Device device = state.device(request.text("did"));
        merge(device.info, request.json);
        if (request.json.optJSONObject("download") != null) {
            device.downloads++;
        }
        if (request.json.optJSONArray("agreement") != null) {
            device.agreement = request.json.optJSONArray("agreement");
        }
        String country = country(device.did);
        return Reply.ok(new JSONObject().put("did", device.did).put("hive_country", country)
                .put("maintenance", state.app(request.text("appid")).maintenance)
                .put("timezone", timeZone(request.json.optLong("timezone_offset"), country))
                .put("mirror", state.mirror.length() > 0 ? state.mirror : null));
    }

    private static JSONObject timeZone(long offsetSeconds, String country) throws Exception {
        TimeZone zone = TimeZone.getDefault();
        if (zone.getOffset(System.currentTimeMillis()) != offsetSeconds * 1000) {
            String[] ids = TimeZone.getAvailableIDs((int) (offsetSeconds * 1000));
            zone = TimeZone.getTimeZone(ids.length > 0 ? ids[0] : "GMT");
        }
        boolean dst = zone.inDaylightTime(new Date());
        return new JSONObject().put("zone_id", zone.getID()).put("zone_name", zone.getDisplayName(dst, TimeZone.LONG, Locale.US))
                .put("country_code", country).put("country_name", new Locale("", country).getDisplayCountry(Locale.US))
                .put("abbreviation", zone.getDisplayName(dst, TimeZone.SHORT, Locale.US))
                .put("gmt_offset", String.valueOf(offsetSeconds)).put("dst", dst ? "1" : "0");
    }

    /** Counts a download of a known device (before its first integration the SDK has no did to send). */
    Reply addDownload(Request request) throws Exception {
        if (!request.text("did").isEmpty()) {
            BackendState.Device device = state.device(request.text("did"));
            merge(device.info, request.json);
            device.downloads++;
        }
        return Reply.ok(null);
    }

    Reply addSetInfo(Request request) throws Exception {
        if (request.text("did").isEmpty()) {
            return refused("no did");
        }
        BackendState.Device device = state.device(request.text("did"));
        merge(device.info, request.json.optJSONObject("device"));
        if (request.json.optJSONObject("download") != null) {
            merge(device.info, request.json.optJSONObject("download"));
            device.downloads++;
        }
        if (request.json.optJSONArray("agreement") != null) {
            device.agreement = request.json.optJSONArray("agreement");
        }
        return Reply.ok(null);
    }

    /** The app's maintenance notices for the request's server_id (notices without one are for every server). */
    Reply getMaintenance(Request request) throws Exception {
        JSONArray all = state.app(request.text("appid")).maintenance, list = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (!item.has("server_id") || item.optString("server_id").equals(request.text("server_id"))) {
                list.put(item);
            }
        }
        return Reply.ok(new JSONObject().put("maintenance", list));
    }

    Reply verifyRemoteLogging(Request request) throws Exception {
        Integer minutes = state.app(request.text("appid")).remoteLogTokens.get(request.text("token"));
        return Reply.ok(new JSONObject().put("verify", minutes != null).put("remain_minutes", minutes == null ? 0 : minutes));
    }

    // ---- membership

    /** The membership session of the player's HIVE account. */
    Reply getSession(Request request) throws Exception {
        Player player = player(request);
        if (player == null) {
            return invalidSession();
        }
        String uid = state.uidOf(player, "hive");
        BackendState.Member member = uid == null ? null : state.members.get(uid);
        if (member == null) {
            return refused("the player has no HIVE account");
        }
        return Reply.ok(new JSONObject().put("session_key", member.sessionKey).put("member", member.memberSession));
    }

    Reply getId(Request request) throws Exception {
        Player player = player(request);
        return player == null ? invalidSession() : Reply.ok(player.identity);
    }

    /** The HIVE login page: the member of the posted member session, or a new member, signs in with the link. */
    Reply loginPage(Request request) throws Exception {
        BackendState.Member member = state.memberOfSession(request.text("member"));
        if (member == null) {
            member = state.newMember();
            member.name = "member" + member.uid;
        }
        return Reply.page("HIVE login", "hive://login?sessionkey=" + member.sessionKey + "&uid=" + member.uid
                + "&did=" + request.text("did") + "&member=" + member.memberSession + "&profile_name=" + member.name + "&profile_img=");
    }

    // ---- profiles

    Reply getPlayer(Request request) throws Exception {
        JSONArray ids = request.json.optJSONArray("player_id"), data = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            Player player = state.players.get(ids.optLong(i));
            if (player != null && player.appid.equals(request.text("appid"))) {
                data.put(new JSONObject().put("player_id", player.id).put("profile_name", player.name).put("profile_img", player.imageUrl));
            }
        }
        return Reply.ok(data);
    }

    /** upload (profile_img, a URL) and upload-file (image_data, the image in Base64, served back by image). */
    Reply upload(Request request) throws Exception {
        Player player = player(request);
        if (player == null) {
            return invalidSession();
        }
        if (!request.text("image_data").isEmpty()) {
            player.image = Base64.getMimeDecoder().decode(request.text("image_data"));
            player.imageUrl = request.baseUrl + "/v4/profile/image/" + player.id;
        } else if (request.json.has("profile_img")) {
            player.imageUrl = request.text("profile_img");
        }
        if (request.json.has("profile_name")) {
            player.name = request.text("profile_name");
        }
        return Reply.ok(new JSONObject().put("profile_img", player.imageUrl));
    }

    Reply image(Request request) {
        Player player = state.players.get(idAtEnd(request));
        return player == null || player.image == null ? refused("no image").status(404) : Reply.bytes("image/png", player.image);
    }

    /** A player's profile by its id, with the provider it signed in with first. */
    Reply getUserOrigin(Request request) throws Exception {
        Player player = state.players.get(request.json.optLong("user_id", -1));
        if (player == null) {
            return refused("unknown user");
        }
        JSONArray links = state.linksOf(player);
        return Reply.ok(new JSONObject().put("user_id", String.valueOf(player.id)).put("profile_name", player.name)
                .put("profile_img", player.imageUrl).put("idp_id", links.length() == 0 ? "" : links.getJSONObject(0).getString("idp_id")));
    }

    Reply profilePage(Request request) {
        Player player = state.players.get(idAtEnd(request));
        return Reply.page(player == null ? "No such player" : "Player " + player.id + " " + player.name, "hive://close");
    }

    // ---- device management: a phone per player, and the devices registered with a code sent to it

    /** A phone as the codes go to it: "phone_code phone_no". */
    private static String phone(Request request) {
        return (request.text("phone_code") + " " + request.text("phone_no")).trim();
    }

    Reply deviceInfo(Request request) throws Exception {
        Player player = player(request);
        if (player == null) {
            return invalidSession();
        }
        String did = request.text("did"), phone = player.phone == null ? "" : player.phone;
        JSONArray devices = new JSONArray();
        boolean registered = false;
        for (JSONObject device : player.devices) {
            boolean current = device.getString("did").equals(did);
            registered |= current;
            devices.put(new JSONObject(device.toString()).put("is_current", current));
        }
        String hidden = phone.length() <= 4 ? phone : phone.substring(0, phone.length() - 4).replaceAll("[0-9]", "*") + phone.substring(phone.length() - 4);
        return Reply.ok(new JSONObject().put("phone_no", hidden).put("is_registered", registered)
                .put("max_count", state.app(player.appid).maxDevices).put("seq", player.seq == null ? "" : player.seq).put("devices", devices));
    }

    /** A code to the given phone, or to the registered one when none is given. */
    Reply deviceSendCode(Request request) throws Exception {
        Player player = player(request);
        if (player == null) {
            return invalidSession();
        }
        String phone = request.text("phone_no").isEmpty() ? player.phone : phone(request);
        if (phone == null) {
            return refused("no phone");
        }
        state.sendCode(phone);
        player.codePhone = phone;
        return Reply.ok(null);
    }

    Reply deviceVerifyCode(Request request) throws Exception {
        Player player = player(request);
        if (player == null) {
            return invalidSession();
        }
        if (player.codePhone == null || !request.text("code").equals(state.sentCodes.get(player.codePhone))) {
            return refused("wrong code");
        }
        player.verifiedPhone = player.codePhone;
        return Reply.ok(null);
    }

    /** Registers this device once the player's phone (or, for the first device, a new phone) checked. */
    Reply deviceRegister(Request request) throws Exception {
        Player player = player(request);
        if (player == null) {
            return invalidSession();
        }
        String did = request.text("did");
        if (player.verifiedPhone == null || (player.phone != null && !player.phone.equals(player.verifiedPhone))) {
            return refused("the phone is not verified");
        }
        player.devices.removeIf(device -> device.optString("did").equals(did));
        if (player.devices.size() >= state.app(player.appid).maxDevices) {
            return refused("too many devices");
        }
        if (player.phone == null) {
            player.phone = player.verifiedPhone;
            player.seq = state.nextSeq();
        }
        player.verifiedPhone = null;
        player.devices.add(new JSONObject().put("device_id", state.randomText(8)).put("device_name", request.text("device_name"))
                .put("device_model", request.text("device_model")).put("did", did)
                .put("reg_date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())));
        return Reply.ok(null);
    }

    private JSONObject device(Player player, Request request) {
        for (JSONObject device : player.devices) {
            if (device.optString("device_id").equals(request.text("device_id"))) {
                return device;
            }
        }
        return null;
    }

    Reply deviceRename(Request request) throws Exception {
        Player player = player(request);
        JSONObject device = player == null ? null : device(player, request);
        if (device == null) {
            return player == null ? invalidSession() : refused("no such device");
        }
        device.put("device_name", request.text("device_name"));
        return Reply.ok(null);
    }

    Reply deviceDelete(Request request) throws Exception {
        Player player = player(request);
        JSONObject device = player == null ? null : device(player, request);
        if (device == null) {
            return player == null ? invalidSession() : refused("no such device");
        }
        player.devices.remove(device);
        return Reply.ok(null);
    }

    /** The new phone a code went to replaces the registered one, once the registered one checked. */
    Reply deviceChangePhone(Request request) throws Exception {
        Player player = player(request);
        if (player == null) {
            return invalidSession();
        }
        if (player.phone == null || !player.phone.equals(player.verifiedPhone) || player.phone.equals(player.codePhone)
                || !request.text("code").equals(state.sentCodes.get(player.codePhone))) {
            return refused("wrong code");
        }
        player.phone = player.codePhone;
        player.verifiedPhone = null;
        return Reply.ok(null);
    }

    // ---- real-name verification: the name and ID number of the player, then, when the ID's
    // birth date does not settle it, a phone that a code checks. The identity is kept for get-id.

    Reply verifyName(Request request) throws Exception {
        Player player = player(request);
        if (player == null) {
            return invalidSession();
        }
        String name = request.text("name").trim(), idNo = request.text("id_no").trim().toUpperCase(Locale.US);
        if (name.isEmpty() || !idNo.matches("[0-9]{17}[0-9X]|[0-9]{15}")) {
            return refused("invalid name or ID number");
        }
        String birth = null;
        if (idNo.length() == 18) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
            format.setLenient(false);
            try {
                Date date = format.parse(idNo.substring(6, 14));
                birth = date.before(new Date()) ? new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date) : null;
            } catch (ParseException e) {
                birth = null;
            }
        }
        JSONObject identity = new JSONObject().put("phone_number", JSONObject.NULL).put("phone_code", JSONObject.NULL)
                .put("date_of_birth", birth == null ? JSONObject.NULL : birth)
                .put("hashed_di", Crypto.createHash(Crypto.CryptoHashType.SHA256, idNo.getBytes(StandardCharsets.UTF_8)));
        if (birth != null) {
            player.identity = identity;
        }
        String token = state.randomText(16);
        nameChecks.put(token, identity.put("player", player.id));
        return Reply.ok(new JSONObject().put("name_token", token).put("is_valid_birth", birth != null));
    }

    Reply realNameSendCode(Request request) throws Exception {
        if (request.text("phone_no").isEmpty()) {
            return refused("no phone");
        }
        state.sendCode(request.text("phone_no"));
        return Reply.ok(null);
    }

    Reply confirmCode(Request request) throws Exception {
        JSONObject check = nameChecks.get(request.text("name_token"));
        String phone = request.text("phone_no");
        if (check == null || phone.isEmpty() || !request.text("code").equals(state.sentCodes.get(phone))) {
            return refused("wrong code");
        }
        check.put("confirmed_phone", phone);
        return Reply.ok(null);
    }

    /** Completes the identity of the name check with its confirmed phone. */
    Reply verifyPhone(Request request) throws Exception {
        JSONObject check = nameChecks.get(request.text("name_token"));
        Player player = check == null ? null : state.players.get(check.getLong("player"));
        if (player == null || !request.text("phone_no").equals(check.optString("confirmed_phone", null))) {
            return refused("the phone is not confirmed");
        }
        nameChecks.remove(request.text("name_token"));
        player.identity = new JSONObject().put("phone_number", check.getString("confirmed_phone")).put("phone_code", JSONObject.NULL)
                .put("date_of_birth", check.get("date_of_birth")).put("hashed_di", check.getString("hashed_di"));
        return Reply.ok(null);
    }
}
