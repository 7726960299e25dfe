// Play Billing stand-in (see BillingClient), read from Play's purchase JSON.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;

    public Purchase(String originalJson, String signature) throws JSONException {
        mOriginalJson = originalJson;
        mSignature = signature;
        mJson = new JSONObject(originalJson);
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        JSONArray ids = mJson.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            products.add(ids.optString(i));
        }
        return products;
    }

    public String getOrderId() { return mJson.optString("orderId"); }

    public long getPurchaseTime() { return mJson.optLong("purchaseTime"); }

    /**
     * Returns the raw JSON value, or 0 when it is absent. The real class maps the raw state to its
     * PurchaseState constants.
     */
    public int getPurchaseState() { return mJson.optInt("purchaseState"); }

    public String getPurchaseToken() { return mJson.optString("purchaseToken"); }

    public String getDeveloperPayload() { return mJson.optString("developerPayload"); }

    public String getOriginalJson() { return mOriginalJson; }

    public String getSignature() { return mSignature; }
}
