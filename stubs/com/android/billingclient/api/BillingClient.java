// Stand-in for Play Billing 1.x: no billing service can be had here, so this one sells nothing.
// It answers unpaid, later and on the main thread as the real service does: setup succeeds, the
// purchase history holds only what a test's own call put in OWNED_BY_TEST (nothing in the app
// writes it), no item has a price, and a billing flow never sells (ITEM_UNAVAILABLE, or
// ITEM_ALREADY_OWNED for an owned item).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
    public static final Set<String> OWNED_BY_TEST = new HashSet<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            public void run() {
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener historyListener) {
        final List<Purchase> purchases = new ArrayList<>();
        for (String sku : OWNED_BY_TEST) {
            purchases.add(new Purchase(sku));
        }
        mainHandler.post(new Runnable() {
            public void run() {
                historyListener.onPurchaseHistoryResponse(BillingResponse.OK, purchases);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        mainHandler.post(new Runnable() {
            public void run() {
                detailsListener.onSkuDetailsResponse(BillingResponse.ITEM_UNAVAILABLE, new ArrayList<SkuDetails>());
            }
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        return OWNED_BY_TEST.contains(params.getSku()) ? BillingResponse.ITEM_ALREADY_OWNED : BillingResponse.ITEM_UNAVAILABLE;
    }

    public static class Builder {
        // A flow that never sells has no purchase to report to this listener.
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    public static final class BillingResponse {
        public static final int OK = 0;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }
}
