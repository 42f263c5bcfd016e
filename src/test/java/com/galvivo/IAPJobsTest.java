/*
 * Tests of the IAP calls as a game makes them, with the example host's backend acting as the IAP
 * server and the in-process BillingClient and IapPlugin stores answering. Each test starts a fresh
 * host, keeps the backend's IAP store in `server`, and registers two Play SKUs. The helpers
 * `initialize`, `shop`, `purchase` and `restore` each pass a listener that packs its arguments
 * into an array, then block in `answer` until the array is set. `code` reads the ResultAPI code
 * from index 0. The tests reshape the server catalog before signing in, then cover the app's
 * flows: initializing, shop and badge info, cancelled, paid, blocked and store-side purchases,
 * restores, market selection, Lebi coins and ONE store.
 */
package com.galvivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.galvivo.base.Property;
import com.galvivo.example.ExampleHost;
import com.galvivo.example.FreshAppRunner;
import com.galvivo.impl.IAPImpl;
import com.skplanet.dodo.IapPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendState;
import backend.IAPEndpoints;

/**
 * IAP (v1) jobs through the public com.galvivo.IAP calls, as a game makes them (HivePlugin does
 * not route "IAP"), after AuthV4 is set up through the example host; the backend's IAP server and
 * the in-process stores answer. The app's default catalog: Google Play, shop MAIN.
 */
@RunWith(FreshAppRunner.class)
public class IAPJobsTest {
    /**
     * The Play product id, which the catalog maps to the game pid "gem_100".
     */
    private static final String GEM = "com.galvivo.gem100";

    private ExampleHost host;
    private IAPEndpoints.Store server;

    @Before
    public void start() throws Exception {
        host = ExampleHost.start(System.out);
        // The backend's IAP store, used both to shape the catalog before a test and to inspect
        // logs and receipts after it.
        server = host.backend.getState().iap;
        // 990000 micros becomes price "$0.99" (990000 / 1e6 = 0.99), and 3990000 becomes "$3.99".
        BillingClient.addSku(sku(GEM, 990000, "100 gems"));
        BillingClient.addSku(sku("com.galvivo.gem500", 3990000, "500 gems"));
    }

    @After
    public void stop() {
        host.close();
    }

    /**
     * Builds SkuDetails-style JSON. The same string feeds `addSku` and, in the Play Store test, a
     * SkuDetails object.
     */
    private static String sku(String id, long micros, String title) throws Exception {
        return new JSONObject().put("productId", id).put("type", "inapp").put("price", "$" + micros / 1e6)
                .put("price_amount_micros", micros).put("price_currency_code", "USD").put("title", title).toString();
    }

    /** Runs the app until the listener has answered; its arguments. */
    private Object[] answer(AtomicReference<Object[]> answer) {
        // `host.await` polls `answer.get` until it returns non-null. If it gives up first, the "no
        // answer" assertion fails the test.
        assertNotNull("no answer", host.await(answer::get));
        return answer.get();
    }

    private static int code(Object[] answer) {
        // Reads the numeric code of the ResultAPI that each listener passes first.
        return ((ResultAPI) answer[0]).code.getValue();
    }

    private Object[] initialize() {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        IAP.initialize((result, markets) -> answer.set(new Object[] { result, markets }));
        return answer(answer);
    }

