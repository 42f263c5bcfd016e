/*
 * Tests that IAPV4 requests, sent through the example host's plugin, reach an in-process backend
 * whose IAP store keeps the catalog, Lebi coin balances by member uid, Lebi trades and receipts.
 * start() leaves the catalog with exactly two consumables priced 30 and 120, so marketConnect can
 * offer only HIVE_LEBI. connected() sets up AuthV4, signs in with HIVE by playing the login URL
 * and connects the market. Tests that buy call getProductInfo first. A purchase that stops at a
 * dialog or the charge page is sent with executeNative, the host is run forward, and the outcome
 * is read from the plugin's recorded replies.
 */
package com.galvivo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.galvivo.Configuration;
import com.galvivo.ResultAPI;
import com.galvivo.example.ExampleHost;
import com.galvivo.example.FreshAppRunner;
import com.galvivo.impl.ConfigurationImpl;
import com.galvivo.impl.IAPV4Impl;
import com.galvivo.impl.iapv4.lebi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendState;
import backend.IAPEndpoints;

/**
 * IAPV4 on the Lebi market (the platform's own coins, over the Lebi API), sent through HivePlugin
 * as the example host sends them; the app sells on Lebi only.
 */
@RunWith(FreshAppRunner.class)
public class IAPV4LebiJobsTest {
    /**
     * marketPid of the 30-coin product that every purchase test buys.
     */
    private static final String GEM = "lebi.gem100";

    /**
     * A fresh host for each test: made in start() and closed in stop().
     */
    private ExampleHost host;
    /**
     * The backend IAP store. Tests set balances in lebiCoins and read them back to see what a
     * purchase charged.
     */
    private IAPEndpoints.Store server;
    /**
     * Set by connected() or directly by a test, and used to key lebiCoins.
     */
    private BackendState.Member member;

    @Before
    public void start() throws Exception {
        host = ExampleHost.start(System.out);
        server = host.backend.getState().iap;
        IAPEndpoints.Catalog catalog = server.catalog(Configuration.getAppId());
        // Drops every market the backend had, so only the two products added below are sold.
        catalog.markets.clear();
        // Price 30: with 50 coins a purchase leaves 20, and with 40 coins it leaves 10.
        catalog.add(3, new IAPEndpoints.Product("gem_100", GEM, "consumable", 30, "100 gems"));
        catalog.add(3, new IAPEndpoints.Product("gem_500", "lebi.gem500", "consumable", 120, "500 gems"));
    }

    @After
    public void stop() {
        host.close();
    }

    private JSONObject call(String method, String fields) {
        // Fields must be empty or begin with a comma, and values go in unescaped; call("restore",
        // "") sends {"class":"IAPV4","method":"restore","targetObject":"game"}.
        return host.request("{\"class\":\"IAPV4\",\"method\":\"" + method + "\",\"targetObject\":\"game\"" + fields + "}");
    }

    private static int errorCode(JSONObject reply) throws Exception {
        // Reads resultAPI.errorCode, which is 0 on success; tests that check the detailed result
        // read resultAPI.code instead.
        return reply.getJSONObject("resultAPI").getInt("errorCode");
    }

    /** AuthV4 set up, signed in with a HIVE account holding the coins, the Lebi market connected. */
    private void connected(int coins) throws Exception {
        // setup must come first, and the did it returns goes back in the login URL.
        String did = host.request("{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}").getString("did");
        member = host.backend.getState().newMember();
        // The balance is stored before sign-in, so the market already has it when it connects.
        server.lebiCoins.put(member.uid, coins);
        assertNull(host.request("{\"class\":\"AuthV4\",\"method\":\"signIn\",\"targetObject\":\"game\",\"providerType\":\"HIVE\"}"));
        JSONObject signIn = host.playUrl("hive://login?sessionkey=" + member.sessionKey + "&uid=" + member.uid + "&did=" + did
                + "&member=" + member.memberSession + "&profile_name=member&profile_img=");
        assertEquals(0, errorCode(signIn));
        // The market list must be exactly ["HIVE_LEBI"], since the catalog holds nothing else.
        assertEquals(new JSONArray().put("HIVE_LEBI").toString(), call("marketConnect", "").getJSONArray("iapV4TypeList").toString());
    }

    private JSONObject buy(String marketPid) {
        return call("purchase", ",\"marketPid\":\"" + marketPid + "\",\"additionalInfo\":\"order\"");
    }

    /** Sends a purchase that stops at a dialog (the host awaits web pages and other apps only). */
    private void buyUntilADialogAsks(String marketPid) {
        // executeNative does not wait for a reply, because none comes while a dialog is waiting
        // for a tap.
        host.plugin.executeNative("{\"class\":\"IAPV4\",\"method\":\"purchase\",\"targetObject\":\"game\",\"marketPid\":\"" + marketPid + "\"}");
        // Gives the plugin a second to show the dialog.
        host.runFor(1000);
    }

    /** Taps a button of the dialog on screen (by its view id name). */
    private void tap(String idName) {
        // Only the most recent dialog is searched, so a dialog must be on screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Turns the view id name into the app's resource id. An unknown name gives 0, findViewById
        // then returns null, and the click throws.
        int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(idName, "id", RuntimeEnvironment.getApplication().getPackageName());
        View button = dialog.findViewById(id);
        button.performClick();
    }

