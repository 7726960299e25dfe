// Plays Unity's part under Robolectric (mvn -Pexample test); each message to Unity shows as a log line tagged Unity.
import android.app.Activity;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.quadebex.otogi.AndroidStoreGoogleImplV2;
import com.quadebex.otogi.AndroidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Sends every android.util.Log line to standard output, so the plug-in's logs and the
        // Unity messages print in call order.
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Every Unity message is addressed to this game object and is logged as
        // "StoreListener.<method> <json>".
        AndroidUtils.setUnityGoName("StoreListener");
        // org.json accepts single-quoted JSON. Prices are in micros, so 1990000 is $1.99.
        String offer = "{'productId':'%s','oneTimePurchaseOfferDetails':{'formattedPrice':'%s','priceCurrencyCode':'USD','priceAmountMicros':%d}}";
        BillingClient.catalogue.put("gems_100", new ProductDetails(String.format(offer, "gems_100", "$1.99", 1990000)));
        BillingClient.catalogue.put("daily_gift", new ProductDetails(String.format(offer, "daily_gift", "Free", 0)));

        AndroidStoreGoogleImplV2 store = AndroidStoreGoogleImplV2.getInstance();
        store.startup("player-1", activity);
        System.out.println("hasSetUp: " + store.hasSetUp());
        // unknown_item is not in the catalogue, so only the other two come back.
        store.fetchItemInfo("gems_100,daily_gift,unknown_item");
        // The stub cancels every flow, so this ends in OnPurchaseCancelled instead of a sale.
        store.purchase("gems_100", "", activity, "");
        // The stub's owned list is empty here, so nothing is restored.
        store.restorePurchases();
        // The stub answers every consume with ITEM_NOT_OWNED.
        store.closePurchase("player-1:1", "GPA.1", "1700000000",
                "{'orderId':'GPA.1','productIds':['gems_100'],'purchaseToken':'token-1'}", "");
        store.destroy();

        AndroidUtils.copyTextToClipboard(activity, "friend code 1234");
        System.out.println("clipboard: " + AndroidUtils.getTextFromClipboard());
        Bundle notification = new Bundle();
        notification.putString("userInfo", "daily");
        notification.putString("ticker", "Gift");
        notification.putString("alertTitle", "Otogi");
        notification.putString("alertBody", "Your daily gift is ready");
        System.out.println("notification id: " + AndroidUtils.showNotification(activity, notification));
    }
}
