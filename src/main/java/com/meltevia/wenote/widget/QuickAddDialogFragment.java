/*
 * Shows a list dialog with one row per QuickAdd value, each drawn with that value's icon and text
 * resources. Tapping a row starts the action through QuickAddAppWidgetProvider, with the label
 * taken from the fragment's arguments. Any dismissal of the dialog finishes the host activity,
 * whether or not a row was picked, so the host never stays open on its own.
 */
package com.meltevia.wenote.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.meltevia.wenote.R;

/**
 * The quick-add widget's "+" menu: one row per QuickAdd action. The chosen action starts with the
 * label given (null for none), and the host activity closes with the dialog.
 */
public class QuickAddDialogFragment extends AppCompatDialogFragment {

    /**
     * Read from the arguments in onCreate and passed unchanged to every launch method; it may be
     * null.
     */
    private String label;

    /**
     * The label is kept in the arguments bundle so that it survives the fragment being recreated,
     * which a constructor argument would not.
     */
    public static QuickAddDialogFragment newInstance(String label) {
        QuickAddDialogFragment fragment = new QuickAddDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("INTENT_EXTRA_LABEL", label);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        label = getArguments().getString("INTENT_EXTRA_LABEL");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final QuickAdd[] quickAdds = QuickAdd.values();
        ArrayAdapter<QuickAdd> adapter = new ArrayAdapter<QuickAdd>(requireContext(), R.layout.quick_add_item, quickAdds) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // A recycled row is reused when one is given, and quick_add_item is inflated only
                // otherwise; the row's icon and text then come from the QuickAdd constant at that
                // position.
                View view = convertView != null ? convertView
                        : LayoutInflater.from(getContext()).inflate(R.layout.quick_add_item, parent, false);
                QuickAdd quickAdd = getItem(position);
                ((ImageView) view.findViewById(R.id.image_view)).setImageResource(quickAdd.iconSelectorResourceId);
                ((TextView) view.findViewById(R.id.text_view)).setText(quickAdd.stringResourceId);
                return view;
            }
        };
        // The click index goes straight into quickAdds, the same array the adapter was built from,
        // so row order and launched action always match.
        return new AlertDialog.Builder(requireContext())
                .setAdapter(adapter, (dialog, which) -> launch(quickAdds[which]))
                .create();
    }

    void launch(QuickAdd quickAdd) {
        Context context = requireContext();
        switch (quickAdd) {
            case NewNote:
                QuickAddAppWidgetProvider.launchNewNote(context, label);
                break;
            case NewChecklist:
                QuickAddAppWidgetProvider.launchNewChecklist(context, label);
                break;
            case TakePhoto:
                QuickAddAppWidgetProvider.launchTakePhoto(context, label);
                break;
            case Drawing:
                QuickAddAppWidgetProvider.launchDrawing(context, label);
                break;
            // Any value not matched by an earlier case ends up here and starts a recording.
            default:
                QuickAddAppWidgetProvider.launchRecording(context, label);
                break;
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The fragment may already be detached when the dismiss arrives, and then there is no
        // activity to finish.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

}
