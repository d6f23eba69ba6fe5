/*
 * When its dialog is cancelled, the owning fragment still requests GET_ACCOUNTS with request code
 * 4, and the outcome is delivered to that fragment's permission-result callback.
 */
package com.meltevia.wenote.c;

import android.Manifest;
import android.content.DialogInterface;

class AccountPermissionCancelListener implements DialogInterface.OnCancelListener {
        final FeedbackFragment owner;

        AccountPermissionCancelListener(FeedbackFragment owner) {
            this.owner = owner;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Request runtime permission
            owner.requestPermissions(
                    new String[]{Manifest.permission.GET_ACCOUNTS},
                    4);
        }
    }
