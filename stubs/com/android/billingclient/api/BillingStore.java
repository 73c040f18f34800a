// Test hook of the Play Billing stand-in (not a Play Billing class): the in-memory store that BillingClient answers from; empty unless a test fills it.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BillingStore {

    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final Map<String, List<Purchase>> purchases = new HashMap<>();
    private static final Set<String> unsupportedFeatures = new HashSet<>();
    private static int setupResponseCode = BillingClient.BillingResponseCode.OK;
    private static BillingResult nextPurchaseResult;
    private static Purchase nextPurchase;

    private BillingStore() {
    }

    /** Offers a product (its JSON holds "productId" and "type"). */
    public static synchronized void addProduct(SkuDetails skuDetails) {
        products.put(skuDetails.getSku(), skuDetails);
    }

    /** Records a purchase the user already owns, of the given product type ("subs" or "inapp"). */
    public static synchronized void addPurchase(String productType, Purchase purchase) {
        purchasesOf(productType).add(purchase);
    }

    /** The purchases of the given type that the store holds now. */
    public static synchronized List<Purchase> getPurchases(String productType) {
        return new ArrayList<>(purchasesOf(productType));
    }

    /** The next billing flow ends with this code (e.g. USER_CANCELED) instead of buying. */
    public static synchronized void setNextPurchaseResult(int responseCode, String debugMessage) {
        nextPurchaseResult = BillingResult.newBuilder()
                .setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    /** The next billing flow buys this purchase (the test's own): it goes into the store and to the listener. */
    public static synchronized void setNextPurchase(Purchase purchase) {
        nextPurchase = purchase;
    }

    /** Every following startConnection answers this code; OK unless set. */
    public static synchronized void setSetupResponseCode(int responseCode) {
        setupResponseCode = responseCode;
    }

    /** Marks a feature (e.g. "subscriptions") as not supported by this store, or supported again. */
    public static synchronized void setFeatureSupported(String feature, boolean supported) {
        if (supported) {
            unsupportedFeatures.remove(feature);
        } else {
            unsupportedFeatures.add(feature);
        }
    }

    /** Empties the store: no products, no purchases, no set flow outcome, setup OK, every feature supported. */
    public static synchronized void clear() {
        products.clear();
        purchases.clear();
        unsupportedFeatures.clear();
        setupResponseCode = BillingClient.BillingResponseCode.OK;
        nextPurchaseResult = null;
        nextPurchase = null;
    }

    static synchronized int setupResponseCode() {
        return setupResponseCode;
    }

    static synchronized boolean isFeatureSupported(String feature) {
        return !unsupportedFeatures.contains(feature);
    }

    static synchronized List<SkuDetails> products(List<String> productIds, String type) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : products.values()) {
            if (productIds.contains(details.getSku()) && details.getType().equals(type)) {
                found.add(details);
            }
        }
        return found;
    }

    static synchronized SkuDetails product(String productId) {
        return products.get(productId);
    }

    static synchronized BillingResult takeNextPurchaseResult() {
        BillingResult result = nextPurchaseResult;
        nextPurchaseResult = null;
        return result;
    }

    static synchronized Purchase takeNextPurchase() {
        Purchase purchase = nextPurchase;
        nextPurchase = null;
        return purchase;
    }

    static synchronized boolean owns(String productId) {
        for (List<Purchase> list : purchases.values()) {
            for (Purchase purchase : list) {
                if (purchase.productIds().contains(productId)
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Replaces the purchase with this token by its acknowledged copy; false if no purchase has it. */
    static synchronized boolean acknowledge(String purchaseToken) throws org.json.JSONException {
        for (List<Purchase> list : purchases.values()) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getPurchaseToken().equals(purchaseToken)) {
                    list.set(i, list.get(i).acknowledged());
                    return true;
                }
            }
        }
        return false;
    }

    private static List<Purchase> purchasesOf(String productType) {
        List<Purchase> list = purchases.get(productType);
        if (list == null) {
            list = new ArrayList<>();
            purchases.put(productType, list);
        }
        return list;
    }
}
