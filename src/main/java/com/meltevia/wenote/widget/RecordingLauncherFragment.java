/*
 * On first creation, either opens the shop for the Recording feature and closes the host, or shows
 * a RecordingDialogFragment that targets this fragment. When a recording stops, the file is saved
 * and turned into a Recording on the IO executor. Back on the main thread, a new text note is
 * opened carrying the recording, the label and the current default colour, and the host finishes.
 * The saving flag is what keeps the dialog-destroyed callback from closing the host while that
 * saving is still under way.
 */
package com.meltevia.wenote.widget;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.billing.Feature;
import com.meltevia.wenote.billing.Shop;
import com.meltevia.wenote.billing.ShopUtils;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.model.Recording;
import com.meltevia.wenote.note.NewNoteChecklistLauncherFragmentActivity;
import com.meltevia.wenote.recording.RecordingCallback;
import com.meltevia.wenote.recording.RecordingDialogFragment;
import com.meltevia.wenote.recording.RecordingUtils;
import com.meltevia.wenote.reminder.ReminderUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Headless fragment behind the quick-add widget's Recording button: records with
 * RecordingDialogFragment and opens a new text note holding the recording. Recording is a
 * purchase (Feature.Recording); while it is locked the shop opens instead.
 */
public class RecordingLauncherFragment extends Fragment implements RecordingCallback {

    private String label;
    /**
     * Set once a recording has stopped and never cleared, so the host is not finished when the
     * dialog goes away during saving.
     */
    private boolean saving;

    public static RecordingLauncherFragment newInstance(Bundle arguments) {
        RecordingLauncherFragment fragment = new RecordingLauncherFragment();
        // Always leaves a non-null arguments bundle, since onCreate reads from it and writes to it
        // without a null check.
        fragment.setArguments(arguments == null ? new Bundle() : arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so that the same instance, with its saving flag, outlives a configuration
        // change of the host.
        setRetainInstance(true);

        Bundle arguments = getArguments();
        label = arguments.getString("INTENT_EXTRA_LABEL");
        // The launch happens only once: restored state, or the _INTENT_EXTRA_LAUNCHED marker in
        // the arguments, means the shop or the dialog has already been started.
        if (savedInstanceState != null || arguments.getBoolean("_INTENT_EXTRA_LAUNCHED", false)) {
            return;
        }
        // The marker is written into the arguments bundle the fragment keeps, so a later onCreate
        // of this instance skips the launch.
        arguments.putBoolean("_INTENT_EXTRA_LAUNCHED", true);

        FragmentActivity activity = requireActivity();
        if (!ShopUtils.isUnlocked(Feature.Recording)) {
            Intent intent = new Intent(activity, ShopLauncherFragmentActivity.class);
            intent.putExtra("INTENT_EXTRA_SHOP", (Parcelable) Shop.Recording);
            startActivity(intent);
            activity.finish();
            return;
        }

        RecordingDialogFragment dialog = RecordingDialogFragment.newInstance();
        dialog.setTargetFragment(this, 0);
        FragmentManager fragmentManager = getParentFragmentManager();
        // Closing the dialog without a recording closes the host too.
        fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
                // Only this dialog counts; other fragments destroyed in the same manager are
                // ignored. While saving, openNote finishes the host instead.
                if (f == dialog && !saving && getActivity() != null) {
                    getActivity().finish();
                }
            }
        }, false);
        dialog.show(fragmentManager, "RECORDING_DIALOG_FRAGMENT");
    }

    @Override
    public void onRecordingStopped() {
        // Set before the background work starts, so the dialog-destroyed callback leaves the host
        // open while the file is saved.
        saving = true;
        AppUtils.getIoExecutor().execute(() -> {
            RecordingUtils.TimedFile timedFile = RecordingUtils.saveRecording(Collections.emptyList());
            // A null timed file and a failed createRecording both leave recording null, which
            // openNote reports as an invalid recording.
            Recording recording = timedFile == null ? null
                    : RecordingUtils.createRecording(timedFile.file, timedFile.length);
            if (recording != null) {
                WeNoteOptions.setShouldDeleteOrphanRecordings(true);
            }
            // openNote uses the activity and starts another one, so it is posted back to the main
            // thread.
            AppUtils.runOnMain(() -> openNote(recording));
        });
    }

    private void openNote(Recording recording) {
        FragmentActivity activity = getActivity();
        // The host may be gone by the time saving ends; then no note is opened.
        if (activity == null) {
            return;
        }
        if (recording == null) {
            AppUtils.showShortToastRes(R.string.invalid_recording);
            activity.finish();
            return;
        }
        Note note = new Note();
        List<Recording> recordings = new ArrayList<>();
        recordings.add(recording);
        note.setRecordings(recordings);
        PlainNote plainNote = note.getPlainNote();
        plainNote.setLabel(label);
        plainNote.setType(PlainNote.Type.Text);
        plainNote.setColorIndex(WeNoteOptions.getSelectedColorIndex());
        plainNote.setCustomColor(WeNoteOptions.getSelectedCustomColor());
        plainNote.setCreatedTimestamp(System.currentTimeMillis());
        // Cleared so that the new note starts with no reminder set.
        ReminderUtils.clearReminder(note);

        Intent intent = new Intent(activity, NewNoteChecklistLauncherFragmentActivity.class);
        intent.putExtra("INTENT_EXTRA_NOTE", note);
        activity.startActivity(intent);
        activity.finish();
    }

}
