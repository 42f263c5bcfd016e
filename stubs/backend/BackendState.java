// Stand-in for the SDK's backend servers: the in-memory state that BackendServer's endpoints share
// (devices by did, players by id and token, provider links, per-app settings). The endpoints run
// holding this object's lock; tests and the example change the settings the same way
// (synchronized (state) { ... } or the synchronized methods below), playing the platform's console.
package backend;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendState {
    /** An app's settings on the platform, by appid. The defaults: no notices, blocks, agreements or policies. */
    public static class App {
        /** The sign-in providers (idp_id) the app offers. */
        public final List<String> idps = new ArrayList<>(Arrays.asList(
                "guest", "hive", "facebook", "google", "qq", "weibo", "vk", "wechat", "apple", "signin_apple", "line", "twitter"));
        /** The agreements the app asks for: {type, view_mode, url, version, group_code, review_url, scheme}. */
        public final JSONArray agreements = new JSONArray();
        /** Maintenance notices {title, message, button, action, url, remaining_time, start_date, end_date, button_list, server_id?}. */
        public final JSONArray maintenance = new JSONArray();
        /** The notices of a blocked country (same form as maintenance). */
        public final JSONArray blockedCountry = new JSONArray();
        /** Policy pages by policy_type (e.g. "GDPR"). */
        public final Map<String, String> policyUrls = new HashMap<>();
        /** Remote-logging tokens handed out by the operator, with the minutes they stay valid. */
        public final Map<String, Integer> remoteLogTokens = new HashMap<>();
        public String company = "C2S";
        public int companyIndex = 1;
        public int maxDevices = 5;
    }

    public static class Device {
        public final String did;
        /** The device fields it last reported (app_version, device_model, country...). */
        public final JSONObject info = new JSONObject();
        public int downloads;
        public JSONArray agreement;

        Device(String did) {
            this.did = did;
        }
    }

    public static class Player {
        public final long id;
        public final String appid;
        public String name = "", imageUrl = "";
        public byte[] image;
        public String accessToken;
        /** Block info {block_category_title, block_msg, ...} while the player is blacklisted, else null. */
        public JSONObject blacklist;
        /** The verified identity {phone_number, phone_code, date_of_birth, hashed_di}, null until verified. */
        public JSONObject identity;
        /** Device management: the registered phone, the phones a code went to and checked, the devices. */
        public String phone, codePhone, verifiedPhone, seq;
        public final List<JSONObject> devices = new ArrayList<>();

        Player(long id, String appid) {
            this.id = id;
            this.appid = appid;
        }
    }

    /** A membership (HIVE) account. */
    public static class Member {
        public final String uid;
        public String sessionKey, memberSession, name = "";

        Member(String uid) {
            this.uid = uid;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private long lastDid, lastPlayerId, lastMemberUid, lastSeq;
    public final Map<String, App> apps = new HashMap<>();
    public final Map<String, Device> devices = new HashMap<>();
    public final Map<Long, Player> players = new HashMap<>();
    /** Player tokens and access tokens, to the player id. */
    public final Map<String, Long> tokens = new HashMap<>();
    /** appid, idp_id and idp_user_id (see linkKey) to the player id. */
    public final Map<String, Long> links = new LinkedHashMap<>();
    public final Map<String, Member> members = new HashMap<>();
    /** Auth keys the game's server registered: key to {appid, idp_id, idp_user_id}. */
    public final Map<String, String[]> authKeys = new HashMap<>();
    /** The mirror map the setup reply carries (provision integration "mirror"): an outside host and path to the one that stands in for it. */
    public JSONObject mirror = new JSONObject();
    /** The last code sent to each phone (phone code + number), as the phone's owner reads it. */
    public final Map<String, String> sentCodes = new HashMap<>();
    /** In-app purchase (IAPEndpoints): the apps' markets and products, Lebi coins, verified receipts. */
    public final IAPEndpoints.Store iap = new IAPEndpoints.Store();

    // Promotion (PromotionEndpoints): each app's campaigns, popups and coupons, and what devices did with them.
    public final Map<String, PromotionEndpoints.Promotion> promotions = new HashMap<>();

    public synchronized PromotionEndpoints.Promotion promotion(String appid) {
        PromotionEndpoints.Promotion promotion = promotions.get(appid);
        if (promotion == null) {
            promotions.put(appid, promotion = new PromotionEndpoints.Promotion());
        }
        return promotion;
    }

    // Foundation: the analytics server (FoundationEndpoints).
    /** The logs the analytics server took in (/v1/recv), oldest first, each with its request's header fields. */
    public final List<JSONObject> analyticsLogs = new ArrayList<>();

    public synchronized App app(String appid) {
        App app = apps.get(appid);
        if (app == null) {
            apps.put(appid, app = new App());
        }
        return app;
    }

    /** The device of a did; an unknown did is registered, an empty one gets a new did. */
    public synchronized Device device(String did) {
        if (did == null || did.isEmpty()) {
            did = String.valueOf(++lastDid);
        }
        Device device = devices.get(did);
        if (device == null) {
            devices.put(did, device = new Device(did));
        }
        return device;
    }

    public synchronized Player newPlayer(String appid) {
        Player player = new Player(++lastPlayerId, appid);
        players.put(player.id, player);
        return player;
    }

    /** Hands out a new player token. */
    public synchronized String issueToken(Player player) {
        String token = randomText(16);
        tokens.put(token, player.id);
        return token;
    }

    /** The player of a token, or null. */
    public synchronized Player playerOfToken(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : players.get(id);
    }

    public static String linkKey(String appid, String idpId, String idpUserId) {
        return appid + "\n" + idpId + "\n" + idpUserId;
    }

    /** The player that owns a provider account in an app, or null. */
    public synchronized Player owner(String appid, String idpId, String idpUserId) {
        Long id = links.get(linkKey(appid, idpId, idpUserId));
        return id == null ? null : players.get(id);
    }

    public synchronized void link(Player player, String idpId, String idpUserId) {
        links.put(linkKey(player.appid, idpId, idpUserId), player.id);
    }

    /** The provider accounts of a player: [{player_id, idp_id, idp_user_id}]. */
    public synchronized JSONArray linksOf(Player player) throws Exception {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Long> link : links.entrySet()) {
            String[] parts = link.getKey().split("\n", 3);
            if (link.getValue() == player.id && parts[0].equals(player.appid)) {
                list.put(new JSONObject().put("player_id", player.id).put("idp_id", parts[1]).put("idp_user_id", parts[2]));
            }
        }
        return list;
    }

    /** The player's account of a provider, or null. */
    public synchronized String uidOf(Player player, String idpId) throws Exception {
        JSONArray list = linksOf(player);
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("idp_id").equals(idpId)) {
                return list.getJSONObject(i).getString("idp_user_id");
            }
        }
        return null;
    }

    /** Deletes a player with its tokens and links. */
    public synchronized void delete(Player player) {
        players.remove(player.id);
        tokens.values().removeIf(id -> id == player.id);
        links.values().removeIf(id -> id == player.id);
    }

    public synchronized Member newMember() {
        Member member = new Member(String.valueOf(++lastMemberUid));
        member.sessionKey = randomText(16);
        member.memberSession = randomText(16);
        members.put(member.uid, member);
        return member;
    }

    /** A purchase of a member that was refunded: the member repays it (repaid) before playing on. */
    public static class Refund {
        public final int marketId;
        public final String marketPid, title, displayPrice, refundTime;
        public boolean repaid;

        public Refund(int marketId, String marketPid, String title, String displayPrice, String refundTime, boolean repaid) {
            this.marketId = marketId;
            this.marketPid = marketPid;
            this.title = title;
            this.displayPrice = displayPrice;
            this.refundTime = refundTime;
            this.repaid = repaid;
        }
    }

    /** Each member's (uid) refunded purchases, oldest first. */
    public final Map<String, List<Refund>> refunds = new HashMap<>();

    /**
     * The link the HIVE login page signs a member in with: error_code 2300 while the member has
     * refunded purchases not yet repaid, else 0.
     */
    public synchronized String hiveLoginLink(Member member) {
        boolean owes = false;
        for (Refund refund : refunds.getOrDefault(member.uid, new ArrayList<>())) {
            owes |= !refund.repaid;
        }
        return "c2shub://login?error_code=" + (owes ? 2300 : 0) + "&uid=" + member.uid
                + "&sessionkey=" + member.sessionKey + "&peppermint=" + member.memberSession;
    }

    public synchronized Member memberOfSession(String memberSession) {
        for (Member member : members.values()) {
            if (member.memberSession.equals(memberSession)) {
                return member;
            }
        }
        return null;
    }

    /** What the game's server does for a custom provider account: registers a key that signs it in. */
    public synchronized String issueAuthKey(String appid, String idpId, String idpUserId) {
        String key = randomText(16);
        authKeys.put(key, new String[] { appid, idpId, idpUserId });
        return key;
    }

    /** Sends a six-digit code to a phone and returns it. */
    public synchronized String sendCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        sentCodes.put(phone, code);
        return code;
    }

    public synchronized String nextSeq() {
        return String.valueOf(++lastSeq);
    }

    public synchronized String randomText(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }

    // ---- Auth v1 (AuthEndpoints): the login center's vids, and what the gateway and the adult check keep.
    /** A login-center account: a device's guest (uid null) or a HIVE member's (uid), with its current session key. */
    public static class Vid {
        public final String vid, appid;
        /** The member's uid (null for a guest), the session key (null when signed out), the device of its last login. */
        public String uid, sessionKey, did;
        /** {title, message, html_message, button, action, customerButton, customerLink} while blacklisted, else null. */
        public JSONObject block;

        Vid(String vid, String appid) {
            this.vid = vid;
            this.appid = appid;
        }
    }

    private long lastVid;
    public final Map<String, Vid> vids = new LinkedHashMap<>();
    /** The sessions each did reported (session_log), and the install referrers the gateway took. */
    public final Map<String, JSONArray> sessionLogs = new HashMap<>();
    public final List<String> referrers = new ArrayList<>();
    /** Users whose adult check is done: "v1:" + vid or "v4:" + player id. */
    public final Set<String> adults = new HashSet<>();
    /** The session limits the gateway hands out (download and session_log config). */
    public int sessionMaxNum = 10, sessionMaxTime = 3600;

    public synchronized Vid newVid(String appid, String uid) {
        Vid vid = new Vid(String.valueOf(100000 + ++lastVid), appid);
        vid.uid = uid;
        vids.put(vid.vid, vid);
        return vid;
    }

    /** The vid of a member (uid) in an app, or null. */
    public synchronized Vid vidOfMember(String appid, String uid) {
        for (Vid vid : vids.values()) {
            if (vid.appid.equals(appid) && uid.equals(vid.uid)) {
                return vid;
            }
        }
        return null;
    }

    // ---- Social, Push and Analytics (SocialEndpoints): the push server

    /** Push registrations by registration id (reg_id): the last body sent for it (appid, did, vid, notice, night, type...). */
    public final Map<String, JSONObject> pushTokens = new LinkedHashMap<>();
    /** The FCM sender ids an app's operator set, by appid; an app without gets one derived from its appid. */
    public final Map<String, List<String>> pushSenderIds = new HashMap<>();
    /** The pushes sent, by push id (the "open" value of their data): {appid, vid, token, title, msg}. */
    public final Map<String, JSONObject> sentPushes = new LinkedHashMap<>();
    /** The opened pushes reported, as sent. */
    public final List<JSONObject> pushOpens = new ArrayList<>();

    /** The push tokens a push to an account reaches: those registered for it with notices agreed (and night pushes, at night). */
    public synchronized List<String> pushTargets(String appid, String vid, boolean atNight) {
        List<String> targets = new ArrayList<>();
        for (Map.Entry<String, JSONObject> token : pushTokens.entrySet()) {
            JSONObject body = token.getValue();
            if (body.optString("appid").equals(appid) && body.optString("vid").equals(vid)
                    && body.optInt("notice") == 1 && (!atNight || body.optInt("night") == 1)) {
                targets.add(token.getKey());
            }
        }
        return targets;
    }

    /**
     * The operator's push to an account: one message for each token it reaches (pushTargets), by
     * token; its data are noticeID, title, msg and open (the push id an open is reported with).
     */
    public synchronized Map<String, Map<String, String>> sendPush(String appid, String vid, String title, String msg, boolean atNight) throws Exception {
        Map<String, Map<String, String>> messages = new LinkedHashMap<>();
        for (String token : pushTargets(appid, vid, atNight)) {
            String pushId = String.valueOf(sentPushes.size() + 1);
            sentPushes.put(pushId, new JSONObject().put("appid", appid).put("vid", vid).put("token", token).put("title", title).put("msg", msg));
            Map<String, String> data = new HashMap<>();
            data.put("noticeID", pushId);
            data.put("title", title);
            data.put("msg", msg);
            data.put("open", pushId);
            messages.put(token, data);
        }
        return messages;
    }

    // ---- Hive social (SocialEndpoints): what members show, their friends and their messages

    /** What each member (uid) shows beside its name: {comment, picture, country}. */
    public final Map<String, JSONObject> socialProfiles = new HashMap<>();
    /** Each member's friends (uid), with the way they became friends: "hive", "facebook", "game" or "contact". */
    public final Map<String, Map<String, String>> friends = new HashMap<>();
    /** The messages and invitations sent: {from, to, text, picture, thumbnail, push, invite}. */
    public final List<JSONObject> socialMessages = new ArrayList<>();

    /** Two members become friends (both ways) the given way. */
    public synchronized void befriend(String uid, String friendUid, String route) {
        for (String[] pair : new String[][] { { uid, friendUid }, { friendUid, uid } }) {
            Map<String, String> list = friends.get(pair[0]);
            if (list == null) {
                friends.put(pair[0], list = new LinkedHashMap<>());
            }
            list.put(pair[1], route);
        }
    }
}
