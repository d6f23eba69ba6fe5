/*
 * A deferred action that opens the purchase flow for one SKU. BillingManager passes it to
 * executeWhenConnected, so it runs at once or after a later successful setup.
 */
package com.meltevia.wenote.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingFlowParams;

import java.util.ArrayList;

class LaunchPurchaseRunnable implements Runnable {
    final BillingManager manager;
    final Activity activity;
    final ArrayList oldSkus;
    final String sku;
    final String payload;


    LaunchPurchaseRunnable(BillingManager manager, ArrayList oldSkus,
                           String sku, String payload, Activity activity) {
        this.manager = manager;
        this.oldSkus = oldSkus;
        this.sku = sku;
        this.payload = payload;
        this.activity = activity;
    }


    @Override
    public void run() {
        // A non-null oldSkus marks a replace flow; the shorter launchPurchaseFlow overload passes
        // null.
        Log.d(BillingManager.TAG, "Launching in-app purchase flow. Replace old SKU? "
                + (oldSkus != null));
        BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
        params.setSku(sku);
        params.setType(payload);
        params.setOldSkus(oldSkus);
        BillingFlowParams flowParams = params.build();

        // This reads the manager's client when the action runs, not when the action was built.
        manager.billingClient.launchBillingFlow(activity, flowParams);
    }
}
