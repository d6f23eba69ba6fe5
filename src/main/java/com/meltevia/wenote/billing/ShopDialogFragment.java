/*
 * Shows the in-app shop as a dialog, with one selectable row per Shop passed in the arguments and
 * a bottom bar holding a buy button and, for some shops, a free-trial button. The dialog is built
 * in onCreateDialog, where each row gets a click handler that moves the selection, expands that
 * row's description, collapses the previous one and refreshes the buttons. The selected index in
 * position and the waiting flag are the shared state: the buttons read the index when clicked, and
 * both values go through the saved instance state. Buying records the shop in the activity-scoped
 * BillingViewModel, switches the ViewAnimator to the wait screen and starts the purchase flow. The
 * view model's observers later end the wait state through postWaitState.
 */
package com.meltevia.wenote.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.ui.ThemeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShopDialogFragment extends DialogFragment {

    /**
     * Obtained from the activity's ViewModelProvider, so the activity and this fragment share the
     * same BillingViewModel.
     */
    BillingViewModel viewModel;
    private ViewAnimator viewAnimator;
    private View mainScreen;
    private View waitScreen;
    private View waitImage;
    private View waitMessageLayout;
    private TextView waitMessageText;
    private Button buyButton;
    private Button promoBuyButton;
    private TextView orTextView;
    private ArrayList<Shop> shops;
    private ScrollView scrollView;

    /**
     * Tells whether the wait screen is in front; it is written to the saved state and read back in
     * onCreateDialog.
     */
    private boolean waiting = false;
    /**
     * Index into shops, rowViews and descriptionViews of the selected row; the buy and free-trial
     * listeners read it when they are clicked, not when they are created.
     */
    private volatile int position = 0;
    /**
     * Row and description currently marked selected, so the next row click can deselect the row
     * and collapse the description.
     */
    private View selectedRow = null;
    private View selectedDescription = null;
    /**
     * Filled in the same order as shops, so an index into shops also indexes these two lists.
     */
    private List<View> rowViews = new ArrayList<>();
    private List<View> descriptionViews = new ArrayList<>();

    public ShopDialogFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // attachContext has an empty body, so this call has no effect.
        this.attachContext(this.getContext());

        // The observers are registered here in onCreate, before any dialog view exists;
        // applyWaitState ignores calls made before the views are looked up.
        viewModel = androidx.lifecycle.ViewModelProviders.of(this.getActivity()).get(BillingViewModel.class);
        this.observeViewModel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle argBundle = this.getArguments();

        // The shop list always comes from the arguments set by newInstance, including after
        // recreation.
        this.shops = argBundle.getParcelableArrayList("INTENT_EXTRA_SHOPS");

        if (savedInstanceState == null) {
            int givenPosition = argBundle.getInt("INTENT_EXTRA_POSITION");
            // A fresh dialog takes the requested index, raised to 0 if negative. It must still be
            // below shops.size(), or rowViews.get below throws.
            this.position = Math.max(0, givenPosition);
            this.waiting = false;
        } else {
            // After recreation, the saved selection and waiting flag replace the argument values.
            this.position = savedInstanceState.getInt("POSITION_KEY");
            this.waiting = savedInstanceState.getBoolean("WAIT_KEY");
        }

        final FragmentActivity activity = this.getActivity();
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View view = inflater.inflate(R.layout.shop_dialog_fragment, null, false);

        this.mainScreen = view.findViewById(R.id.screen_main);
        this.waitScreen = view.findViewById(R.id.screen_wait_frame_layout);
        this.waitImage = this.waitScreen.findViewById(R.id.screen_wait_image);
        this.waitMessageLayout = this.waitScreen.findViewById(R.id.screen_wait_message_linear_layout);
        this.waitMessageText = (TextView) this.waitScreen.findViewById(R.id.screen_wait_message_text_view);

        // The inflated root is itself the ViewAnimator that holds the main screen and the wait
        // screen.
        this.viewAnimator = (ViewAnimator)view;

        // The child is chosen before any in/out animations are attached, so the restored screen
        // appears without sliding in.
        if (this.waiting) {
            this.viewAnimator.setDisplayedChild(1);
        } else {
            this.viewAnimator.setDisplayedChild(0);
        }

        final Animation viewAnimatorInAnim = AnimationUtils.loadAnimation(activity, R.anim.slide_in_left_fast);
        final Animation viewAnimatorOutAnim = AnimationUtils.loadAnimation(activity, R.anim.slide_out_right_slow);

        this.viewAnimator.setInAnimation(viewAnimatorInAnim);
        this.viewAnimator.setOutAnimation(viewAnimatorOutAnim);

        // Only the incoming animation gets the listener, so it reacts to whichever screen slides
        // in.
        viewAnimatorInAnim.setAnimationListener(new WaitAnimationListener(this));

        final LinearLayout scrollLinearLayout = (LinearLayout) view.findViewById(R.id.scroll_view_linear_layout);
        this.scrollView = (ScrollView)view.findViewById(R.id.scroll_view);
        final View titleLinearLayout = view.findViewById(R.id.title_linear_layout);
        final View buttonLinearLayout = view.findViewById(R.id.button_linear_layout);

        this.buyButton = (Button)buttonLinearLayout.findViewById(R.id.buy_button);
        this.promoBuyButton = (Button)buttonLinearLayout.findViewById(R.id.promo_buy_button);
        this.orTextView = (TextView)buttonLinearLayout.findViewById(R.id.or_text_view);

        AppUtils.setTypeface(this.buyButton, AppUtils.robotoMedium);
        AppUtils.setTypeface(this.promoBuyButton, AppUtils.robotoMedium);
        AppUtils.setTypeface(this.orTextView, AppUtils.robotoMedium);

        int i = 0;
        final int count = this.shops.size();

        // i counts rows, so the row with i == count - 1 is the last one and gets the extra bottom
        // margin.
        for (final Shop shop : this.shops) {
            final View row = inflater.inflate(R.layout.shop_row_layout, scrollLinearLayout, false);

            // give the last row a bottom margin equal to its top margin
            if (i == count - 1) {
                final View innerRow = row.findViewById(R.id.inner_shop_row_linear_layout);
                final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) innerRow.getLayoutParams();
                final int leftMargin = params.leftMargin;
                final int topMargin = params.topMargin;
                final int rightMargin = params.rightMargin;
                final int newBottomMargin = topMargin;

                params.setMargins(leftMargin, topMargin, rightMargin, newBottomMargin);
                innerRow.setLayoutParams(params);
            }

            // The row is attached to the list before its children are filled in.
            scrollLinearLayout.addView(row);

            final TextView itemTextView = (TextView)row.findViewById(R.id.item_text_view);
            final TextView bestDealTextView = (TextView) row.findViewById(R.id.best_deal_text_view);
            final TextView priceTextView = (TextView)row.findViewById(R.id.price_text_view);
            final ImageView ownedImageView = (ImageView) row.findViewById(R.id.owned_image_view);
            final LinearLayout descriptionLinearLayout = (LinearLayout) row.findViewById(R.id.description_linear_layout);
            final TextView descriptionTextView = (TextView)descriptionLinearLayout.findViewById(R.id.description_text_view);
            final Button demoButton = (Button)row.findViewById(R.id.demo_button);
            final TextView freeTrialTextView = (TextView)descriptionLinearLayout.findViewById(R.id.free_trial_text_view);

            AppUtils.setTypeface(itemTextView, AppUtils.robotoLight);
            AppUtils.setTypeface(bestDealTextView, AppUtils.roboto);
            AppUtils.setTypeface(priceTextView, AppUtils.robotoBold);
            AppUtils.setTypeface(descriptionTextView, AppUtils.robotoLight);
            AppUtils.setTypeface(demoButton, AppUtils.roboto);
            AppUtils.setTypeface(freeTrialTextView, AppUtils.robotoMedium);

            // A blank trial message hides the free-trial label; otherwise the label shows the
            // message.
            final String trialMessage = ShopUtils.getTrialRemainingMessage(shop);

            if (AppUtils.isBlank(trialMessage)) {
                freeTrialTextView.setVisibility(View.GONE);
            } else {
                freeTrialTextView.setVisibility(View.VISIBLE);
                freeTrialTextView.setText(trialMessage);
            }

            bestDealTextView.setText(getString(R.string.shop_best_deal).toUpperCase());
            itemTextView.setText(this.getTitle(shop));
            priceTextView.setText(this.getPrice(shop));
            descriptionTextView.setText(this.getDescription(shop), TextView.BufferType.SPANNABLE);
            // The best-deal badge appears only where ShopUtils.isComboShop is true.
            bestDealTextView.setVisibility(ShopUtils.isComboShop(shop) ? View.VISIBLE : View.GONE);

            // When the shop flag is set, the check icon replaces the price. getPrice still returns
            // the owned text for it, but that text stays hidden.
            if (WeNoteOptions.INSTANCE.getShopFlag(shop)) {
                priceTextView.setVisibility(View.GONE);
                ownedImageView.setVisibility(View.VISIBLE);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    // below Android 6.0 use a tinted state drawable instead of the selector
                    final int imgResId = R.drawable.baseline_check_circle_outline_white_24;
                    final int color = ThemeHelper.getColor(R.color.shop_row_price_text_view_color_material_light);
                    final int selColor = ThemeHelper.getColor(R.color.shop_row_price_text_view_selected_color_material_light);
                    ownedImageView.setImageDrawable(ThemeHelper.createTintedStateDrawable(this.getResources(), imgResId, color, selColor));
                } else {
                    ownedImageView.setImageResource(R.drawable.shop_icon_selector);
                }
            } else {
                priceTextView.setVisibility(View.VISIBLE);
                ownedImageView.setVisibility(View.GONE);
            }

            // The demo button shows only for shops where isSelectableFeature is true. showDemo
            // handles Theme, Recording, Color, NoteList and StickIcon and calls requireTrue(false)
            // for any other shop.
            if (!ShopUtils.isSelectableFeature(shop)) {
                demoButton.setVisibility(View.GONE);
            }
            else {
                demoButton.setVisibility(View.VISIBLE);
                demoButton.setOnClickListener(v -> ShopDialogFragment.this.showDemo(shop));
            }

            // A final copy of the row's index for the click listener, because i keeps changing
            // through the loop.
            final int previousIndex = i;
            i++;

            row.setOnClickListener(v -> {
                // Clicking the row that is already selected does nothing, so its description is
                // not expanded a second time.
                if (previousIndex == ShopDialogFragment.this.position) {
                    return;
                }

                row.setSelected(true);

                if (ShopDialogFragment.this.selectedRow != null) {
                    ShopDialogFragment.this.selectedRow.setSelected(false);
                }

                if (ShopDialogFragment.this.selectedDescription != null) {
                    // The previous description is collapsed before the new one is expanded, so at
                    // most one description stays open.
                    ShopDialogFragment.scheduleLayout(ShopDialogFragment.this.selectedDescription);
                }

                ShopDialogFragment.this.animateView(descriptionLinearLayout);
                ShopDialogFragment.this.selectedRow = row;
                ShopDialogFragment.this.selectedDescription = descriptionLinearLayout;
                // position is updated before updateButtons so the buttons and their listeners
                // match the new row.
                ShopDialogFragment.this.position = previousIndex;
                ShopDialogFragment.this.updateButtons(previousIndex);
            });

            this.rowViews.add(row);
            this.descriptionViews.add(descriptionLinearLayout);
        }

        // The first selection is applied directly: the description is set VISIBLE without the
        // expand animation that a click uses.
        View rowView = this.rowViews.get(this.position);
        View descriptionView = this.descriptionViews.get(this.position);

        rowView.setSelected(true);
        descriptionView.setVisibility(View.VISIBLE);

        this.selectedRow = rowView;
        this.selectedDescription = descriptionView;

        this.updateButtons(this.position);

        AppUtils.setTypeface(titleLinearLayout, AppUtils.robotoLight);
        AppUtils.setTypeface(buttonLinearLayout, AppUtils.robotoBold);
        AppUtils.setTypeface(this.waitMessageLayout, AppUtils.robotoLight);

        // Each click reads position at that moment, so the purchase or trial always targets the
        // selected row.
        this.buyButton.setOnClickListener(v -> ShopDialogFragment.this.startPurchase(ShopDialogFragment.this.shops.get(ShopDialogFragment.this.position)));
        this.promoBuyButton.setOnClickListener(v -> ShopDialogFragment.this.promoBuy(ShopDialogFragment.this.shops.get(ShopDialogFragment.this.position)));

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Forces the inverse dialog background only on platform versions older than Honeycomb.
            builder.setInverseBackgroundForced(true);
        }

        builder.setView(view);

        final AlertDialog dialog = builder.create();

        // Sets the default window background to alpha 0, so only the inflated layout's own
        // backgrounds are drawn.
        dialog.getWindow().getDecorView().getBackground().setAlpha(0);
        dialog.setCanceledOnTouchOutside(true);

        // Runs after layout, when the decor view and the rows have real sizes.
        AppUtils.onGlobalLayout(view, () -> {
            // size the window to its decor view
            final int w = dialog.getWindow().getDecorView().getWidth();
            final int h = dialog.getWindow().getDecorView().getHeight();

            // Fixes the window at the size the decor view measured.
            dialog.getWindow().setLayout(w, h);

            // scroll the selected row to the top
            final View row = ShopDialogFragment.this.selectedRow;
            final ScrollView sv = ShopDialogFragment.this.scrollView;
            final Rect rowRect = new Rect();
            final Rect svRect = new Rect();

            row.getHitRect(rowRect);
            sv.getDrawingRect(svRect);

            // Example: if the selected row's top is at 480 and the viewport top is at 0, the view
            // scrolls down by 480 and the row lands at the top. A row already at or above the top
            // gives y <= 0, and nothing scrolls.
            final int y = rowRect.top - svRect.top;

            if (y > 0) {
                sv.scrollBy(0, y);
            }
        });

        return dialog;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        final Activity activity = this.getActivity();

        // Listeners are told only when the activity is not being recreated for a configuration
        // change, so a rotation that rebuilds the dialog sends no dismissal. The target fragment
        // takes precedence over the activity.
        if ((activity != null) && !activity.isChangingConfigurations()){
            final Fragment parentFragment = this.getTargetFragment();

            if (parentFragment instanceof DialogInterface.OnDismissListener) {
                ((DialogInterface.OnDismissListener)parentFragment).onDismiss(dialog);
            } else if (activity instanceof DialogInterface.OnDismissListener) {
                ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
            }
        }

        // The superclass call always runs, whether or not a listener was notified.
        super.onDismiss(dialog);
    }

    /**
     * Sends the change through ThemeHelper.runOnMainThread, so observer callbacks can call it
     * without touching views themselves.
     */
    public void postWaitState(final boolean waiting) {
        ThemeHelper.runOnMainThread(() -> ShopDialogFragment.this.applyWaitState(waiting));
    }

    /**
     * Static helper that returns getTitle(shop) for the given fragment.
     */
    static String access$1200(final ShopDialogFragment fragment, final Shop shop) {
        return fragment.getTitle(shop);
    }

    /**
     * Static, so a row's click listener can collapse the previously selected description by
     * passing it to ThemeHelper.collapseView along with a new LayoutRunnable.
     */
    public static void scheduleLayout(final View view) {
        final LayoutRunnable runnable = new LayoutRunnable(view);

        ThemeHelper.collapseView(view, runnable);
    }

    public static ShopDialogFragment newInstance(final ArrayList<Shop> shops, final int position) {
        // Rejects a negative index at creation; onCreateDialog also raises negative values to 0.
        AppUtils.requireTrue(position >= 0);

        final Bundle bundle = new Bundle();

        bundle.putParcelableArrayList("INTENT_EXTRA_SHOPS", shops);
        bundle.putInt("INTENT_EXTRA_POSITION", position);

        final ShopDialogFragment fragment = new ShopDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void observeViewModel() {
        // When the setup result arrives, the shop stored in the view model is cleared and any wait
        // state ends.
        this.viewModel.getSetupResult().observe(this, result -> {
            ShopDialogFragment.this.viewModel.setShop(null);
            ShopDialogFragment.this.postWaitState(false);
        });

        // Purchase results go to a ViewModelObserver that is given this fragment. Both observers
        // use the fragment as lifecycle owner.
        this.viewModel.getPurchasesResult().observe(this, new ViewModelObserver(this));
    }

    private void attachContext(final Context context) {
    }

    /**
     * Wraps the description string in a SpannableString, which is passed to the description view
     * with BufferType.SPANNABLE.
     */
    private SpannableString getDescription(final Shop shop) {
        final Context context = this.getActivity();

        switch (shop) {
            case Premium: {
                return new SpannableString(context.getString(R.string.shop_premium_description));
            }
            case Combo: {
                return new SpannableString(context.getString(R.string.shop_combo_description));
            }
            case Recording: {
                return new SpannableString(context.getString(R.string.shop_recording_description));
            }
            case Theme: {
                return new SpannableString(context.getString(R.string.shop_theme_description));
            }
            case Color: {
                return new SpannableString(context.getString(R.string.shop_color_description));
            }
            case NoteList: {
                return new SpannableString(context.getString(R.string.shop_note_list_description));
            }
            case StickIcon: {
                return new SpannableString(context.getString(R.string.shop_stick_icon_description));
            }
        }

        // Reached only for a shop with no case above; requireTrue(false) is called and null is
        // returned.
        AppUtils.requireTrue(false);
        return null;
    }

    private void animateView(final View view) {
        // Expands the view through ThemeHelper.expandView, with a DescriptionRunnable that holds
        // this fragment.
        ThemeHelper.expandView(view, new DescriptionRunnable(this));
    }

    /**
     * Scrolls the smallest amount that brings the selected row into view. It returns early before
     * the row and scroll view exist.
     */
    final void ensureSelectedRowVisible() {
        final View row = this.selectedRow;
        final ScrollView scrollView = this.scrollView;

        if ((row == null) || (scrollView == null)) {
            return;
        }

        final Rect rowRect = new Rect();
        final Rect scrollViewRect = new Rect();

        row.getHitRect(rowRect);
        scrollView.getDrawingRect(scrollViewRect);

        // A negative value means the row's top is above the visible area, so the view scrolls up
        // by exactly that amount.
        final int up = rowRect.top - scrollViewRect.top;

        if (up < 0) {
            scrollView.smoothScrollBy(0, up);
        } else {
            // is it partially hidden?

            View innerRow = row.findViewById(R.id.inner_shop_row_linear_layout);
            int quantity = 0;

            if (innerRow != null) {
                final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) innerRow.getLayoutParams();

                // A bottom margin of 0 or less marks a row that is not last (the last row copies
                // its top margin into its bottom margin). The top margin is then added as space to
                // keep below the row.
                if (params.bottomMargin <= 0) {
                    quantity = params.topMargin;
                }
            }

            // Example: viewport 100..500, row 300..560, top margin 16, bottom margin 0, so down =
            // 560 + 16 - 500 = 76.
            final int down = rowRect.bottom + quantity - scrollViewRect.bottom;

            if (down > 0) {
                // The scroll is capped at the row's distance from the viewport top. With the
                // numbers above it is min(200, 76) = 76, and a row taller than the viewport stops
                // with its top edge showing.
                final int delta = Math.min(rowRect.top - scrollViewRect.top, down);

                scrollView.smoothScrollBy(0, delta);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys are read back in onCreateDialog when savedInstanceState is not null.
        outState.putInt("POSITION_KEY", this.position);
        outState.putBoolean("WAIT_KEY", this.waiting);
    }

    /**
     * Each generic demo gets two parallel lists, one of images and one of captions, with one
     * caption per image.
     */
    private void showDemo(final Shop shop) {
        if (shop == Shop.Theme) {
            final FragmentManager fragmentManager = this.getFragmentManager();
            final ThemeDemoDialogFragment dialog = ThemeDemoDialogFragment.newInstance();

            dialog.show(fragmentManager, "THEME_DEMO_DIALOG_FRAGMENT");
            AppUtils.logEvent("ShopDialogFragment", "demo", shop.name());
        } else if (shop == Shop.Recording) {
            final FragmentManager fragmentManager = this.getFragmentManager();
            final GenericDemoDialogFragment dialog =
                    GenericDemoDialogFragment.newInstance(
                            new ArrayList<>(Arrays.asList(R.drawable.recording_input, R.drawable.recording_note, R.drawable.recording_checklist)),
                            new ArrayList<>(Arrays.asList(R.string.demo_recording_input, R.string.demo_recording_in_note, R.string.demo_recording_in_checklist))
                    );

            dialog.show(fragmentManager, "GENERIC_DEMO_DIALOG_FRAGMENT");
            AppUtils.logEvent("ShopDialogFragment", "demo", shop.name());
        } else if (shop == Shop.Color) {
            final FragmentManager fragmentManager = this.getFragmentManager();
            final GenericDemoDialogFragment dialog =
                    GenericDemoDialogFragment.newInstance(
                            new ArrayList<>(Arrays.asList(R.drawable.color_custom, R.drawable.color_presets)),
                            new ArrayList<>(Arrays.asList(R.string.custom_color, R.string.presets_color))
                    );

            dialog.show(fragmentManager, "GENERIC_DEMO_DIALOG_FRAGMENT");
            AppUtils.logEvent("ShopDialogFragment", "demo", shop.name());
        } else if (shop == Shop.NoteList) {
            final FragmentManager fragmentManager = this.getFragmentManager();
            final GenericDemoDialogFragment dialog =
                    GenericDemoDialogFragment.newInstance(
                            new ArrayList<>(Arrays.asList(R.drawable.note_list_all, R.drawable.note_list_reminder)),
                            new ArrayList<>(Arrays.asList(R.string.demo_note_list_all_notes, R.string.demo_note_list_upcoming_reminders))
                    );

            dialog.show(fragmentManager, "GENERIC_DEMO_DIALOG_FRAGMENT");
            AppUtils.logEvent("ShopDialogFragment", "demo", shop.name());
        } else if (shop == Shop.StickIcon) {
            final FragmentManager fragmentManager = this.getFragmentManager();
            final GenericDemoDialogFragment dialog =
                    GenericDemoDialogFragment.newInstance(
                            new ArrayList<>(Arrays.asList(R.drawable.stick_icon_6_icon_packs, R.drawable.stick_icon_stick_to_status_bar)),
                            new ArrayList<>(Arrays.asList(R.string.demo_stick_icon_6_icon_packs, R.string.demo_stick_icon_stick_to_status_bar))
                    );

            dialog.show(fragmentManager, "GENERIC_DEMO_DIALOG_FRAGMENT");
            AppUtils.logEvent("ShopDialogFragment", "demo", shop.name());
        } else {
            AppUtils.requireTrue(false);
        }
    }

    /**
     * Resolves the price text in order: owned text for flagged shops, then a custom value stored
     * under the shop's sku, then a fixed fallback. For a shop that is not in-app, the first two
     * steps call requireTrue(false) and return null.
     */
    private String getPrice(final Shop shop) {
        if (WeNoteOptions.INSTANCE.getShopFlag(shop)) {
            if (shop.isInApp()) {
                return this.getString(R.string.shop_owned);
            } else {
                AppUtils.requireTrue(false);
                return null;
            }
        }

        final String customPrice = WeNoteOptions.INSTANCE.getCustomValue(shop.sku);

        if (customPrice != null) {
            if (shop.isInApp()) {
                return customPrice;
            } else {
                AppUtils.requireTrue(false);
                return null;
            }
        }

        // Fallback prices: each single feature costs $4.99; Combo and Premium cost $14.99.
        switch (shop) {
            case Recording:
            case Theme:
            case Color:
            case NoteList:
            case StickIcon: {
                return "$4.99";
            }
            case Combo:
            case Premium: {
                return "$14.99";
            }
        }

        AppUtils.requireTrue(false);
        return null;
    }

    /**
     * Returns the shop's display name from string resources. The same text goes into the row title
     * and the free-trial toast.
     */
    private String getTitle(final Shop shop) {
        final Context context = this.getActivity();

        switch (shop) {
            case Premium: {
                return context.getString(R.string.shop_premium);
            }
            case Combo: {
                return context.getString(R.string.shop_combo);
            }
            case Recording: {
                return context.getString(R.string.shop_recording);
            }
            case Theme: {
                return context.getString(R.string.shop_theme);
            }
            case Color: {
                return context.getString(R.string.shop_color);
            }
            case NoteList: {
                return context.getString(R.string.shop_note_list);
            }
            case StickIcon: {
                return context.getString(R.string.shop_stick_icon);
            }
        }

        AppUtils.requireTrue(false);
        return null;
    }

    /**
     * INVISIBLE is used instead of GONE so that the bar keeps its size when buttons are hidden.
     */
    private void updateButtons(final int position) {
        final Shop shop = this.shops.get(position);

        if (WeNoteOptions.INSTANCE.getShopFlag(shop)) {
            this.buyButton.setVisibility(View.INVISIBLE);
            this.promoBuyButton.setVisibility(View.INVISIBLE);
            this.orTextView.setVisibility(View.INVISIBLE);
        } else {
            this.buyButton.setText(this.getString(R.string.shop_buy).toUpperCase());
            this.buyButton.setVisibility(View.VISIBLE);

            // The free-trial button and the "or" label need both isUnlockableFeature and isOwned
            // to be true; otherwise only the buy button shows.
            if (ShopUtils.isUnlockableFeature(shop) && ShopUtils.isOwned(shop)) {
                // offer a free trial

                this.promoBuyButton.setText(this.getString(R.string.shop_free_trial).toUpperCase());
                this.promoBuyButton.setVisibility(View.VISIBLE);
                this.orTextView.setVisibility(View.VISIBLE);
            } else {
                this.promoBuyButton.setVisibility(View.INVISIBLE);
                this.orTextView.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void startPurchase(final Shop shop) {
        final String sku = shop.sku;

        AppUtils.logEvent("ShopDialogFragment", "buy", sku);
        // Set now so the message is ready when the wait ends; applyWaitState(false) shows this
        // message layout for about two seconds before returning to the main screen.
        this.waitMessageText.setText(R.string.please_try_again);
        this.postWaitState(true);
        // The shop is stored in the view model before the purchase flow starts, so result
        // observers can find out which item was bought.
        this.viewModel.setShop(shop);
        this.viewModel.getManager().launchPurchaseFlow(this.getActivity(), sku, shop.sku_type);
    }

    public void applyWaitState(final boolean waiting) {
        // If the views are not looked up yet, the call is ignored and the waiting flag is left
        // unchanged.
        if ((this.mainScreen == null) || (this.waitScreen == null) || (this.waitImage == null) || (this.waitMessageLayout == null)) {
            return;
        }

        final boolean old = this.waiting;

        this.waiting = waiting;

        // Repeating the current state does nothing, so several end-of-wait signals start only one
        // delayed switch.
        if (old == this.waiting) {
            return;
        }

        // Ending the wait hides the wait image and shows the message first, then goes back to the
        // main screen after 2000 ms.
        if (!this.waiting) {
            this.waitImage.setVisibility(View.INVISIBLE);
            this.waitMessageLayout.setVisibility(View.VISIBLE);

            final ViewAnimator viewAnimator = this.viewAnimator;
            viewAnimator.postDelayed(() -> {
                // Removing and re-adding puts the screen last, so showing the last child displays
                // it whatever the current child order is. This switch plays the in/out animations.
                viewAnimator.removeView(mainScreen);

                viewAnimator.addView(mainScreen);
                viewAnimator.setDisplayedChild(viewAnimator.getChildCount() - 1);

            }, 2000);
        } else {
            this.waitImage.setVisibility(View.VISIBLE);
            this.waitMessageLayout.setVisibility(View.INVISIBLE);

            final Animation inAnim = this.viewAnimator.getInAnimation();
            final Animation outAnim = this.viewAnimator.getOutAnimation();

            // Animations are cleared around the switch so the wait screen appears at once; the
            // saved animations are put back afterwards.
            this.viewAnimator.setInAnimation(null);
            this.viewAnimator.setOutAnimation(null);
            this.viewAnimator.removeView(waitScreen);

            this.viewAnimator.addView(waitScreen);
            this.viewAnimator.setDisplayedChild(viewAnimator.getChildCount() - 1);

            this.viewAnimator.setInAnimation(inAnim);
            this.viewAnimator.setOutAnimation(outAnim);
        }
    }

    private void promoBuy(final Shop shop) {
        // The trial is started with the current time. Only on success is the event logged, a
        // thank-you toast shown and the dialog dismissed; otherwise the dialog stays open.
        if (WeNoteOptions.INSTANCE.startShopFreeTrial(shop, System.currentTimeMillis())) {
            AppUtils.logEvent("ShopDialogFragment", "promoBuy", shop.sku);
            AppUtils.showLongToast(this.getString(R.string.thank_you_for_trying_template, this.getTitle(shop)));
            this.dismiss();
        }
    }
}
