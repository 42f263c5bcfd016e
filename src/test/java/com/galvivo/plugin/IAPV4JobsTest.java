/*
 * Sends IAPV4 jobs through host.request, which returns each JSON reply, and checks them against
 * the backend's IAP store and the in-process Play and OneStore clients. Most tests need the same
 * order of steps: AuthV4 setup, a GUEST signIn and marketConnect (together in connected), then
 * getProductInfo before any purchase. A purchase only succeeds when BillingClient.payNextPurchase
 * or PurchaseClient.payNextPurchase was called just before it; otherwise the store cancels it. The
 * server's logs and receipts arrive on another thread, so until polls them while holding the
 * backend state's lock.
 */
package com.galvivo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.galvivo.Configuration;
import com.galvivo.HiveActivity;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.galvivo.base.Property;
import com.galvivo.example.ExampleHost;
import com.galvivo.example.FreshAppRunner;
import com.galvivo.impl.IAPImpl;
import com.galvivo.impl.IAPV4Impl;
import com.valralio.iap.api.PurchaseClient;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import backend.IAPEndpoints;

/**
 * IAPV4 jobs sent through HivePlugin as the example host sends them, against the backend's IAPV4
 * server and the in-process Play store (the app's default catalog: Google Play).
 */
@RunWith(FreshAppRunner.class)
@SuppressWarnings("unchecked")
public class IAPV4JobsTest {
    /**
     * The two products the app's default Google Play catalog lists, in this order.
     */
    private static final String GEM = "com.galvivo.gem100", GEM500 = "com.galvivo.gem500";

    private ExampleHost host;
    private IAPEndpoints.Store server;

    @Before
    public void start() throws Exception {
        host = ExampleHost.start(System.out);
        // The backend's IAP store, whose logs, receipts and catalogs the tests read and change.
        server = host.backend.getState().iap;
    }

    @After
    public void stop() {
        host.close();
    }

    /**
     * Adds a product to the in-process Play store, with its display price worked out from the
     * micros; 39990000 gives 39.99, shown as $39.99.
     */
    private static void listOnPlay(String sku, String type, long micros, String title) throws Exception {
        BillingClient.addSku(new JSONObject().put("productId", sku).put("type", type).put("price", "$" + micros / 1e6)
                .put("price_amount_micros", micros).put("price_currency_code", "USD").put("title", title).put("description", title).toString());
    }

    private JSONObject call(String method, String fields) {
        // The fields are appended unescaped, so they must be empty or begin with a comma.
        return host.request("{\"class\":\"IAPV4\",\"method\":\"" + method + "\",\"targetObject\":\"game\"" + fields + "}");
    }

    private static int code(JSONObject reply) throws Exception {
        // code holds the specific ResultAPI code, while errorCode below holds the broader value
        // the tests compare to 0, -6 or -10.
        return reply.getJSONObject("resultAPI").getInt("code");
    }

    private static int errorCode(JSONObject reply) throws Exception {
        return reply.getJSONObject("resultAPI").getInt("errorCode");
    }

    /** AuthV4 set up, a guest signed in, the markets connected. */
    private void connected() throws Exception {
        host.request("{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}");
        host.request("{\"class\":\"AuthV4\",\"method\":\"signIn\",\"targetObject\":\"game\",\"providerType\":\"GUEST\"}");
        // A failed connect stops every test that uses this helper right here.
        assertEquals(0, errorCode(call("marketConnect", "")));
    }

    private JSONObject buy(String marketPid, String additionalInfo) {
        // additionalInfo comes back unchanged in the receipt.
        return call("purchase", ",\"marketPid\":\"" + marketPid + "\",\"additionalInfo\":\"" + additionalInfo + "\"");
    }

    /** Runs the app until the server's side shows the condition (the purchase logs go out on their own thread). */
    private boolean until(BooleanSupplier condition) {
        return host.await(() -> {
            // The same lock is held wherever the tests change the catalog, so the check never sees
            // it half changed.
            synchronized (host.backend.getState()) {
                // A false condition becomes null, which the comparison below turns back into
                // false.
                return condition.getAsBoolean() ? true : null;
            }
        }) != null;
    }

