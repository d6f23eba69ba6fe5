/*
 * Dialog button handler whose click takes no action, so the button's default dialog behaviour is
 * its only effect.
 */
package com.meltevia.wenote.c;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
        final FeedbackFragment owner;

        DismissClickListener(FeedbackFragment owner) {
            this.owner = owner;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Nop
        }
    }
