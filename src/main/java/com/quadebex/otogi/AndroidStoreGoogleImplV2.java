/*
 * Bridges Google Play Billing to Unity for one-time in-app products through a single shared store
 * object. startup must run first, because it creates the BillingManager, and purchase, fetch and
 * restore calls are turned away until that manager reports a response code above -1. fetchItemInfo
 * caches ProductDetails by product id, and purchase later looks them up to launch the flow;
 * results go back to Unity as string maps through sendUnityMessage. Each purchase gets its own
 * UpdateListener, which turns the billing result into a receipt, cancel or error message.
 * closePurchase then consumes a purchase rebuilt from its signed JSON and signature.
 */
package com.quadebex.otogi;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.quadebex.otogi.googlecode.billing.BillingManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidStoreGoogleImplV2 extends AndroidStore {
    /**
     * Created eagerly; getInstance always returns this object, so the fields below are shared by
     * every caller.
     */
    private static final AndroidStoreGoogleImplV2 mInstance = new AndroidStoreGoogleImplV2();

    private Activity mActivity;
    /**
     * Maps product id to the ProductDetails from the latest non-empty query; purchase reads from
     * it, so an item missing from that query has no entry here.
     */
    private Map<String, ProductDetails> mItemSkuDetails = new HashMap<>();
    /**
     * Null before startup and after a successful destroy; isSetupDone treats null as not set up.
     */
    private BillingManager mBillingManager;

    public static AndroidStoreGoogleImplV2 getInstance() {
        return mInstance;
    }

    /**
     * Must be called before any other billing call, since every other method depends on the
     * manager created here.
     */
    public void startup(final String playerId, Activity activity) {
        super.startup(playerId);
        this.mActivity = activity;
        this.mBillingManager = new BillingManager(this.mActivity, getDKey(), playerId);
    }

    /**
     * Runs a fixed string through stringTransform with a fixed key; the result becomes the
     * BillingManager's second constructor argument.
     */
    private static String getDKey() {
        return AndroidUtils.stringTransform("", 665);
    }

    /**
     * The field is cleared only when destroy succeeds; if it throws, the old manager stays set and
     * isSetupDone can still report true.
     */
    public void destroy() {
        if (this.mBillingManager != null) {
            try {
                this.mBillingManager.destroy();
                this.mBillingManager = null;
            } catch (Exception e) {
                this.logDebug("fail to dispose mBillingManager" + e.toString());
            }
        }
    }

    private boolean isSetupDone() {
        // A code of -1 or below counts as not connected, so setup is done only once the manager
        // reports 0 or more.
        return this.mBillingManager != null && this.mBillingManager.getBillingClientResponseCode() > -1;
    }

    public boolean hasSetUp() {
        logDebug("hasSetup = " + isSetupDone());
        return isSetupDone();
    }

    /**
     * The null activity check runs before the setup check, and neither failure sends
     * OnPurchaseInitiated. The activity argument is only null-checked; the flow itself uses the
     * manager built from the Activity given to startup.
     */
    public void purchase(final String itemCode, final String variantCode, final Object activity, final String customerGuids) {
        logDebug("purchase method called");
        if (activity == null) {
            sendPurchaseErrorMessage(itemCode, "DeveloperError", "Activity must be specified");
            return;
        }
        if (!isSetupDone()) {
            sendPurchaseErrorMessage(itemCode, "BillingNotSupported", "Billing was not started successfully.");
            logDebug("purchase failed - billing not yet started");
            return;
        }

        // Joins the player id and a random UUID, e.g. player "p1" gives "p1:" followed by the
        // UUID; the id is handed to this attempt's listener for its cancel and error messages.
        final String requestId = getPlayerId() + ":" + UUID.randomUUID();
        Map<String, String> initiateParams = new HashMap<String, String>();
        initiateParams.put("requestId", requestId);
        initiateParams.put("", itemCode);
        initiateParams.put("variantCode", variantCode);
        initiateParams.put("additionalProperties", customerGuids);
        // Unity is told of the attempt before the flow launches, so the cancel or error messages
        // for this request arrive after it.
        sendUnityMessage("OnPurchaseInitiated", initiateParams);


        try {
            // Gives null when the last fetch did not return this item; that null is passed
            // straight to initiatePurchaseFlow, and any exception it raises ends in the catch
            // below.
            ProductDetails itemSkuDetails = this.mItemSkuDetails.get(itemCode);
            logDebug("going to purchase " + itemCode + ", " + itemSkuDetails);
            mBillingManager.initiatePurchaseFlow(itemSkuDetails, new UpdateListener(requestId, itemCode));
        } catch (Exception e) {
            sendPurchaseErrorMessage(itemCode, "BillingNotSupported", "Purchase flow is already in progress.");
            logDebug("purchase failed - operation already in progress");
        }
    }

    /**
     * Takes comma-separated product ids, e.g. "gem1,gem2" becomes two ids; nothing is trimmed, so
     * "gem1, gem2" asks for " gem2" with a leading space.
     */
    public void fetchItemInfo(final String itemCodesString) {
        logDebug("fetchItemInfo method called " + itemCodesString);

        // Returns without notifying Unity when billing is not set up.
        if (!isSetupDone()) {
            logDebug("fetchItemInfo failed - billing not yet started");
            return;
        }

        List<String> itemCodes = Arrays.asList(itemCodesString.split(","));


        logDebug("fetchItemInfo method called " + itemCodes);

        mBillingManager.querySkuDetailsAsync(BillingClient.ProductType.INAPP, itemCodes, new ProductDetailsResponseListener() {
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryResult) {
                try {
                    // A failed query is only logged: the cache keeps its previous contents and
                    // Unity gets no message.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        logWarn("Unsuccessful query for type: " + BillingClient.ProductType.INAPP + ". Error code: " + AndroidStoreGoogleImplV2.formatBillingResult(billingResult));
                        return;
                    } else {
                        List<ProductDetails> itemInfoList = queryResult.getProductDetailsList();
                        // A null or empty list also leaves the cache alone; only a non-empty
                        // answer clears and refills it, which drops ids from earlier fetches that
                        // are not in this one.
                        if (itemInfoList != null && itemInfoList.size() > 0) {
                            mItemSkuDetails.clear();
                            // Saving the ProductDetails object is important, so we can launch the flow. So we'll put them all in a map.
                            Map<String, String> itemSkus = new HashMap<String, String>();
                            for (ProductDetails skuDetails : itemInfoList) {
                                logDebug("Adding sku: " + skuDetails);
                                // If a product has no one-time offer details, the next calls
                                // throw; the Throwable catch at the end logs it, and no completion
                                // message is sent for the batch.
                                ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = skuDetails.getOneTimePurchaseOfferDetails();

                                Map<String, String> mapObj = new HashMap<>();
                                mapObj.put("localizedPrice", oneTimePurchaseOfferDetails.getFormattedPrice());
                                mapObj.put("localizedPriceCurrencyCode", oneTimePurchaseOfferDetails.getPriceCurrencyCode());

                                // Converts micros to currency units, e.g. 1990000 becomes 1.99; a
                                // zero price leaves localizedPriceAmount out of the JSON.
                                double price = oneTimePurchaseOfferDetails.getPriceAmountMicros() / 1000000.0;
                                if (price > 0.0)
                                    mapObj.put("localizedPriceAmount", "" + price);

                                String jsonString = new JSONObject(mapObj).toString();

                                mItemSkuDetails.put(skuDetails.getProductId(), skuDetails);
                                itemSkus.put(skuDetails.getProductId(), jsonString);
                                logDebug("Get Sku detail for " + skuDetails.getProductId() + " , " + jsonString);
                            }

                            // The JSON is built before this entry is added, so itemSkus holds only
                            // the per-product entries. Unity receives each product id with its own
                            // JSON, plus itemSkus bundling all of them.
                            itemSkus.put("itemSkus", new JSONObject(itemSkus).toString());
                            sendUnityMessage("OnItemInfoFetchCompleted", itemSkus);
                        } else {
                            logDebug("Query sku details none!");
                        }
                    }
                } catch (Throwable th) {
                    logWarn(th.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Packs one purchase into OnPurchaseSuccess; the purchase token travels as notificationId, and
     * the time is sent as a decimal string.
     */
    private void processReceipt(String requestId, String transactionId, long transactionDate, String itemCode, String signedData, String signature, String notificationId) {
        final Map<String, String> receiptParams = new HashMap<String, String>();
        receiptParams.put("requestId", requestId);
        receiptParams.put("", itemCode);
        receiptParams.put("transactionId", transactionId);
        receiptParams.put("date", String.valueOf(transactionDate));
        receiptParams.put("signedData", signedData);
        receiptParams.put("signature", signature);
        receiptParams.put("notificationId", notificationId);

        sendUnityMessage("OnPurchaseSuccess", receiptParams);
    }

    /**
     * Only asks the manager to query owned purchases; the results come back through
     * BillingManager, not through this method.
     */
    public void restorePurchases() {
        logDebug("restorePurchases method called");
        if (!isSetupDone()) {
            logDebug("restorePurchases failed - billing not yet started");
            sendUnityErrorMessage("OnPurchaseRestoreError", "FailedToRestore", "Billing is not supported or active on this device");
            return;
        }

        mBillingManager.queryPurchases();
    }

    /**
     * Only transactionDate is checked for null to decide there is nothing to close; the purchase
     * token is recovered by parsing signedData together with the signature.
     */
    public void closePurchase(String requestId, final String transactionId, final String transactionDate, final String signedData, final String signature) {
        logDebug("closePurchase method called");
        if(transactionDate == null){
            // in case to close no notification
            logDebug("nothing to close, notification id is null");
            return;
        }

        if (!isSetupDone()) {
            // When setup is not done, nothing is consumed and only an error is logged.
            logError("consume purchase failed - billing not yet started");

        } else {
            try {
                // The Purchase constructor parses signedData as JSON and throws JSONException on
                // malformed input, which is logged below.
                Purchase purchaseObject = new Purchase(signedData, signature);
                mBillingManager.consumeAsync(purchaseObject.getPurchaseToken(), new ConsumeListener());
            } catch (JSONException e) {
                logError("consume purchase failed", e);
            }
        }
    }

    /**
     * The debug message is included only when the response is not OK; the code and message are
     * then passed to String.format.
     */
    private static String formatBillingResult(BillingResult billingResult) {
        String message = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) ? "" : (billingResult.getDebugMessage());
        return String.format("", billingResult.getResponseCode(), message);
    }

    /**
     * One listener is made per purchase call and holds that call's request id and item code for
     * the cancel and error messages.
     */
    private class UpdateListener implements BillingManager.PurchasesUpdatedListener {
        private String mItemCode;
        private String mRequestId;

        public UpdateListener(String requestId, String itemCode) {
            mItemCode = itemCode;
            mRequestId = requestId;
        }

        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            logDebug("onPurchasesUpdated called: " + AndroidStoreGoogleImplV2.formatBillingResult(billingResult));
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                // On OK, each unconsumed purchase in the list becomes a receipt. Its request id
                // comes from the purchase's developer payload rather than mRequestId, and only its
                // first product id is reported.
                for (Purchase purchase : purchases) {
                    boolean bComsumed = mBillingManager.isPurchaseConsumed(purchase);
                    logDebug("onPurchaseStateChange with purchase state: " + purchase.getPurchaseState() + " and signed data: " + purchase.getOriginalJson() + " consumed:" + bComsumed);
                    if (!bComsumed) {
                        processReceipt(purchase.getDeveloperPayload(), purchase.getOrderId(), purchase.getPurchaseTime(), purchase.getProducts().get(0), purchase.getOriginalJson(), purchase.getSignature(), purchase.getPurchaseToken());
                    }
                }
            } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                sendPurchaseCancelMessage(mRequestId, mItemCode);
            } else if (responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE || responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                // Billing unavailable and service unavailable share one error type.
                sendPurchaseErrorMessage(mItemCode, mRequestId, "BillingNotSupported", "Failed to purchase item:  Billing/subscriptions not supported");
            } else if (responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
                sendPurchaseErrorMessage(mItemCode, mRequestId, "InvalidSku", "Failed to purchase item:  Item not available");
            } else if (responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                sendPurchaseErrorMessage(mItemCode, mRequestId, "DeveloperError", "Failed to purchase item:  Developer configuration error");
            } else if (responseCode == BillingClient.BillingResponseCode.ERROR) {
                sendPurchaseErrorMessage(mItemCode, mRequestId, "UnknownError", "Failed to purchase item:  Unknown error");
            } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                sendPurchaseErrorMessage(mItemCode, mRequestId, "DeveloperError", "Failed to purchase item:  Item already owned");
                // Re-query owned purchases
                mBillingManager.queryPurchases();
            } else {
                sendPurchaseErrorMessage(mItemCode, mRequestId, "UnknownError", "Failed to purchase item: Error Code is " + responseCode);
            }

        }
    }

    /**
     * Consumption results are only logged; Unity is not told whether consumption succeeded or
     * failed.
     */
    private class ConsumeListener implements ConsumeResponseListener {

        @Override
        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
            logDebug("Consumption finished. Purchase token: " + purchaseToken + ", result: " + AndroidStoreGoogleImplV2.formatBillingResult(billingResult));
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                logDebug("Consumption successful. Provisioning.");
            }
            logDebug("End consumption flow.");
        }
    }

}
