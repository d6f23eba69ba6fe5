/*
 * Runs the camera from a widget shortcut and turns the captured photo into a new text note.
 * onCreate launches the camera once, and onActivityResult hands a successful capture to a
 * background executor, where handleCapturedPhoto creates the attachment. attachPhoto posts the
 * result to the activity-scoped AttachmentViewModel on the main thread, and the observer then
 * builds the note and opens NewNoteChecklistLauncherFragmentActivity. A launched flag is stored in
 * the fragment arguments, so a recreated fragment does not open the camera a second time.
 */
package com.meltevia.wenote.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.MutableLiveData;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.UserDataDirectory;
import com.meltevia.wenote.attachment.AttachmentFiles;
import com.meltevia.wenote.attachment.AttachmentResult;
import com.meltevia.wenote.attachment.AttachmentViewModel;
import com.meltevia.wenote.model.Attachment;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.note.NewNoteChecklistLauncherFragmentActivity;
import com.meltevia.wenote.reminder.ReminderUtils;
import com.meltevia.wenote.ui.ThemeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

public class TakePhotoLauncherFragment extends Fragment {

    /**
     * One observer instance, so removeObservers followed by observe in onCreate leaves exactly one
     * registration.
     */
    private final AttachmentNoteObserver attachmentObserver = new AttachmentNoteObserver();
    /**
     * Label from the arguments; it is copied onto the note that is created.
     */
    private String label;
    // false: just launched; true: already launched
    private boolean alreadyLaunched;
    private AttachmentViewModel attachmentViewModel;

    // private helper

