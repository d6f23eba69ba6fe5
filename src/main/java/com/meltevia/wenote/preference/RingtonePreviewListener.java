/*
 * Handles taps in the reminder sound list: records the tapped index on the fragment, stops any
 * preview still playing, then plays the newly selected sound.
 */
package com.meltevia.wenote.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;

import com.meltevia.wenote.AppUtils;

class RingtonePreviewListener implements DialogInterface.OnClickListener {
    final ReminderSoundPreferenceDialogFragment fragment;
    final Context context;
    RingtonePreviewListener(ReminderSoundPreferenceDialogFragment fragment,
                            Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.selectedIndex = which;
        if (fragment.previewRingtone != null) {
            fragment.previewRingtone.stop();
        }
        Uri ringtoneUri = fragment.getSelectedUri();
        // The blank entry means no sound, so nothing is previewed.
        if (ringtoneUri == null) return;
        fragment.previewRingtone = RingtoneManager.getRingtone(context, ringtoneUri);
        if (fragment.previewRingtone != null) {
            fragment.previewRingtone.play();
        } else {
            // RingtoneManager returned no ringtone for this URI; the event is logged under the
            // labels as given and nothing plays.
            AppUtils.logEvent(
                    "ReminderSoundListPreferenceDialogFragmentCompat",
                    "onPrepareDialogBuilder", "fatal");
        }
    }
}
