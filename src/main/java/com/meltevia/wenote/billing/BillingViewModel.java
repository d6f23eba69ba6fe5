package com.meltevia.wenote.billing;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.w;

import com.android.billingclient.api.Purchase;
import com.meltevia.wenote.WeNoteApplication;

import java.util.List;

/**
 * Holds one BillingManager per ViewModel. Its connection starts in the constructor and is ended in
 * onCleared.
 */
public class BillingViewModel extends ViewModel {
    private w<Void> setupResult = new w<>();
    private w<List<Purchase>> purchasesResult = new w<>();
    private final BillingManager manager;
    private Shop shop;

    public BillingViewModel() {
        super();
        manager = new BillingManager(WeNoteApplication.getInstance(), new BillingViewModelListener(this));
    }

    public void setShop(Shop shop) {
        this.shop = shop;
    }

    @Override
    public void onCleared() {
        super.onCleared();

        //destroy billing manager
        manager.destroy();
    }

    public BillingManager getManager() {
        return manager;
    }

    public Shop getShop() {
        return shop;
    }

    public w<Void> getSetupResult() {
        return setupResult;
    }

    public w<List<Purchase>> getPurchasesResult() {
        return purchasesResult;
    }
}
