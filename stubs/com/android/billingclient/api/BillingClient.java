/*
 * Stand-in for the Play Billing client: the product type the app asks for.
 */
package com.android.billingclient.api;

public class BillingClient {

    public interface SkuType {
        String SUBS = "subs";
    }
}
