// Stand-in for the SDK's backend servers: the in-app purchase endpoints on BackendServer, keys iap
// (IAP v1 server, body field "api": market, shop, shop_badge, purchase_check, purchase), iapv4
// (IAPV4 server: market, product, pre-purchase, purchase, post-purchase, repayment), iap_lebi (the Lebi coin
// API, a signed form: item_info, balance_inquiry, purchase) and the market selection pages.
//
// Answers come from BackendState.iap: each app's markets and products (the platform's console),
// the Lebi coins of each HIVE member, and the receipts verified. A receipt is verified by asking the
// store that issued it (the Play, ONE store v5 and v1 stand-ins for their purchases; this server's
// own Lebi trades), as a game's server asks the store's API.
//
// "result" as the SDK reads it: 0 success, 1000008 the player is blocked, 1000100 any refusal (an
// unknown market, location, product or receipt). Lebi result_code: 200 OK, 401 no valid member
// session, 402 too few coins, 403 a wrong sign, 404 an unknown item.
package backend;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;

import com.android.billingclient.api.BillingClient;
import com.skplanet.dodo.IapPlugin;
import com.valralio.iap.api.PurchaseClient;

public class IAPEndpoints {
    static final int BLOCKED = 1000008, REFUSED = 1000100;
    static final int GOOGLE = 2, LEBI = 3, ONESTORE = 4;
    /** The market names of the selection page's links, by market id. */
    static final String[] MARKET_NAMES = { "", "apple", "google", "lebi", "onestore" };

    /** A product of an app on one market: the game's pid, the market's pid, its type and list price. */
    public static class Product {
        public final String pid, marketPid, type, title;
        /** The list price: Lebi coins on the Lebi market (the stores give their own prices). */
        public final int price;

        public Product(String pid, String marketPid, String type, int price, String title) {
            this.pid = pid;
            this.marketPid = marketPid;
            this.type = type;
            this.price = price;
            this.title = title;
        }
    }

    /** An app's in-app purchase settings: its markets (id to products), v1 shops, ONE store key. */
    public static class Catalog {
        public final Map<Integer, List<Product>> markets = new LinkedHashMap<>();
        /** v1 shops: location code to the game pids it sells; the locations whose badge is on. */
        public final Map<String, List<String>> shops = new LinkedHashMap<>();
        public final List<String> badges = new ArrayList<>();
        public String oneStoreLicenseKey = "onestore-license-key";

        /** The default: Google Play with two consumables (shop MAIN) and a subscription. */
        Catalog() {
            add(GOOGLE, new Product("gem_100", "com.galvivo.gem100", "consumable", 0, "100 gems"));
            add(GOOGLE, new Product("gem_500", "com.galvivo.gem500", "consumable", 0, "500 gems"));
            add(GOOGLE, new Product("vip_month", "com.galvivo.vip.month", "subscription", 0, "VIP month"));
        }

        /** Lists a product on a market, and a consumable in shop MAIN. */
        public void add(int marketId, Product product) {
            markets.computeIfAbsent(marketId, id -> new ArrayList<>()).add(product);
            List<String> main = shops.computeIfAbsent("MAIN", code -> new ArrayList<>());
            if (product.type.equals("consumable") && !main.contains(product.pid)) {
                main.add(product.pid);
            }
        }

        Product byMarketPid(int marketId, String marketPid) {
            for (Product product : markets.getOrDefault(marketId, new ArrayList<>())) {
                if (product.marketPid.equals(marketPid)) {
                    return product;
                }
            }
            return null;
        }

        Product byPid(int marketId, String pid) {
            for (Product product : markets.getOrDefault(marketId, new ArrayList<>())) {
                if (product.pid.equals(pid)) {
                    return product;
                }
            }
            return null;
        }
    }

