package com.meltevia.wenote.billing;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.meltevia.wenote.WeNoteOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes BillingManager's results to the view model. Results may come on any thread, so values
 * are posted. Once connected it also asks the store for the price of every item; the shop shows a
 * store price in place of its fixed one.
 */
class BillingViewModelListener implements BillingManager.BillingListener {
    private final BillingViewModel viewModel;

    BillingViewModelListener(BillingViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public void onSetupFinished(BillingManager manager) {
        List<String> skus = new ArrayList<>();
        for (Shop shop : Shop.values()) {
            if (shop.isInApp()) {
                skus.add(shop.sku);
            }
        }
        manager.querySkuDetails("inapp", skus, (responseCode, skuDetailsList) -> {
            if (responseCode != 0 || skuDetailsList == null) {
                return;
            }
            for (SkuDetails skuDetails : skuDetailsList) {
                WeNoteOptions.INSTANCE.setCustomValue(skuDetails.getSku(), skuDetails.getPrice());
            }
        });
    }

    @Override
    public void onPurchasesLoaded(List<Purchase> purchases) {
        // A copy, since the manager keeps adding to and clearing its own list.
        viewModel.getPurchasesResult().postValue(new ArrayList<>(purchases));
    }

    @Override
    public void onPurchaseFailed() {
        // Ends the shop dialog's wait screen; nothing was bought.
        viewModel.getSetupResult().postValue(null);
    }
}