    /** The reply the engine got last, once the user's action has run its course. */
    private JSONObject lastReply(String method) throws Exception {
        // Lets the work started by the tap finish before the reply list is read.
        host.runFor(1000);
        // Throws if no reply has been recorded yet.
        JSONObject reply = host.plugin.getReplies().get(host.plugin.getReplies().size() - 1);
        assertEquals(method, reply.getString("method"));
        return reply;
    }

    @Test
    public void productsAndBalanceComeFromTheLebiApi() throws Exception {
        connected(50);
        JSONObject reply = call("getProductInfo", "");

        assertEquals(0, errorCode(reply));
        JSONObject gem = reply.getJSONArray("iapV4ProductList").getJSONObject(0);
        assertEquals(GEM, gem.getString("marketPid"));
        // Price is compared as a double with zero tolerance against the catalog's 30.
        assertEquals(30, gem.getDouble("price"), 0);
        assertEquals("LEBI", gem.getString("currency"));
        assertEquals(50, reply.getInt("balance"));
        // Changing the balance on the server and getting 70 back shows that getBalanceInfo asks
        // the Lebi API again.
        server.lebiCoins.put(member.uid, 70);
        JSONObject balance = call("getBalanceInfo", "");
        assertEquals(0, errorCode(balance));
        assertEquals(70, balance.getInt("balance"));
    }

    @Test
    public void aSessionKeyWithFormCharactersReachesTheLebiApiWhole() throws Exception {
        String did = host.request("{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}").getString("did");
        member = host.backend.getState().newMember();
        // A session key containing '+', '/' and '='. Uri.encode escapes them in the login URL, and
        // the balance of 50 can come back only if the call with this key succeeds.
        member.sessionKey = "AbC+dEf/gHi=";
        server.lebiCoins.put(member.uid, 50);
        host.request("{\"class\":\"AuthV4\",\"method\":\"signIn\",\"targetObject\":\"game\",\"providerType\":\"HIVE\"}");
        host.playUrl("hive://login?sessionkey=" + Uri.encode(member.sessionKey) + "&uid=" + member.uid + "&did=" + did
                + "&member=" + member.memberSession + "&profile_name=member&profile_img=");
        call("marketConnect", "");

        assertEquals(50, call("getBalanceInfo", "").getInt("balance"));
    }

    @Test
    public void purchaseWithEnoughCoinsPaysInLebiUntilFinished() throws Exception {
        connected(50);
        call("getProductInfo", "");
        JSONObject reply = buy(GEM);

        assertEquals(0, errorCode(reply));
        JSONObject receipt = reply.getJSONObject("iapV4Receipt");
        assertEquals("HIVE_LEBI", receipt.getString("type"));
        assertEquals(GEM, receipt.getString("billItemId"));
        assertEquals(Long.parseLong(member.uid), receipt.getLong("uid"));
        // 50 coins minus the price of 30.
        assertEquals(20, (int) server.lebiCoins.get(member.uid));
        assertTrue(server.lebiTrades.containsKey(receipt.getString("tradeno")));
        // One pending transaction is kept locally until transactionFinish.
        assertEquals(1, IAPV4Impl.TransactionInfo.get().size());
        String tradeno = receipt.getString("tradeno");
        // The receipt reaches the server later, so the test waits until the server holds one for
        // this tradeno.
        assertEquals(GEM, host.await(() -> server.receipts.get(tradeno)).marketPid);

        // restore returns the unfinished receipt.
        JSONArray restored = call("restore", "").getJSONArray("iapv4ReceiptList");
        assertEquals(receipt.getString("tradeno"), restored.getJSONObject(0).getString("tradeno"));
        assertEquals(0, errorCode(call("transactionFinish", ",\"marketPid\":\"" + GEM + "\"")));
        assertEquals(0, IAPV4Impl.TransactionInfo.get().size());
        // Once finished, nothing is left to restore, and restore answers errorCode 10.
        assertEquals(10, errorCode(call("restore", "")));
    }

    @Test
    public void tooFewCoinsOfferTheChargeAndCancellingIt() throws Exception {
        // 10 coins is below the price of 30, so the purchase stops at a three-button prompt.
        connected(10);
        call("getProductInfo", "");
        buyUntilADialogAsks(GEM);

        // The left button cancels: the reply carries IAPV4LebiCancel and the balance stays at 10.
        tap("hive_default_popup_dialog_3button_1_left");
        JSONObject reply = lastReply("purchase");
        assertEquals(ResultAPI.Code.IAPV4LebiCancel.getValue(), reply.getJSONObject("resultAPI").getInt("code"));
        assertEquals(10, (int) server.lebiCoins.get(member.uid));
    }

    @Test
    public void showChargeAnswersTheBalanceAfterTheChargePage() throws Exception {
        connected(0);
        // showCharge answers nothing until the charge page closes.
        assertNull(call("showCharge", ""));
        // The coins are added on the server while the page is open; host.back() closes the page
        // and returns the reply with the new balance.
        server.lebiCoins.put(member.uid, 100);

        assertEquals(100, host.back().getInt("balance"));
    }

