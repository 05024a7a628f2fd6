/*
 * Stand-in for the billing wrapper's callback.
 */
package com.payment.api;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface OnPurchaseCallBack {
    void responseCode(int responseCode);

    void onPaySuccess(List<Purchase> purchaseList);

    void onUserCancel();
}
