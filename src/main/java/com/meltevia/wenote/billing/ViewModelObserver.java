package com.meltevia.wenote.billing;

import androidx.lifecycle.Observer;

import com.android.billingclient.api.Purchase;
import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;

import java.util.List;

/**
 * Hears the purchases on behalf of the shop dialog. When the item the dialog is buying is among
 * them the user is thanked and the dialog closes; otherwise the wait screen ends.
 */
class ViewModelObserver implements Observer<List<Purchase>> {
    private final ShopDialogFragment fragment;

    ViewModelObserver(ShopDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(List<Purchase> purchases) {
        Shop shop = fragment.viewModel.getShop();
        if (shop != null && purchases != null) {
            for (Purchase purchase : purchases) {
                if (ShopUtils.getShopForPurchase(purchase) == shop) {
                    fragment.viewModel.setShop(null);
                    AppUtils.showLongToast(fragment.getString(R.string.thank_you_for_purchasing_template,
                            ShopDialogFragment.access$1200(fragment, shop)));
                    fragment.dismissAllowingStateLoss();
                    return;
                }
            }
        }
        fragment.postWaitState(false);
    }
}
