/*
 * Shows a short toast from a string resource, and shows nothing when the activity is null or
 * finishing.
 */
package com.meltevia.wenote;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows short messages given by string resource id.
 */
public class MessageHelper {
    private MessageHelper() {
    }

    public static void showMessage(Activity activity, int code) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Toast.makeText(activity, code, Toast.LENGTH_SHORT).show();
    }
}
