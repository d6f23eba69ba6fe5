/*
 * Shows one category of sticky-note icons as a section of the dialog's sectioned grid: a header
 * with the category name, then one cell per icon. The theme colours and drawables it needs are
 * read once, when the section is built. Each bind asks the dialog for the current selection and
 * notification colour. Premium categories show a lock and greyed icons until the icon feature is
 * unlocked. A tap turns the clicked cell's grid position into an index in this section's list and
 * passes that icon to the dialog's selectIcon.
 */
package com.meltevia.wenote.sticky;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;


import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.billing.Feature;
import com.meltevia.wenote.billing.ShopUtils;
import com.meltevia.wenote.ui.ThemeHelper;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

import java.util.List;

public class StickyIconAdapter extends StatelessSection {
    private final StickyIconDialogFragment dialog;

    private final StickyIconCategory category;
    private final List<StickyIcon> icons;

    /**
     * Theme-derived values, filled once by resolveResources and reused on every bind so the theme
     * is not resolved per cell.
     */
    private int iconTintColor;
    private int lockedIconTintColor;
    private int lockedIconRes;
    private int accentColor;
    private int itemBackgroundRes;
    private int lightSelectedColor;
    private int darkSelectedColor;

    /**
     * Must run while the dialog has a context, because resolveResources reads its theme. The icon
     * list is fixed and read-only, so a position in this section is an index into it.
     */
    public StickyIconAdapter(StickyIconDialogFragment dialog, StickyIconCategory category) {
        super(SectionParameters.builder()
                .itemResourceId(R.layout.sticky_icon_item_section)
                .headerResourceId(R.layout.sticky_icon_header_section)
                .build());

        this.dialog = dialog;
        this.category = category;

        this.icons = StickyNotifications.getIconsByCategory(category);
        resolveResources();
    }

    private void resolveResources() {
        final Context context = dialog.getContext();
        // One TypedValue is reused for every lookup, so each field must be copied right after its
        // own resolveAttribute call. Drawables are read from resourceId and colours from data.
        final TypedValue tv = new TypedValue();
        final Resources.Theme theme = context.getTheme();

        lightSelectedColor = ThemeHelper.getColor(R.color.selectedItemBackgroundColorLight);
        darkSelectedColor = ThemeHelper.getColor(R.color.selectedItemBackgroundColorDark);

        theme.resolveAttribute(R.attr.actionBarItemBackground, tv, true);
        itemBackgroundRes = tv.resourceId;

        theme.resolveAttribute(R.attr.primaryIconTintColor, tv, true);
        iconTintColor = tv.data;

        theme.resolveAttribute(R.attr.greyIconColor, tv, true);
        lockedIconTintColor = tv.data;

        theme.resolveAttribute(R.attr.smallLockedIcon, tv, true);
        lockedIconRes = tv.resourceId;

        theme.resolveAttribute(R.attr.colorAccent, tv, true);
        accentColor = tv.data;
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View itemView) {
        return new HeaderViewHolder(itemView);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View itemView) {
        return new IconViewHolder(itemView);
    }

    @Override
    public int getContentItemsTotal() {
        return icons.size();
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        final IconViewHolder iconViewHolder = (IconViewHolder) holder;
        final FrameLayout frameLayout = iconViewHolder.frameLayout;
        final ImageView imageView = iconViewHolder.imageView;

        // Position here is already relative to this section, so it indexes icons directly.
        final StickyIcon stickyIcon = icons.get(position);
        imageView.setImageResource(stickyIcon.iconResourceId);

        // StickyIcon is an enum, so identity comparison matches the selected constant.
        final StickyIcon selectedIcon = dialog.getSelectedIcon();
        if (stickyIcon == selectedIcon) {
            // The selected cell gets a background from the light/dark pair, chosen against the
            // notification colour. The icon is tinted with that notification colour, which
            // previews how it will look.
            final int backgroundColor = dialog.getNotificationIconColor();
            frameLayout.setBackgroundColor(ThemeHelper.pickHigherContrastPair(
                    lightSelectedColor, darkSelectedColor, backgroundColor));
            imageView.setColorFilter(backgroundColor);
        } else {
            // Holders are recycled, so unselected cells must reset the background; otherwise a
            // cell that once showed the selection would keep that colour.
            frameLayout.setBackgroundResource(itemBackgroundRes);

            // Same lock test as the header, so a locked category's header and icons always agree.
            if (category.premium && !ShopUtils.isUnlocked(Feature.StickIcon)) {
                imageView.setColorFilter(lockedIconTintColor);
            } else {
                imageView.setColorFilter(iconTintColor);
            }
        }
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
        final TextView headerTextView = headerViewHolder.headerText;
        headerTextView.setText(category.stringResourceId);

        // Computed on every bind, so unlocking the feature takes effect when the section is
        // rebound.
        if (category.premium && !ShopUtils.isUnlocked(Feature.StickIcon)) {
            // Set the locked icon to the right of the category header text
            headerTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, lockedIconRes, 0);
            headerTextView.setCompoundDrawablePadding(AppUtils.dpToPixels(8.0F));

            // Index 2 is the right-hand drawable. mutate() keeps the accent tint from changing
            // other users of the same drawable resource.
            final Drawable right = headerTextView.getCompoundDrawables()[2].mutate();
            DrawableCompat.setTint(right, accentColor);
        } else {
            // Clears a lock icon that a recycled header may still carry.
            headerTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * Non-static so the click handler can reach the dialog and this section's icons.
     */
    private class IconViewHolder extends RecyclerView.ViewHolder {
        final FrameLayout frameLayout;
        final ImageView imageView;

        public IconViewHolder(View itemView) {
            super(itemView);
            frameLayout = (FrameLayout) itemView.findViewById(R.id.frame_layout);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);

            frameLayout.setOnClickListener(v -> {
                // The position is looked up at click time rather than bind time, because it can
                // change after binding.
                final int adapterPosition = dialog.getRecyclerView().getChildAdapterPosition(v);
                final SectionedRecyclerViewAdapter adapter = dialog.getIconAdapter();
                final int totalItemCount = adapter.getItemCount();
                // Catches -1 (no position, e.g. during layout changes) and stale positions past
                // the end; such clicks are logged and ignored.
                if (adapterPosition < 0 || adapterPosition >= totalItemCount) {
                    AppUtils.logEvent("ItemViewHolder", "fatal", adapterPosition + ">=" + totalItemCount);
                    return;
                }

                // Converts the whole-grid position into an index within this section. For example,
                // if an earlier section has a header and 10 icons, global position 13 is
                // header-skipped index 1 here.
                final int wrappedPosition = adapter.getPositionInSection(adapterPosition);
                dialog.selectIcon(icons.get(wrappedPosition));
            });
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            headerText = (TextView) itemView.findViewById(R.id.header_text_view);
            AppUtils.setTypeface(headerText, AppUtils.robotoMedium);
        }
    }
}