    private void handleCapturedPhoto() {
        // Runs on the attachment executor, not the main thread. A null capture result shows an
        // error toast and creates no note.
        try {
            AttachmentFiles.PhotoCaptureResult photoCaptureResult = AttachmentFiles.getTakenPhoto(Collections.emptyList());
            if (photoCaptureResult != null) {
                attachPhoto(photoCaptureResult.file, photoCaptureResult.width, photoCaptureResult.height, Attachment.Type.Photo);
                WeNoteOptions.setShouldDeleteOrphanAttachments(true);
                AppUtils.logEvent("TakePhotoLauncherFragment", "handleRequestTakePhoto", null);
            } else {
                AppUtils.showShortToastRes(R.string.invalid_image);
            }
        } finally {
            // Revokes, in finally, the grants that launchCamera made on old platforms, so they are
            // removed whether or not the photo was usable.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                getContext().revokeUriPermission(AttachmentFiles.getCameraUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
    }

    private void processCapturedPhotoAsync() {
        // Storing the future in the view model keeps the work tied to the activity, and
        // launchCamera refuses to start while the view model is not ready.
        Future<?> workRequestFuture = AttachmentFiles.getExecutor().submit(this::handleCapturedPhoto);
        attachmentViewModel.setFuture(workRequestFuture);
        attachmentViewModel.watchFuture();
    }

    private void launchCamera() {
        if (!attachmentViewModel.isReady()) {
            AppUtils.showShortToastRes(R.string.system_busy);
            return;
        }

        if (!AppUtils.hasExternalStorage()) {
            AppUtils.showShortToastRes(R.string.take_photo_failed);
            return;
        }

        // Call the intent
        String dir = UserDataDirectory.Camera.get();
        // The camera directory is cleared and recreated before each capture.
        AppUtils.deleteRecursively(dir, false);
        AppUtils.createParentDirs(dir);
        Uri uri = AttachmentFiles.getCameraUri();
        if (uri == null) {
            AppUtils.showShortToastRes(R.string.take_photo_failed);
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // Before Lollipop the grant flag on the intent does not reach the EXTRA_OUTPUT uri. Each
        // activity that can take the photo gets read and write access by package instead.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            final Context context = getContext();
            final List<ResolveInfo> resolvedIntentActivities = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo info : resolvedIntentActivities) {
                context.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        // Request code 5 is the one onActivityResult matches.
        startActivityForResult(intent, 5);
    }

    // static helper

    public static TakePhotoLauncherFragment newInstance(Bundle state) {
        TakePhotoLauncherFragment fragment = new TakePhotoLauncherFragment();
        // An empty bundle is used when state is null, so onCreate can always read and write the
        // arguments.
        if (state == null) {
            fragment.setArguments(new Bundle());
        } else {
            fragment.setArguments(state);
        }
        return fragment;
    }

    // life cycle

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // The fragment is kept across configuration changes, so the camera result reaches the same
        // instance.
        setRetainInstance(true);

        final Bundle arguments = getArguments();

        label = arguments.getString("INTENT_EXTRA_LABEL");

        alreadyLaunched = arguments.getBoolean("_INTENT_EXTRA_LAUNCHED", false);
        // The flag is written back at once: the arguments survive recreation, so the next onCreate
        // reads true and skips launchCamera.
        arguments.putBoolean("_INTENT_EXTRA_LAUNCHED", true);

        // section: view model

        attachmentViewModel = ViewModelProviders.of(requireActivity()).get(AttachmentViewModel.class);
        attachmentViewModel.getAttachmentResultLiveData().removeObservers(this);
        attachmentViewModel.getAttachmentResultLiveData().observe(this, attachmentObserver);

        // start-up
        if (state == null && !alreadyLaunched) {
            launchCamera();
        }
    }

    // other

    @Override
    public void onActivityResult(int rc, int resultCode, Intent data) {
        switch (rc) {
            case 5: {
                if (resultCode == Activity.RESULT_OK) {
                    processCapturedPhotoAsync();
                } else {
                    // The grant is revoked only when no capture is being processed, because
                    // handleCapturedPhoto revokes it itself. Either way the host activity is
                    // closed on cancel.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && attachmentViewModel.isReady()) {
                        getContext().revokeUriPermission(AttachmentFiles.getCameraUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    requireActivity().finish();
                }
            }
            break;
            default:
                super.onActivityResult(rc, resultCode, data);
                break;
        }
    }

    /**
     * Called from the executor thread. LiveData.setValue must run on the main thread, hence
     * runOnMainThread. If no attachment could be made, the photo file is deleted so it is not left
     * behind.
     */
    private void attachPhoto(File file, int originalWidth, int originalHeight, Attachment.Type type) {
        Attachment attachment = AttachmentFiles.createAttachment(file, originalWidth, originalHeight, type);
        if (attachment != null) {
            final MutableLiveData<AttachmentResult> liveData = attachmentViewModel.getAttachmentResultLiveData();
            ThemeHelper.runOnMainThread(() -> liveData.setValue(AttachmentResult.newInstance(attachment, null)));
        } else {
            file.delete();
        }
    }

    private final class AttachmentNoteObserver implements Observer<AttachmentResult> {
        @Override
        public void onChanged(AttachmentResult result) {
            // Builds a fresh text note that holds only the photo, with the label and the currently
            // selected colors, and clears its reminder. It opens the editor with that note and
            // then finishes the host activity.
            Intent intent = new Intent(requireActivity(), NewNoteChecklistLauncherFragmentActivity.class);
            Note note = new Note();
            List<Attachment> attachments = new ArrayList<>();
            attachments.add(result.attachment);
            note.setAttachments(attachments);
            PlainNote plainNote = note.getPlainNote();
            plainNote.setLabel(label);
            plainNote.setType(PlainNote.Type.Text);
            plainNote.setColorIndex(WeNoteOptions.getSelectedColorIndex());
            plainNote.setCustomColor(WeNoteOptions.getSelectedCustomColor());
            plainNote.setCreatedTimestamp(System.currentTimeMillis());
            ReminderUtils.clearReminder(note);
            intent.putExtra("INTENT_EXTRA_NOTE", note);
            requireActivity().startActivity(intent);
            requireActivity().finish();
        }
    }
}
