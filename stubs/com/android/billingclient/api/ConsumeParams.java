// Play Billing stand-in (see BillingClient).
package com.android.billingclient.api;

public final class ConsumeParams {
    String mPurchaseToken;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final ConsumeParams mParams = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            mParams.mPurchaseToken = purchaseToken;
            return this;
        }

        /**
         * Accepts a missing token; Play Billing's build throws.
         */
        public ConsumeParams build() { return mParams; }
    }
}
