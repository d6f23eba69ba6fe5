/*
 * Mirrors the billing client's connection callbacks into the manager's connected and responseCode
 * fields. It runs the pending action only when setup reports code 0.
 */
package com.meltevia.wenote.billing;

import android.util.Log;

import com.android.billingclient.api.BillingClientStateListener;

class BillingConnectionListener implements BillingClientStateListener {

    final BillingManager manager;
    final Runnable onSetupComplete;

    BillingConnectionListener(BillingManager manager, Runnable onSetupComplete) {
        this.manager = manager;
        this.onSetupComplete = onSetupComplete;
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        Log.d(BillingManager.TAG, "Setup finished. Response code: " + responseCode);

        // Any other code leaves connected as it was, so a later executeWhenConnected call starts a
        // new connection instead of running at once.
        if (responseCode == 0) {
            // The billing client is ready. You can query purchases here.
            manager.connected = true;
            if (onSetupComplete != null) {
                onSetupComplete.run();
            }
        }
        // This is stored after onSetupComplete has run, so that runnable still sees the previous
        // code, which starts at -1.
        manager.responseCode = responseCode;
    }

    @Override
    public void onBillingServiceDisconnected() {
        manager.connected = false;
    }
}
