// Stand-in for Play Billing's Purchase (not served here): a purchase as the store records it, read from its JSON.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject parsedJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        return parsedJson.optString("token", parsedJson.optString("purchaseToken"));
    }

    // The JSON's purchaseState 4 is a pending purchase; any other value a completed one.
    public int getPurchaseState() {
        return parsedJson.optInt("purchaseState", 1) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return parsedJson.optBoolean("acknowledged", true);
    }

    List<String> productIds() {
        List<String> ids = new ArrayList<>();
        JSONArray array = parsedJson.optJSONArray("productIds");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                ids.add(array.optString(i));
            }
        } else if (parsedJson.has("productId")) {
            ids.add(parsedJson.optString("productId"));
        }
        return ids;
    }

    /**
     * Play Billing's Purchase has no such member, since purchases there are acknowledged through
     * BillingClient.acknowledgePurchase; this stub instead returns a new Purchase built from the
     * stored JSON with acknowledged set to true, and leaves this one unchanged.
     */
    Purchase acknowledged() throws JSONException {
        JSONObject copy = new JSONObject(originalJson);
        copy.put("acknowledged", true);
        return new Purchase(copy.toString(), signature);
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }
}
