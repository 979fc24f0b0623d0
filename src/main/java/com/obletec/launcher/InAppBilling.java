/*
 * Tracks whether the one-time product full_version has been bought, keeping the active flag and
 * the has-full-version preference in step with the Google Play Billing Library. start builds a new
 * BillingClient and connects; when setup finishes, it reconciles owned purchases in getPurchases
 * and, if asked, goes on into the purchase flow. launchPurchaseFlow reconnects at most once by
 * calling start with secondAttempt set. getProductDetails then looks up full_version, and
 * startPurchase opens the Play purchase screen, whose result comes back through
 * onPurchasesUpdated. While an attempt runs, the given button shows a loading label; it is kept in
 * the button field and restored by hideLoading.
 */
package com.obletec.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.obletec.messages.R;

import java.util.ArrayList;
import java.util.List;

public class InAppBilling {

    /**
     * Mirrors ownership of the full version. start seeds it from the stored preference, so it has
     * a value before Play answers.
     */
    public boolean active;
    /**
     * Set by the connection callbacks and read by launchPurchaseFlow to decide whether to
     * reconnect first.
     */
    private boolean serviceConnected;
    public BillingClient billingClient;
    Preferences preferences;
    /**
     * The button currently showing the loading label, or null when none is.
     */
    private TextView button;

    public InAppBilling(final Activity activity, Preferences preferences,
                        PurchasesUpdatedListener listener){

        serviceConnected = false;
        active = false;
        this.preferences = preferences;

        // Connects at once without launching a purchase, so ownership is reconciled as soon as the
        // object exists.
        start(activity, listener, false, false);
    }