    @Test
    public void chargingFromThePromptBuysAfterTheChargePage() throws Exception {
        connected(10);
        call("getProductInfo", "");
        buyUntilADialogAsks(GEM);

        // The centre button opens the charge page in a web view.
        tap("hive_default_popup_dialog_3button_2_center");
        host.runFor(1000);
        assertTrue(host.shownWebView() != null);
        // Charging to 40 while the page is open means that, once it closes, the purchase goes
        // through and leaves 40 - 30 = 10.
        server.lebiCoins.put(member.uid, 40);
        ShadowDialog.getLatestDialog().onBackPressed();

        JSONObject reply = lastReply("purchase");
        assertEquals(0, errorCode(reply));
        assertEquals(GEM, reply.getJSONObject("iapV4Receipt").getString("billItemId"));
        assertEquals(10, (int) server.lebiCoins.get(member.uid));
    }

    @Test
    public void aPurchaseTheLebiApiRefusesAnswersWhy() throws Exception {
        connected(10);
        call("getProductInfo", "");
        buyUntilADialogAsks(GEM);

        // Same path as charging, but the balance stays at 10, below the price, when the page
        // closes.
        tap("hive_default_popup_dialog_3button_2_center");
        host.runFor(1000);
        ShadowDialog.getLatestDialog().onBackPressed();
        JSONObject result = lastReply("purchase").getJSONObject("resultAPI");
        // The reply carries IAPV4LebiPurchaseNetworkError and the message shown below.
        assertEquals(ResultAPI.Code.IAPV4LebiPurchaseNetworkError.getValue(), result.getInt("code"));
        assertEquals("The Lebi purchase failed.", result.getString("errorMessage"));
    }

    @Test
    public void aPlayerWithoutHiveAccountIsToldToSignIn() throws Exception {
        host.request("{\"class\":\"AuthV4\",\"method\":\"setup\",\"targetObject\":\"game\"}");
        // A GUEST sign-in leaves no HIVE account, so the prompt shown offers sign-in.
        host.request("{\"class\":\"AuthV4\",\"method\":\"signIn\",\"targetObject\":\"game\",\"providerType\":\"GUEST\"}");
        call("marketConnect", "");
        call("getProductInfo", "");
        buyUntilADialogAsks(GEM);

        tap("hive_default_popup_dialog_3button_1_left");
        JSONObject reply = lastReply("purchase");
        assertEquals(ResultAPI.Code.IAPV4NeedSignIn.getValue(), reply.getJSONObject("resultAPI").getInt("code"));
        // Tapping the left button records no trade on the server.
        assertTrue(server.lebiTrades.isEmpty());
    }

    @Test
    public void weChatPayOnTheChargePageAnswersThroughWXPayEntryActivity() throws Exception {
        // Registers a package named com.tencent.mm, with this version code, in the shadow package
        // manager.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.setLongVersionCode(0x22000001);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
        // the WeChat app id and payment key of the game's hive_config.xml
        ReflectionHelpers.setField(ConfigurationImpl.getInstance(), "wechatAppId", "wx5d1b2c3a4e5f6071");
        // Sets the config fields directly by reflection.
        ReflectionHelpers.setField(ConfigurationImpl.getInstance(), "wechatPaymentKey", "paykey");
        // The WXAPIFactory used here answers pay requests with ERR_OK.
        WXAPIFactory.setPayResult(BaseResp.ErrCode.ERR_OK);
        connected(0);
        List<Activity> answered = new ArrayList<>();
        // Every activity the app creates from here on is collected in answered.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityCreated(answered));

        assertNull(call("showCharge", ""));
        // The URL delivered as if from the charge page; its prepay_id is expected back in the pay
        // answer.
        host.playUrl("gcp://purchaseRequest?partnerid=1900000109&prepay_id=wx201410272009395522657a690389285100&package=WXPay"
                + "&cash=100&money=100&orderid=order-9&timestamp=1414488825&sign=ABC&nonce_str=5K8264ILTKCH16CQ&svc=N");

        // Exactly one activity was created, the WeChat pay answer, and it ends at once while the
        // charge page stays shown.
        assertEquals(1, answered.size());
        Activity weChatAnswer = answered.get(0);
        assertTrue(weChatAnswer instanceof WXPayEntryActivity);
        assertEquals("wx201410272009395522657a690389285100", weChatAnswer.getIntent().getStringExtra("_wxapi_payresp_prepayid"));
        assertTrue(weChatAnswer.isFinishing() || weChatAnswer.isDestroyed());
        assertTrue(host.shownWebView() != null);
    }

    /** Notes the activities the app creates. */
    private static class ActivityCreated implements Application.ActivityLifecycleCallbacks {
        /**
         * Owned by the test, and filled in order of creation.
         */
        private final List<Activity> created;

        ActivityCreated(List<Activity> created) {
            this.created = created;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
            created.add(activity);
        }

        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        @Override public void onActivityDestroyed(Activity activity) {}
    }
}