    /** A purchase the server verified with its store. */
    public static class Receipt {
        /** The store's id of the purchase: the purchase token, ONE store purchase id or txid, Lebi tradeno. */
        public final String key, appid, vid, marketPid, transactionId;
        public final int marketId;
        /** The requests that reported it (IAP purchase, IAPV4 purchase or post-purchase), in order. */
        public final List<JSONObject> reports = new ArrayList<>();
        /** Whether the game finished it (IAPV4 post-purchase); v1 finishes every verified receipt. */
        public boolean finished;

        Receipt(String key, String appid, String vid, int marketId, String marketPid, String transactionId) {
            this.key = key;
            this.appid = appid;
            this.vid = vid;
            this.marketId = marketId;
            this.marketPid = marketPid;
            this.transactionId = transactionId;
        }
    }

    /** The purchase side of BackendState. */
    public static class Store {
        public final Map<String, Catalog> catalogs = new HashMap<>();
        /** Lebi coins by HIVE member uid (charged on the Lebi web page). */
        public final Map<String, Integer> lebiCoins = new HashMap<>();
        /** The Lebi trades issued: tradeno to purchase_info. */
        public final Map<String, JSONObject> lebiTrades = new LinkedHashMap<>();
        /** Verified receipts by key. */
        public final Map<String, Receipt> receipts = new LinkedHashMap<>();
        /** The reports that are logs: every IAPV4 pre-purchase, purchase and post-purchase, and the v1 failed purchases. */
        public final List<JSONObject> logs = new ArrayList<>();
        private long lastTradeno = 1000, lastTransactionId;

        public synchronized Catalog catalog(String appid) {
            return catalogs.computeIfAbsent(appid, id -> new Catalog());
        }

        /** The first verified receipt of a market product id, or null. */
        public Receipt receiptOf(String marketPid) {
            for (Receipt receipt : receipts.values()) {
                if (receipt.marketPid.equals(marketPid)) {
                    return receipt;
                }
            }
            return null;
        }
    }

    private final BackendState state;
    private final Store store;

    private IAPEndpoints(BackendState state) {
        this.state = state;
        this.store = state.iap;
    }

    public static void register(BackendServer server) {
        IAPEndpoints e = new IAPEndpoints(server.getState());
        server.register("iap", "", e::iap);
        server.register("iapv4", "", e::iapV4);
        server.register("iap", "/market-select/", e::marketSelectPage);
        server.register("iapv4", "/market-select/", e::marketSelectPage);
        server.register("iapv4", "/repayment/inquiry", request -> Reply.page("Repayment inquiry", "hive://close"));
        server.register("iap_lebi", "", e::lebi);
        server.register("iap_lebi_charge", "", request -> Reply.page("Lebi charge", "hive://close"));
    }

    private static Reply answer(int result, String message, JSONObject fields) throws Exception {
        JSONObject json = fields == null ? new JSONObject() : fields;
        json.put("result", result).put("result_msg", message);
        return Reply.bytes("application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply refused(String message) throws Exception {
        return answer(REFUSED, message, null);
    }

    private static int marketId(Request request) {
        return request.json.optInt("market_id", 0);
    }

    // ---- the IAP (v1) and IAPV4 servers

    Reply iap(Request request) throws Exception {
        switch (request.text("api")) {
            case "market":
                return market(request, null);
            case "shop":
                return shop(request, false);
            case "shop_badge":
                return shop(request, true);
            case "purchase_check":
                return purchaseCheck(request);
            case "purchase":
                return purchaseV1(request);
            default:
                return refused("unknown api " + request.text("api"));
        }
    }

    Reply iapV4(Request request) throws Exception {
        switch (request.text("api")) {
            case "market":
                return market(request, request.text("market_pid_type").isEmpty() ? "consumable" : request.text("market_pid_type"));
            case "product":
                return product(request);
            case "pre-purchase":
            case "purchase":
            case "post-purchase":
                return purchaseLog(request);
            case "repayment":
                return repayment(request);
            default:
                return refused("unknown api " + request.text("api"));
        }
    }

    /** The app's markets with their pids (of one type for IAPV4, all for v1), the selection page, the ONE store key. */
    private Reply market(Request request, String pidType) throws Exception {
        Catalog catalog = store.catalog(request.text("appid"));
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, List<Product>> market : catalog.markets.entrySet()) {
            JSONArray pids = new JSONArray();
            for (Product product : market.getValue()) {
                if (pidType == null || product.type.equals(pidType)) {
                    pids.put(product.marketPid);
                }
            }
            if (pids.length() > 0 || pidType == null || pidType.equals("consumable")) {
                list.put(new JSONObject().put("market_id", market.getKey()).put("market_app_id", request.text("appid")).put("market_pid_list", pids));
            }
        }
        JSONObject fields = new JSONObject().put("market_list", list);
        if (catalog.markets.size() > 1) {
            fields.put("market_select_url", request.baseUrl + "/market-select/" + request.text("appid"));
        }
        if (catalog.markets.containsKey(ONESTORE)) {
            fields.put("onestore_license_key", catalog.oneStoreLicenseKey);
        }
        return answer(0, "success", fields);
    }

