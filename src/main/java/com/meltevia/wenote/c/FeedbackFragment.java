package com.meltevia.wenote.c;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.WeNoteApplication;
import com.meltevia.wenote.WeNoteOptions;

/**
 * The send-feedback dialog: a text box and, when the device has an e-mail account, a "reply to
 * me" check box. The send button is wired in FeedbackDialogShowListener.
 */
public class FeedbackFragment extends DialogFragment {
    /**
     * The fragment whose keyboard is hidden once the feedback is sent.
     */
    Fragment parentFragment;

    private CheckBox replyToMeCheckBox;

    private String replyAddress;

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parentFragment = this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = requireActivity();
        View view = LayoutInflater.from(activity).inflate(R.layout.feedback_dialog_fragment, null);
        EditText editText = view.findViewById(R.id.feedback_edit_text);
        replyToMeCheckBox = view.findViewById(R.id.reply_to_me_check_box);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.feedback);
        builder.setView(view);
        // The positive button's listener is replaced in FeedbackDialogShowListener, so that an
        // empty message keeps the dialog open.
        builder.setPositiveButton(R.string.send, new DismissClickListener(this));
        builder.setNegativeButton(android.R.string.cancel, new CancelClickListener(this));
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new FeedbackDialogShowListener(this, dialog, editText, replyToMeCheckBox, activity));

        updateReplyAddress();
        if (replyAddress == null && !hasAccountPermission() && !WeNoteOptions.isNeverAskAgainGetAccounts()) {
            requestAccountPermission(activity);
        }
        return dialog;
    }

    private boolean hasAccountPermission() {
        return ContextCompat.checkSelfPermission(WeNoteApplication.getAppContext(),
                Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Explains first when the system asks for it, then requests GET_ACCOUNTS with code 4.
     */
    private void requestAccountPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.get_accounts_permission_rationale_feedback)
                    .setPositiveButton(android.R.string.ok, new AccountPermissionRequestListener(this))
                    .setOnCancelListener(new AccountPermissionCancelListener(this))
                    .show();
        } else {
            requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, 4);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode != 4) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            updateReplyAddress();
        } else if (!shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
            // Denied with "don't ask again": the permission is not asked for any more.
            WeNoteOptions.setNeverAskAgainGetAccounts(true);
        }
    }

    /**
     * The check box shows only while an e-mail account of this device is known.
     */
    private void updateReplyAddress() {
        replyAddress = hasAccountPermission() ? EmailUtils.getAccountEmail() : null;
        if (replyToMeCheckBox == null) {
            return;
        }
        if (AppUtils.isBlank(replyAddress)) {
            replyToMeCheckBox.setVisibility(View.GONE);
        } else {
            replyToMeCheckBox.setText(getString(R.string.reply_to_me_template, replyAddress));
            replyToMeCheckBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The e-mail account of this device, or null when none is known.
     */
    String getReplyAddress() {
        return replyAddress;
    }

    /**
     * Sends the text to the feedback address through the e-mail service. replyTo may be null.
     */
    static void sendFeedback(FeedbackFragment owner, String replyTo, String text) {
        String subject = owner.getString(R.string.feedback_subject_template,
                owner.getString(R.string.app_name));
        String content = text + "\n\n" + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE;
        EmailUtils.sendEmail(replyTo, owner.getString(R.string.feedback_email_address), subject, content);
        AppUtils.showShortToastRes(R.string.feedback_sent);
    }
}
