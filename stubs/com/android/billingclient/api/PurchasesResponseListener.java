// Stand-in for Google Play Billing (not served by any registry reachable here): a store that
// connects and answers unpaid. Only a test's own call to BillingClient.handPurchaseForTest hands it a purchase.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