    /**
     * IAPV4 repayment: the refunded purchases of the HIVE member whose session the request carries
     * (uid, uid_sessionkey), each with whether it is repaid, the guide, the member's CS code and the
     * inquiry page.
     */
    private Reply repayment(Request request) throws Exception {
        BackendState.Member member = state.members.get(request.text("uid"));
        if (member == null || !member.sessionKey.equals(request.text("uid_sessionkey"))) {
            return refused("no HIVE member session");
        }
        JSONArray list = new JSONArray();
        List<BackendState.Refund> refunds = state.refunds.getOrDefault(member.uid, new ArrayList<>());
        for (int i = 0; i < refunds.size(); i++) {
            BackendState.Refund refund = refunds.get(i);
            list.put(new JSONObject().put("refund_index", i + 1).put("market_id", refund.marketId).put("market_name", MARKET_NAMES[refund.marketId])
                    .put("market_pid", refund.marketPid).put("title", refund.title).put("display_price", refund.displayPrice)
                    .put("refund_time", refund.refundTime).put("repaid", refund.repaid));
        }
        return answer(0, "success", new JSONObject().put("guide_title", "Refunded purchases")
                .put("guide_content", "Purchases of this account were refunded. Repay them to play on.")
                .put("cs_code", "CS" + member.uid).put("inquiry_url", request.baseUrl + "/repayment/inquiry").put("repayment_list", list));
    }

    /** The page that lets the user pick one of the markets of the app its path names. */
    Reply marketSelectPage(Request request) throws Exception {
        List<String> links = new ArrayList<>();
        for (int marketId : store.catalog(request.path.substring(request.path.lastIndexOf('/') + 1)).markets.keySet()) {
            links.add("c2s://marketSelectResult?result=" + MARKET_NAMES[marketId]);
        }
        return Reply.page("Select a market", links.toArray(new String[0]));
    }

    /**
     * A product as the store sent it (market_product_list), joined with the catalog's: the store's
     * price and currency (Google micros, ONE store won, Lebi coins), or null when the store did not
     * send it or knows no price for it.
     */
    private static JSONObject priced(Product product, int marketId, JSONArray sent) throws Exception {
        for (int i = 0; sent != null && i < sent.length(); i++) {
            JSONObject item = sent.getJSONObject(i);
            String id = item.optString(marketId == LEBI ? "billitemid" : "product_id");
            if (!id.equals(product.marketPid) || item.optString(marketId == LEBI ? "lebi" : "price").isEmpty()) {
                continue;
            }
            JSONObject priced = new JSONObject().put("pid", product.pid).put("market_pid", product.marketPid);
            if (marketId == GOOGLE) {
                priced.put("price", item.optLong("price_amount_micros") / 1e6).put("currency", item.optString("price_currency_code"))
                        .put("display_price", item.optString("price")).put("title", item.optString("title"))
                        .put("description", item.optString("description"))
                        .put("original_price", item.optLong("original_price_micros") / 1e6)
                        .put("display_original_price", item.optString("original_price"));
            } else if (marketId == ONESTORE) {
                double price = Double.parseDouble(item.optString("price", "0"));
                priced.put("price", price).put("currency", "KRW").put("display_price", "₩" + (long) price).put("title", item.optString("title"));
            } else {
                priced.put("price", item.optInt("lebi")).put("currency", "LEBI").put("display_price", item.optInt("lebi") + " LEBI")
                        .put("title", item.optString("item_name"));
            }
            return priced.put("product_type", "general");
        }
        return null;
    }

