// Stand-in for the SDK's backend servers: the Social and Push endpoints on BackendServer, answered
// from BackendState: the Hive social API (keys sc_api_cn, sc_fri_api_cn: profiles, friends,
// messages and invitations, the message count) and the push server (key push_new: token
// registrations, the stored agreement, opened pushes, the FCM sender ids). The analytics receiver
// is FoundationEndpoints'; the login center's vid and uid lookups are AuthEndpoints'.
//
// The social API knows the member a request is for from its cookies (the HIVE session as
// "peppermint", else the member of the v1 account vid), and answers {error_code, error_msg, ...}:
// 0 success, 1300 no member signed in, 1401 a message to a uid of no member. A friend plays the app
// when the member has a vid in it.
//
// The Hive web pages the social dialog shows (sc_web_cn, sc_fri_web_cn /message, customer_center)
// offer the dialog's close link (c2shub://close); the login page (sc_web_cn /auth) also a login
// link for each member, with error_code 2300 while it has refunds not yet repaid.
//
// The push server answers plain JSON with its HTTP status (200 accepted; else {code, message}).
package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;

public class SocialEndpoints {
    static final int AUTHORIZATION_FAILED = 1300, NO_SUCH_MEMBER = 1401;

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
        server.register("sc_api_cn", "/user/me", e::userMe);
        server.register("sc_api_cn", "/users", e::users);
        server.register("sc_api_cn", "/user/modify_info", e::modifyInfo);
        server.register("sc_fri_api_cn", "/friends", request -> e.friendList(request, null));
        server.register("sc_fri_api_cn", "/friends/game", request -> e.friendList(request, true));
        server.register("sc_fri_api_cn", "/friends/other", request -> e.friendList(request, false));
        server.register("sc_fri_api_cn", "/message/get_invitations", e::invitations);
        server.register("sc_fri_api_cn", "/message/write", e::messageWrite);
        server.register("sc_fri_api_cn", "/message/noticount", e::notiCount);
        server.register("customer_center", "", request -> Reply.page("Customer center", "c2shub://close"));
        server.register("sc_web_cn", "/", request -> Reply.page("Hive " + request.path, "c2shub://close"));
        server.register("sc_web_cn", "/auth", e::loginPage);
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

    /** The HIVE login page: each member signs in with its link (BackendState.hiveLoginLink). */
    Reply loginPage(Request request) {
        List<String> links = new ArrayList<>();
        for (BackendState.Member member : state.members.values()) {
            links.add(state.hiveLoginLink(member));
        }
        links.add("c2shub://close");
        return Reply.page("HIVE login", links.toArray(new String[0]));
    }

    // ---- Hive social (sc_api_cn, sc_fri_api_cn)

    /** A reply of the social API: {error_code, error_msg} and the fields of body. */
    private static Reply social(int errorCode, String message, JSONObject body) throws Exception {
        return json(200, (body == null ? new JSONObject() : body).put("error_code", errorCode).put("error_msg", message));
    }

    private static Reply unauthorized() throws Exception {
        return social(AUTHORIZATION_FAILED, "no HIVE member is signed in", null);
    }

    /**
     * The member a social request is sent for: the one whose session its cookies carry as
     * "peppermint", else the member of the v1 account (vid) in its cookies; null for a guest.
     */
    private BackendState.Member me(Request request) {
        JSONObject cookies = request.json.optJSONObject("cookies");
        if (cookies == null) {
            return null;
        }
        BackendState.Member member = cookies.optString("peppermint").isEmpty() ? null : state.memberOfSession(cookies.optString("peppermint"));
        BackendState.Vid vid = member == null && "v1".equals(cookies.optString("vid_type")) ? state.vids.get(cookies.optString("vid")) : null;
        return vid == null || vid.uid == null ? member : state.members.get(vid.uid);
    }

    private static String appid(Request request) {
        JSONObject cookies = request.json.optJSONObject("cookies");
        return cookies == null ? "" : cookies.optString("appid");
    }

    /** A member's profile as the social API gives it. */
    private JSONObject profile(BackendState.Member member) throws Exception {
        JSONObject shown = state.socialProfiles.get(member.uid);
        String name = member.name.isEmpty() ? "member" + member.uid : member.name;
        return new JSONObject().put("uid", member.uid).put("id", name).put("name", name)
                .put("email", name + "@hive.invalid").put("picture", shown == null ? "" : shown.optString("picture"))
                .put("country", shown == null ? "" : shown.optString("country")).put("comment", shown == null ? "" : shown.optString("comment"))
                .put("is_test_account", 0).put("cached", false);
    }

