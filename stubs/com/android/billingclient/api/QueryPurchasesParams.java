// Stand-in for Google Play Billing (not served by any registry reachable here): a store that
// connects and answers unpaid. Only a test's own call to BillingClient.handPurchaseForTest hands it a purchase.
package com.android.billingclient.api;

public class QueryPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The product type is ignored.
         */
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