    private IAP.IAPShop shop(String location) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        IAP.getShopInfo(location, (result, shop, balance) -> answer.set(new Object[] { result, shop, balance }));
        return (IAP.IAPShop) answer(answer)[1];
    }

    private Object[] purchase(String pid, String additionalInfo) {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        IAP.purchase(pid, additionalInfo, (result, receipt) -> answer.set(new Object[] { result, receipt }));
        return answer(answer);
    }

    private Object[] restore() {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        IAP.restoreRecipt((result, receipts) -> answer.set(new Object[] { result, receipts }));
        return answer(answer);
    }

    /** AuthV4 set up and a guest signed in, as the game does through the plugin. */
    private void signedIn() {
        host.request("{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}");
        host.request("{\"class\":\"AuthV4\",\"method\":\"signIn\",\"targetObject\":\"game\",\"providerType\":\"GUEST\"}");
    }

    @Test
    public void initializeConnectsTheAppsMarket() throws Exception {
        signedIn();
        Object[] answer = initialize();

        assertEquals(0, code(answer));
        assertEquals(List.of(IAP.IAPType.GOOGLE_PLAYSTORE), answer[1]);
        // The selected market number 2 goes with `GOOGLE_PLAYSTORE`; the catalog numbers 3 and 4
        // used later go with Lebi and ONE store.
        assertEquals(2, IAPImpl.getSelectedMarket());
    }

    @Test
    public void initializeWithNoMarketsFails() throws Exception {
        // The markets are cleared before sign-in and initialize, so initialize finds an empty
        // market list.
        server.catalog(Configuration.getAppId()).markets.clear();
        signedIn();

        assertEquals(ResultAPI.Code.IAPInitializeMarketListIsEmpty.getValue(), code(initialize()));
    }

    @Test
    public void shopInfoAnswersTheLocationsProductsAtThePlayPrices() throws Exception {
        signedIn();
        initialize();
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // The location is passed in lowercase "main" and comes back as the shop's code "MAIN".
        IAP.getShopInfo("main", (result, shop, balance) -> answer.set(new Object[] { result, shop, balance }));
        Object[] shopAnswer = answer(answer);

        assertEquals(0, code(shopAnswer));
        IAP.IAPShop shop = (IAP.IAPShop) shopAnswer[1];
        assertEquals("MAIN", shop.locationCode);
        assertEquals(2, shop.productList.size());
        IAP.IAPProduct gem = shop.productList.get(0);
        assertEquals("gem_100", gem.gamePid);
        assertEquals(GEM, gem.marketPid);
        // The price comes from the SKU's micros, 0.99, and the display price is the SKU's "$0.99"
        // string. The balance at index 2 is 0.
        assertEquals(0.99, gem.price, 1e-9);
        assertEquals("USD", gem.currency);
        assertEquals("$0.99", gem.displayPrice);
        assertEquals(0, shopAnswer[2]);
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        signedIn();
        initialize();
        shop("MAIN");
        // No `payNextPurchase` was armed, so the fake store doesn't pay and the purchase ends as a
        // cancelled payment.
        Object[] answer = purchase("gem_100", "order-1");

        assertEquals(-6, ((ResultAPI) answer[0]).errorCode);
        assertEquals(ResultAPI.Code.IAPCancelPayment.getValue(), code(answer));
        // The purchase log reaches the server after the answer, hence the extra run time. It
        // records status 0, and no receipt is stored.
        host.runFor(500);
        assertEquals("gem_100", server.logs.get(0).getString("pid"));
        assertEquals(0, server.logs.get(0).getInt("market_purchase_status"));
        assertTrue(server.receipts.isEmpty());
        // Restore answers errorCode 10 when nothing is left to restore, as it also does after a
        // consumed purchase and after a finished restore.
        assertEquals(10, ((ResultAPI) restore()[0]).errorCode);
    }

    @Test
    public void paidPurchaseIsVerifiedByTheServerAndConsumed() throws Exception {
        signedIn();
        initialize();
        shop("MAIN");
        // Arms the fake Play store to pay only the purchase that follows.
        BillingClient.payNextPurchase();
        Object[] answer = purchase("gem_100", "order-2");

        assertEquals(0, code(answer));
        IAP.IAPReceipt receipt = (IAP.IAPReceipt) answer[1];
        IAPEndpoints.Receipt verified = server.receiptOf(GEM);
        assertEquals(verified.transactionId, receipt.iapTransactionId);
        assertEquals("gem_100", receipt.product.gamePid);
        assertEquals("order-2", receipt.additionalInfo);
        // The server report keeps `additionalInfo` under the lowercase key "additionalinfo". Its
        // `request_type` is 1 for a purchase, against 2 for the restore in the test below.
        assertEquals("order-2", verified.reports.get(0).getString("additionalinfo"));
        assertEquals(1, verified.reports.get(0).getInt("request_type"));
        // The verified purchase was consumed, so nothing remains for restore.
        assertEquals(10, ((ResultAPI) restore()[0]).errorCode);
    }

    @Test
    public void aPurchaseMadeInThePlayStoreIsAnnouncedAndRestored() throws Exception {
        List<Promotion.EngagementEventState> announced = new ArrayList<>();
        // The listener is set before sign-in so it records every engagement state that the
        // store-side purchase triggers.
        Promotion.setEngagementListener((result, type, state, param) -> announced.add(state));
        signedIn();
        initialize();
        shop("MAIN");
        // the user redeems a promo code in the Play Store app: the store owns the product, then tells the app
        BillingClient playStoreApp = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((result, purchases) -> { }).build();
        playStoreApp.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        BillingClient.payNextPurchase();
        // Buys GEM with a null activity through the armed fake, so the store now owns the product
        // without the SDK having asked for it.
        playStoreApp.launchBillingFlow(null, BillingFlowParams.newBuilder().setSkuDetails(new SkuDetails(sku(GEM, 990000, "100 gems"))).build());
        // The PURCHASES_UPDATED broadcast is what tells the app about the outside purchase; the
        // expected BEGIN, START, END, FINISH states follow from it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        host.runFor(500);
        assertEquals(List.of(Promotion.EngagementEventState.BEGIN, Promotion.EngagementEventState.START,
                Promotion.EngagementEventState.END, Promotion.EngagementEventState.FINISH), announced);

        Object[] answer = restore();
        assertEquals(0, ((ResultAPI) answer[0]).errorCode);
        IAP.IAPReceipt[] receipts = (IAP.IAPReceipt[]) answer[1];
        assertEquals(1, receipts.length);
        assertEquals(server.receiptOf(GEM).transactionId, receipts[0].iapTransactionId);
        // The restored receipt is reported with `request_type` 2.
        assertEquals(2, server.receiptOf(GEM).reports.get(0).getInt("request_type"));
        // A second restore finds nothing, so the first one finished the receipt.
        assertEquals(10, ((ResultAPI) restore()[0]).errorCode);
    }

    @Test
    public void badgeInfoAnswersTheShopsBadge() throws Exception {
        // Marking "MAIN" as badged on the server, so the lowercase "main" query below reports a
        // badge.
        server.catalog(Configuration.getAppId()).badges.add("MAIN");
        signedIn();
        initialize();
        AtomicReference<Object[]> answer = new AtomicReference<>();
        IAP.getBadgeInfo("main", (result, badge) -> answer.set(new Object[] { result, badge }));

        Object[] badgeAnswer = answer(answer);
        assertEquals(0, code(badgeAnswer));
        IAP.IAPBadge badge = (IAP.IAPBadge) badgeAnswer[1];
        assertEquals("MAIN", badge.locationCode);
        assertTrue(badge.badgeExist);
    }

    @Test
    public void marketSelectionSavesTheUsersChoice() throws Exception {
        // Adding a Lebi product under market 3 gives two markets, so initialize picks none and the
        // selected market stays 0.
        server.catalog(Configuration.getAppId()).add(3, new IAPEndpoints.Product("gem_100", "lebi.gem100", "consumable", 30, "100 gems"));
        signedIn();
        assertEquals(2, ((List<?>) initialize()[1]).size());
        assertEquals(0, IAPImpl.getSelectedMarket());
        AtomicReference<Object[]> answer = new AtomicReference<>();
        IAP.showMarketSelection((result, markets) -> answer.set(new Object[] { result, markets }));
        host.runFor(500);
        // Plays back the selection page's result URL, as if the user picked lebi.
        host.playUrl("c2s://marketSelectResult?result=lebi");

        Object[] selection = answer(answer);
        assertEquals(0, code(selection));
        assertEquals(List.of(IAP.IAPType.HIVE_LEBI), selection[1]);
        assertEquals(3, IAPImpl.getSelectedMarket());
        // The choice is kept as the string "3" under `iap.selected_market`.
        assertEquals("3", Property.getInstance().getValue("iap.selected_market"));

        // The user changes stores: ONE store is one that initialize serves
        answer.set(null);
        IAP.showMarketSelection((result, markets) -> answer.set(new Object[] { result, markets }));
        host.runFor(500);
        host.playUrl("c2s://marketSelectResult?result=onestore");
        assertEquals(List.of(IAP.IAPType.ONESTORE), answer(answer)[1]);
        // Picking onestore stores "4", and initialize's market list shows ONE store alone.
        assertEquals("4", Property.getInstance().getValue("iap.selected_market"));
    }

    @Test
    public void aBlockedPlayerCannotPurchase() throws Exception {
        signedIn();
        initialize();
        shop("MAIN");
        // Locks the backend state while marking every player blocked, with a `block_msg` in each
        // player's blacklist.
        synchronized (host.backend.getState()) {
            for (BackendState.Player player : host.backend.getState().players.values()) {
                player.blacklist = new JSONObject().put("block_msg", "blocked");
            }
        }
        BillingClient.payNextPurchase();
        Object[] answer = purchase("gem_100", "order-3");

        // Although the store is armed to pay, a blocked player gets -12 and `IAPBlockedUser`, and
        // no receipt reaches the server.
        assertEquals(-12, ((ResultAPI) answer[0]).errorCode);
        assertEquals(ResultAPI.Code.IAPBlockedUser.getValue(), code(answer));
        assertTrue(server.receipts.isEmpty());
    }

    @Test
    public void guardsBeforeTheShop() throws Exception {
        AtomicReference<Object[]> before = new AtomicReference<>();
        IAP.getShopInfo("MAIN", (result, shop, balance) -> before.set(new Object[] { result }));
        // Asking for a shop before initialize gives `IAPNotInitialize`.
        assertEquals(ResultAPI.Code.IAPNotInitialize.getValue(), code(answer(before)));

        host.request("{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}");
        // AuthV4 is set up but nobody signs in, so after initialize the shop call gives
        // `IAPNeedLogin`.
        initialize();
        AtomicReference<Object[]> signedOut = new AtomicReference<>();
        IAP.getShopInfo("MAIN", (result, shop, balance) -> signedOut.set(new Object[] { result }));
        assertEquals(ResultAPI.Code.IAPNeedLogin.getValue(), code(answer(signedOut)));
    }

    @Test
    public void aHiveMemberChargesLebiCoinsAndBuysWithThem() throws Exception {
        IAPEndpoints.Catalog catalog = server.catalog(Configuration.getAppId());
        catalog.markets.clear();
        // The Lebi market is the only one left, with the gem priced at 30 coins.
        catalog.add(3, new IAPEndpoints.Product("gem_100", "lebi.gem100", "consumable", 30, "100 gems"));
        String did = host.request("{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}").getString("did");
        BackendState.Member member = host.backend.getState().newMember();
        host.request("{\"class\":\"AuthV4\",\"method\":\"signIn\",\"targetObject\":\"game\",\"providerType\":\"HIVE\"}");
        // Plays back the login URL with the new member's session values and the device's did, to
        // complete the HIVE sign-in started above.
        host.playUrl("hive://login?sessionkey=" + member.sessionKey + "&uid=" + member.uid + "&did=" + did + "&member=" + member.memberSession + "&profile_name=m&profile_img=");
        assertEquals(List.of(IAP.IAPType.HIVE_LEBI), initialize()[1]);
        assertEquals(30, shop("MAIN").productList.get(0).price, 0);

        AtomicReference<Object[]> charged = new AtomicReference<>();
        IAP.showCharge((result, balance) -> charged.set(new Object[] { result, balance }));
        host.runFor(500);
        assertNotNull(host.shownWebView());
        // The server's balance is raised to 50 while the charge page is open. Pressing back closes
        // the page, and the listener then answers with that balance.
        server.lebiCoins.put(member.uid, 50);
        ShadowDialog.getLatestDialog().onBackPressed();
        assertEquals(50, answer(charged)[1]);

        Object[] answer = purchase("gem_100", "order-4");
        assertEquals(0, code(answer));
        IAP.IAPReceipt receipt = (IAP.IAPReceipt) answer[1];
        assertEquals(server.receiptOf("lebi.gem100").transactionId, receipt.iapTransactionId);
        assertEquals("gem_100", receipt.product.gamePid);
        assertEquals(30, receipt.product.price, 0);
        // The 30-coin purchase leaves 50 - 30 = 20 coins on the server, and `getBalanceInfo` then
        // reports the same 20.
        assertEquals(20, (int) server.lebiCoins.get(member.uid));
        // No transaction is left pending once the purchase has finished.
        assertTrue(IAPImpl.TransactionInfo.get().isEmpty());
        AtomicReference<Object[]> balance = new AtomicReference<>();
        IAP.getBalanceInfo((result, coins) -> balance.set(new Object[] { result, coins }));
        assertEquals(20, answer(balance)[1]);
    }

    @Test
    public void oneStorePurchaseIsVerifiedByTheServer() throws Exception {
        IAPEndpoints.Catalog catalog = server.catalog(Configuration.getAppId());
        catalog.markets.clear();
        // The catalog lists the ONE store product with price 0. The ONE store plugin product below
        // carries price 1100, and the shop reports its currency as KRW.
        catalog.add(4, new IAPEndpoints.Product("gem_100", "onestore.gem100", "consumable", 0, "100 gems"));
        IapPlugin.addProduct("{\"id\":\"onestore.gem100\",\"name\":\"100 gems\",\"type\":\"consumable\",\"price\":1100}");
        signedIn();
        assertEquals(List.of(IAP.IAPType.ONESTORE), initialize()[1]);
        assertEquals("KRW", shop("MAIN").productList.get(0).currency);

        IapPlugin.payNextPurchase();
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // This purchase overload has no additional info, and its listener receives the product and
        // the transaction id, not a receipt.
        IAP.purchase("gem_100", (result, product, transactionId) -> answer.set(new Object[] { result, product, transactionId }));
        Object[] purchase = answer(answer);
        assertEquals(0, code(purchase));
        assertEquals("gem_100", ((IAP.IAPProduct) purchase[1]).gamePid);
        assertEquals(server.receiptOf("onestore.gem100").transactionId, purchase[2]);
        // The purchase key that the server verified is the one the ONE store plugin issued for
        // onestore.gem100.
        assertEquals("onestore.gem100", IapPlugin.issuedProductId(server.receiptOf("onestore.gem100").key));
        assertTrue(IAPImpl.TransactionInfo.get().isEmpty());
    }
}
