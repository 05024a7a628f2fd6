/*
 * Stand-in for the billing wrapper: no store is reached here, so it answers unpaid. It holds no
 * purchase but those a test's own call puts in, and every purchase attempt ends in an error code.
 */
package com.payment.api;

import android.app.Activity;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NativeBillingClientManager {
    /**
     * Play Billing's response code for a billing service that can't be reached.
     */
    private static final int BILLING_UNAVAILABLE = 3;

    private static List<Purchase> purchases = new ArrayList<>();
    private static OnPurchaseCallBack callBack;

    public static void init(Activity activity, OnPurchaseCallBack onPurchaseCallBack) {
        callBack = onPurchaseCallBack;
    }

    public static boolean getServiceConnected() {
        return callBack != null;
    }

    public static void startSubPurchase(String sku) {
        callBack.responseCode(BILLING_UNAVAILABLE);
    }

    public static List<Purchase> queryPurchases(String skuType) {
        return new ArrayList<>(purchases);
    }

    /**
     * A signature is valid only for a purchase this store holds.
     */
    public static boolean verifyValidSignature(String originalJson, String signature) {
        for (Purchase purchase : purchases) {
            if (purchase.getOriginalJson().equals(originalJson) && purchase.getSignature().equals(signature)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For tests only: the purchases the store holds from now on.
     */
    public static void setPurchases(Purchase... held) {
        purchases = new ArrayList<>(Arrays.asList(held));
    }
}
