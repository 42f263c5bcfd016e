/*
 * Runs PlayStoreHelper against the test BillingClient's store. setUp empties the store, adds two
 * in-app SKUs, completes startSetup and reads their details. The tests then buy, reread the
 * inventory and consume. Every helper call is asynchronous, so each one is followed by idling the
 * main looper, and the callbacks write into one-slot arrays that the assertions read. A purchase
 * is paid only when BillingClient.payNextPurchase is called before it.
 */
package com.galvivo.impl.iap.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayStoreHelperTest {
    private PlayStoreHelper helper;
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();
    /**
     * One-slot holders that the callbacks write into, because lambdas cannot assign local
     * variables. Each call overwrites the previous value.
     */
    private final PlayStoreResult[] result = new PlayStoreResult[1];
    private final PlayStorePurchase[] bought = new PlayStorePurchase[1];
    private final PlayStoreInventory[] inventory = new PlayStoreInventory[1];

    @Before
    public void setUp() throws Exception {
        BillingClient.resetStore();
        BillingClient.addSku("{\"productId\":\"gem_10\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"10 gems\"}");
        BillingClient.addSku("{\"productId\":\"gem_50\",\"type\":\"inapp\",\"price\":\"$3.99\",\"price_amount_micros\":3990000,\"price_currency_code\":\"USD\",\"title\":\"50 gems\"}");
        helper = new PlayStoreHelper(RuntimeEnvironment.getApplication());
        // Setup must succeed before the inventory is read. Its callback only fires once the looper
        // is idled.
        helper.startSetup(r -> result[0] = r);
        idle();
        assertTrue(result[0].isSuccess());
        readInventory(Arrays.asList("gem_10", "gem_50"));
        assertTrue(inventory[0].hasDetails("gem_10"));
        // 990000 micros is 0.99 in the currency, matching the "$0.99" price string.
        assertEquals(990000L, inventory[0].getSkuDetails("gem_10").getPrice_amount_micros());
    }

    private void idle() {
        // Runs every task queued on the main looper, so the callbacks the helper posted have fired
        // before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void readInventory(List<String> skus) {
        // The first argument is true only when a SKU list is given. readInventory(null) is how the
        // tests reread the purchases held.
        helper.queryInventoryAsync(skus != null, skus, (r, inv) -> {
            result[0] = r;
            inventory[0] = inv;
        });
        idle();
    }

    private void buy(String sku) {
        helper.launchPurchaseFlow(activity, sku, 1, (r, p) -> {
            result[0] = r;
            bought[0] = p;
        }, "{\"pid\":\"game_" + sku + "\",\"additionalinfo\":\"info-" + sku + "\"}");
        idle();
    }

    @Test
    public void unpaidPurchaseIsReportedAsCancelled() {
        // No payNextPurchase comes first, so the purchase goes unpaid. It is reported as
        // IABHELPER_USER_CANCELLED, with no purchase and nothing held afterwards.
        buy("gem_10");

        assertEquals(PlayStoreHelper.IABHELPER_USER_CANCELLED, result[0].getResponse());
        assertNull(bought[0]);
        readInventory(null);
        assertTrue(inventory[0].getAllPurchases().isEmpty());
    }

    @Test
    public void paidPurchasesKeepTheirPayloadInTheInventoryUntilConsumed() {
        BillingClient.payNextPurchase();
        buy("gem_10");
        assertTrue(result[0].isSuccess());
        assertEquals("game_gem_10", bought[0].getPid());
        assertEquals("info-gem_10", bought[0].getAdditionalInfo());

        // owned and not consumed: buying it again is refused
        BillingClient.payNextPurchase();
        buy("gem_10");
        assertEquals(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, result[0].getResponse());
        // This gem_50 attempt is unpaid and fails. The paid one after it leaves both SKUs owned.
        buy("gem_50");
        BillingClient.payNextPurchase();
        buy("gem_50");

        // a later read (restore) still carries the payloads
        readInventory(null);
        assertEquals(2, inventory[0].getAllPurchases().size());
        assertEquals("info-gem_50", inventory[0].getPurchase("gem_50").getAdditionalInfo());

        PlayStorePurchase first = inventory[0].getPurchase("gem_10");
        PlayStorePurchase second = inventory[0].getPurchase("gem_50");
        final List<?>[] consumed = new List<?>[2];
        // The purchases are consumed in reverse order. The callback returns them in the order
        // given, with one result at the matching index.
        helper.consumeAsync(Arrays.asList(second, first), (purchases, results) -> {
            consumed[0] = purchases;
            consumed[1] = results;
        });
        idle();
        assertEquals(Arrays.asList(second, first), consumed[0]);
        assertTrue(((PlayStoreResult) consumed[1].get(0)).isSuccess());
        assertTrue(((PlayStoreResult) consumed[1].get(1)).isSuccess());

        // After consuming, a fresh read holds no purchases at all.
        readInventory(null);
        assertFalse(inventory[0].hasPurchase("gem_10"));
        assertTrue(inventory[0].getAllPurchases().isEmpty());
    }
}