    /** IAPV4 product: the catalog's products of the market and pid type that the store sent. */
    private Reply product(Request request) throws Exception {
        List<Product> products = store.catalog(request.text("appid")).markets.get(marketId(request));
        if (products == null) {
            return refused("the app has no market " + marketId(request));
        }
        String pidType = request.text("market_pid_type").isEmpty() ? "consumable" : request.text("market_pid_type");
        JSONArray list = new JSONArray();
        for (Product product : products) {
            JSONObject priced = product.type.equals(pidType) ? priced(product, marketId(request), request.json.optJSONArray("market_product_list")) : null;
            if (priced != null) {
                list.put(priced);
            }
        }
        return answer(0, "success", new JSONObject().put("product_list", list));
    }

    /** v1 shop (and its badge): the products of the location's shop that the market sent. */
    private Reply shop(Request request, boolean badge) throws Exception {
        Catalog catalog = store.catalog(request.text("appid"));
        String location = request.text("location_code");
        List<String> pids = catalog.shops.get(location);
        if (pids == null || !catalog.markets.containsKey(marketId(request))) {
            return refused("no shop " + location + " on market " + marketId(request));
        }
        JSONObject shop = new JSONObject().put("location_code", location).put("shop_id", new ArrayList<>(catalog.shops.keySet()).indexOf(location) + 1)
                .put("type", "general").put("badge", catalog.badges.contains(location) ? 1 : 0)
                .put("badge_img_url", catalog.badges.contains(location) ? request.baseUrl + "/badge.png" : "");
        if (!badge) {
            JSONArray list = new JSONArray();
            for (String pid : pids) {
                Product product = catalog.byPid(marketId(request), pid);
                JSONObject priced = product == null ? null : priced(product, marketId(request), request.json.optJSONArray("market_product_list"));
                if (priced != null) {
                    list.put(priced);
                }
            }
            shop.put("product_list", list);
        }
        return answer(0, "success", new JSONObject().put("shop", shop));
    }

    private boolean blocked(Request request) {
        BackendState.Player player = state.playerOfToken(request.text("vid_sessionkey"));
        return player != null && player.blacklist != null;
    }

    /** v1 purchase_check: a product of the market, and a player who is not blocked. */
    private Reply purchaseCheck(Request request) throws Exception {
        if (blocked(request)) {
            return answer(BLOCKED, "blocked user", null);
        }
        if (store.catalog(request.text("appid")).byPid(marketId(request), request.text("pid")) == null) {
            return refused("unknown pid " + request.text("pid"));
        }
        return answer(0, "success", null);
    }

