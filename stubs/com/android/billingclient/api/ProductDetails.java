// Play Billing stand-in (see BillingClient), made from Play's JSON for a one-time product.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes only id and one-time offer; Play Billing's class also gives title, name, description and
 * type.
 */
public final class ProductDetails {
    private final JSONObject mJson;

    public ProductDetails(String jsonString) throws JSONException { mJson = new JSONObject(jsonString); }

    public String getProductId() { return mJson.optString("productId"); }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        JSONObject offer = mJson.optJSONObject("oneTimePurchaseOfferDetails");
        return offer == null ? null : new OneTimePurchaseOfferDetails(offer);
    }

    public static final class OneTimePurchaseOfferDetails {
        private final JSONObject mJson;

        OneTimePurchaseOfferDetails(JSONObject json) { mJson = json; }

        public String getFormattedPrice() { return mJson.optString("formattedPrice"); }

        public String getPriceCurrencyCode() { return mJson.optString("priceCurrencyCode"); }

        public long getPriceAmountMicros() { return mJson.optLong("priceAmountMicros"); }
    }
}
