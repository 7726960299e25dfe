// Play Billing stand-in (see BillingClient): flows are cancelled, so only a missing product is checked.
package com.android.billingclient.api;

import java.util.List;
import java.util.Objects;

public final class BillingFlowParams {
    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        /**
         * Drops the list and the account id, which the real builder carries into the purchase
         * flow.
         */
        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) { return this; }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) { return this; }

        public BillingFlowParams build() { return new BillingFlowParams(); }
    }

    public static final class ProductDetailsParams {
        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            public Builder setProductDetails(ProductDetails productDetails) {
                Objects.requireNonNull(productDetails, "ProductDetails is required");
                return this;
            }

            public ProductDetailsParams build() { return new ProductDetailsParams(); }
        }
    }
}
