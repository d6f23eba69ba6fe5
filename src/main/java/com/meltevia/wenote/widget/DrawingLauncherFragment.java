/*
 * Retained headless fragment that opens the drawing screen, stores the returned bitmap bytes as an
 * image attachment on a background executor, and then opens the new-note editor with it. The
 * result travels from onActivityResult through handleDrawingBytes and saveAttachment into the
 * activity-scoped AttachmentViewModel live data, where AttachmentNoteObserver picks it up and
 * finishes the host. Cancelling the drawing finishes the host as well.
 */
package com.meltevia.wenote.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.divyanshu.draw.activity.DrawingActivity;
import com.meltevia.wenote.R;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.AppUtils;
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

public class DrawingLauncherFragment extends Fragment {

  private String label;
  /**
   * True once these same arguments have already passed through onCreate, which stops the drawing
   * screen from being started twice.
   */
  private boolean launchedFromIntent;

  private AttachmentViewModel viewModel;
  private final AttachmentNoteObserver attachmentObserver = new AttachmentNoteObserver();

  private void launchDrawingActivity() {
    // Request code 18 is matched in onActivityResult, and the result comes back to this fragment.
    startActivityForResult(new Intent(getContext(), DrawingActivity.class), 18);
  }

  /**
   * Runs on the AttachmentFiles executor. A null capture result means the bytes could not be
   * stored as an image, so no result is posted and the observer never fires.
   */
  private void handleDrawingBytes(byte[] bytes) {
    AttachmentFiles.PhotoCaptureResult photoCaptureResult =
        AttachmentFiles.saveImage(bytes, Collections.emptyList());

    if (photoCaptureResult == null) {
      AppUtils.showShortToastRes(R.string.invalid_image);
      return;
    }

    saveAttachment(
        photoCaptureResult.file,
        photoCaptureResult.width,
        photoCaptureResult.height,
        Attachment.Type.Drawing,
        null);
    WeNoteOptions.setShouldDeleteOrphanAttachments(true);

    AppUtils.logEvent("DrawingLauncherFragment", "handleRequestDrawing", null);
  }

  /**
   * A null bundle becomes an empty one so getArguments() in onCreate is never null; the label is
   * then null and the launch flag false.
   */
  public static DrawingLauncherFragment newInstance(Bundle arguments) {
    DrawingLauncherFragment drawingLauncherFragment = new DrawingLauncherFragment();
    if (arguments == null) {
      drawingLauncherFragment.setArguments(new Bundle());
    } else {
      drawingLauncherFragment.setArguments(arguments);
    }
    return drawingLauncherFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setRetainInstance(true);

    Bundle arguments = getArguments();
    label = arguments.getString("INTENT_EXTRA_LABEL");
    // The flag is read and then set to true in the same Bundle: the first pass reads false and
    // launches, and any later pass with these arguments reads true.
    launchedFromIntent = arguments.getBoolean("_INTENT_EXTRA_LAUNCHED", false);
    arguments.putBoolean("_INTENT_EXTRA_LAUNCHED", true);

    viewModel = ViewModelProviders.of(requireActivity()).get(AttachmentViewModel.class);
    viewModel.getAttachmentLiveData().removeObservers(this);
    viewModel.getAttachmentLiveData().observe(this, attachmentObserver);

    // A non-null state means the fragment is being restored, and the drawing screen was already
    // started.
    if (savedInstanceState == null && !launchedFromIntent) {
      launchDrawingActivity();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 18:
        {
          if (resultCode == Activity.RESULT_OK) {
            byte[] bytes = data.getByteArrayExtra("INTENT_EXTRA_BITMAP");
            submitDrawing(bytes);
          } else {
            // Any result other than OK, such as backing out, closes the host with no note created.
            requireActivity().finish();
          }
          break;
        }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  private void saveAttachment(
      File source,
      int width,
      int height,
      Attachment.Type type,
      String relativePath) {
    Attachment attachment = AttachmentFiles.createAttachment(source, width, height, type);

    // No attachment could be built from the file, so the saved image is removed from disk.
    if (attachment == null) {
      source.delete();
      return;
    }

    final MutableLiveData liveData = viewModel.getAttachmentLiveData();
    // LiveData.setValue must run on the main thread, but this method runs on the executor.
    ThemeHelper.runOnMainThread(
        () ->
            liveData.setValue(AttachmentResult.create(attachment, relativePath)));
  }

  private void submitDrawing(byte[] data) {
    // The future goes to the view model with its loading state; the outcome arrives only through
    // the attachment live data.
    Future future = AttachmentFiles.getExecutor().submit(() -> handleDrawingBytes(data));
    viewModel.setFuture(future);
    viewModel.startLoading();
  }

  private final class AttachmentNoteObserver implements Observer<AttachmentResult> {
    @Override
    public void onChanged(AttachmentResult result) {
      // Builds a text note holding just the new attachment, with the launch label, the selected
      // colour options and no reminder, then hands it to the editor and finishes the host.
      final Intent intent = new Intent(requireActivity(), NewNoteChecklistLauncherFragmentActivity.class);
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
