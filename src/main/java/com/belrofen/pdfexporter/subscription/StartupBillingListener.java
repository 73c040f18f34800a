/*
 * Checks for an existing subscription once the billing connection is ready. When setup reports OK,
 * it queries the activity's billing client for subscription purchases. If one is purchased, it
 * shows a toast and saves the purchase state on the activity; otherwise it hands over to the
 * activity's subscription query. A failed setup or a disconnect does nothing.
 */
package com.belrofen.pdfexporter.subscription;

import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

class StartupBillingListener implements BillingClientStateListener {

    final Subscription_Activity activity;

    StartupBillingListener(Subscription_Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            final AtomicReference<List<Purchase>> refPurchases = new AtomicReference<>();
            activity.billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, list) -> {
                refPurchases.set(list);
                // A null list is caught before its size is read, and only a purchase in the
                // PURCHASED state counts as found.
                if (refPurchases.get() == null || list.size() <= 0 || !hasPurchasedItem(list)) {
                    activity.querySubscriptions();
                } else {
                    Toast.makeText(activity.getApplicationContext(), "Purchase found", Toast.LENGTH_LONG).show();
                    activity.savePurchaseState(null, true, true);
                }
            });
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    /**
     * Returns true at the first purchase in the PURCHASED state and false for an empty list.
     */
    private static boolean hasPurchasedItem(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                return true;
            }
        }
        return false;
    }
}
