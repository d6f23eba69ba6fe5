/*
 * Shows the given colours as round swatches in rows of four inside an alert dialog built in code
 * from the arguments stored by newInstance. A tap reports the stored position and the tapped
 * colour to the target fragment if it implements ColorPickerListener, otherwise to the hosting
 * activity if that does, then closes the dialog. Everything is read back from the arguments in
 * onCreateDialog, so a recreated fragment rebuilds the same palette.
 */
package com.meltevia.wenote.color;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.meltevia.wenote.R;

/**
 * A palette of colours in rows of four. The chosen colour goes to the target fragment, a
 * ColorPickerListener, together with the position given at creation. When sameColor is true the
 * swatch equal to selectedColor is outlined.
 */
public class ColorPickerDialogFragment extends DialogFragment {
    /**
     * What the colour is for. WeNoteOptions keeps the picker's page and recent colours per type.
     */
    public enum Type {
        Note,
        Tab
    }

    /**
     * Argument keys; newInstance writes and the getters read them, so the two sides must use the
     * same keys.
     */
    private static final String INTENT_EXTRA_TYPE = "INTENT_EXTRA_TYPE";
    private static final String INTENT_EXTRA_POSITION = "INTENT_EXTRA_POSITION";
    private static final String INTENT_EXTRA_COLORS = "INTENT_EXTRA_COLORS";
    private static final String INTENT_EXTRA_COLOR_STRING_RESOURCE_IDS = "INTENT_EXTRA_COLOR_STRING_RESOURCE_IDS";
    private static final String INTENT_EXTRA_SELECTED_COLOR = "INTENT_EXTRA_SELECTED_COLOR";
    private static final String INTENT_EXTRA_SAME_COLOR = "INTENT_EXTRA_SAME_COLOR";

    private static final int COLUMNS = 4;

    public static ColorPickerDialogFragment newInstance(Type type, int position, int[] colors,
                                                        int[] colorStringResourceIds,
                                                        int selectedColor, boolean sameColor) {
        Bundle bundle = new Bundle();
        // Stored by constant name and read back with Type.valueOf in getType, so renaming a
        // constant changes what existing arguments can be read as.
        bundle.putString(INTENT_EXTRA_TYPE, type.name());
        bundle.putInt(INTENT_EXTRA_POSITION, position);
        bundle.putIntArray(INTENT_EXTRA_COLORS, colors);
        bundle.putIntArray(INTENT_EXTRA_COLOR_STRING_RESOURCE_IDS, colorStringResourceIds);
        bundle.putInt(INTENT_EXTRA_SELECTED_COLOR, selectedColor);
        bundle.putBoolean(INTENT_EXTRA_SAME_COLOR, sameColor);
        ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public Type getType() {
        // Type.valueOf throws when the stored name matches no constant.
        return Type.valueOf(requireArguments().getString(INTENT_EXTRA_TYPE));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = requireArguments();
        int[] colors = bundle.getIntArray(INTENT_EXTRA_COLORS);
        int[] names = bundle.getIntArray(INTENT_EXTRA_COLOR_STRING_RESOURCE_IDS);
        int selectedColor = bundle.getInt(INTENT_EXTRA_SELECTED_COLOR);
        boolean sameColor = bundle.getBoolean(INTENT_EXTRA_SAME_COLOR);

        Context context = requireContext();
        // Each swatch is 48 dp with a 6 dp margin on every side, so neighbours sit 12 dp apart and
        // outer swatches sit 18 dp (12 dp padding plus 6 dp margin) from the grid edge.
        int size = dp(context, 48);
        int margin = dp(context, 6);

        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);

        LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            // A new horizontal row opens at indices 0, 4, 8 and so on; 10 colours give rows of 4,
            // 4 and 2. Index 0 always opens one, so row is set before the first addView.
            if (i % COLUMNS == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                grid.addView(row);
            }
            final int color = colors[i];
            View swatch = new View(context);
            swatch.setId(View.generateViewId());
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(color);
            // Outlined only when sameColor is set and the colour matches exactly: 3 dp black for
            // the selected swatch, 1 dp grey for the others.
            boolean selected = sameColor && color == selectedColor;
            drawable.setStroke(dp(context, selected ? 3 : 1), selected ? Color.BLACK : Color.GRAY);
            swatch.setBackground(drawable);
            // The names array may be absent, shorter than colors, or hold 0 for an unnamed colour;
            // such swatches get no content description.
            if (names != null && i < names.length && names[i] != 0) {
                swatch.setContentDescription(getString(names[i]));
            }
            swatch.setSelected(selected);
            // color is a per-iteration final, so each swatch reports its own value.
            swatch.setOnClickListener(view -> onColorClicked(color));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(swatch, params);
        }

        return new AlertDialog.Builder(context)
                .setTitle(R.string.action_color)
                .setView(grid)
                .create();
    }

    private void onColorClicked(int color) {
        Fragment target = getTargetFragment();
        // The target fragment wins over the activity; if neither is a listener the choice is
        // dropped, yet the dialog still closes.
        if (target instanceof ColorPickerListener) {
            ((ColorPickerListener) target).onColorSelected(
                    requireArguments().getInt(INTENT_EXTRA_POSITION), color);
        } else if (getActivity() instanceof ColorPickerListener) {
            ((ColorPickerListener) getActivity()).onColorSelected(
                    requireArguments().getInt(INTENT_EXTRA_POSITION), color);
        }
        dismiss();
    }

    /**
     * Converts dp to pixels with the display density and truncates; at density 2.0, 48 dp becomes
     * 96 px.
     */
    private static int dp(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