    /**
     * The store's id of the purchase a receipt proves, when the store issued it for marketPid;
     * else null. Google: {purchase_data, signature}; ONE store v5: {purchase_data or the purchase
     * JSON}; ONE store v1: {result: {code, txid}}; Lebi: {tradeno, billitemid}.
     */
    private String verify(int marketId, Object receipt, String marketPid) throws Exception {
        JSONObject json = receipt instanceof JSONObject ? (JSONObject) receipt : new JSONObject(String.valueOf(receipt));
        if (marketId == GOOGLE) {
            JSONObject data = new JSONObject(json.getString("purchase_data"));
            String token = data.optString("purchaseToken");
            return marketPid.equals(BillingClient.issuedSku(token)) && marketPid.equals(data.optString("productId")) ? token : null;
        }
        if (marketId == ONESTORE && json.has("result")) {
            JSONObject result = json.getJSONObject("result");
            String txid = result.optString("txid");
            return "0000".equals(result.optString("code")) && marketPid.equals(IapPlugin.issuedProductId(txid)) ? txid : null;
        }
        if (marketId == ONESTORE) {
            JSONObject data = json.has("purchase_data") ? new JSONObject(json.getString("purchase_data")) : json;
            String id = data.optString("purchaseId");
            return marketPid.equals(PurchaseClient.issuedProductId(id)) ? id : null;
        }
        if (marketId == LEBI) {
            String tradeno = json.optString("tradeno");
            JSONObject trade = store.lebiTrades.get(tradeno);
            return trade != null && marketPid.equals(trade.optString("billitemid")) && marketPid.equals(json.optString("billitemid")) ? tradeno : null;
        }
        return null;
    }

    /** The receipt a request reports, verified and recorded (a receipt seen before is the same one), or null. */
    private Receipt receipt(Request request, int marketId, Object proof, String marketPid) throws Exception {
        String key;
        try {
            key = proof == null || marketPid.isEmpty() ? null : verify(marketId, proof, marketPid);
        } catch (Exception e) {
            key = null;
        }
        if (key == null) {
            return null;
        }
        Receipt receipt = store.receipts.get(key);
        if (receipt == null) {
            receipt = new Receipt(key, request.text("appid"), request.text("vid"), marketId, marketPid, String.valueOf(++store.lastTransactionId));
            store.receipts.put(key, receipt);
        }
        receipt.reports.add(request.json);
        return receipt;
    }

    /**
     * v1 purchase: a failed market purchase (status 0) is only noted; a receipt is verified with
     * its store and answered with the shop product and the transaction id, finished.
     */
    private Reply purchaseV1(Request request) throws Exception {
        if (request.json.optInt("market_purchase_status") != 1) {
            store.logs.add(request.json);
            return answer(0, "failure noted", null);
        }
        int marketId = marketId(request);
        Receipt receipt = receipt(request, marketId, request.json.opt("receipt"), request.text("market_pid"));
        if (receipt == null) {
            return answer(REFUSED, "the receipt is not the store's", new JSONObject().put("is_restore", "N"));
        }
        receipt.finished = true;
        Product product = store.catalog(request.text("appid")).byMarketPid(marketId, receipt.marketPid);
        JSONObject fields = new JSONObject().put("hiveiap_transaction_id", receipt.transactionId).put("is_restore", "N");
        if (product != null) {
            fields.put("product", new JSONObject().put("pid", product.pid).put("market_pid", product.marketPid).put("price", product.price).put("title", product.title));
        }
        return answer(0, "success", fields);
    }

    /**
     * IAPV4 logs: pre-purchase names a product of the market; purchase and post-purchase carry a
     * receipt (hiveiap_receipt) the store issued; post-purchase marks it finished.
     */
    private Reply purchaseLog(Request request) throws Exception {
        store.logs.add(request.json);
        int marketId = marketId(request);
        if (request.text("api").equals("pre-purchase")) {
            return store.catalog(request.text("appid")).byMarketPid(marketId, request.text("market_pid")) == null
                    ? refused("unknown market pid " + request.text("market_pid")) : answer(0, "success", null);
        }
        String marketPid = "";
        try {
            JSONObject proof = new JSONObject(request.text("hiveiap_receipt"));
            JSONObject data = proof.has("purchase_data") ? new JSONObject(proof.getString("purchase_data")) : proof;
            marketPid = data.optString(marketId == LEBI ? "billitemid" : "productId");
        } catch (Exception e) {
            return refused("no receipt");
        }
        Receipt receipt = receipt(request, marketId, request.text("hiveiap_receipt"), marketPid);
        if (receipt == null) {
            return refused("the receipt is not the store's");
        }
        if (request.text("api").equals("post-purchase")) {
            receipt.finished = true;
        }
        return answer(0, "success", new JSONObject().put("hiveiap_transaction_id", receipt.transactionId));
    }