    @Test
    public void marketConnectConnectsTheAppsMarket() throws Exception {
        host.request("{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}");
        JSONObject reply = call("marketConnect", "");

        assertEquals(0, errorCode(reply));
        // Only Google Play is listed for the app, so it is the market that gets connected.
        assertEquals(new JSONArray().put("GOOGLE_PLAYSTORE").toString(), reply.getJSONArray("iapV4TypeList").toString());
        // Market 2 is Google Play, the same number that appears as market_id in bypassInfo.
        assertEquals(2, IAPV4Impl.getSelectedMarket());
    }

    @Test
    public void getProductInfoAnswersTheCatalogAtThePlayPrices() throws Exception {
        connected();
        JSONObject reply = call("getProductInfo", "");

        assertEquals(0, errorCode(reply));
        JSONArray products = reply.getJSONArray("iapV4ProductList");
        assertEquals(2, products.length());
        JSONObject gem = products.getJSONObject(0);
        assertEquals(GEM, gem.getString("marketPid"));
        assertEquals(0.99, gem.getDouble("price"), 1e-9);
        assertEquals("USD", gem.getString("currency"));
        assertEquals("$0.99", gem.getString("displayPrice"));
        assertEquals("100 gems", gem.getString("title"));
        assertEquals(GEM500, products.getJSONObject(1).getString("marketPid"));
        // The reply's balance for the signed-in guest is expected to be 0.
        assertEquals(0, reply.getInt("balance"));
    }

    @Test
    public void unpaidPurchaseIsCancelledAndOwnsNothing() throws Exception {
        connected();
        call("getProductInfo", "");
        // No payNextPurchase was called, so the Play store cancels this purchase.
        JSONObject reply = buy(GEM, "order-1");

        assertEquals(-6, errorCode(reply));
        assertEquals(ResultAPI.Code.IAPV4CancelPayment.getValue(), code(reply));
        assertFalse(reply.has("iapV4Receipt"));
        // Only the pre-purchase log reaches the server, since no receipt was made.
        assertTrue(until(() -> server.logs.size() == 1));
        assertEquals("pre-purchase", server.logs.get(0).getString("api"));
        // errorCode 10 is also what restore answers after every purchase has been finished.
        assertEquals(10, errorCode(call("restore", "")));
    }

    @Test
    public void paidPurchaseAnswersTheReceiptTheServerVerifies() throws Exception {
        connected();
        call("getProductInfo", "");
        BillingClient.payNextPurchase();
        JSONObject reply = buy(GEM, "order-2");

        assertEquals(0, errorCode(reply));
        JSONObject receipt = reply.getJSONObject("iapV4Receipt");
        assertEquals("GOOGLE_PLAYSTORE", receipt.getString("type"));
        assertEquals(GEM, receipt.getString("sku"));
        assertEquals(GEM, receipt.getJSONObject("product").getString("marketPid"));
        assertEquals("order-2", receipt.getString("additionalInfo"));
        assertEquals("USD", receipt.getString("gameCurrency"));
        // bypassInfo is Base64 JSON without line breaks that holds the market number and the same
        // hiveiap receipt.
        JSONObject bypass = new JSONObject(new String(Base64.decode(receipt.getString("bypassInfo"), Base64.NO_WRAP)));
        assertEquals(2, bypass.getInt("market_id"));
        assertEquals(receipt.getString("hiveiapReceipt"), bypass.getString("hiveiap_receipt"));
        assertTrue(until(() -> server.receiptOf(GEM) != null));
        IAPEndpoints.Receipt verified = server.receiptOf(GEM);
        // The report made right after the purchase has request_type 1, while a later restore adds
        // one with request_type 2.
        assertEquals(1, verified.reports.get(0).getInt("request_type"));
        // The server keys a Play receipt by the purchaseToken from its purchaseData.
        assertEquals(new JSONObject(receipt.getString("purchaseData")).getString("purchaseToken"), verified.key);
        // The receipt stays unfinished until transactionFinish is called.
        assertFalse(verified.finished);
    }

    @Test
    public void restoreAnswersTheUnfinishedPurchase() throws Exception {
        connected();
        call("getProductInfo", "");
        BillingClient.payNextPurchase();
        String token = buy(GEM, "order-3").getJSONObject("iapV4Receipt").getString("token");
        JSONObject reply = call("restore", "");

        assertEquals(0, errorCode(reply));
        JSONArray receipts = reply.getJSONArray("iapv4ReceiptList");
        assertEquals(1, receipts.length());
        assertEquals(token, receipts.getJSONObject(0).getString("token"));
        assertEquals(GEM, receipts.getJSONObject(0).getString("sku"));
        assertTrue(until(() -> server.receiptOf(GEM) != null && server.receiptOf(GEM).reports.size() == 2));
        assertEquals(2, server.receiptOf(GEM).reports.get(1).getInt("request_type"));
    }

