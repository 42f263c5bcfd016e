// Stand-in for the SDK's backend servers: the promotion endpoints (key new_pmtn, the paths of
// impl.promotion.PromotionNetwork, and key ue_coupon, the coupon server of UserEngagementNetwork) on
// BackendServer, answered from each app's Promotion settings in BackendState: the campaigns a
// /api/init of a type lists (with their badges and the page each view opens), banner info, the
// review and exit popups, the UA invitation, video logs, the CPI download info and coupons.
//
// Promotion replies are flat, as PromotionNetwork reads them: {result_code, result_message, ...},
// 200 on success, 400 for a request that lacks what it needs. The coupon server answers
// {code, msg} with the codes of UserEngagementCoupon.CouponConsumeResult.
package backend;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;

public class PromotionEndpoints {
    static final int OK = 200, REFUSED = 400;

    /** One app's promotion settings, as the platform's console holds them, and what devices did. */
    public static class Promotion {
        /** Campaigns {pid, type_webview, content_key, style, appearance?, badge?, links?}; a view's page lists its links. */
        public final JSONArray campaigns = new JSONArray();
        /** Banners {pid, type_camp, type_banner, image, link, type_link}. */
        public final JSONArray banners = new JSONArray();
        /** The review popup {url, label{title,msg,ok,no,next}}, or null when the app asks for none. */
        public JSONObject review;
        /** The exit popup {url, label{msg,more,close,cancel}}. */
        public JSONObject moregames;
        public String inviteMessage = "Play with me!";
        /** Coupons by code. */
        public final Map<String, Coupon> coupons = new HashMap<>();
        /** Review answers (ok, no, later) by did; ok and no end the asking. */
        public final Map<String, String> reviewAnswers = new HashMap<>();
        /** CPI download info as each did sent it. */
        public final Map<String, JSONObject> downloads = new HashMap<>();
        /** Every promotion request: {path, body}. */
        public final List<JSONObject> requests = new ArrayList<>();
        private int lastPid;

