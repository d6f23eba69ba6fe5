package com.meltevia.wenote.billing;

import android.util.Log;

class SetupRunnable implements Runnable {
    final BillingManager manager;

    SetupRunnable(BillingManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Notifying the listener that billing client is ready
        manager.listener.onSetupFinished(manager);
        Log.d(BillingManager.TAG, "Setup successful. Querying inventory.");
        // IAB is fully set up. Now, let's get an inventory of stuff we own.
        manager.queryPurchases2();
    }
}
