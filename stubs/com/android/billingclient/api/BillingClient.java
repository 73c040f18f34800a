// Stand-in for Play Billing's BillingClient (not served here): answers from BillingStore, on the main looper, as the Play Store would.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Unlike Play Billing, which binds to the Play Store service, this takes the setup code from
     * BillingStore and never calls onBillingServiceDisconnected.
     */
    public void startConnection(BillingClientStateListener listener) {
        if (ready) {
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            return;
        }
        int code = BillingStore.setupResponseCode();
        ready = code == BillingResponseCode.OK;
        BillingResult result = result(code, ready ? "" : "Billing service unavailable on device.");
        mainHandler.post(() -> listener.onBillingSetupFinished(result));
    }

    /**
     * Only clears the ready flag; no service connection exists here to release.
     */
    public void endConnection() {
        ready = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!ready) {
            return disconnected();
        }
        return BillingStore.isFeatureSupported(feature)
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature " + feature + " is not supported.");
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener listener) {
        if (!ready) {
            BillingResult result = disconnected();
            mainHandler.post(() -> listener.onQueryPurchasesResponse(result, new ArrayList<>()));
            return;
        }
        List<Purchase> purchases = BillingStore.getPurchases(productType);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!ready) {
            BillingResult result = disconnected();
            mainHandler.post(() -> listener.onSkuDetailsResponse(result, null));
            return;
        }
        List<SkuDetails> details = BillingStore.products(params.getSkusList(), params.getSkuType());
        mainHandler.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult result;
        if (!ready) {
            result = disconnected();
        } else {
            try {
                result = BillingStore.acknowledge(params.getPurchaseToken())
                        ? result(BillingResponseCode.OK, "")
                        : result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase has this token.");
            } catch (JSONException e) {
                result = result(BillingResponseCode.ERROR, e.getMessage());
            }
        }
        BillingResult answer = result;
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(answer));
    }

    /**
     * The flow ends with what a test set: a result (e.g. USER_CANCELED) or a purchase, which then goes into the
     * store. With neither, nobody pays and the flow ends as cancelled by the user. A product that is not offered,
     * or already owned, ends the flow as the Play Store would. The outcome reaches the client's
     * PurchasesUpdatedListener; the returned result says if the flow started.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored and no purchase screen is shown, unlike Play Billing; the
        // outcome comes from BillingStore and reaches the listener on the main looper.
        if (!ready) {
            return updated(disconnected(), null);
        }
        SkuDetails details = params.getSkuDetails();
        if (BillingStore.product(details.getSku()) == null) {
            return updated(result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is unavailable for purchase."), null);
        }
        BillingResult forced = BillingStore.takeNextPurchaseResult();
        if (forced != null) {
            updated(forced, null);
            return result(BillingResponseCode.OK, "");
        }
        if (BillingStore.owns(details.getSku())) {
            return updated(result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned."), null);
        }
        Purchase purchase = BillingStore.takeNextPurchase();
        if (purchase == null) {
            updated(result(BillingResponseCode.USER_CANCELED, "User canceled."), null);
            return result(BillingResponseCode.OK, "");
        }
        BillingStore.addPurchase(details.getType(), purchase);
        updated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        return result(BillingResponseCode.OK, "");
    }

    private BillingResult updated(BillingResult result, List<Purchase> purchases) {
        if (purchasesUpdatedListener != null) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, purchases));
        }
        return result;
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready, call startConnection first.");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Ignored here; Play Billing's build requires pending purchases to be enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A null purchases listener is accepted here, unlike Play Billing, whose build throws
         * without one; updated then skips the callback.
         */
        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            return new BillingClient(listener);
        }
    }
}
