// Stand-in for Play Billing 1.x (no billing service can be had here); see BillingClient.
package com.android.billingclient.api;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
