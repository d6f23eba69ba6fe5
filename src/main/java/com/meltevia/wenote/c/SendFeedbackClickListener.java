package com.meltevia.wenote.c;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;

/**
 * Handles the feedback dialog's send button. Early returns leave the dialog open so the user can
 * retry or keep typing.
 */
class SendFeedbackClickListener implements View.OnClickListener {
        final FeedbackDialogShowListener dialogHolder;

        SendFeedbackClickListener(FeedbackDialogShowListener dialogHolder) {
            this.dialogHolder = dialogHolder;
        }

        @Override
        public void onClick(View view) {
            // Check Internet connectivity
            if (!EmailUtils.isNetworkAvailable()) {
                AppUtils.showShortToastRes(R.string.internet_connection_not_available);
                return;
            }

            String text = dialogHolder.text.getText().toString().trim();

            // Check empty
            if (text.isEmpty()) {
                // Whitespace-only text is ignored with no message.
                return;
            }

            // Set the email address to reply to
            String address = null;

            // Only when the check box is checked and visible
            if (dialogHolder.box.isChecked() &&
                    dialogHolder.box.getVisibility() == View.VISIBLE) {
                // address stays null when the box is unchecked or hidden, so no reply address is
                // sent.
                address = dialogHolder.owner.getReplyAddress();
            }

            // The confirmation message, if one should be shown
            String currentMessage = null;

            // Confirm only when there is no reply address and the text contains no email address.
            if (address != null || EmailUtils.isEmail(text)) {
                // Won't show the confirmation message
                // Nop
            } else {
                // We should show the confirmation message
                if (AppUtils.isBlank(dialogHolder.owner.getReplyAddress())) {
                    if (dialogHolder.box.getVisibility() == View.VISIBLE) {
                        currentMessage = dialogHolder.owner.getString(
                                R.string.feedback_confirmation_with_reply_to_me);
                    } else {
                        currentMessage = dialogHolder.owner.getString(
                                R.string.feedback_confirmation);
                    }
                } else {
                    currentMessage = dialogHolder.owner.getString(
                            R.string.feedback_confirmation_with_email);
                }
            }

            if (currentMessage != null) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(dialogHolder.activity);
                builder.setMessage(currentMessage);
                builder.setPositiveButton(R.string.feedback_confirmation_positive_button,
                        new ConfirmSendClickListener(this, address, text));
                // The negative button has no listener, so it only closes the prompt and the
                // feedback dialog stays open.
                builder.setNegativeButton(R.string.feedback_confirmation_negative_button, null);
                builder.show();
            } else {
                // Send
                FeedbackFragment.sendFeedback(dialogHolder.owner, address, text);

                AppUtils.hideKeyboardFor(dialogHolder.owner.parentFragment);
                dialogHolder.dialog.dismiss();
            }
        }
    }