    /**
     * Replaces billingClient on every call. launchPurchaseOnConnect chains into the purchase flow
     * after setup, and secondAttempt is passed along so that chain cannot reconnect again.
     */
    public void start(final Activity activity, final PurchasesUpdatedListener purchasesUpdatedListener,
                      final boolean launchPurchaseOnConnect, final boolean secondAttempt){

        active = preferences.getBoolean("has-full-version", false);
        billingClient = BillingClient.newBuilder(activity).
                enablePendingPurchases().setListener(purchasesUpdatedListener).build();

        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult)
            {
                // Marked connected whatever the setup result, so a purchase launched below goes
                // straight to the product query instead of reconnecting.
                serviceConnected = true;
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    getPurchases(activity, launchPurchaseOnConnect, secondAttempt);
                }else{
                    // A failed setup is only reported, with the response code and both flags
                    // joined into the event name.
                    Utils.sendEvent(activity, "onBillingSetupFinished" + billingResult.getResponseCode() +
                            launchPurchaseOnConnect + secondAttempt);
                }
                if(launchPurchaseOnConnect){
                    // Passes the button stored by the earlier showLoading, so the loading label
                    // set before the reconnect is kept and later restored.
                    launchPurchaseFlow(activity, purchasesUpdatedListener, button, secondAttempt);
                }
            }
            @Override
            public void onBillingServiceDisconnected()
            {
                serviceConnected = false;
            }
        });
    }

    private void getPurchases(final Activity activity, final boolean launchPurchaseOnConnect,
                              final boolean secondAttempt){

        final QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP).build();

        billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchasesList) {
                if(result.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    if(purchasesList != null){
                        boolean thereAreActivePurchases = false;
                        // version is the stored value before this sync; it is used to write the
                        // preference only when the value changes.
                        boolean version = preferences.getBoolean("has-full-version", false);
                        for(Purchase purchase: purchasesList){
                            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                                thereAreActivePurchases = true;
                                active = true;
                                if(!version){
                                    preferences.putBoolean("has-full-version", active);
                                }
                                // Unacknowledged purchases are acknowledged here as well, so one
                                // whose earlier acknowledgement failed is retried on the next
                                // connection.
                                if(!purchase.isAcknowledged()){
                                    acknowledgePurchase(activity, purchase);
                                }
                            }
                        }
                        // Revokes the stored full version when Play lists no purchased item. For
                        // example, a stored true with only a pending purchase in the list becomes
                        // false.
                        if(!thereAreActivePurchases && version){
                            active = false;
                            preferences.putBoolean("has-full-version", active);
                        }
                    }else{
                        final PackageManager pm = activity.getPackageManager();
                        // The installer package, or an empty string when there is none, is
                        // appended to the event name.
                        final String installer = pm.getInstallerPackageName("com.obletec.launcher");
                        Utils.sendEvent(activity, "null_getPurchasesList" +
                                (installer == null ? "" : installer));
                    }
                }else{
                    Utils.sendEvent(activity, "onQueryPurchasesResponse" + result.getResponseCode() +
                            launchPurchaseOnConnect + secondAttempt);
                }
            }
        });
    }

    public void launchPurchaseFlow(final Activity activity,
                                   final PurchasesUpdatedListener purchasesUpdatedListener,
                                   TextView button,
                                   final boolean secondAttempt){

        // The label is shown before the connection check. Every path below then either hands off
        // to a callback or calls hideLoading.
        showLoading(button);

        // With no connection, the first attempt reconnects with both flags true, which re-enters
        // this method from the setup callback. On the second attempt it only reports the failure
        // and restores the label.
        if(!serviceConnected){
            if(secondAttempt){
                Utils.sendEvent(activity, "launchPurchaseFlow2_1!serviceConnected");
                hideLoading();
            }else{
                start(activity, purchasesUpdatedListener, true, true);
            }
            return;
        }
        getProductDetails(activity, purchasesUpdatedListener, secondAttempt);
    }

    private void getProductDetails(final Activity activity,
                                   final PurchasesUpdatedListener purchasesUpdatedListener,
                                   final boolean secondAttempt){

        QueryProductDetailsParams.Product fullVersion = QueryProductDetailsParams.Product.newBuilder().setProductId
                ("full_version").setProductType(BillingClient.ProductType.INAPP).build();

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(fullVersion);

        QueryProductDetailsParams params =
                QueryProductDetailsParams.newBuilder().setProductList(productList).build();

        billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult,
                                                 List<ProductDetails> productDetailsList) {

                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                        productDetailsList != null){
                    // Only a result whose id is full_version starts the purchase.
                    for(ProductDetails productDetails: productDetailsList){
                        if("full_version".equals(productDetails.getProductId())){
                            startPurchase(activity, productDetails);
                        }
                    }
                }else if(billingResult.getResponseCode() == 2){
                    Toast.makeText(activity, R.string.internet_connection_required, Toast.LENGTH_LONG).show();
                    Utils.sendEvent(activity, "launchPurchaseFlow" + billingResult.getResponseCode());
                    hideLoading();
                }else{
                    // Other errors reconnect once through start with both flags true. On the
                    // second attempt the user sees an error and the label is restored.
                    if(secondAttempt){
                        Toast.makeText(activity, R.string.error_connecting_to_play_store,
                                Toast.LENGTH_LONG).show();
                        Utils.sendEvent(activity, "launchPurchaseFlow2_2_" + billingResult.getResponseCode());
                        hideLoading();
                    }else{
                        start(activity, purchasesUpdatedListener, true, true);
                    }
                }
            }
        });
    }

    private void startPurchase(Activity activity, ProductDetails productDetails){

        BillingFlowParams.ProductDetailsParams productDetailsParams =
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build();

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(productDetailsParams);

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList).build();

        // launchBillingFlow reports only whether the purchase screen opened; the outcome arrives
        // later through the PurchasesUpdatedListener given to the client.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams);

        // On failure the event is sent and the label is restored here, since no purchase is under
        // way.
        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK){
            Utils.sendEvent(activity, "launchPurchaseFlow3_" + billingResult.getResponseCode());
            hideLoading();
        }
    }

    /**
     * Each PURCHASED item sets active and is acknowledged if needed; the preference is then
     * written from active. active is never cleared here, so a result with no purchased item keeps
     * the previous state.
     */
    public void onPurchasesUpdated(final Context context, final BillingResult result,
                                    List<Purchase> purchasesList){

        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                purchasesList != null) {
            for (Purchase purchase : purchasesList) {
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                    active = true;
                    if(!purchase.isAcknowledged()){
                        acknowledgePurchase(context, purchase);
                    }
                }
            }
            preferences.putBoolean("has-full-version", active);
            hideLoading();
        } else if (result.getResponseCode() == 1) {
            // Handle an error caused by a user cancellation
            hideLoading();
        } else {
            Utils.sendEvent(context, "onPurchasesUpdated" + result.getResponseCode());
            hideLoading();
        }
    }

    /**
     * Acknowledges asynchronously by purchase token; a non-OK answer is only reported as an event.
     */
    public void acknowledgePurchase(final Context context, Purchase purchase){

        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().
                setPurchaseToken(purchase.getPurchaseToken()).build();

        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult result) {

                if(result.getResponseCode() != BillingClient.BillingResponseCode.OK){
                    Utils.sendEvent(context, "acknowledgePurchase" + result.getResponseCode());
                }
            }
        });
    }

    /**
     * A null button leaves any previously stored button in place.
     */
    private void showLoading(TextView button){

        if(button != null){
            this.button = button;
            button.setText(button.getContext().getString(R.string.loading));
        }
    }

    /**
     * Restores the buy label and forgets the button, so a repeated call does nothing.
     */
    private void hideLoading(){

        if(button != null){
            button.setText(button.getContext().getString(R.string.buy_full_version));
            button = null;
        }
    }
}
