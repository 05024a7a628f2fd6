package com.android.billingclient.api;

/**
 * Stand-in for the Play Billing client: the product type the app asks for.
 */
public class BillingClient {

    public interface SkuType {
        String SUBS = "subs";
    }
}
