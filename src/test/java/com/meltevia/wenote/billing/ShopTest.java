/*
 * Robolectric tests that open the shop dialog inside a themed host activity and check its rows,
 * prices, theme demo, purchase attempt and free-trial gates. setUp clears every shop flag by
 * passing ShopUtils an empty purchase list, then builds a fresh activity, so each test starts with
 * nothing owned. openShop shows the dialog through ShopUtils and drains the main looper before
 * looking it up by tag. row then finds an item's row by matching its title text, using titleOf to
 * map the item to a string resource. Every click is followed by idle so posted UI work finishes
 * before the assertions run.
 */
package com.meltevia.wenote.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.meltevia.wenote.DefaultValues;
import com.meltevia.wenote.R;
import com.meltevia.wenote.Theme;
import com.meltevia.wenote.ThemeType;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.ui.ThemeHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * The shop dialog over the billing stand-in, and the purchase gates.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. The long literal keeps the
     * product in long arithmetic, so 8 * DAY is also computed as a long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** An activity in the app's theme, to host the dialog as the app's screens do. */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The style is set before super.onCreate so that views inflated during creation
            // already use the app's Main theme.
            setTheme(ThemeHelper.getCurrentThemeStyle(ThemeType.Main));
            super.onCreate(savedInstanceState);
        }
    }

    private HostActivity activity;

    @Before
    public void setUp() {
        // Nothing owned: the stand-in's empty purchase list clears every flag.
        ShopUtils.handlePurchases(new ArrayList<>());
        // setup() drives create, start and resume, so the fragment manager can show dialogs
        // straight away.
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper; without this, posted work such as the dialog's
        // fragment transaction would still be pending when a test looks for its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShopDialogFragment openShop(Shop shop) {
        ShopUtils.showShopDialog(activity.getSupportFragmentManager(), shop);
        idle();
        // The tag must match the one showShopDialog uses; otherwise the lookup returns null and
        // assertNotNull fails.
        ShopDialogFragment dialog = (ShopDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SHOP_DIALOG_FRAGMENT");
        assertNotNull(dialog);
        return dialog;
    }

    private static View row(ShopDialogFragment dialog, Shop shop) {
        // Matching rows by title rather than by index keeps the helper independent of row order.
        ViewGroup rows = dialog.getDialog().findViewById(R.id.scroll_view_linear_layout);
        String title = dialog.getString(titleOf(shop));
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (title.contentEquals(((TextView) row.findViewById(R.id.item_text_view)).getText())) {
                return row;
            }
        }
        // Fails the test and names the item when no row title matches.
        throw new AssertionError("no row for " + shop);
    }

    private static int titleOf(Shop shop) {
        switch (shop) {
            case Combo: return R.string.shop_combo;
            case Theme: return R.string.shop_theme;
            case Recording: return R.string.shop_recording;
            // Any constant not matched above falls through to the stick-icon title; the tests
            // reach this branch with StickIcon.
            default: return R.string.shop_stick_icon;
        }
    }

    @Test
    public void shopListsItemsWithPrices() {
        ShopDialogFragment dialog = openShop(Shop.Combo);

        ViewGroup rows = dialog.getDialog().findViewById(R.id.scroll_view_linear_layout);
        // Every item but Premium.
        assertEquals(Shop.values().length - 1, rows.getChildCount());
        // Each row shows its item's store price: 14.99 for Combo and 4.99 for Theme.
        assertEquals("$14.99", ((TextView) row(dialog, Shop.Combo).findViewById(R.id.price_text_view)).getText().toString());
        assertEquals("$4.99", ((TextView) row(dialog, Shop.Theme).findViewById(R.id.price_text_view)).getText().toString());
        // The store's price list reached the options once the billing client connected.
        assertEquals("$4.99", WeNoteOptions.INSTANCE.getCustomValue(Shop.Recording.sku));
    }

    @Test
    public void themesDemoPagesThroughEveryDemoTheme() {
        ShopDialogFragment dialog = openShop(Shop.Theme);
        // The demo button opens a ThemeDemoDialogFragment, which is found through the shop
        // dialog's fragment manager.
        row(dialog, Shop.Theme).findViewById(R.id.demo_button).performClick();
        idle();

        ThemeDemoDialogFragment demo = (ThemeDemoDialogFragment) dialog.getFragmentManager()
                .findFragmentByTag("THEME_DEMO_DIALOG_FRAGMENT");
        View right = demo.getDialog().findViewById(R.id.right_image_button);
        // Paging starts on the first demo theme, so length - 1 clicks on the right arrow reach the
        // last page; with five demo themes that is four clicks. The assertion expects that last
        // page to show the green theme's name.
        for (int i = 1; i < Theme.getValuesForDemo().length; i++) {
            right.performClick();
            idle();
        }
        assertEquals(activity.getString(R.string.theme_green),
                ((TextView) demo.getDialog().findViewById(R.id.text_view)).getText().toString());
    }

    @Test
    public void purchaseEndsUnpaidAndTheGateStaysShut() {
        ShopDialogFragment dialog = openShop(Shop.Theme);

        // The purchase ends without payment: the wait screen shows "please try again", the view
        // model's shop is cleared, and neither the option flag nor the feature gate opens.
        dialog.getDialog().findViewById(R.id.buy_button).performClick();
        idle();

        TextView message = dialog.getDialog().findViewById(R.id.screen_wait_message_text_view);
        assertEquals(dialog.getString(R.string.please_try_again), message.getText().toString());
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.screen_wait_message_linear_layout).getVisibility());
        assertNull(dialog.viewModel.getShop());
        assertFalse(WeNoteOptions.INSTANCE.getShopFlag(Shop.Theme));
        assertFalse(ShopUtils.isUnlocked(Feature.Theme));
    }

    @Test
    public void freeTrialOpensTheGateOnce() {
        assertFalse(ShopUtils.isUnlocked(Feature.StickIcon));
        ShopDialogFragment dialog = openShop(Shop.StickIcon);
        // The promo button offers the free trial and is visible only while that item's trial is
        // unused.
        View trialButton = dialog.getDialog().findViewById(R.id.promo_buy_button);
        assertEquals(View.VISIBLE, trialButton.getVisibility());

        trialButton.performClick();
        idle();

        assertTrue(ShopUtils.isUnlocked(Feature.StickIcon));
        assertEquals(activity.getString(R.string.thank_you_for_trying_template, activity.getString(R.string.shop_stick_icon)),
                ShadowToast.getTextOfLatestToast());
        // Once per item: the shop offers no second trial.
        dialog = openShop(Shop.StickIcon);
        assertEquals(View.INVISIBLE, dialog.getDialog().findViewById(R.id.promo_buy_button).getVisibility());
        // startShopFreeTrial refuses a second start for the same item, whatever the start time.
        assertFalse(WeNoteOptions.INSTANCE.startShopFreeTrial(Shop.StickIcon, System.currentTimeMillis()));
    }

    @Test
    public void expiredTrialShutsTheGateAndResetsAPremiumTheme() {
        // A trial that started eight days ago has run out.
        assertTrue(WeNoteOptions.INSTANCE.startShopFreeTrial(Shop.Theme, System.currentTimeMillis() - 8 * DAY));
        assertFalse(ShopUtils.isUnlocked(Feature.Theme));

        Theme premium = null;
        // The first theme flagged premium is used; which premium theme it is does not matter for
        // the reset.
        for (Theme theme : Theme.values()) {
            if (theme.premium) {
                premium = theme;
                break;
            }
        }
        WeNoteOptions.INSTANCE.setTheme(premium);
        // The purchases as the app receives them at start.
        ShopUtils.handlePurchases(new ArrayList<>());
        // With nothing owned and the trial expired, handlePurchases has put the stored theme back
        // to the default.
        assertEquals(DefaultValues.DEFAULT_THEME, WeNoteOptions.INSTANCE.getTheme());
    }
}