    @Test
    public void transactionFinishConsumesThePurchase() throws Exception {
        connected();
        call("getProductInfo", "");
        BillingClient.payNextPurchase();
        buy(GEM, "order-4");
        JSONObject reply = call("transactionFinish", ",\"marketPid\":\"" + GEM + "\"");

        assertEquals(0, errorCode(reply));
        assertEquals(GEM, reply.getString("marketPid"));
        assertTrue(until(() -> server.receiptOf(GEM) != null && server.receiptOf(GEM).finished));
        // After the finish there is nothing left to restore, and the same product can be bought
        // again.
        assertEquals(10, errorCode(call("restore", "")));
        BillingClient.payNextPurchase();
        assertEquals(0, errorCode(buy(GEM, "order-5")));
    }

    @Test
    public void transactionMultiFinishAnswersEachPid() throws Exception {
        connected();
        call("getProductInfo", "");
        BillingClient.payNextPurchase();
        buy(GEM, "a");
        BillingClient.payNextPurchase();
        buy(GEM500, "b");
        // The unknown pid is added to show that each pid gets its own result, in the order they
        // were requested.
        JSONObject reply = call("transactionMultiFinish", ",\"marketPidList\":[\"" + GEM + "\",\"" + GEM500 + "\",\"unknown\"]");

        JSONArray results = reply.getJSONArray("resultList");
        assertEquals(3, results.length());
        assertEquals(0, results.getJSONObject(0).getInt("errorCode"));
        assertEquals(0, results.getJSONObject(1).getInt("errorCode"));
        assertEquals(ResultAPI.Code.IAPV4PlayStoreFinishFail.getValue(), results.getJSONObject(2).getInt("code"));
        assertEquals(new JSONArray().put(GEM).put(GEM500).put("unknown").toString(), reply.getJSONArray("marketPidList").toString());
        assertEquals(10, errorCode(call("restore", "")));
    }

    @Test
    public void checkPromotePurchaseHasNoPromotedPid() throws Exception {
        connected();
        JSONObject reply = call("checkPromotePurchase", "");

        assertEquals(ResultAPI.Code.IAPV4PromoteMarketPidEmpty.getValue(), code(reply));
        // With nothing promoted, marketPid is JSON null rather than being left out.
        assertTrue(reply.isNull("marketPid"));
    }

    @Test
    public void showMarketSelectionSavesTheUsersChoice() throws Exception {
        IAPEndpoints.Catalog catalog = server.catalog(Configuration.getAppId());
        // Adding OneStore as market 4 gives the app two markets.
        catalog.add(4, new IAPEndpoints.Product("gem_100", "onestore.gem100", "consumable", 0, "100 gems"));
        PurchaseClient.addProduct("{\"productId\":\"onestore.gem100\",\"type\":\"inapp\",\"price\":\"1100\",\"title\":\"100 gems\"}");
        connected();
        // With two markets, marketConnect succeeds but selects none until the user picks one.
        assertEquals(0, IAPV4Impl.getSelectedMarket());

        // No reply comes back at once; the answer only arrives once the selection page loads the
        // c2s result URL below.
        assertNull(call("showMarketSelection", ""));
        JSONObject reply = host.playUrl("c2s://marketSelectResult?result=onestore");

        assertEquals(new JSONArray().put("ONESTORE").toString(), reply.getJSONArray("iapV4TypeList").toString());
        // The choice is saved as the market number, so it persists beyond this reply.
        assertEquals("4", Property.getInstance().getValue("iapv4.selected_market"));
        JSONObject products = call("getProductInfo", "");
        assertEquals("onestore.gem100", products.getJSONArray("iapV4ProductList").getJSONObject(0).getString("marketPid"));
        // Product info now comes from OneStore, which prices this listing in KRW.
        assertEquals("KRW", products.getJSONArray("iapV4ProductList").getJSONObject(0).getString("currency"));
    }

