/*
 * Positive button of the send confirmation. It sends the feedback through
 * FeedbackFragment.sendFeedback with the stored reply address and text. It then hides the keyboard
 * and closes the outer feedback dialog, which it reaches through the parent listener's holder.
 */
package com.meltevia.wenote.c;

import android.content.DialogInterface;

import com.meltevia.wenote.AppUtils;

class ConfirmSendClickListener implements DialogInterface.OnClickListener {
        final SendFeedbackClickListener parent;
        final String address;
        final String subject;

        /**
         * emailAddress may be null, which means no reply address is attached.
         */
        ConfirmSendClickListener(SendFeedbackClickListener parent, String emailAddress, String subject) {
            this.parent = parent;
            this.subject = subject;
            this.address = emailAddress;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Send
            FeedbackFragment.sendFeedback(parent.dialogHolder.owner, address, subject);

            AppUtils.hideKeyboardFor(parent.dialogHolder.owner.parentFragment);
            // Closes the feedback dialog itself, not just the confirmation dialog this button
            // belongs to.
            parent.dialogHolder.dialog.dismiss();
        }
    }
