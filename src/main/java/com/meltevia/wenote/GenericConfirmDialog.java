/*
 * Builds an AlertDialog from the arguments stored by either newInstance overload. Each text is
 * resolved through text(), so strings and resource ids are interchangeable. The outcome is
 * reported through NoteDialogListener and tagged with the caller's dialogId. A confirmation comes
 * from the positive button; a dismissal comes from the negative button or from a cancel, and both
 * go through notifyDismissed. The listener is resolved again at each event, so no reference is
 * kept across recreation.
 */
package com.meltevia.wenote;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * A yes/no dialog. The answer goes to the target fragment when it is a NoteDialogListener,
 * otherwise to the activity when that is one. Title 0 (or null) shows no title, negative 0 (or
 * null) shows no negative button.
 */
public class GenericConfirmDialog extends DialogFragment {
    /**
     * Keys for the two argument styles: the String overload writes the plain keys, the int
     * overload writes the _RES keys, and text() checks the plain key first.
     */
    private static final String INTENT_EXTRA_TITLE = "INTENT_EXTRA_TITLE";
    private static final String INTENT_EXTRA_MESSAGE = "INTENT_EXTRA_MESSAGE";
    private static final String INTENT_EXTRA_POSITIVE = "INTENT_EXTRA_POSITIVE";
    private static final String INTENT_EXTRA_NEGATIVE = "INTENT_EXTRA_NEGATIVE";
    private static final String INTENT_EXTRA_TITLE_RES = "INTENT_EXTRA_TITLE_RES";
    private static final String INTENT_EXTRA_MESSAGE_RES = "INTENT_EXTRA_MESSAGE_RES";
    private static final String INTENT_EXTRA_POSITIVE_RES = "INTENT_EXTRA_POSITIVE_RES";
    private static final String INTENT_EXTRA_NEGATIVE_RES = "INTENT_EXTRA_NEGATIVE_RES";
    private static final String INTENT_EXTRA_DIALOG_ID = "INTENT_EXTRA_DIALOG_ID";

    /**
     * Resource-id overload. Passing 0 for titleRes or negativeRes drops the title or the negative
     * button. dialogId comes back unchanged in every callback, so one listener can tell its
     * dialogs apart.
     */
    public static GenericConfirmDialog newInstance(int titleRes, int messageRes, int positiveRes,
                                                   int negativeRes, int dialogId) {
        Bundle bundle = new Bundle();
        bundle.putInt(INTENT_EXTRA_TITLE_RES, titleRes);
        bundle.putInt(INTENT_EXTRA_MESSAGE_RES, messageRes);
        bundle.putInt(INTENT_EXTRA_POSITIVE_RES, positiveRes);
        bundle.putInt(INTENT_EXTRA_NEGATIVE_RES, negativeRes);
        bundle.putInt(INTENT_EXTRA_DIALOG_ID, dialogId);
        GenericConfirmDialog dialog = new GenericConfirmDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * String overload; a null title or negative omits that part, because getString then returns
     * null and no _RES key exists to fall back on.
     */
    public static GenericConfirmDialog newInstance(String title, String message, String positive,
                                                   String negative, int dialogId) {
        Bundle bundle = new Bundle();
        bundle.putString(INTENT_EXTRA_TITLE, title);
        bundle.putString(INTENT_EXTRA_MESSAGE, message);
        bundle.putString(INTENT_EXTRA_POSITIVE, positive);
        bundle.putString(INTENT_EXTRA_NEGATIVE, negative);
        bundle.putInt(INTENT_EXTRA_DIALOG_ID, dialogId);
        GenericConfirmDialog dialog = new GenericConfirmDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * A string argument wins over a resource id; 0 and null both mean none.
     */
    private CharSequence text(Bundle bundle, String key, String resKey) {
        String text = bundle.getString(key);
        if (text != null) {
            return text;
        }
        // The default 0 covers bundles built by the String overload, which write no _RES keys; 0
        // is mapped to null rather than passed to getString, which would throw for it.
        int res = bundle.getInt(resKey, 0);
        return res == 0 ? null : getString(res);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle bundle = requireArguments();
        // Read once and captured by the positive-button lambda; notifyDismissed reads it from the
        // arguments again.
        final int dialogId = bundle.getInt(INTENT_EXTRA_DIALOG_ID);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        CharSequence title = text(bundle, INTENT_EXTRA_TITLE, INTENT_EXTRA_TITLE_RES);
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(text(bundle, INTENT_EXTRA_MESSAGE, INTENT_EXTRA_MESSAGE_RES));
        builder.setPositiveButton(text(bundle, INTENT_EXTRA_POSITIVE, INTENT_EXTRA_POSITIVE_RES),
                (dialog, which) -> {
                    NoteDialogListener listener = getListener();
                    if (listener != null) {
                        listener.onConfirmed(dialogId);
                    }
                });
        CharSequence negative = text(bundle, INTENT_EXTRA_NEGATIVE, INTENT_EXTRA_NEGATIVE_RES);
        if (negative != null) {
            // The negative button reports the dismissal itself, because pressing a button does not
            // call onCancel.
            builder.setNegativeButton(negative, (dialog, which) -> notifyDismissed());
        }
        return builder.create();
    }

    /**
     * Back press or a touch outside cancels the dialog and arrives here; this is reported as a
     * dismissal, like the negative button.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        notifyDismissed();
    }

    /**
     * Reads the id from requireArguments() because it is called both from onCancel and from the
     * negative button's lambda.
     */
    private void notifyDismissed() {
        NoteDialogListener listener = getListener();
        if (listener != null) {
            listener.onDialogDismissed(requireArguments().getInt(INTENT_EXTRA_DIALOG_ID));
        }
    }

    /**
     * The target fragment takes priority over the activity; when neither implements
     * NoteDialogListener this returns null and the answer is dropped.
     */
    private NoteDialogListener getListener() {
        Fragment target = getTargetFragment();
        if (target instanceof NoteDialogListener) {
            return (NoteDialogListener) target;
        }
        if (getActivity() instanceof NoteDialogListener) {
            return (NoteDialogListener) getActivity();
        }
        return null;
    }
}
