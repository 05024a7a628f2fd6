/*
 * Stand-in for the Play Billing purchase: read from its JSON (productId, purchaseToken,
 * purchaseState, purchaseTime), signed by signature.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public int getPurchaseState() {
        // Gives the raw JSON value, or 0 when it is absent; Play Billing instead reports PURCHASED
        // when it is absent and PENDING when it is 4.
        return json.optInt("purchaseState");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public interface PurchaseState {
        int PURCHASED = 1;
    }
}
