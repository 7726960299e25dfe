/*
 * Drives the store from AndroidStoreGoogleImplV2.getInstance against the stub billing client. It
 * reads back what was sent to Unity from the lines the UnityPlayer stub logs under tag Unity.
 * setUp puts a paid product a ($0.99) and a free product b in the static catalogue. tearDown
 * destroys the store and empties the static catalogue and owned list, so one test's products and
 * purchases do not carry into the next.
 */
package com.quadebex.otogi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidStoreGoogleImplV2Test {
    /**
     * org.json accepts the single quotes. Its token, tok-a, is what closePurchase is expected to
     * consume.
     */
    private static final String RECEIPT = "{'orderId':'GPA.1','productIds':['a'],'purchaseToken':'tok-a'}";
    private final AndroidStoreGoogleImplV2 store = AndroidStoreGoogleImplV2.getInstance();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void setUp() throws Exception {
        AndroidUtils.setUnityGoName("Store");
        BillingClient.catalogue.put("a", product("a", "$0.99", 990000));
        BillingClient.catalogue.put("b", product("b", "Free", 0));
    }

    @After
    public void tearDown() {
        store.destroy();
        BillingClient.catalogue.clear();
        BillingClient.owned.clear();
    }

    private static ProductDetails product(String id, String price, long micros) throws Exception {
        return new ProductDetails("{'productId':'" + id + "','oneTimePurchaseOfferDetails':{'formattedPrice':'" + price
                + "','priceCurrencyCode':'USD','priceAmountMicros':" + micros + "}}");
    }

    /**
     * Lines look like "Store.<method> <json>", and the JSON starts after the first space. The
     * trailing space in the prefix keeps a search for OnPurchase from also matching
     * OnPurchaseCancelled.
     */
    private static List<JSONObject> unity(String method) throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith("Store." + method + " ")) {
                messages.add(new JSONObject(item.msg.substring(item.msg.indexOf(' ') + 1)));
            }
        }
        return messages;
    }

    /**
     * Matches on a prefix, so a check can skip the variable end of a log line.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag(AndroidUtils.TAG).stream().anyMatch(item -> item.msg.startsWith(text));
    }

    @Test
    public void errorsBeforeStartup() throws Exception {
        store.fetchItemInfo("a");
        store.restorePurchases();
        // Before startup all three calls must fail: fetch sends nothing, restore reports
        // FailedToRestore and purchase reports DeveloperError, even with a null activity.
        store.purchase("a", "", null, "");
        assertTrue(unity("OnItemInfoFetchCompleted").isEmpty());
        assertEquals("FailedToRestore", unity("OnPurchaseRestoreError").get(0).getString("errorCode"));
        assertEquals("DeveloperError", unity("OnPurchaseError").get(0).getString("errorCode"));
    }

    @Test
    public void fetchItemInfoSendsPricesOfKnownProducts() throws Exception {
        store.startup("player-1", activity);
        store.fetchItemInfo("a,b,x");
        List<JSONObject> fetched = unity("OnItemInfoFetchCompleted");
        JSONObject a = new JSONObject(fetched.get(0).getString("a"));
        assertEquals("$0.99", a.getString("localizedPrice"));
        // Pins the derived amount: 990000 micros must come out as "0.99", without the currency
        // sign.
        assertEquals("0.99", a.getString("localizedPriceAmount"));
        // b costs 0 micros, so it must carry no localizedPriceAmount at all.
        assertFalse(new JSONObject(fetched.get(0).getString("b")).has("localizedPriceAmount"));
        // x is not in the catalogue, so the reply has no key for it.
        assertFalse(fetched.get(0).has("x"));
    }

    @Test
    public void purchaseIsCancelledByTheUnpaidStore() throws Exception {
        store.startup("player-1", activity);
        assertTrue(store.hasSetUp());
        store.fetchItemInfo("a");
        store.purchase("a", "", activity, "");
        String requestId = unity("OnPurchaseInitiated").get(0).getString("requestId");
        // The request id must begin with the player id and a colon.
        assertTrue(requestId.startsWith("player-1:"));
        // The stub cancels every flow, so the same request id must come back in
        // OnPurchaseCancelled.
        assertEquals(requestId, unity("OnPurchaseCancelled").get(0).getString("requestId"));

        // A product that was never fetched must give OnPurchaseError naming it.
        store.purchase("never-fetched", "", activity, "");
        assertEquals("never-fetched", unity("OnPurchaseError").get(0).getString("itemCode"));
        store.destroy();
        assertFalse(store.hasSetUp());
    }

    @Test
    public void paidPurchaseWithoutValidSignatureNeverReachesUnity() throws Exception {
        store.startup("player-1", activity);
        store.fetchItemInfo("a");
        store.purchase("a", "", activity, "");
        // Added after the purchase so that restore finds it. This signature does not verify, so
        // BillingManager logs the purchase and drops it before Unity hears of it.
        BillingClient.owned.add(new Purchase(RECEIPT, "c2lnbmVk"));
        store.restorePurchases();
        assertTrue(logged("Purchase signature does not verify"));
        assertTrue(unity("OnPurchaseSuccess").isEmpty());
    }

    @Test
    public void closePurchaseAsksToConsumeTheReceipt() {
        store.startup("player-1", activity);
        // A null third argument must stop closePurchase before it consumes anything.
        store.closePurchase("r", "GPA.1", null, RECEIPT, "sig");
        assertFalse(logged("Consumption finished"));
        // Receipt text that is not JSON must be logged as a failed consume.
        store.closePurchase("r", "GPA.1", "1700000000", "not json", "sig");
        assertTrue(logged("consume purchase failed"));
        store.closePurchase("r", "GPA.1", "1700000000", RECEIPT, "sig");
        assertTrue(logged("Consumption finished. Purchase token: tok-a"));
        // Both lines are expected, even though the stub answers every consume with ITEM_NOT_OWNED.
        assertTrue(logged("Consume tok-a answered " + BillingClient.BillingResponseCode.ITEM_NOT_OWNED));
    }
}
