/*
 * A dialog that lets the user pick the notification icon for a sticky note, or unstick it. The
 * selected icon, the notification colour and whether to offer Unstick arrive as arguments from
 * newInstance. The dialog builds one StickyIconAdapter section per icon category plus a bottom
 * spacer. It waits for layout to size the grid from the RecyclerView's width, then scrolls to the
 * current icon. A choice goes to the target fragment through StickyIconListener, and then the
 * dialog dismisses itself. The sections call back in for the selection, colour, RecyclerView and
 * combined adapter.
 */
package com.meltevia.wenote.sticky;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.section.SpacerItem;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.util.List;

public class StickyIconDialogFragment extends DialogFragment {
    /**
     * Set once from arguments and never changed, so it always names the icon the dialog opened
     * with.
     */
    private StickyIcon selectedIcon;
    private int notificationIconColor;
    private boolean showUnstickButton;

    /**
     * Resolved in onCreate and applied to the positive button when the dialog shows.
     */
    private int positiveButtonTextColor;
    private int positiveButtonBackground;

    private View contentView;
    private RecyclerView recyclerView;
    /**
     * Package-private so sections can map click positions through it.
     */
    SectionedRecyclerViewAdapter iconAdapter;

    private void resolveDialogStyle() {
        final Context context = getContext();
        final TypedValue tv = new TypedValue();
        final Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.dialogPositiveButtonTextColor, tv, true);
        positiveButtonTextColor = tv.data;
        theme.resolveAttribute(R.attr.dialogPositiveButtonSelector, tv, true);
        positiveButtonBackground = tv.resourceId;
    }

    int getNotificationIconColor() {
        return notificationIconColor;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are assumed present, as set by newInstance; a dialog created any other way has
        // none.
        final Bundle args = getArguments();
        selectedIcon = args.getParcelable("INTENT_EXTRA_SELECTED_STICKY_ICON");
        notificationIconColor = args.getInt("INTENT_EXTRA_NOTIFICATION_ICON_COLOR");
        showUnstickButton = args.getBoolean("INTENT_EXTRA_SHOW_UNSTICK_BUTTON");

        resolveDialogStyle();
    }

    StickyIcon getSelectedIcon() {
        return selectedIcon;
    }

    /**
     * If no target fragment implementing the listener is set, the click only dismisses.
     */
    void onUnstickClicked() {
        final Fragment fragment = getTargetFragment();
        if (fragment instanceof StickyIconListener) {
            ((StickyIconListener) fragment).unstick();
        }

        dismiss();
    }

    RecyclerView getRecyclerView() {
        return recyclerView;
    }

    SectionedRecyclerViewAdapter getIconAdapter() {
        return iconAdapter;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built before the builder so the same view can be handed to setView and later returned
        // from onCreateView.
        contentView = createContentView(requireActivity().getLayoutInflater(), null);

        final AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // Icon taps select immediately, so the Stick button re-sends the icon the dialog opened
        // with.
        builder.setPositiveButton(R.string.action_stick, (dialog, which) -> selectIcon(selectedIcon));
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dismiss());

        builder.setView(contentView);

        // The Unstick button is only added when the caller asked for it.
        if (showUnstickButton) {
            builder.setNeutralButton(R.string.unstick, (dialog, which) -> onUnstickClicked());
        }

        final AlertDialog dialog = builder.create();

        // Dialog buttons exist only after the dialog is shown, so their style is applied here.
        dialog.setOnShowListener(d -> {
            final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setTextColor(positiveButtonTextColor);
            button.setBackgroundResource(positiveButtonBackground);
        });

        return dialog;
    }

    /**
     * Packs the three values under the keys onCreate reads back; both sides must use the same
     * keys.
     */
    public static StickyIconDialogFragment newInstance(StickyIcon selectedStickyIcon,
                                                       int notificationIconColor,
                                                       boolean showUnstickButton) {
        final Bundle args = new Bundle();
        args.putParcelable("INTENT_EXTRA_SELECTED_STICKY_ICON",
                selectedStickyIcon);
        args.putInt("INTENT_EXTRA_NOTIFICATION_ICON_COLOR",
                notificationIconColor);
        args.putBoolean("INTENT_EXTRA_SHOW_UNSTICK_BUTTON",
                showUnstickButton);
        final StickyIconDialogFragment fragment = new StickyIconDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Every selection path, from an icon tap or the Stick button, ends here, notifies the target
     * fragment if it implements StickyIconListener, and closes the dialog.
     */
    void selectIcon(StickyIcon stickyIcon) {
        final Fragment fragment = getTargetFragment();
        if (fragment instanceof StickyIconListener) {
            ((StickyIconListener) fragment).selectIcon(stickyIcon);
        }

        dismiss();
    }

    private View createContentView(LayoutInflater inflater, ViewGroup container) {
        final View view = inflater.inflate(
                R.layout.sticky_icon_dialog_fragment, container, false);

        // Stored in a field because sections fetch it on click to resolve positions.
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        iconAdapter = new SectionedRecyclerViewAdapter();
        // Remains null when the selected icon's category has no section, and then no scroll is
        // done.
        StickyIconAdapter selectedIconAdapter = null;

        final StickyIconCategory[] stickyIconCategories = StickyIconCategory.values();
        final int iconCategoryCount = stickyIconCategories.length;
        for (int i = 0; i < iconCategoryCount; ++i) {
            final StickyIconCategory category = stickyIconCategories[i];
            // The None category gets no section.
            if (category == StickyIconCategory.None) {
                continue;
            }

            final StickyIconAdapter adapter = new StickyIconAdapter(this, category);
            if (category == selectedIcon.stickyIconCategory) {
                selectedIconAdapter = adapter;
            }

            iconAdapter.addSection(adapter);
        }

        // Trailing section that adds 8dp of space below the last category.
        iconAdapter.addSection(new SpacerItem(AppUtils.dpToPixels(8.0F)));


        // Wait for layout, so that the column count can be derived from the RecyclerView width.
        final StickyIconAdapter finalSelectedIconAdapter = selectedIconAdapter;
        AppUtils.onGlobalLayout(view, () -> {
            // Read inside the layout callback, because before layout the width is still 0.
            final int width = recyclerView.getWidth();
            recyclerView.setAdapter(iconAdapter);

            // Each column is 56dp wide, using integer division. If dpToPixels(56) is 168, a
            // 1080-pixel width gives 1080/168 = 6 columns.
            final GridLayoutManager manager = new GridLayoutManager(getContext(), width / AppUtils.dpToPixels(56.0F));
            manager.setSpanSizeLookup(new StickyIconSpanSizeLookup(this, manager));
            recyclerView.setLayoutManager(manager);

            if (finalSelectedIconAdapter != null) {
                final List<StickyIcon> icons = StickyNotifications.getIconsByCategory(selectedIcon.stickyIconCategory);
                // Converts the icon's index within its category into a whole-grid position,
                // counting earlier sections and this section's header. For example, with one
                // earlier section of a header and 10 icons, index 2 here becomes 11 + 1 + 2 = 14.
                final int selectedIconPosition = iconAdapter.getPositionInAdapter(finalSelectedIconAdapter, icons.indexOf(selectedIcon));

                // A second layout wait lets the grid lay out with its new adapter and manager, so
                // the first and last visible positions reflect real rows.
                AppUtils.onGlobalLayout(recyclerView, () -> {
                    // Scroll to the selected icon only if it is not already visible.
                    if (selectedIconPosition < manager.findFirstVisibleItemPosition()
                            || selectedIconPosition > manager.findLastVisibleItemPosition()) {
                        manager.scrollToPosition(selectedIconPosition);
                    }
                });
            }
        });

        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the view already built in onCreateDialog.
        return contentView;
    }
}
