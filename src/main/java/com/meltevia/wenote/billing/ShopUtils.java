/*
 * Decides which paid features are unlocked and keeps the stored shop flags in step with purchases
 * reported by billing. Purchases map to Shop constants by SKU. handlePurchases sets flags for
 * matched items, clears all others, then resets a premium theme that is no longer unlocked.
 * isUnlocked checks Premium, then Combo, then the feature's own trial and flag, all from
 * WeNoteOptions. The class also opens the shop dialog and builds the remaining-trial message.
 */
package com.meltevia.wenote.billing;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.Purchase;
import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.DefaultValues;
import com.meltevia.wenote.R;
import com.meltevia.wenote.WeNoteApplication;
import com.meltevia.wenote.WeNoteOptions;

import org.threeten.bp.ZoneId;
import org.threeten.bp.temporal.ChronoUnit;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ShopUtils {
    //sku -> Shop
    private static final Map<String, Shop> skuMap = new HashMap<>();

    static  {
        // This is filled once at class load; if two constants shared a SKU, the later one would
        // overwrite the earlier.
        for (Shop shop : Shop.values()) {
            skuMap.put(shop.sku, shop);
        }
    }



    //feature -> Shop
    private static EnumMap<Feature, Shop> featureMap;

    static {
        // Only these five features have a Shop; any other Feature fails the requireTrue check in
        // isUnlocked.
        featureMap = new EnumMap<Feature, Shop>(Feature.class);
        featureMap.put(Feature.Theme, Shop.Theme);
        featureMap.put(Feature.Recording, Shop.Recording);
        featureMap.put(Feature.Color, Shop.Color);
        featureMap.put(Feature.NoteList, Shop.NoteList);
        featureMap.put(Feature.StickIcon, Shop.StickIcon);
    }

    public static boolean isUnlocked(Feature feature) {
        //check premium
        if (WeNoteOptions.INSTANCE.getShopFlag(Shop.Premium)) {
            return true;
        }

        //check combo
        if (WeNoteOptions.INSTANCE.getShopFlag(Shop.Combo)) {
            return true;
        }

        //check the corresponding shop
        Shop shop = featureMap.get(feature);
        AppUtils.requireTrue(shop != null);

        //check free trial, true if active free trial
        if (isTrialActive(shop)) {
            return true;
        }

        //check if shop is purchased
        return WeNoteOptions.INSTANCE.getShopFlag(shop);
    }

    public static boolean isTrialActive(Shop shop) {
        //0 means not available
        long freeTrialTimestamp = WeNoteOptions.INSTANCE.getShopFreeTrialTimestamp(shop);
        // Negative values count as no trial, the same as 0.
        if (freeTrialTimestamp <= 0) {
            return false;
        }

        long current = System.currentTimeMillis();


        //return true if current is between start and end
        if (freeTrialTimestamp > current) {
            return false;
        }

        //free trial lasts 7 days
        return (current <= freeTrialTimestamp + 604800000L);
    }

    public static boolean isComboShop(Shop shop) {
        return shop == Shop.Combo;
    }

    public static boolean isOwned(Shop shop) {
        // This returns the stored free-trial availability, not the purchase flag.
        return WeNoteOptions.INSTANCE.isShopFreeTrialAvailable(shop);
    }

    /**
     * True only for the five single-feature shops; Premium and Combo give false.
     */
    public static boolean isSelectableFeature(Shop shop) {
        if (shop == Shop.Color) {
            return true;
        } else if (shop == Shop.Theme) {
            return true;
        } else if (shop == Shop.Recording) {
            return true;
        } else if (shop == Shop.NoteList) {
            return true;
        } else if (shop == Shop.StickIcon) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same five shops as isSelectableFeature.
     */
    public static boolean isUnlockableFeature(Shop shop) {
        if (shop == Shop.Color) {
            return true;
        } else if (shop == Shop.Theme) {
            return true;
        } else if (shop == Shop.Recording) {
            return true;
        }else if (shop == Shop.NoteList) {
            return true;
        } else if (shop == Shop.StickIcon) {
            return true;
        } else {
            return false;
        }
    }



    public static Shop getShopForPurchase(Purchase purchase) {
        String sku = purchase.getSku();
        // A SKU that matches no Shop gives null, which handlePurchases skips.
        return skuMap.get(sku);
    }

    public static void handlePurchases(List<Purchase> purchases) {
        // Starts with every Shop. Each matched purchase removes its own, and every shop still here
        // has its flag cleared, so a shop missing from the list is revoked.
        Set<Shop> remaining = EnumSet.allOf(Shop.class);

        boolean success = false;
        // A null list acts like an empty one: no flag is set and all flags are cleared.
        if (purchases != null) {
            for (Purchase p : purchases) {
                Shop shop = getShopForPurchase(p);
                if (shop != null) {
                    success = true;

                    //new purchase, unlock shop
                    WeNoteOptions.INSTANCE.setShopFlag(shop);

                    //remove from remaining
                    remaining.remove(shop);

                    //log purchase
                    AppUtils.logEvent("Utils", "onPurchasesUpdated", shop.name());
                }
            }
        }

        // Logs one event with a null value when no purchase matched any Shop.
        if (!success) {
            AppUtils.logEvent("Utils", "onPurchasesUpdated", null);
        }

        //remove remaining shops, they can only be activated through purchase
        for (Shop shop : remaining) {
            WeNoteOptions.INSTANCE.clearShopFlag(shop);
        }

        // A premium theme kept after its purchase or free trial has gone goes back to the default.
        resetThemeIfLocked();
    }

    public static void showShopDialog(FragmentManager fragmentManager, Shop selectedShop,
                                      Fragment targetFragment) {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and remove
        // would throw.
        ArrayList<Shop> shopList = new ArrayList<>(Arrays.asList(Shop.values()));

        //exclude premium
        shopList.remove(Shop.Premium);
        // This gives -1 when selectedShop is null or Premium, since Premium was just removed.
        int selectedIndex = shopList.indexOf(selectedShop);

        ShopDialogFragment dialog = ShopDialogFragment.newInstance(shopList, selectedIndex);
        if (targetFragment != null) {
            dialog.setTargetFragment(targetFragment, 0);
        }

        dialog.show(fragmentManager, "SHOP_DIALOG_FRAGMENT");
    }

    public static void showShopDialog(FragmentManager fragmentManager, Shop selectedShop) {
        showShopDialog(fragmentManager, selectedShop, null);
    }

    public static String getTrialRemainingMessage(Shop shop) {
        // Read before the trial is confirmed active; when no trial is active the value is unused.
        long freeTrialTimestamp = WeNoteOptions.INSTANCE.getShopFreeTrialTimestamp(shop);

        //return null if there is no free trial
        if (!isTrialActive(shop)) {
            return null;
        }

        ZoneId zoneId = ZoneId.systemDefault();
        LocalDate currentDate = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(zoneId).toLocalDate();
        LocalDate expiryDate = Instant.
                ofEpochMilli(freeTrialTimestamp + 604800000L).
                atZone(zoneId).
                toLocalDate();

        //currentDate<->expiryDate
        long days = ChronoUnit.DAYS.between(currentDate, expiryDate);
        String message = WeNoteApplication.getInstance().getResources().getQuantityString(
                R.plurals.free_trial_remain_message_template, (int)days, days);
        return message;
    }

    /**
     * Only a premium theme is reset; a non-premium theme is kept whatever the unlock state.
     */
    public static void resetThemeIfLocked() {
        //reset theme, theme is a privilege shop
        //if the premium theme is selected but user does not have the permission
        //reset theme to default
        if (WeNoteOptions.INSTANCE.getTheme().premium) {
            //not unlocked
            if (!isUnlocked(Feature.Theme)) {
                //set theme to default
                WeNoteOptions.INSTANCE.setTheme(DefaultValues.DEFAULT_THEME);
            }
        }
    }


}
