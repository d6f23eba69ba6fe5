/*
 * Builds a single-choice list of sort options in one of two modes, chosen by which arguments are
 * set: a screen type, for which ThemeHelper supplies the options and the current choice, or an
 * explicit list of option names with a selected name. Rows share indexes with the option array, so
 * a tap maps straight to its SortInfo, which goes to a host before the dialog closes.
 */
package com.meltevia.wenote.note.sort;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.meltevia.wenote.FragmentType;
import com.meltevia.wenote.R;
import com.meltevia.wenote.SortInfo;
import com.meltevia.wenote.ui.ThemeHelper;

/**
 * Picks the sort order of a note screen from the options that screen offers. The choice goes to
 * the target fragment, a NoteAdapterHost.
 */
public class SortDialogFragment extends DialogFragment {

    private static final String INTENT_EXTRA_FRAGMENT_TYPE = "INTENT_EXTRA_FRAGMENT_TYPE";
    private static final String INTENT_EXTRA_SORT_INFOS = "INTENT_EXTRA_SORT_INFOS";
    private static final String INTENT_EXTRA_SELECTED_SORT_INFO = "INTENT_EXTRA_SELECTED_SORT_INFO";

    public static SortDialogFragment newInstance(FragmentType fragmentType) {
        SortDialogFragment dialog = new SortDialogFragment();
        Bundle arguments = new Bundle();
        // Stored as a Parcelable and read back with getParcelable in onCreateDialog.
        arguments.putParcelable(INTENT_EXTRA_FRAGMENT_TYPE, (Parcelable) fragmentType);
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * Offers the given options for a screen outside the note screens (the note-list widget). The
     * choice goes to the host activity when there is no target fragment.
     */
    public static SortDialogFragment newInstance(SortInfo[] sortInfos, SortInfo selectedSortInfo) {
        SortDialogFragment dialog = new SortDialogFragment();
        Bundle arguments = new Bundle();
        String[] names = new String[sortInfos.length];
        for (int i = 0; i < sortInfos.length; i++) {
            names[i] = sortInfos[i].name();
        }
        arguments.putStringArray(INTENT_EXTRA_SORT_INFOS, names);
        // The selected option must be non-null here, since its name is read.
        arguments.putString(INTENT_EXTRA_SELECTED_SORT_INFO, selectedSortInfo.name());
        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * The title shown for a sort option.
     */
    static int getTitleResourceId(SortInfo sortInfo) {
        switch (sortInfo) {
            case ModifiedTime:
                return R.string.sort_modified_time;
            case CreatedTime:
                return R.string.sort_created_time;
            case Alphabet:
                return R.string.sort_alphabet;
            case Color:
                return R.string.sort_color;
            case Reminder:
                return R.string.sort_reminder;
            case TrashedTime:
                return R.string.sort_trashed_time;
            // Every other option takes the sort_none title.
            default:
                return R.string.sort_none;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] names = getArguments().getStringArray(INTENT_EXTRA_SORT_INFOS);
        final SortInfo[] sortOptions;
        SortInfo current;
        // No name list means the screen-type factory made this dialog, so the screen's own options
        // and current order are used.
        if (names == null) {
            FragmentType fragmentType = getArguments().getParcelable(INTENT_EXTRA_FRAGMENT_TYPE);
            sortOptions = ThemeHelper.getSortOptions(fragmentType);
            current = ThemeHelper.getCurrentSortInfo(fragmentType);
        } else {
            // Each name goes back through SortInfo.valueOf in stored order, so row order follows
            // the array given to the factory; the selected name is read back the same way.
            sortOptions = new SortInfo[names.length];
            for (int i = 0; i < names.length; i++) {
                sortOptions[i] = SortInfo.valueOf(names[i]);
            }
            current = SortInfo.valueOf(getArguments().getString(INTENT_EXTRA_SELECTED_SORT_INFO));
        }

        CharSequence[] titles = new CharSequence[sortOptions.length];
        // Stays -1, leaving no row checked, when the current order is not among the options.
        int checkedItem = -1;
        for (int i = 0; i < sortOptions.length; i++) {
            titles[i] = getString(getTitleResourceId(sortOptions[i]));
            if (sortOptions[i] == current) {
                checkedItem = i;
            }
        }

        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.sort_by)
                .setSingleChoiceItems(titles, checkedItem, (dialog, which) -> {
                    // The target fragment gets the choice when it is a NoteAdapterHost; the
                    // activity gets it only when there is no target at all, so a target of another
                    // type receives nothing. Either way the dialog closes next.
                    Fragment target = getTargetFragment();
                    if (target instanceof NoteAdapterHost) {
                        ((NoteAdapterHost) target).onSortChanged(sortOptions[which]);
                    } else if (target == null && getActivity() instanceof NoteAdapterHost) {
                        ((NoteAdapterHost) getActivity()).onSortChanged(sortOptions[which]);
                    }
                    dismiss();
                })
                .create();
    }
}
