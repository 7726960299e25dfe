// Play Billing stand-in (see BillingClient).
package com.android.billingclient.api;

public final class BillingResult {
    private final int mResponseCode;

    BillingResult(int responseCode) { mResponseCode = responseCode; }

    public int getResponseCode() { return mResponseCode; }

    /**
     * Always empty. Real results carry the service's text.
     */
    public String getDebugMessage() { return ""; }
}
