/*
 * Walks a list of purchases and skips any not in the PURCHASED state. Each purchased one sets the
 * premium flag and, if the store has not yet had it acknowledged, is acknowledged by its purchase
 * token.
 */
package billing;

import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.List;

import premium.PremiumChecker;

/** Records premium for purchased subscriptions and acknowledges those the store has not yet had acknowledged. */
public class PurchaseHandler {

    public static void handlePurchases(Context context, List<Purchase> purchases, BillingClient billingClient) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            PremiumChecker.setPremium(context, true);
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
                // The result of the acknowledgement is ignored; premium has already been set
                // above, whether or not it succeeds.
                billingClient.acknowledgePurchase(params, billingResult -> { });
            }
        }
    }
}
