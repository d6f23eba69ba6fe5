/*
 * When its dialog button is clicked, the owning fragment requests GET_ACCOUNTS with request code
 * 4, and the outcome is delivered to that fragment's permission-result callback.
 */
package com.meltevia.wenote.c;

import android.Manifest;
import android.content.DialogInterface;

class AccountPermissionRequestListener implements DialogInterface.OnClickListener {
        final FeedbackFragment owner;

        AccountPermissionRequestListener(FeedbackFragment owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Request runtime permission
            owner.requestPermissions(
                    new String[]{Manifest.permission.GET_ACCOUNTS},
                    4);
        }
    }