        Promotion() {
            try {
                long now = System.currentTimeMillis() / 1000;
                addCampaign("news", "fullscreen").put("badge", new JSONObject().put("type_badge", "new").put("startdate", now).put("expire_second", 1));
                addCampaign("notice", "banner").put("badge", new JSONObject().put("type_badge", "new").put("startdate", now).put("expire_second", 86400));
                addCampaign("banner", "banner").put("links", new JSONArray().put("hivepromotion://videoplay/youtube?pid=" + lastPid + "&video_id=promo"));
                addCampaign("offerwall", "").put("appearance", new JSONObject().put("type", "classic"));
                addCampaign("view", "").put("content_key", "100001").put("appearance", new JSONObject().put("type", "fullscreen"));
                addCampaign("board", "").put("content_key", "100002").put("appearance", new JSONObject().put("type", "frame"));
                banners.put(new JSONObject().put("pid", ++lastPid).put("type_camp", "event").put("type_banner", "rolling")
                        .put("image", "/banner/" + lastPid + ".png").put("link", "interwork://hive/promotion?type=news").put("type_link", "interwork"));
                banners.put(new JSONObject().put("pid", ++lastPid).put("type_camp", "common").put("type_banner", "interstitial")
                        .put("image", "/banner/" + lastPid + ".png").put("link", "https://example.com/event").put("type_link", "browser"));
                review = new JSONObject().put("url", "market://details?id=com.galvivo.example").put("label", new JSONObject()
                        .put("title", "Enjoying the game?").put("msg", "Rate it in the store").put("ok", "Rate").put("no", "No").put("next", "Later"));
                moregames = new JSONObject().put("url", "https://example.com/games").put("label", new JSONObject()
                        .put("msg", "Leave the game?").put("more", "More games").put("close", "Exit").put("cancel", "Stay"));
                coupons.put("WELCOME", new Coupon(100, 0));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** Adds a campaign of a type (news, notice, banner, spot, offerwall, view, board) with a new pid. */
        public synchronized JSONObject addCampaign(String type, String style) throws Exception {
            JSONObject campaign = new JSONObject().put("pid", ++lastPid).put("type_webview", type).put("content_key", "").put("style", style).put("state", 1);
            campaigns.put(campaign);
            return campaign;
        }

        JSONObject campaign(int pid) {
            for (int i = 0; i < campaigns.length(); i++) {
                if (campaigns.optJSONObject(i).optInt("pid") == pid) {
                    return campaigns.optJSONObject(i);
                }
            }
            return null;
        }
    }

    public static class Coupon {
        public int quantity;
        /** Epoch milliseconds after which it is refused; 0 never. */
        public long expiresAt;
        /** The players (vid) or devices that consumed it. */
        public final Set<String> usedBy = new HashSet<>();

        public Coupon(int quantity, long expiresAt) {
            this.quantity = quantity;
            this.expiresAt = expiresAt;
        }
    }

    private final BackendState state;

    private PromotionEndpoints(BackendState state) {
        this.state = state;
    }

    public static void register(BackendServer server) {
        PromotionEndpoints e = new PromotionEndpoints(server.getState());
        server.register("new_pmtn", "/api/init", e::init);
        server.register("new_pmtn", "/view/", e::page);
        server.register("new_pmtn", "/api/banner", e::banner);
        server.register("new_pmtn", "/api/review", e::review);
        server.register("new_pmtn", "/api/review/click", e::reviewClick);
        server.register("new_pmtn", "/api/moregames", e::moregames);
        server.register("new_pmtn", "/api/moregames/click", e::logged);
        server.register("new_pmtn", "/video/end", e::video);
        server.register("new_pmtn", "/video/close", e::video);
        server.register("new_pmtn", "/ua/user", e::invitation);
        server.register("new_pmtn", "/api/cpi", e::cpi);
        server.register("ue_coupon", "", e::coupon);
    }

    private static Reply answer(int code, String message, JSONObject fields) throws Exception {
        JSONObject body = fields == null ? new JSONObject() : fields;
        body.put("result_code", code).put("result_message", message);
        return Reply.bytes("application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The app of an enveloped request ({user, game, promotion}), its request logged; null without an appid. */
    private Promotion app(Request request) throws Exception {
        String appid = request.json.optJSONObject("game") == null ? "" : request.json.getJSONObject("game").optString("appid");
        if (appid.isEmpty()) {
            return null;
        }
        Promotion promotion = state.promotion(appid);
        promotion.requests.add(new JSONObject().put("path", request.path).put("body", request.json));
        return promotion;
    }

    private static JSONObject part(Request request, String name) {
        JSONObject part = request.json.optJSONObject(name);
        return part == null ? new JSONObject() : part;
    }

    /** The campaigns of the requested type; a custom view or board only under its content_key. */
    Reply init(Request request) throws Exception {
        Promotion app = app(request);
        String type = part(request, "promotion").optString("type_webview"), key = part(request, "promotion").optString("content_key");
        if (app == null || type.isEmpty()) {
            return answer(REFUSED, "no appid or type_webview", null);
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < app.campaigns.length(); i++) {
            JSONObject campaign = app.campaigns.getJSONObject(i);
            boolean custom = type.equals("view") || type.equals("board");
            if (campaign.optString("type_webview").equals(type) && (!custom || campaign.optString("content_key").equals(key))) {
                list.put(new JSONObject(campaign.toString()).put("url", request.baseUrl + "/view/" + campaign.getInt("pid")));
            }
        }
        return answer(OK, "success", new JSONObject().put("count", list.length()).put("webview", list));
    }

    /** The page a view opens: the links the user can follow on it (close, off for today, the campaign's own). */
    Reply page(Request request) throws Exception {
        Promotion app = state.promotion(part(request, "game").optString("appid"));
        JSONObject campaign = app.campaign(Integer.parseInt(request.path.substring(request.path.lastIndexOf('/') + 1)));
        if (campaign == null) {
            return Reply.page("No such campaign", "hivepromotion://close");
        }
        List<String> links = new ArrayList<>();
        links.add("hivepromotion://close");
        links.add("hivepromotion://offauto?" + campaign.getString("type_webview") + "|" + campaign.getInt("pid"));
        JSONArray own = campaign.optJSONArray("links");
        for (int i = 0; own != null && i < own.length(); i++) {
            links.add(own.getString(i));
        }
        return Reply.page(campaign.getString("type_webview") + " " + campaign.getInt("pid"), links.toArray(new String[0]));
    }

    Reply banner(Request request) throws Exception {
        Promotion app = app(request);
        if (app == null) {
            return answer(REFUSED, "no appid", null);
        }
        JSONObject asked = part(request, "promotion");
        JSONArray list = new JSONArray();
        for (int i = 0; i < app.banners.length(); i++) {
            JSONObject banner = app.banners.getJSONObject(i);
            if (banner.optString("type_camp").equals(asked.optString("type_camp")) && banner.optString("type_banner").equals(asked.optString("type_banner"))) {
                list.put(new JSONObject(banner.toString()).put("image", request.baseUrl + banner.getString("image")));
            }
        }
        return answer(OK, "success", new JSONObject().put("count", list.length()).put("banner", list));
    }

    /** state 1 (show the popup) while the app has a review and the device has neither rated nor refused. */
    Reply review(Request request) throws Exception {
        Promotion app = app(request);
        if (app == null) {
            return answer(REFUSED, "no appid", null);
        }
        String answered = app.reviewAnswers.get(part(request, "user").optString("did"));
        if (app.review == null || "ok".equals(answered) || "no".equals(answered)) {
            return answer(OK, "success", new JSONObject().put("state", 0));
        }
        return answer(OK, "success", new JSONObject(app.review.toString()).put("state", 1));
    }

    Reply reviewClick(Request request) throws Exception {
        Promotion app = app(request);
        String button = part(request, "promotion").optString("type_button");
        if (app == null || !(button.equals("ok") || button.equals("no") || button.equals("later"))) {
            return answer(REFUSED, "no appid or unknown type_button", null);
        }
        app.reviewAnswers.put(part(request, "user").optString("did"), button);
        return answer(OK, "success", null);
    }

    Reply moregames(Request request) throws Exception {
        Promotion app = app(request);
        return app == null ? answer(REFUSED, "no appid", null) : answer(OK, "success", new JSONObject(app.moregames.toString()));
    }

    /** A request the server only records (the exit popup's button). */
    Reply logged(Request request) throws Exception {
        return app(request) == null ? answer(REFUSED, "no appid", null) : answer(OK, "success", null);
    }

    /** A video campaign played to its end or closed; logged under the app, refused for an unknown pid. */
    Reply video(Request request) throws Exception {
        Promotion app = app(request);
        if (app == null || app.campaign(part(request, "promotion").optInt("pid")) == null) {
            return answer(REFUSED, "no appid or unknown pid", null);
        }
        return answer(OK, "success", null);
    }

    /** The invitation of the signed-in player: the app's message and a link that names the inviter. */
    Reply invitation(Request request) throws Exception {
        Promotion app = app(request);
        String vid = part(request, "user").optString("vid");
        if (app == null || vid.isEmpty() || vid.equals("-703")) {
            return answer(REFUSED, "no appid or no signed-in player", null);
        }
        String appid = part(request, "game").getString("appid");
        return answer(OK, "success", new JSONObject().put("invite_message", app.inviteMessage)
                .put("invite_link", request.baseUrl + "/ua/invite?appid=" + appid + "&vid=" + vid));
    }

    /** The CPI download info (a flat body): kept by did; the HTTP status tells the SDK whether it was taken. */
    Reply cpi(Request request) throws Exception {
        String appid = request.text("appid"), did = request.text("did");
        if (appid.isEmpty() || did.isEmpty()) {
            return answer(REFUSED, "no appid or did", null).status(400);
        }
        state.promotion(appid).downloads.put(did, request.json);
        return answer(OK, "success", null);
    }

    /** Consumes a coupon (a URL-encoded body) once per player (k) or, without one, per device. */
    Reply coupon(Request request) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : request.body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String appid = form.getOrDefault("appid", ""), code = form.getOrDefault("coupon", "");
        String user = form.containsKey("k") ? form.get("k") : form.getOrDefault("did", "");
        if (appid.isEmpty()) {
            return couponAnswer(204, "no appid");
        }
        if (code.isEmpty() || user.isEmpty()) {
            return couponAnswer(200, "no coupon or user");
        }
        Coupon coupon = state.promotion(appid).coupons.get(code);
        if (coupon == null) {
            return couponAnswer(301, "no such coupon");
        } else if (coupon.usedBy.contains(user)) {
            return couponAnswer(304, "already used");
        } else if (coupon.expiresAt != 0 && System.currentTimeMillis() > coupon.expiresAt) {
            return couponAnswer(306, "expired");
        } else if (coupon.quantity <= 0) {
            return couponAnswer(305, "none left");
        }
        coupon.quantity--;
        coupon.usedBy.add(user);
        return couponAnswer(100, "coupon " + code + " used");
    }

    private static Reply couponAnswer(int code, String message) throws Exception {
        JSONObject body = new JSONObject().put("code", String.valueOf(code)).put("msg", message);
        return Reply.bytes("application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
