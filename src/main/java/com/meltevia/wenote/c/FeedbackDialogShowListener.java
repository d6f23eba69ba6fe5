/*
 * Once the feedback dialog is shown, replaces its positive button's click handler with
 * SendFeedbackClickListener. A tap then runs that listener's checks instead of closing the dialog
 * straight away. It also holds the owner, dialog, text field, check box and activity that the send
 * and confirm listeners read.
 */
package com.meltevia.wenote.c;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

class FeedbackDialogShowListener implements DialogInterface.OnShowListener {
        final Activity activity;
        final FeedbackFragment owner;
        final AlertDialog dialog;
        final EditText text;
        final CheckBox box;

        FeedbackDialogShowListener(FeedbackFragment owner, AlertDialog dialog,
                                   EditText text, CheckBox box, Activity activity) {
            this.owner = owner;
            this.dialog = dialog;
            this.text = text;
            this.box = box;
            this.activity = activity;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            // AlertDialog.getButton returns the button only after the dialog is shown, which is
            // why the handler is attached in onShow.
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setOnClickListener(new SendFeedbackClickListener(this));
        }
    }
