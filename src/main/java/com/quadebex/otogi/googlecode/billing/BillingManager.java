/*
 * Wraps one Play BillingClient for one player. The constructor connects at once and records the
 * setup response code. querySkuDetailsAsync and consumeAsync pass straight through to the client.
 * Every purchase result, whether from a purchase flow or from queryPurchases, comes back through
 * onPurchasesResult. That method keeps only purchases whose JSON verifies against the RSA public
 * key and hands them to the listener set by the latest initiatePurchaseFlow. Until one has been
 * set, query results are dropped. Call destroy to end the connection.
 */
package com.quadebex.otogi.googlecode.billing;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.quadebex.otogi.AndroidUtils;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingManager {
    private final Activity mActivity;
    private final String mBase64PublicKey;
    private final String mPlayerId;
    private final BillingClient mBillingClient;
    /**
     * Tokens the service has confirmed consumed with an OK answer. The set is kept in memory only,
     * so a new instance starts empty.
     */
    private final Set<String> mConsumedTokens = new HashSet<>();
    /**
     * Stays -1 until onBillingSetupFinished reports a code.
     */
    private int mBillingClientResponseCode = -1;
    /**
     * Replaced by each initiatePurchaseFlow. There is one listener for all results, so a purchase
     * started before the previous one answers takes over that one's results, and restored
     * purchases go to it too.
     */
    private PurchasesUpdatedListener mPurchasesUpdatedListener;

    public interface PurchasesUpdatedListener {
        void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
    }

    /**
     * The response code may still read -1 when the constructor returns, because the real client
     * answers the connection later.
     */
    public BillingManager(Activity activity, String base64PublicKey, String playerId) {
        mActivity = activity;
        mBase64PublicKey = base64PublicKey;
        mPlayerId = playerId;
        // Purchase-flow results are routed to onPurchasesResult, the same signature filter that
        // queryPurchases uses.
        mBillingClient = BillingClient.newBuilder(activity)
                .setListener(this::onPurchasesResult)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                mBillingClientResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The response code is not reset here, so after a disconnect it keeps the last
                // setup answer.
                Log.w(AndroidUtils.TAG, "Billing service disconnected");
            }
        });
    }

    public int getBillingClientResponseCode() {
        return mBillingClientResponseCode;
    }

    /**
     * The listener must be stored before launchBillingFlow, because onPurchasesResult reads it and
     * can be called before launchBillingFlow returns, as the stub client does.
     */
    public void initiatePurchaseFlow(ProductDetails productDetails, PurchasesUpdatedListener listener) {
        mPurchasesUpdatedListener = listener;
        BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails)
                .build();
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                .setObfuscatedAccountId(mPlayerId)
                .build();
        mBillingClient.launchBillingFlow(mActivity, flowParams);
    }

    /**
     * Builds one query entry per id, all of the given type. The results go straight to the
     * listener, without the signature filter.
     */
    public void querySkuDetailsAsync(String productType, List<String> productIds, ProductDetailsResponseListener listener) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(productType).build());
        }
        mBillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), listener);
    }

    public void queryPurchases() {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
        // Owned purchases also pass through onPurchasesResult, so they are verified and reach the
        // flow listener the same way a new purchase does.
        mBillingClient.queryPurchasesAsync(params, this::onPurchasesResult);
    }

    public void consumeAsync(String purchaseToken, final ConsumeResponseListener listener) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        // The token is added before the listener runs, so isPurchaseConsumed is already true
        // inside the callback. Any answer other than OK leaves the set unchanged.
        mBillingClient.consumeAsync(params, (billingResult, token) -> {
            Log.d(AndroidUtils.TAG, "Consume " + token + " answered " + billingResult.getResponseCode());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                mConsumedTokens.add(token);
            }
            listener.onConsumeResponse(billingResult, token);
        });
    }

    public boolean isPurchaseConsumed(Purchase purchase) {
        return mConsumedTokens.contains(purchase.getPurchaseToken());
    }

    public void destroy() {
        mBillingClient.endConnection();
    }

    /**
     * A null list, such as the one sent with USER_CANCELED, becomes an empty list, so the listener
     * never gets null. For example, two purchases of which one fails verification give a
     * one-element list with the original result code.
     */
    private void onPurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
        List<Purchase> verified = new ArrayList<>();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                    verified.add(purchase);
                } else {
                    Log.w(AndroidUtils.TAG, "Purchase signature does not verify, skipped: " + purchase.getOriginalJson());
                }
            }
        }
        if (mPurchasesUpdatedListener != null) {
            mPurchasesUpdatedListener.onPurchasesUpdated(billingResult, verified);
        }
    }

    private boolean verifyPurchase(String signedData, String signature) {
        // With no key or no signature, every purchase is dropped and nothing reaches the listener.
        if (mBase64PublicKey == null || mBase64PublicKey.isEmpty() || signature == null) {
            return false;
        }
        try {
            // The key is a base64 X.509 public key. The signature is a base64 SHA1withRSA
            // signature over the exact UTF-8 bytes of the original JSON, so that text must be
            // checked as received.
            byte[] key = Base64.decode(mBase64PublicKey, Base64.DEFAULT);
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(AndroidUtils.TAG, "Purchase signature check failed", e);
            return false;
        }
    }
}
