/*
 * Stores the current layout, and optionally the offered layouts, by enum name in the arguments;
 * when the dialog is built the names are read back with valueOf and shown as single-choice rows
 * whose indexes match the layout array, so a tap maps straight to its layout.
 */
package com.meltevia.wenote.note.layout;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.meltevia.wenote.Layout;
import com.meltevia.wenote.R;

/**
 * Picks one of the five note list layouts. The choice goes to the target fragment, a
 * NoteLayoutHost.
 */
public class LayoutPickerDialog extends DialogFragment {

    private static final String INTENT_EXTRA_LAYOUT = "INTENT_EXTRA_LAYOUT";
    private static final String INTENT_EXTRA_LAYOUTS = "INTENT_EXTRA_LAYOUTS";

    public static LayoutPickerDialog newInstance(Layout layout) {
        LayoutPickerDialog dialog = new LayoutPickerDialog();
        Bundle arguments = new Bundle();
        // Enum names go into the bundle as strings and come back through Layout.valueOf.
        arguments.putString(INTENT_EXTRA_LAYOUT, layout.name());
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * Offers only the given layouts.
     */
    public static LayoutPickerDialog newInstance(Layout[] layouts, Layout layout) {
        LayoutPickerDialog dialog = newInstance(layout);
        String[] names = new String[layouts.length];
        for (int i = 0; i < layouts.length; i++) {
            names[i] = layouts[i].name();
        }
        // Adds the list to the bundle that the one-layout factory made, so both keys travel
        // together.
        dialog.getArguments().putStringArray(INTENT_EXTRA_LAYOUTS, names);
        return dialog;
    }

    static int getTitleResourceId(Layout layout) {
        switch (layout) {
            case List:
                return R.string.layout_list;
            case CompactList:
                return R.string.layout_compact_list;
            case Grid:
                return R.string.layout_grid;
            case CompactGrid:
                return R.string.layout_compact_grid;
            default:
                // Any layout not named above takes the staggered grid title.
                return R.string.layout_staggered_grid;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Layout current = Layout.valueOf(getArguments().getString(INTENT_EXTRA_LAYOUT));
        String[] names = getArguments().getStringArray(INTENT_EXTRA_LAYOUTS);
        // With no list given, every Layout constant is offered in declaration order; otherwise the
        // array is filled inside the loop.
        final Layout[] layouts = names == null ? Layout.values() : new Layout[names.length];
        CharSequence[] titles = new CharSequence[layouts.length];
        // Stays -1, so no row is checked, when the current layout is not among those offered.
        int checkedItem = -1;
        for (int i = 0; i < layouts.length; i++) {
            if (names != null) {
                layouts[i] = Layout.valueOf(names[i]);
            }
            titles[i] = getString(getTitleResourceId(layouts[i]));
            if (layouts[i] == current) {
                checkedItem = i;
            }
        }

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.layout_title)
                .setSingleChoiceItems(titles, checkedItem, (dialog, which) -> {
                    // Tapping reports the layout at the row's index and then closes, even when the
                    // target is not a NoteLayoutHost.
                    Fragment target = getTargetFragment();
                    if (target instanceof NoteLayoutHost) {
                        ((NoteLayoutHost) target).onLayoutChanged(layouts[which]);
                    }
                    dismiss();
                })
                .create();
    }
}
