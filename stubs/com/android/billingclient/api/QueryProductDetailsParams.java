// Play Billing stand-in (see BillingClient).
package com.android.billingclient.api;

import java.util.List;

public final class QueryProductDetailsParams {
    List<Product> mProducts;

    public static Builder newBuilder() { return new Builder(); }

    public static final class Builder {
        private final QueryProductDetailsParams mParams = new QueryProductDetailsParams();

        public Builder setProductList(List<Product> productList) {
            mParams.mProducts = productList;
            return this;
        }

        public QueryProductDetailsParams build() { return mParams; }
    }

    public static final class Product {
        String mProductId;

        public static Builder newBuilder() { return new Builder(); }

        public static final class Builder {
            private final Product mProduct = new Product();

            public Builder setProductId(String productId) {
                mProduct.mProductId = productId;
                return this;
            }

            /**
             * Drops the type, so the stub client matches products by id alone.
             */
            public Builder setProductType(String productType) { return this; }

            public Product build() { return mProduct; }
        }
    }
}