    Reply userMe(Request request) throws Exception {
        BackendState.Member me = me(request);
        return me == null ? unauthorized() : social(0, "", profile(me));
    }

    /** The profiles of the members of uid_list, in its order; uids of no member are left out. */
    Reply users(Request request) throws Exception {
        if (me(request) == null) {
            return unauthorized();
        }
        JSONArray uids = request.json.optJSONArray("uid_list"), list = new JSONArray();
        for (int i = 0; uids != null && i < uids.length(); i++) {
            BackendState.Member member = state.members.get(uids.optString(i));
            if (member != null) {
                list.put(profile(member));
            }
        }
        return social(0, "", new JSONObject().put("user_list", list));
    }

    Reply modifyInfo(Request request) throws Exception {
        BackendState.Member me = me(request);
        if (me == null) {
            return unauthorized();
        }
        JSONObject shown = state.socialProfiles.get(me.uid);
        if (shown == null) {
            state.socialProfiles.put(me.uid, shown = new JSONObject());
        }
        shown.put("comment", request.text("comment"));
        return social(0, "", null);
    }

    /** A friend's entry: its profile, how the two became friends and whether it plays the app. */
    private JSONObject friend(BackendState.Member member, String route, boolean inGame) throws Exception {
        return profile(member).put("gameFriend", inGame).put("is_hive", "hive".equals(route)).put("is_facebook", "facebook".equals(route))
                .put("is_game", "game".equals(route)).put("is_contact", "contact".equals(route)).put("assnet", route);
    }

    /** The member's friends: all of them (null), those who play the app (true) or those who do not (false). */
    private Reply friendList(Request request, Boolean playing) throws Exception {
        BackendState.Member me = me(request);
        if (me == null) {
            return unauthorized();
        }
        JSONArray list = new JSONArray();
        Map<String, String> friends = state.friends.get(me.uid);
        for (Map.Entry<String, String> friend : friends == null ? Collections.<Map.Entry<String, String>>emptySet() : friends.entrySet()) {
            boolean inGame = state.vidOfMember(appid(request), friend.getKey()) != null;
            if (playing == null || playing == inGame) {
                list.put(friend(state.members.get(friend.getKey()), friend.getValue(), inGame));
            }
        }
        return social(0, "", new JSONObject().put("friend_list", list));
    }

    /** The members the member has invited to the app. */
    Reply invitations(Request request) throws Exception {
        BackendState.Member me = me(request);
        if (me == null) {
            return unauthorized();
        }
        JSONArray list = new JSONArray();
        List<String> listed = new ArrayList<>();
        for (JSONObject message : state.socialMessages) {
            String to = message.getString("to");
            if (message.getBoolean("invite") && message.getString("from").equals(me.uid) && !listed.contains(to)) {
                listed.add(to);
                Map<String, String> friends = state.friends.get(me.uid);
                String route = friends == null || !friends.containsKey(to) ? "" : friends.get(to);
                list.put(friend(state.members.get(to), route, state.vidOfMember(appid(request), to) != null));
            }
        }
        return social(0, "", new JSONObject().put("friend_list", list));
    }

    /** A message (or invitation) to each member of the comma list uid; refused when one is no member. */
    Reply messageWrite(Request request) throws Exception {
        BackendState.Member me = me(request);
        if (me == null) {
            return unauthorized();
        }
        String[] uids = request.text("uid").split(",");
        for (String uid : uids) {
            if (!state.members.containsKey(uid.trim())) {
                return social(NO_SUCH_MEMBER, "no member " + uid, null);
            }
        }
        for (String uid : uids) {
            state.socialMessages.add(new JSONObject().put("from", me.uid).put("to", uid.trim()).put("text", request.text("text"))
                    .put("picture", request.text("picture")).put("thumbnail", request.text("thumbnail"))
                    .put("push", request.json.optBoolean("push")).put("invite", request.json.optBoolean("invite")));
        }
        return social(0, "", null);
    }

    /** The count of messages (not invitations) the member has received. */
    Reply notiCount(Request request) throws Exception {
        BackendState.Member me = me(request);
        if (me == null) {
            return unauthorized();
        }
        int count = 0;
        for (JSONObject message : state.socialMessages) {
            if (message.getString("to").equals(me.uid) && !message.getBoolean("invite")) {
                count++;
            }
        }
        return social(0, "", new JSONObject().put("data", new JSONObject().put("messages_count", count)));
    }
}