    @Test
    public void oneStorePurchaseIsVerifiedAndFinishedByConsuming() throws Exception {
        IAPEndpoints.Catalog catalog = server.catalog(Configuration.getAppId());
        // Clearing the markets first leaves OneStore as the only one, so marketConnect selects it.
        catalog.markets.clear();
        catalog.add(4, new IAPEndpoints.Product("gem_100", "onestore.gem100", "consumable", 0, "100 gems"));
        PurchaseClient.addProduct("{\"productId\":\"onestore.gem100\",\"type\":\"inapp\",\"price\":\"1100\",\"title\":\"100 gems\"}");
        connected();
        call("getProductInfo", "");
        // An unpaid OneStore purchase is cancelled with OneStore's own code.
        assertEquals(ResultAPI.Code.IAPV4OneStoreCancelPayment.getValue(), code(buy("onestore.gem100", "x")));

        PurchaseClient.payNextPurchase();
        JSONObject receipt = buy("onestore.gem100", "order-6").getJSONObject("iapV4Receipt");
        assertEquals("ONESTORE", receipt.getString("type"));
        assertEquals("onestore.gem100", receipt.getString("productId"));
        assertEquals(1100, receipt.getJSONObject("product").getDouble("price"), 0);
        assertTrue(until(() -> server.receiptOf("onestore.gem100") != null));
        // A OneStore receipt is keyed by its purchaseId.
        assertEquals(receipt.getString("purchaseId"), server.receiptOf("onestore.gem100").key);
        assertEquals(5, server.receiptOf("onestore.gem100").reports.get(0).getInt("receipt_level"));

        assertEquals(0, errorCode(call("transactionFinish", ",\"marketPid\":\"onestore.gem100\"")));
        assertTrue(until(() -> server.receiptOf("onestore.gem100").finished));
        assertEquals(10, errorCode(call("restore", "")));
    }

    @Test
    public void anAppWithoutMarketsCannotConnect() throws Exception {
        server.catalog(Configuration.getAppId()).markets.clear();
        host.request("{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}");
        JSONObject reply = call("marketConnect", "");

        assertEquals(ResultAPI.Code.IAPV4EmptyMarketList.getValue(), code(reply));
        assertFalse(reply.has("iapV4TypeList"));
    }

    @Test
    public void guardsBeforeProductsAndPurchases() throws Exception {
        // Before AuthV4 setup, marketConnect is refused as not initialised.
        assertEquals(ResultAPI.Code.IAPV4NotInitialize.getValue(), code(call("marketConnect", "")));
        host.request("{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}");
        assertEquals(ResultAPI.Code.IAPV4NeedMarketConnect.getValue(), code(call("getProductInfo", "")));
        call("marketConnect", "");
        // Product info needs a signed-in user as well as a connected market.
        assertEquals(ResultAPI.Code.IAPV4NeedSignIn.getValue(), code(call("getProductInfo", "")));
        host.request("{\"class\":\"AuthV4\",\"method\":\"signIn\",\"targetObject\":\"game\",\"providerType\":\"GUEST\"}");
        call("getProductInfo", "");
        // Buying a pid that is not in the loaded product list is refused.
        assertEquals(ResultAPI.Code.IAPV4ProductNotExist.getValue(), code(buy("com.galvivo.unknown", "")));
    }

    @Test
    public void anOwnedProductNeedsRestoreBeforeBuyingAgain() throws Exception {
        connected();
        call("getProductInfo", "");
        BillingClient.payNextPurchase();
        buy(GEM, "first");
        BillingClient.payNextPurchase();
        JSONObject reply = buy(GEM, "second");

        // A second purchase of a product that is owned but not finished is refused with -10 before
        // any payment is taken.
        assertEquals(-10, errorCode(reply));
        assertEquals(ResultAPI.Code.IAPV4NeedRestore.getValue(), code(reply));
        assertEquals(1, call("restore", "").getJSONArray("iapv4ReceiptList").length());
        call("transactionFinish", ",\"marketPid\":\"" + GEM + "\"");
        // After the finish the guard is gone, so the unpaid purchase reaches the store and is
        // cancelled.
        assertEquals(ResultAPI.Code.IAPV4CancelPayment.getValue(), code(buy(GEM, "unpaid")));
    }

    /** Runs the app until a public-API listener has answered; its arguments. */
    private Object[] answer(AtomicReference<Object[]> answer) {
        // The listener stores its arguments in the reference, and waiting ends once that value is
        // no longer null.
        return host.await(answer::get);
    }