    // ---- the Lebi coin API (a form, signed)

    Reply lebi(Request request) throws Exception {
        Map<String, String> form = new TreeMap<>();
        for (String pair : request.body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        if (!sign(form).equals(form.get("sign"))) {
            return lebiAnswer(403, "wrong sign", null);
        }
        String protocol = form.getOrDefault("protocol", "");
        if (protocol.equals("item_info")) {
            JSONArray items = new JSONArray();
            for (Product product : store.catalog(form.getOrDefault("appid", "")).markets.getOrDefault(LEBI, new ArrayList<>())) {
                items.put(item(form.get("appid"), product));
            }
            return lebiAnswer(200, "success", new JSONObject().put("itemlist", items));
        }
        BackendState.Member member = state.members.get(form.getOrDefault("uid", ""));
        if (member == null || !member.sessionKey.equals(form.get("session_hive"))) {
            return lebiAnswer(401, "no valid member session", null);
        }
        int coins = store.lebiCoins.getOrDefault(member.uid, 0);
        if (protocol.equals("balance_inquiry")) {
            return lebiAnswer(200, "success", new JSONObject().put("balance", new JSONObject().put("total", coins).put("real", coins).put("bonus", 0)));
        }
        if (!protocol.equals("purchase")) {
            return lebiAnswer(404, "unknown protocol " + protocol, null);
        }
        for (Map.Entry<String, Catalog> app : store.catalogs.entrySet()) {
            Product product = app.getValue().byMarketPid(LEBI, form.getOrDefault("billitemid", ""));
            if (product == null) {
                continue;
            }
            if (coins < product.price) {
                return lebiAnswer(402, "too few coins: " + coins + " of " + product.price, null);
            }
            store.lebiCoins.put(member.uid, coins - product.price);
            String tradeno = String.valueOf(++store.lastTradeno);
            JSONObject trade = new JSONObject().put("uid", Long.parseLong(member.uid)).put("vid", form.containsKey("vid") ? Long.parseLong(form.get("vid")) : 0)
                    .put("tradeno", Long.parseLong(tradeno)).put("billitemid", product.marketPid).put("game_name", app.getKey())
                    .put("appid", app.getKey()).put("trademoney", product.price)
                    .put("tradedate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).put("itemname", product.title);
            store.lebiTrades.put(tradeno, trade);
            return lebiAnswer(200, "success", new JSONObject().put("purchase_info", trade));
        }
        return lebiAnswer(404, "unknown item " + form.get("billitemid"), null);
    }

    private static JSONObject item(String appid, Product product) throws Exception {
        return new JSONObject().put("game_name", appid).put("lebi", product.price).put("rmb", product.price / 10.0).put("usd", product.price / 70.0)
                .put("billitemid", product.marketPid).put("sale_status", "Y").put("item_name", product.title)
                .put("item_name_en", product.title).put("itemdiv", product.type);
    }

    /** The sign of a Lebi form: MD5 of its sorted k=v pairs (all but sign) and the key. */
    static String sign(Map<String, String> form) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : new TreeMap<>(form).entrySet()) {
            if (!field.getKey().equals("sign")) {
                text.append(text.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(field.getValue());
            }
        }
        text.append("&key=LEBI_SIGN_KEY_PLACEHOLDER");
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static Reply lebiAnswer(int code, String message, JSONObject fields) throws Exception {
        JSONObject json = fields == null ? new JSONObject() : fields;
        json.put("result_code", code).put("result_msg", message);
        return Reply.bytes("application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
