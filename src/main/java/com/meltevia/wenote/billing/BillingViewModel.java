/*
 * Keeps one BillingManager for the life of this ViewModel and exposes LiveData slots for the setup
 * result and the loaded purchases, plus the currently chosen Shop. onCleared hands cleanup to the
 * manager.
 */
package com.meltevia.wenote.billing;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.Purchase;
import com.meltevia.wenote.WeNoteApplication;

import java.util.List;

public class BillingViewModel extends ViewModel {
    private MutableLiveData<Void> setupResult = new MutableLiveData<>();
    private MutableLiveData<List<Purchase>> purchasesResult = new MutableLiveData<>();
    private final BillingManager manager;
    private Shop shop;

    public BillingViewModel() {
        super();
        // Building the manager starts the billing connection right away, so setup is already under
        // way once the ViewModel exists.
        manager = new BillingManager(WeNoteApplication.getInstance(), new BillingViewModelListener(this));
    }

    public void setShop(Shop shop) {
        this.shop = shop;
    }

    @Override
    public void onCleared() {
        // destroy ends the connection and nulls the client only if the client is ready; otherwise
        // both stay as they are.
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

    public MutableLiveData<Void> getSetupResult() {
        return setupResult;
    }

    public MutableLiveData<List<Purchase>> getPurchasesResult() {
        return purchasesResult;
    }
}