    @Test
    public void subscriptionsThroughThePublicApi() throws Exception {
        // The month subscription is already in the default catalog; this adds the year one under
        // market 2 and lists it on Play at 39.99.
        server.catalog(Configuration.getAppId()).add(2, new IAPEndpoints.Product("vip_year", "com.galvivo.vip.year", "subscription", 0, "VIP year"));
        listOnPlay("com.galvivo.vip.year", "subs", 39990000, "VIP year");
        connected();
        AtomicReference<Object[]> products = new AtomicReference<>();
        IAPV4.getSubscriptionProductInfo((result, list, balance) -> products.set(new Object[] { result, list }));
        List<IAPV4.IAPV4Product> subscriptions = (List<IAPV4.IAPV4Product>) answer(products)[1];
        // The month subscription comes first, ahead of the year one just added.
        assertEquals("com.galvivo.vip.month", subscriptions.get(0).marketPid);
        assertEquals("com.galvivo.vip.year", subscriptions.get(1).marketPid);

        BillingClient.payNextPurchase();
        JSONObject month = buy("com.galvivo.vip.month", "sub").getJSONObject("iapV4Receipt");
        assertEquals("subs", month.getString("itemType"));
        BillingClient.payNextPurchase();
        AtomicReference<Object[]> upgrade = new AtomicReference<>();
        // The new pid comes first and the pid being replaced second.
        IAPV4.purchaseSubscriptionUpdate("com.galvivo.vip.year", "com.galvivo.vip.month", "up", (result, receipt) -> upgrade.set(new Object[] { result, receipt }));
        assertEquals("com.galvivo.vip.year", ((IAPV4.IAPV4ReceiptGoogle) answer(upgrade)[1]).sku);

        AtomicReference<Object[]> restored = new AtomicReference<>();
        IAPV4.restoreSubscription((result, receipts) -> restored.set(new Object[] { result, receipts }));
        // After the upgrade only the year subscription is owned, so restore returns a single
        // receipt.
        List<IAPV4.IAPV4Receipt> owned = (List<IAPV4.IAPV4Receipt>) answer(restored)[1];
        assertEquals(1, owned.size());
        assertEquals("com.galvivo.vip.year", ((IAPV4.IAPV4ReceiptGoogle) owned.get(0)).sku);
        assertEquals(0, errorCode(call("transactionFinish", ",\"marketPid\":\"com.galvivo.vip.year\"")));
        assertTrue(until(() -> server.receiptOf("com.galvivo.vip.year").finished));
    }

    @Test
    public void destroyingTheGameActivityForgetsTheConnectedMarkets() throws Exception {
        connected();
        AtomicReference<Object[]> v1 = new AtomicReference<>();
        // The older IAP API also connects, and it selects the same market number.
        com.galvivo.IAP.initialize((result, markets) -> v1.set(new Object[] { result }));
        answer(v1);
        assertEquals(2, IAPImpl.getSelectedMarket());

        // Destroying the game activity resets both selected markets to 0, so a marketConnect is
        // needed again.
        HiveActivity.onDestroy(host.getActivity());

        assertEquals(0, IAPV4Impl.getSelectedMarket());
        assertEquals(0, IAPImpl.getSelectedMarket());
        assertEquals(ResultAPI.Code.IAPV4NeedMarketConnect.getValue(), code(call("getProductInfo", "")));
    }

    @Test
    public void aLogTheServerRefusesIsSentAgainOnTheNextStart() throws Exception {
        connected();
        call("getProductInfo", "");
        // Taking the gem out of the server's Google Play catalog makes the server refuse the
        // purchase log that follows.
        List<IAPEndpoints.Product> google = server.catalog(Configuration.getAppId()).markets.get(2);
        IAPEndpoints.Product gem;
        synchronized (host.backend.getState()) {
            gem = google.remove(0);
        }
        // The purchase result is not checked; only the log it sends matters here.
        buy(GEM, "withdrawn");
        assertTrue(until(() -> server.logs.size() == 1));
        synchronized (host.backend.getState()) {
            // The product is put back so the log can be accepted when it is sent again.
            google.add(0, gem);
        }

        HiveActivity.onStart(host.getActivity());

        assertTrue(until(() -> server.logs.size() == 2));
        assertEquals("pre-purchase", server.logs.get(1).getString("api"));
        // The resent log carries the first attempt's request time rather than a new one.
        assertEquals(server.logs.get(0).getLong("request_time_ms"), server.logs.get(1).getLong("request_time_ms"));
        host.runFor(500);
        HiveActivity.onStart(host.getActivity());
        host.runFor(500);
        // Once the log has been accepted, a later start sends nothing more.
        assertEquals(2, server.logs.size());
    }
}
