/*
 * RecyclerView adapter for the theme dialog's lists. It shows either one row per theme or, with
 * showThemeIcons, one row per icon variant. Colors and drawables are resolved once in the
 * constructor from a context wrapped in Theme_WeNote_Brown, so rows do not follow the activity's
 * current theme. Binding sets the title, a lock icon for premium themes that are still locked, the
 * selected-row highlight, the color swatch and the icon. A click reports the theme and the mode
 * flag back to ThemeDialogFragment.selectTheme.
 */
package com.meltevia.wenote.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.Theme;
import com.meltevia.wenote.billing.Feature;
import com.meltevia.wenote.billing.ShopUtils;
import com.meltevia.wenote.ui.ThemeHelper;

/**
 * 主题适配器
 */
public class ThemeAdapter
        extends RecyclerView.Adapter<ThemeAdapter.ThemeViewHolder> {
    /**
     * The dialog that created this adapter; it receives row clicks.
     */
    private final ThemeDialogFragment listener;
    private final Context context;
    private final Theme[] themes;
    private final boolean showThemeIcons;
    /**
     * The row drawn as selected; the icon list passes -1, so no row matches.
     */
    private final int selectedIndex;
    /**
     * These four are filled by resolveThemeAttributes: the two colors are raw color values, the
     * other two are resource ids.
     */
    private int primaryTextColor;
    private int selectedBackgroundColor;
    private int selectableBackground;
    private int smallLockedIconResId;

    public ThemeAdapter(ThemeDialogFragment listener,
                        Theme[] themes,
                        boolean showThemeIcons,
                        int selectedIndex) {
        this.listener = listener;

        // Resolving against this fixed style makes the attribute values below independent of the
        // activity's own theme.
        context =
                new ContextThemeWrapper(this.listener.getActivity(),
                                        R.style.Theme_WeNote_Brown);

        this.themes = themes;
        this.showThemeIcons = showThemeIcons;
        this.selectedIndex = selectedIndex;

        resolveThemeAttributes();
    }

    private void resolveThemeAttributes() {
        TypedValue outValue = new TypedValue();

        Resources.Theme theme = context.getTheme();

        // resolveRefs true follows references to the final value; the one TypedValue is reused, so
        // each result is copied out right after its call.
        theme.resolveAttribute(R.attr.primaryTextColor, outValue, true);
        primaryTextColor = outValue.data;

        theme.resolveAttribute(R.attr.selectedItemBackgroundColor,
                               outValue,
                               true);
        selectedBackgroundColor = outValue.data;

        theme.resolveAttribute(R.attr.selectableItemBackground,
                               outValue,
                               true);
        // The resource id is read rather than data because this attribute refers to a drawable,
        // not a color.
        selectableBackground = outValue.resourceId;

        theme.resolveAttribute(R.attr.smallLockedIcon, outValue, true);
        smallLockedIconResId = outValue.resourceId;
    }

    
    @Override
    public int getItemCount() {
        return themes.length;
    }

    
    @Override
    public void onBindViewHolder(ThemeViewHolder themeViewHolder, int position) {
        final Theme theme = themes[position];

        // In icon mode every theme must be Black or White; None reaches requireTrue(false). The
        // title is the theme name inserted into the matching template.
        if (showThemeIcons) {
            if (theme.themeIcon == ThemeIcon.Black) {
                String text =
                        context.getString(R.string.theme_black_icon_template,
                                          context.getString(
                                                  theme.stringResourceId));
                themeViewHolder.titleTextView.setText(text);
            } else if (theme.themeIcon == ThemeIcon.White) {
                String text =
                        context.getString(R.string.theme_white_icon_template,
                                          context.getString(
                                                  theme.stringResourceId));
                themeViewHolder.titleTextView.setText(text);
            } else {
                AppUtils.requireTrue(false);
            }
        } else {
            themeViewHolder.titleTextView.setText(theme.stringResourceId);
        }

        // Recycled rows keep their previous drawables, so the else branch must clear the
        // end-position lock icon explicitly.
        if (theme.premium && !ShopUtils.isUnlocked(Feature.Theme)) {
            themeViewHolder.titleTextView.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    smallLockedIconResId,
                    0);
        } else {
            themeViewHolder.titleTextView.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    0,
                    0);
        }

        int selectedTextColor = ContextCompat.getColor(context, theme.selectedTextColorResourceId);
        View rowView = themeViewHolder.itemView;
        // The selected row gets a solid background and this theme's selected text color. Other
        // rows get the ripple background and a color state list built from the primary and
        // selected text colors.
        if (position == selectedIndex) {
            rowView.setBackgroundColor(selectedBackgroundColor);
            themeViewHolder.titleTextView.setTextColor(selectedTextColor);
        } else {
            rowView.setBackgroundResource(selectableBackground);
            ColorStateList textColors =
                    ThemeHelper.createColorStateList(context.getResources(),
                                                                      primaryTextColor,
                                                                      selectedTextColor);
            themeViewHolder.titleTextView.setTextColor(textColors);
        }

        // Despite its name, this holds a resolved color value, which is what setDrawableColor
        // receives.
        int colorResourceId = ContextCompat.getColor(context,
                                                         theme.colorResourceId);

        ThemeHelper.setDrawableColor(themeViewHolder.colorSwatch.getDrawable(),
                                                      colorResourceId);

        if (showThemeIcons) {
            themeViewHolder.smileImageView.setVisibility(View.VISIBLE);

            if (theme.themeIcon == ThemeIcon.Black) {
                themeViewHolder.smileImageView.setImageResource(R.drawable.ic_smile_black_24dp);
            } else if (theme.themeIcon == ThemeIcon.White) {
                themeViewHolder.smileImageView.setImageResource(R.drawable.ic_smile_white_24dp);
            } else {
                AppUtils.requireTrue(false);
            }
        } else {
            // GONE rather than INVISIBLE, so the icon takes no space in plain list mode.
            themeViewHolder.smileImageView.setVisibility(View.GONE);
        }

        // Passing this adapter's mode tells selectTheme whether the click is a final choice or
        // should open the icon page.
        rowView.setOnClickListener(view -> listener.selectTheme(theme, showThemeIcons));
    }

    
    @Override
    public ThemeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        final Context context = viewGroup.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView attaches the row itself.
        View itemView = inflater.inflate(R.layout.theme_array_adapter,
                                         viewGroup,
                                         false);
        return new ThemeViewHolder(itemView);
    }

    /**
     * 主题视图包装器
     */
    public static class ThemeViewHolder extends RecyclerView.ViewHolder {
        public final ImageView colorSwatch;
        public final ImageView smileImageView;
        public final TextView titleTextView;

        public ThemeViewHolder(View itemView) {
            super(itemView);

            colorSwatch = itemView.findViewById(R.id.image_view);
            smileImageView =
                    itemView.findViewById(R.id.smile_image_view);
            titleTextView = itemView.findViewById(R.id.text_view);

            AppUtils.setTypeface(titleTextView,
                                   AppUtils.roboto);
        }
    }
}
