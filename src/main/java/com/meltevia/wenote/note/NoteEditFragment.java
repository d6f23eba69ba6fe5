/*
 * Edits one note: its body text, color, label, reminder, sticky icon, pin and lock state, plus
 * image, photo and drawing attachments and audio recordings. onCreate reads the note and its
 * fragment type from the arguments or from saved state, and gets view models scoped to the
 * activity. onCreateView binds the views, wires the listeners and renders the note through the
 * update methods. Dialogs are shown with this fragment as their target and report back through the
 * listener methods, which change the note's PlainNote in place and then refresh the affected
 * views. Attachment and recording files are processed on executors, and each result is posted to
 * view-model LiveData on the main thread, where the observers merge it into the note's lists. The
 * fragment type decides the mode: Trash and Backup are read-only, while Notes and Archive can be
 * edited.
 */
package com.meltevia.wenote.note;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.divyanshu.draw.activity.DrawingActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.FragmentType;
import com.meltevia.wenote.NewGenericFragmentActivity;
import com.meltevia.wenote.NoteFragment;
import com.meltevia.wenote.R;
import com.meltevia.wenote.ThemeType;
import com.meltevia.wenote.UserDataDirectory;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.attachment.AttachmentFiles;
import com.meltevia.wenote.attachment.AttachmentImageEngine;
import com.meltevia.wenote.attachment.AttachmentResult;
import com.meltevia.wenote.attachment.AttachmentViewModel;
import com.meltevia.wenote.attachment.CollageView;
import com.meltevia.wenote.attachment.CollageViewListener;
import com.meltevia.wenote.attachment.ScreenSlidePagerActivity;
import com.meltevia.wenote.billing.Feature;
import com.meltevia.wenote.billing.Shop;
import com.meltevia.wenote.billing.ShopUtils;
import com.meltevia.wenote.color.ColorPickerDialogFragment;
import com.meltevia.wenote.color.ColorPickerListener;
import com.meltevia.wenote.font.FontCatalog;
import com.meltevia.wenote.gesture.DoubleTapListener;
import com.meltevia.wenote.gesture.EditRequestListener;
import com.meltevia.wenote.model.Attachment;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.Password;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.model.Recording;
import com.meltevia.wenote.model.TabInfoViewModel;
import com.meltevia.wenote.note.label.LabelDialogFragment;
import com.meltevia.wenote.note.label.LabelDialogListener;
import com.meltevia.wenote.password.InputPasswordDialogType;
import com.meltevia.wenote.password.InputPasswordListener;
import com.meltevia.wenote.password.PasswordHelper;
import com.meltevia.wenote.password.PasswordListenerRegistry;
import com.meltevia.wenote.password.SetupPasswordDialogFragment;
import com.meltevia.wenote.recording.RecordingCallback;
import com.meltevia.wenote.recording.RecordingDialogFragment;
import com.meltevia.wenote.recording.RecordingItemView;
import com.meltevia.wenote.recording.RecordingUtils;
import com.meltevia.wenote.recording.RecordingViewModel;
import com.meltevia.wenote.reminder.Reminder;
import com.meltevia.wenote.reminder.ReminderDialogFragment;
import com.meltevia.wenote.reminder.ReminderListener;
import com.meltevia.wenote.reminder.ReminderUtils;
import com.meltevia.wenote.reminder.Repeat;
import com.meltevia.wenote.repository.PasswordRepository;
import com.meltevia.wenote.share.ShareHelper;
import com.meltevia.wenote.sticky.StickyIcon;
import com.meltevia.wenote.sticky.StickyIconDialogFragment;
import com.meltevia.wenote.sticky.StickyIconListener;
import com.meltevia.wenote.sticky.StickyNotifications;
import com.meltevia.wenote.ui.ThemeHelper;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Implements each dialog's listener interface so the color, label, reminder, password, recording
 * and sticky-icon dialogs can call back into this fragment after setTargetFragment(this, ...).
 */
public class NoteEditFragment extends Fragment implements NoteFragment,
        ColorPickerListener, LabelDialogListener, ReminderListener, InputPasswordListener,
        RecordingCallback, StickyIconListener {

    /**
     * Starts from the note's own locked flag on first creation and from "LOCKED_KEY" after
     * recreation. Later changes from lock() and onPasswordResult stay in this field and are never
     * written into the note here.
     */
    private boolean locked;
    /**
     * Trash and Backup make the screen read-only, and Notes and Archive make it editable.
     * restoreFromTrash and its undo change this field at runtime, and it is saved under
     * "FRAGMENT_TYPE_KEY".
     */
    private FragmentType fragmentType;
    /**
     * Unparcelled from the arguments in onCreate. Every callback changes this object, or its
     * attachment and recording lists, directly.
     */
    private Note note;

    /**
     * Both view models are obtained from the activity, so their pending futures and LiveData
     * outlive this fragment's view and are shared with anything else in the same activity.
     */
    private AttachmentViewModel attachmentViewModel;
    private RecordingViewModel recordingViewModel;

    /**
     * A focus sink: hideKeyboardAndFocus and the first-load path move focus here so that neither
     * the title nor the body stays focused.
     */
    private FrameLayout dummyFrame;
    private LinearLayout topLayout;
    private CollageView collageView;
    private LinearLayout attachmentSheetLayout;
    /**
     * readOnlyView covers the content in Trash and Backup and answers taps with a read-only
     * message. doubleTapView is the overlay that setReadMode shows while double-tap-to-edit is
     * active.
     */
    private View readOnlyView, doubleTapView;
    private ViewGroup constraintLayout;
    private EditText bodyEditText;
    /**
     * Holds one RecordingItemView per entry in recordingViews. refreshRecordings adds and removes
     * its children.
     */
    LinearLayout recordingLayout;
    private TextView labelTextView;
    private ImageView stickyImageView, pinImageView, lockedImageView;
    private ImageView reminderImageView, reminderRepeatImageView;
    private TextView dateTimeTextView;
    private ImageButton colorButton, labelButton, reminderButton, attachmentButton, confirmButton;
    /**
     * Hidden at creation and expanded only by toggleAttachmentSheet. Back presses, outside
     * touches, body edits and every attachment action collapse it.
     */
    private BottomSheetBehavior bottomSheet;
    /**
     * When it is not null it still shows the lock drawable, and toggleAttachmentSheet clears the
     * drawable and this field the first time it opens after the feature has been unlocked.
     */
    private TextView recordingTextView; // Must not be null if shop is locked
    /**
     * Resolved from the theme in onCreate, which runs before onCreateView draws and tints the lock
     * icon on the recording entry.
     */
    private int lockedIconResId, accentColor;
    /**
     * Filled lazily from PlainNote.getColors() by whichever of showColorPicker or indexOfColor
     * runs first.
     */
    private int[] colors;

    /**
     * Each listener is created once with the fragment and reused, so setting it again after the
     * view is recreated keeps the same instance.
     */
    private final ReadOnlyClick readOnlyClick = new ReadOnlyClick();
    private final AttachmentObserver attachmentObserver = new AttachmentObserver();
    private final RecordingObserver recordingObserver = new RecordingObserver();
    private final CollageClickListener collageClick = new CollageClickListener();
    /**
     * Mirrors note.getRecordings() one row per recording. refreshRecordings drops a row from this
     * list before its collapse animation ends.
     */
    private final List<RecordingItemView> recordingViews = new ArrayList<>();
    private final BodyTextWatcher bodyWatcher = new BodyTextWatcher();

    /**
     * Handed to DoubleTapListener in setReadMode. Running it calls closeActivity, which only shows
     * the host's double-tap hint.
     */
    private final CloseSheetRunnable closeSheetRunnable = new CloseSheetRunnable(); // double tap

    private final EditListener editListener = new EditListener();

    private final LabelClickListener labelClick = new LabelClickListener();
    private final StickyClickListener stickyClick = new StickyClickListener();

    private final ReminderClickListener reminderClick = new ReminderClickListener();

    /**
     * Created together with the fragment, so the mic file path is read once at construction.
     * startRecording stops it and onRecordingStopped restarts it.
     */
    private final RecordingFileObserver fileObserver = new RecordingFileObserver();
    /**
     * Not null only while a recording is loaded or playing, and currentRecordingView is the row
     * that shows that playback. stopPlayback resets both.
     */
    private MediaPlayer mediaPlayer;
    private RecordingItemView currentRecordingView;

    // debounce
    private long lastClickTime = 0;

    /**
     * Returns the host's isDoubleTapToEdit(). onCreateView passes the result to setReadMode, so
     * true starts the screen behind the double-tap overlay.
     */
    private boolean isPasswordEnabled() {
        return getHostActivity().isDoubleTapToEdit();
    }

    /**
     * Returns AppUtils.isNotePersisted(note) unchanged. onCreateView combines it with
     * hasNonBlankBody to choose between loading the body and focusing an input.
     */
    private boolean isNoteEmpty() {
        return AppUtils.isNotePersisted(note);
    }

    /**
     * True only for a note that isNotePersisted reports as not persisted and whose plain body is
     * not blank. For example, an unpersisted note whose body is only spaces gives false here, and
     * false from isNoteEmpty as well, so onCreateView takes the focus branch.
     */
    private boolean hasNonBlankBody() {
        return !AppUtils.isNotePersisted(note) &&
                !AppUtils.isBlank(note.getPlainNote().getPlainBody());
    }

    /**
     * Reads the live EditText rather than the note. The note's plain body is only read, in
     * loadBody, so text typed since then exists only in the view.
     */
    @Override
    public String getBodyText() {
        return bodyEditText.getText().toString();
    }

    @Override
    public void focusBody() {
        // Focus has to come first so that the cursor is moved inside the field that is now active.
        bodyEditText.requestFocus();
        AppUtils.moveCursorToEnd(bodyEditText);
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    /**
     * Restarting the observer re-arms it after startRecording stopped it, so the next CLOSE_WRITE
     * on the mic file leads to submitRecording.
     */
    @Override
    public void onRecordingStopped() {
        fileObserver.stopWatching();
        fileObserver.startWatching();
    }

    /**
     * Waits for a single value of the activity's tab list through observeOnce, then builds the
     * dialog from it and the current label. The raw ArrayList cast needs the LiveData value to
     * really be an ArrayList. The chosen label comes back through onLabelSelected.
     */
    private void showLabelDialog() {
        AppUtils.observeOnce(ViewModelProviders.of(getActivity())
                .get(TabInfoViewModel.class).getTabInfosLiveData(), this, (tabList) -> {
            LabelDialogFragment labelDialog = LabelDialogFragment.newInstance(note.getPlainNote().getLabel(),
                    (ArrayList) tabList);
            labelDialog.setTargetFragment(this, 0);
            labelDialog.show(getParentFragmentManager(), "LABEL_DIALOG_FRAGMENT");
            AppUtils.logActivityEvent(getActivity(), "LabelDialogFragment");
        });
    }

    /**
     * Collapses the sheet first, so it closes even when the checks below refuse to record.
     * Recording is refused while an earlier recording task is unfinished or when external storage
     * is unavailable.
     */
    private void startRecording() {
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

        if (!recordingViewModel.allTasksDone()) {
            AppUtils.showShortToastRes(R.string.system_busy);
            return;
        }

        if (!AppUtils.hasExternalStorage()) {
            AppUtils.showShortToastRes(R.string.recording_failed);
            return;
        }

        // The observer stays idle while the old mic file is removed and the dialog records.
        // Otherwise a write at that path could submit a half-made recording; onRecordingStopped
        // turns it back on.
        fileObserver.stopWatching();
        String recordingFilepath = UserDataDirectory.Mic.get();
        // Clears anything left at the mic path and makes sure its parent directories exist before
        // the dialog writes a new file there.
        AppUtils.deleteRecursively(recordingFilepath, false);
        AppUtils.createParentDirs(recordingFilepath);

        FragmentManager manager = getParentFragmentManager();
        RecordingDialogFragment dialog = RecordingDialogFragment.newInstance();
        dialog.setTargetFragment(this, 0);
        dialog.show(manager, "RECORDING_DIALOG_FRAGMENT");
    }

    /**
     * Passes the note's six reminder fields to the dialog as a Reminder value. The dialog answers
     * through onReminderSet or onReminderRemoved.
     */
    private void showReminderDialog() {
        PlainNote plainNote = note.getPlainNote();
        ReminderDialogFragment reminderDialog = ReminderDialogFragment.newInstance(
                Reminder.newInstance(
                        plainNote.getReminderType(),
                        plainNote.getReminderRepeat(),
                        plainNote.getReminderTimestamp(),
                        plainNote.getReminderEndTimestamp(),
                        plainNote.getReminderRepeatFrequency(),
                        plainNote.getReminderDayOfWeekBitwise()
                )
        );
        reminderDialog.setTargetFragment(this, 0);
        reminderDialog.show(getParentFragmentManager(), "REMINDER_DIALOG_FRAGMENT");
        AppUtils.logActivityEvent(getActivity(), "ReminderDialogFragment");
    }

    /**
     * The cast throws if the fragment is hosted by any other activity, and the result is null once
     * the fragment is detached. Of the callers, only closeActivity checks for null.
     */
    private NewGenericFragmentActivity getHostActivity() {
        return (NewGenericFragmentActivity) getActivity();
    }

    private void requestEdit() {
        getHostActivity().editNote();
    }

    /**
     * Shows the host's double-tap hint, and only while the fragment is still attached.
     */
    private void closeActivity() {
        NewGenericFragmentActivity activity = getHostActivity();
        if (activity != null) {
            activity.showDoubleTapHint();
        }
    }
    /**
     * Can be called repeatedly: each part is skipped when already cleared. onPause, recordAudio,
     * removeRecording, switching to another recording and the end of playback all call it.
     */
    private void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (currentRecordingView != null) {
            currentRecordingView.stopPlayback();
            currentRecordingView = null;
        }
    }


    /**
     * Steps in order: collapse the sheet, refuse while attachment work is pending or storage is
     * missing, clear the camera path, get a content uri, and start the camera with request code 5.
     * onActivityResult turns a successful capture into submitTakenPhoto.
     */
    private void takePhoto() {
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

        if (!attachmentViewModel.isIdle()) {
            AppUtils.showShortToastRes(R.string.system_busy);
            return;
        }

        if (!AppUtils.hasExternalStorage()) {
            AppUtils.showShortToastRes(R.string.take_photo_failed);
            return;
        }

        String cameraFilepath = UserDataDirectory.Camera.get();
        // Clears whatever sits at the camera path and recreates its parent directories before the
        // camera app writes there.
        AppUtils.deleteRecursively(cameraFilepath, false);
        AppUtils.createParentDirs(cameraFilepath);

        Uri uri = AttachmentFiles.getCameraUri();
        if (uri == null) {
            AppUtils.showShortToastRes(R.string.take_photo_failed);
            return;
        }

        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write to the content uri given in EXTRA_OUTPUT.
        takePhotoIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // On API 19 and below the intent flag alone does not reach the camera app for
        // EXTRA_OUTPUT, so every activity that can handle the intent gets an explicit read and
        // write grant. The grants are revoked in handleTakenPhoto, or in onActivityResult when the
        // capture is cancelled.
        if (Build.VERSION.SDK_INT <= 19) {
            Context context = getContext();
            List<ResolveInfo> resInfoList =
                    context.getPackageManager()
                            .queryIntentActivities(takePhotoIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        startActivityForResult(takePhotoIntent, 5);
    }

    /**
     * Setting the text fires BodyTextWatcher, which may also rewrite the title from the body's
     * first line.
     */
    private void loadBody() {
        PlainNote plainNote = note.getPlainNote();
        bodyEditText.setText(plainNote.getPlainBody());

        // Linkify runs after setText because it adds link spans to the text that is already in the
        // field.
        if (WeNoteOptions.isAutoUrlLink() || WeNoteOptions.isAutoPhoneLink()) {
            Linkify.addLinks(bodyEditText, linkifyMask());
        }
    }

    /**
     * Strike-through is set exactly when the note is checked, and the bit operations leave the
     * other paint flags alone. In Trash and Backup the text always uses the secondary color.
     * Elsewhere a checked note uses the secondary color and an unchecked one the primary color.
     */
    private void updateStrikeThrough() {
        if (fragmentType == FragmentType.Trash || fragmentType == FragmentType.Backup) {
            if (note.getPlainNote().isChecked()) {
                bodyEditText.setTextColor(checkedTextColor());
                bodyEditText.setPaintFlags(bodyEditText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                bodyEditText.setTextColor(checkedTextColor());
                bodyEditText.setPaintFlags(bodyEditText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
        } else {
            if (note.getPlainNote().isChecked()) {
                bodyEditText.setTextColor(checkedTextColor());
                bodyEditText.setPaintFlags(bodyEditText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                bodyEditText.setTextColor(uncheckedTextColor());
                bodyEditText.setPaintFlags(bodyEditText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
        }
    }

    /**
     * An empty list hides the collage. Otherwise each attachment is passed to addAttachment in
     * list order.
     */
    private void updateAttachments() {
        List<Attachment> attachments = note.getAttachments();
        if (attachments.isEmpty()) {
            collageView.setVisibility(View.GONE);
        } else {
            collageView.setVisibility(View.VISIBLE);
            for (Attachment attachment : attachments) {
                collageView.addAttachment(attachment);
            }
        }
    }

    /**
     * Takes its color from the PlainNote, so it must be called again after onColorSelected changes
     * the color.
     */
    private void updateBackgroundColor() {
        int color = note.getPlainNote().getColor();
        constraintLayout.setBackgroundColor(color);
    }

    /**
     * A positive next-reminder time shows the alarm icon, shows the repeat icon only for a
     * repeating reminder, and makes the date text open the reminder dialog. With no reminder the
     * text falls back to the modified time, and then to the created time when the modified time is
     * 0. For example, a new note with no reminder and modified time 0 shows its creation date with
     * no click handler.
     */
    private void updateDateTime() {
        long timestamp = ReminderUtils.computeNextReminderNow(note);
        Repeat repeat = note.getPlainNote().getReminderRepeat();
        if (timestamp > 0) {
            reminderImageView.setVisibility(View.VISIBLE);
            reminderRepeatImageView.setVisibility(
                    ReminderUtils.isNoRepeat(repeat) ? View.GONE : View.VISIBLE);
        } else {
            reminderImageView.setVisibility(View.GONE);
            reminderRepeatImageView.setVisibility(View.GONE);
        }
        if (timestamp > 0) {
            String dtText = AppUtils.formatRelativeDate(timestamp, true, true, false);
            dateTimeTextView.setText(dtText);
            dateTimeTextView.setOnClickListener(reminderClick);
        } else {
            PlainNote plainNote = note.getPlainNote();
            if (plainNote.getModifiedTimestamp() > 0) {
                String dtText = getString(R.string.edited_template, new Object[]{AppUtils.formatRelativeDate(
                        plainNote.getModifiedTimestamp(), false, false, false)});
                dateTimeTextView.setText(dtText);
            } else {
                String dtText = AppUtils.formatRelativeDate(plainNote.getCreatedTimestamp(),
                        false, true, false);
                dateTimeTextView.setText(dtText);
            }
            dateTimeTextView.setOnClickListener(null);
        }
    }

    /**
     * The tooltip offers to add a label when the label is blank, and to change it otherwise.
     */
    private void updateLabelButton() {
        if (AppUtils.isBlank(note.getPlainNote().getLabel())) {
            String contentDesc = getString(R.string.action_add_label);
            TooltipCompat.setTooltipText(labelButton, contentDesc);
        } else {
            String contentDesc = getString(R.string.action_change_label);
            TooltipCompat.setTooltipText(labelButton, contentDesc);
        }
    }

    /**
     * Only a null label hides the view. Any other string, even an empty one, is shown.
     */
    private void updateLabel() {
        String label = note.getPlainNote().getLabel();
        if (label == null) {
            labelTextView.setVisibility(View.GONE);
        } else {
            labelTextView.setText(label);
            labelTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The label, sticky tint and date all use the secondary text color for the note's background.
     * The icons are picked per background color. The cast needs the layout's body to be a
     * LinedEditText, and invalidate redraws its lines in the new color.
     */
    private void updateColors() {
        int color = note.getPlainNote().getColor();
        int textColor = checkedTextColor();

        labelTextView.setTextColor(textColor);

        stickyImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        lockedImageView.setImageResource(ThemeHelper.getLockIcon(color));
        reminderImageView.setImageResource(ThemeHelper.getAlarmIcon(color));
        reminderRepeatImageView.setImageResource(ThemeHelper.getRepeatAlphaIcon(color));
        dateTimeTextView.setTextColor(textColor);
        LinedEditText linedEditText = (LinedEditText) bodyEditText;
        linedEditText.setNoteLineColor(ThemeHelper.getNoteLineColor(note.getPlainNote().getColor()));
        bodyEditText.invalidate();
    }

    /**
     * Run after a color change so that each recording row restyles itself.
     */
    private void updateRecordingViews() {
        for (RecordingItemView recordingView : recordingViews) {
            recordingView.applyTheme();
        }
    }

    /**
     * INVISIBLE keeps the space the delete buttons take, so rows keep their layout in Trash and
     * Backup while the buttons cannot be used.
     */
    private void updateDeleteButtons() {
        int visibility = fragmentType == FragmentType.Trash ||
                fragmentType == FragmentType.Backup ? View.INVISIBLE : View.VISIBLE;
        for (RecordingItemView recordingView : recordingViews) {
            recordingView.setDeleteImageButtonVisibility(visibility);
        }
    }

    /**
     * The tooltip reads "edit" while ReminderUtils reports a pending reminder, and "add"
     * otherwise.
     */
    private void updateReminderButton() {
        if (ReminderUtils.isReminderPending(note)) {
            String contentDesc = getString(R.string.edit_reminder);
            TooltipCompat.setTooltipText(reminderButton, contentDesc);
        } else {
            String contentDesc = getString(R.string.action_add_reminder);
            TooltipCompat.setTooltipText(reminderButton, contentDesc);
        }
    }

    /**
     * A sticky note shows its StickyIcon's drawable, and a note that is not sticky hides the view.
     */
    private void updateSticky() {
        PlainNote plainNote = note.getPlainNote();
        if (plainNote.isSticky()) {
            StickyIcon stickyIcon = plainNote.getStickyIcon();
            stickyImageView.setImageResource(stickyIcon.iconResourceId);
            stickyImageView.setVisibility(View.VISIBLE);
        } else {
            stickyImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Follows this fragment's locked field rather than the note's flag.
     */
    private void updateLockedIcon() {
        if (isLocked()) {
            lockedImageView.setVisibility(View.VISIBLE);
        } else {
            lockedImageView.setVisibility(View.GONE);
        }
    }

    private void updatePinned() {
        if (note.getPlainNote().isPinned()) {
            pinImageView.setVisibility(View.VISIBLE);
        } else {
            pinImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true, so the back press is consumed, only when it collapses an expanded sheet.
     * Otherwise the host handles it.
     */
    @Override
    public boolean handleBackPressed() {
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        } else {
            return false;
        }
    }

    /**
     * A premium icon without the StickIcon unlock opens the shop and leaves the note unchanged.
     * Any other icon is stored and also makes the note sticky.
     */
    @Override
    public void selectIcon(StickyIcon stickyIcon) {
        if (stickyIcon.stickyIconCategory.premium && !ShopUtils.isUnlocked(Feature.StickIcon)) {
            ShopUtils.showShopDialog(getParentFragmentManager(), Shop.StickIcon);
            AppUtils.logActivityEvent(getActivity(), "ShopDialogFragment");
        } else {
            PlainNote plainNote = note.getPlainNote();
            plainNote.setStickyIcon(stickyIcon);
            plainNote.setSticky(true);
            updateSticky();
        }
    }


    /**
     * READ_EXTERNAL_STORAGE only exists from API 16, so older devices open the picker at once.
     * Both the rationale's confirm button and cancelling the dialog request the permission with
     * code 7, and onRequestPermissionsResult continues from there.
     */
    private void chooseImage() {
        if (Build.VERSION.SDK_INT < 16) {
            openImagePicker();
        } else {
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.get_read_external_storage_permission_rationale_choose_image);
                    builder.setCancelable(true);
                    builder.setPositiveButton(android.R.string.yes,
                            (dialog, which) ->
                                    requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                            7));
                    builder.setOnCancelListener(
                            (dialog) ->
                                    requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                            7)
                    );
                    builder.create().show();
                } else {
                    requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                            7);
                }
            } else {
                openImagePicker();
            }
        }
    }

    /**
     * Checks the shop unlock before anything else. Playback is stopped before the permission
     * check, so nothing is playing when a new recording starts. The permission request uses code
     * 26, which onRequestPermissionsResult maps back to startRecording.
     */
    private void recordAudio() {
        if (!ShopUtils.isUnlocked(Feature.Recording)) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            ShopUtils.showShopDialog(getParentFragmentManager(), Shop.Recording);
            AppUtils.logActivityEvent(getActivity(), "ShopDialogFragment");
            return;
        }

        stopPlayback();
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.get_record_audio_permission_rationale_recording);
                builder.setCancelable(true);
                builder.setPositiveButton(android.R.string.yes,
                        (dialog, which) -> {
                            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 26);
                        });
                builder.setOnCancelListener(
                        (dialog) -> {
                            requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 26);
                        }
                );
                builder.create().show();
            } else {
                requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 26);
            }
        } else {
            startRecording();
        }
    }

    /**
     * When the sheet opens and the feature has been unlocked since the view was built, the lock
     * drawable is removed and the field set to null, so the check is done once. The keyboard is
     * hidden both when opening and when closing.
     */
    private void toggleAttachmentSheet() {
        if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            if (recordingTextView != null && ShopUtils.isUnlocked(Feature.Recording)) {
                recordingTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                recordingTextView = null;
            }

            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        AppUtils.hideKeyboardFor(this);
    }

    /**
     * Opens a multi-select image picker with numbered selection and no limit on how many images
     * are picked. The result arrives under request code 6, and each uri is then copied in its own
     * task.
     */
    private void openImagePicker() {
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

        SelectionCreator builder = Matisse.from(this).choose(MimeType.ofImage());
        builder.countable(true);
        builder.theme(ThemeHelper.getCurrentThemeStyle(ThemeType.Matisse));
        builder.showSingleMediaType(true);
        builder.maxSelectable(Integer.MAX_VALUE);
        builder.imageEngine(new AttachmentImageEngine());
        builder.thumbnailScale(1f);
        // Request code of choose image
        builder.forResult(6);
    }

    /**
     * The dialog gets the full palette, its names and the note's current color, and replies
     * through onColorSelected.
     */
    private void showColorPicker() {
        if (colors == null) {
            colors = PlainNote.getColors();
        }

        int schemeColor = note.getPlainNote().getColor();
        ColorPickerDialogFragment dialogFragment = ColorPickerDialogFragment.newInstance(ColorPickerDialogFragment.Type.Note,
                0, colors, PlainNote.getColorStringResourceIds(),
                schemeColor, true);
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(getParentFragmentManager(), "COLOR_PICKER_DIALOG_FRAGMENT");
    }

    /**
     * indexOfColor maps the picked color to its palette position, or to -1 when it is not in the
     * palette. When ThemeHelper.isNoneSet reports no palette index, the raw color is kept as the
     * custom color; otherwise the custom color is 0. For example, a color at palette position 3
     * stores index 3. Both values become the new defaults in WeNoteOptions as well as the note's
     * own color, and then every color-dependent view is refreshed.
     */
    @Override
    public void onColorSelected(int index, int color) {
        int schemeColorIndex = indexOfColor(color);
        boolean maxContrast = ThemeHelper.isNoneSet(schemeColorIndex);
        int customColor = maxContrast ? color : 0;

        PlainNote plainNote = note.getPlainNote();
        WeNoteOptions.setSelectedColorIndex(schemeColorIndex);
        WeNoteOptions.setSelectedCustomColor(customColor);

        plainNote.setColorIndex(schemeColorIndex);
        plainNote.setCustomColor(customColor);
        updateBackgroundColor();
        updateColors();
        updateRecordingViews();
        updateStrikeThrough();
        ThemeHelper.highlightSearchKeyword(bodyEditText.getText(), note);
    }

    private int checkedTextColor() {
        return ThemeHelper.getSecondaryTextColor(note.getPlainNote().getColor());
    }

    private int uncheckedTextColor() {
        return ThemeHelper.getPrimaryTextColor(note.getPlainNote().getColor());
    }

    /**
     * The drawing comes back under request code 18 as a byte array, which submitDrawing saves as a
     * new attachment.
     */
    private void openDrawing() {
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        startActivityForResult(
                new Intent(getContext(), DrawingActivity.class), 18);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Inflated without attaching, as onCreateView requires; the fragment manager adds the view
        // to the container.
        View view = inflater.inflate(R.layout.new_note_fragment, container, false);

        dummyFrame = view.findViewById(R.id.dummy_frame_layout);
        topLayout = view.findViewById(R.id.top_linear_layout);
        collageView = view.findViewById(R.id.collage_view);
        attachmentSheetLayout = view.findViewById(R.id.add_attachment_bottom_sheet_linear_layout);
        readOnlyView = view.findViewById(R.id.readonly_view);
        doubleTapView = view.findViewById(R.id.double_tap_to_edit_view);
        constraintLayout = view.findViewById(R.id.constraint_layout);
        bodyEditText = view.findViewById(R.id.body_edit_text);
        recordingLayout = view.findViewById(R.id.recording_linear_layout);
        labelTextView = view.findViewById(R.id.label_text_view);
        stickyImageView = view.findViewById(R.id.sticky_image_view);
        pinImageView = view.findViewById(R.id.pin_image_view);
        lockedImageView = view.findViewById(R.id.locked_image_view);
        reminderImageView = view.findViewById(R.id.reminder_image_view);
        reminderRepeatImageView = view.findViewById(R.id.reminder_repeat_image_view);
        dateTimeTextView = view.findViewById(R.id.date_time_text_view);
        colorButton = view.findViewById(R.id.color_image_button);
        labelButton = view.findViewById(R.id.label_image_button);
        confirmButton = view.findViewById(R.id.confirm_image_button);
        reminderButton = view.findViewById(R.id.reminder_image_button);
        attachmentButton = view.findViewById(R.id.attachment_image_button);

        // The size is given in sp, so it follows the user's font-scale setting.
        bodyEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ThemeHelper.getEditorTextSize());

        labelTextView.setOnClickListener(labelClick);
        stickyImageView.setOnClickListener(stickyClick);
        reminderImageView.setOnClickListener(reminderClick);
        reminderRepeatImageView.setOnClickListener(reminderClick);

        // The sheet starts hidden rather than collapsed, so none of it shows until the attachment
        // button is used.
        bottomSheet = BottomSheetBehavior.from(attachmentSheetLayout);
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);

        AppUtils.setTypeface(labelTextView, FontCatalog.getNoteTypeface());
        AppUtils.setTypeface(dateTimeTextView, FontCatalog.getNoteTypeface());
        AppUtils.setTypeface(bodyEditText, FontCatalog.getNoteTypeface());

        AppUtils.setTypeface(
                (View) attachmentSheetLayout.findViewById(R.id.choose_image_text_view),
                AppUtils.robotoMedium);
        AppUtils.setTypeface(
                (View) attachmentSheetLayout.findViewById(R.id.take_photo_text_view),
                AppUtils.robotoMedium);
        AppUtils.setTypeface(
                (View) attachmentSheetLayout.findViewById(R.id.drawing_text_view),
                AppUtils.robotoMedium);

        // This local shadows the field. The field is set only while recording is locked, so that
        // toggleAttachmentSheet can remove the icon later.
        TextView recordingTextView = attachmentSheetLayout.findViewById(R.id.recording_text_view);
        AppUtils.setTypeface(recordingTextView, AppUtils.robotoMedium);
        if (!ShopUtils.isUnlocked(Feature.Recording)) {
            // Locked icon at the right end, tinted with the accent color
            this.recordingTextView = recordingTextView;
            recordingTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    lockedIconResId, 0);
            // Index 2 of the compound drawables is the right-hand one set above. mutate() gives
            // this view its own drawable, so the tint does not change the shared resource
            // elsewhere.
            DrawableCompat.setTint(recordingTextView.getCompoundDrawables()[2].mutate(),
                    accentColor);
        } else {
            this.recordingTextView = null;
        }

        // The watcher is added before loadBody runs, so the initial setText already goes through
        // it.
        bodyEditText.addTextChangedListener(bodyWatcher);

        collageView.setCollageViewListener(collageClick);

        // Clicks on links are handled by NoteLinkMovementMethod instead of the default link
        // handling, with the same mask that linkifyMask gives BodyTextWatcher.
        if (WeNoteOptions.isAutoUrlLink() || WeNoteOptions.isAutoPhoneLink()) {
            bodyEditText.setLinksClickable(false);
            bodyEditText.setAutoLinkMask(linkifyMask());
            bodyEditText.setMovementMethod(NoteLinkMovementMethod.getInstance());
        }

        // Runs only on first creation. After recreation the EditText restores its own text and
        // focus from view state, so loading again would overwrite what the user typed.
        if (bundle == null) {
            // The focus change is posted so it runs after layout. It hides the soft keyboard and
            // parks focus on the dummy frame, so the loaded note opens without an input focused.
            // On the other branch the body is not loaded, and focus goes to the title or the body
            // according to the cursor option.
            if (isNoteEmpty() || hasNonBlankBody()) {
                loadBody();

                view.findViewById(R.id.dummy_frame_layout).post(() -> {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    }
                    view.findViewById(R.id.dummy_frame_layout).requestFocus();
                });
            } else {
                if (WeNoteOptions.isCursorStartsAtTitle()) {
                    getHostActivity().focusTitle();
                } else {
                    bodyEditText.requestFocus();
                }
            }
        }

        // Renders the note's stored state into the freshly inflated views.
        updateBackgroundColor();
        updateColors();
        updateLabel();
        updateSticky();
        updateDateTime();

        // Tapping the header area removes focus and the keyboard from both the title and the body.
        topLayout.setOnClickListener(view1 -> {
            hideKeyboardAndFocus();
            getHostActivity().clearTitleFocus();
            bodyEditText.clearFocus();
        });

        colorButton.setOnClickListener(view1 ->
                showColorPicker()
        );
        String contentDesc = getString(R.string.action_color);
        TooltipCompat.setTooltipText(colorButton, contentDesc);

        labelButton.setOnClickListener(view1 ->
                showLabelDialog()
        );
        updateLabelButton();

        attachmentButton.setOnClickListener(view1 ->
                toggleAttachmentSheet()
        );
        contentDesc = getString(R.string.action_add_attachment);
        TooltipCompat.setTooltipText(attachmentButton, contentDesc);

        attachmentSheetLayout.findViewById(R.id.choose_image_linear_layout).setOnClickListener(view1 ->
                chooseImage()
        );
        attachmentSheetLayout.findViewById(R.id.take_photo_linear_layout).setOnClickListener(view1 ->
                takePhoto()
        );
        attachmentSheetLayout.findViewById(R.id.drawing_linear_layout).setOnClickListener(view1 ->
                openDrawing()
        );
        attachmentSheetLayout.findViewById(R.id.recording_linear_layout).setOnClickListener(view1 ->
                recordAudio()
        );

        reminderButton.setOnClickListener(view1 ->
                showReminderDialog()
        );
        updateReminderButton();

        // Finishes the activity.
        confirmButton.setOnClickListener(view1 ->
                getActivity().finish()
        );
        contentDesc = getString(R.string.save_note);
        TooltipCompat.setTooltipText(confirmButton, contentDesc);

        // Order matters: refreshContent refreshes the host and the strike-through, then the
        // indicators, attachments and recording rows are built. Rows appear without animation
        // because start is false, and then get themed. applyFragmentType and setReadMode come
        // last, so they act on views that are fully built.
        refreshContent();
        updatePinned();
        updateLockedIcon();

        updateAttachments();

        refreshRecordings(false);
        updateRecordingViews();

        applyFragmentType(fragmentType);
        setReadMode(isPasswordEnabled());

        // The observers are owned by the fragment rather than its view, so they would survive view
        // recreation. Removing them first leaves exactly one registration. Observing again
        // redelivers the current value, which is why both observers skip a result the note already
        // holds.
        attachmentViewModel.getAttachmentLiveData().removeObservers(this);
        attachmentViewModel.getAttachmentLiveData().observe(this, attachmentObserver);
        recordingViewModel.getSelectedRecording().removeObservers(this);
        recordingViewModel.getSelectedRecording().observe(this, recordingObserver);

        return view;
    }

    @Override
    public Note getNote() {
        return note;
    }

    /**
     * Flips the checked flag and re-renders through refreshContent, which reapplies strike-through
     * and text color.
     */
    @Override
    public void toggleAllChecked() {
        PlainNote plainNote = note.getPlainNote();
        boolean nowChecked = !plainNote.isChecked();
        plainNote.setChecked(nowChecked);
        refreshContent();
        AppUtils.logEvent("NewNoteFragment", "check", Boolean.toString(nowChecked));
    }

    /**
     * Shares the title as the host currently shows it, the body from the EditText, and the note's
     * attachments.
     */
    @Override
    public void shareNote() {
        String title = getHostActivity().getTitleText();
        String plainBody = getBodyText();
        ShareHelper.share(this, getContext(), title, plainBody, note.getAttachments());
        AppUtils.logEvent("NewNoteFragment", "share", null);
    }

    /**
     * Pinning an archived note makes the host finish with an archive result.
     */
    @Override
    public void togglePinned() {
        PlainNote plainNote = note.getPlainNote();
        boolean nowPinned = !note.getPlainNote().isPinned();
        plainNote.setPinned(nowPinned);
        updatePinned();

        if (plainNote.isArchived()) {
            getHostActivity().finishWithArchiveResult();
        }

        AppUtils.logEvent("NewNoteFragment", "pin", Boolean.toString(nowPinned));
    }

    /**
     * In read mode the overlay takes both clicks and touches through one DoubleTapListener, which
     * also gets the body field, closeSheetRunnable and editListener. A detected edit request goes
     * through EditListener to the host's editNote.
     */
    @Override
    public void setReadMode(boolean readOnly) {
        if (readOnly) {
            doubleTapView.setVisibility(View.VISIBLE);
            DoubleTapListener doubleTapListener = new DoubleTapListener(bodyEditText, closeSheetRunnable, editListener);
            doubleTapView.setOnClickListener(doubleTapListener);
            doubleTapView.setOnTouchListener(doubleTapListener);
        } else {
            doubleTapView.setVisibility(View.GONE);
            doubleTapView.setOnClickListener(null);
            doubleTapView.setOnTouchListener(null);
        }
    }

    /**
     * Trash and Backup apply the same disabled, read-only setup, and Notes and Archive apply the
     * same enabled setup. Any other type fails requireTrue(false).
     */
    private void applyFragmentType(FragmentType fragmentType) {
        if (fragmentType == FragmentType.Trash) {
            // Move focus away because the focused edit text is about to be disabled
            hideKeyboardAndFocus();
            constraintLayout.setEnabled(false);
            bodyEditText.setEnabled(false);
            labelTextView.setEnabled(false);
            stickyImageView.setEnabled(false);
            pinImageView.setEnabled(false);
            lockedImageView.setEnabled(false);
            reminderImageView.setEnabled(false);
            reminderRepeatImageView.setEnabled(false);
            dateTimeTextView.setEnabled(false);
            colorButton.setVisibility(View.GONE);
            labelButton.setVisibility(View.GONE);
            reminderButton.setVisibility(View.GONE);
            attachmentButton.setVisibility(View.GONE);

            updateStrikeThrough();
            updateDeleteButtons();

            // The read-only overlay covers the content, and a tap on it shows the host's read-only
            // message instead of reaching the disabled views.
            readOnlyView.setVisibility(View.VISIBLE);
            readOnlyView.setOnClickListener(readOnlyClick);

            String contentDesc = getString(R.string.close);
            TooltipCompat.setTooltipText(confirmButton, contentDesc);
        } else if (fragmentType == FragmentType.Notes) {
            constraintLayout.setEnabled(true);
            bodyEditText.setEnabled(true);
            labelTextView.setEnabled(true);
            stickyImageView.setEnabled(true);
            pinImageView.setEnabled(true);
            lockedImageView.setEnabled(true);
            reminderImageView.setEnabled(true);
            reminderRepeatImageView.setEnabled(true);
            dateTimeTextView.setEnabled(true);
            colorButton.setVisibility(View.VISIBLE);
            labelButton.setVisibility(View.VISIBLE);
            reminderButton.setVisibility(View.VISIBLE);
            attachmentButton.setVisibility(View.VISIBLE);


            updateStrikeThrough();
            updateDeleteButtons();

            readOnlyView.setVisibility(View.GONE);
            readOnlyView.setOnClickListener(null);

            String contentDesc = getString(R.string.save_note);
            TooltipCompat.setTooltipText(confirmButton, contentDesc);
        } else if (fragmentType == FragmentType.Archive) {
            constraintLayout.setEnabled(true);
            bodyEditText.setEnabled(true);
            labelTextView.setEnabled(true);
            stickyImageView.setEnabled(true);
            pinImageView.setEnabled(true);
            lockedImageView.setEnabled(true);
            reminderImageView.setEnabled(true);
            reminderRepeatImageView.setEnabled(true);
            dateTimeTextView.setEnabled(true);
            colorButton.setVisibility(View.VISIBLE);
            labelButton.setVisibility(View.VISIBLE);
            reminderButton.setVisibility(View.VISIBLE);
            attachmentButton.setVisibility(View.VISIBLE);


            updateStrikeThrough();
            updateDeleteButtons();

            readOnlyView.setVisibility(View.GONE);
            readOnlyView.setOnClickListener(null);

            String contentDesc = getString(R.string.save_note);
            TooltipCompat.setTooltipText(confirmButton, contentDesc);
        } else if (fragmentType == FragmentType.Backup) {
            // Move focus away because the focused edit text is about to be disabled
            hideKeyboardAndFocus();
            constraintLayout.setEnabled(false);
            bodyEditText.setEnabled(false);
            labelTextView.setEnabled(false);
            stickyImageView.setEnabled(false);
            pinImageView.setEnabled(false);
            lockedImageView.setEnabled(false);
            reminderImageView.setEnabled(false);
            reminderRepeatImageView.setEnabled(false);
            dateTimeTextView.setEnabled(false);
            colorButton.setVisibility(View.GONE);
            labelButton.setVisibility(View.GONE);
            reminderButton.setVisibility(View.GONE);
            attachmentButton.setVisibility(View.GONE);

            updateStrikeThrough();
            updateDeleteButtons();

            readOnlyView.setVisibility(View.VISIBLE);
            readOnlyView.setOnClickListener(readOnlyClick);

            String contentDesc = getString(R.string.close);
            TooltipCompat.setTooltipText(confirmButton, contentDesc);
        } else {
            AppUtils.requireTrue(false);
        }
    }

    /**
     * Public so the host can call it as well. The host redraws its own parts first, then the
     * body's strike-through follows the checked flag.
     */
    public void refreshContent() {
        getHostActivity().refreshUi();
        updateStrikeThrough();
    }

    @Override
    public void onReminderRemoved() {
        // Clears the reminder on the note, then refreshes the date line and the reminder tooltip
        // from what is left.
        ReminderUtils.clearReminder(note);
        updateDateTime();
        updateReminderButton();
    }

    @Override
    public void onReminderSet(Reminder reminder) {
        // Copies the reminder into the note, then refreshes the same two views as
        // onReminderRemoved.
        ReminderUtils.applyReminder(note, reminder);
        updateDateTime();
        updateReminderButton();
    }

    /**
     * The dialog gets the current icon, the scheme color adjusted by ThemeHelper and whether the
     * note is already sticky. It answers through selectIcon or unstick.
     */
    @Override
    public void showStickyIconDialog() {
        PlainNote plainNote = note.getPlainNote();
        StickyIconDialogFragment dialogFragment = StickyIconDialogFragment.newInstance(
                plainNote.getStickyIcon(), ThemeHelper.getSchemeAdjustedColor(plainNote.getSchemeColor()),
                plainNote.isSticky()
        );
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(getParentFragmentManager(), "STICKY_ICON_DIALOG_FRAGMENT");
    }

    @Override
    public void unstick() {
        // StickyNotifications clears the note's sticky state, and the view follows.
        StickyNotifications.clearStickyState(note);
        updateSticky();
    }

    @Override
    public void onLabelSelected(String label) {
        // The label may be null, which hides the label view in updateLabel.
        note.getPlainNote().setLabel(label);
        updateLabel();
        updateLabelButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logActivityEvent(getActivity(), "NewNoteFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any playing recording whenever the fragment pauses.
        stopPlayback();
    }

    /**
     * Acts only on ACTION_DOWN while the sheet is expanded, and compares raw screen coordinates
     * with the global visible rectangles. The attachment button is excluded, so tapping it lets
     * toggleAttachmentSheet close the sheet rather than collapsing it here first and reopening it
     * on the click.
     */
    @Override
    public void dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN &&
                bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            Rect sheetBound = new Rect();
            Rect viewBound = new Rect();
            attachmentSheetLayout.getGlobalVisibleRect(sheetBound);
            attachmentButton.getGlobalVisibleRect(viewBound);
            int x = (int) event.getRawX(), y = (int) event.getRawY();
            if (!sheetBound.contains(x, y) && !viewBound.contains(x, y)) {
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }
    }

    /**
     * The local holds the target state. Locking reads the stored password once and opens a dialog,
     * and the field changes only when onPasswordResult reports success. Unlocking applies at once
     * with no password. For example, an unlocked note opens the password dialog and logs "true".
     */
    @Override
    public void lock() {
        boolean locked = !isLocked();
        if (locked) {
            AppUtils.observeOnce(PasswordRepository.INSTANCE.getPassword(), this, password -> showPasswordDialog(password));
        } else {
            setLocked(locked);
            updateLockedIcon();
        }
        AppUtils.logEvent("NewNoteFragment", "lock", Boolean.toString(locked));
    }

    /**
     * With no stored password the setup dialog is shown. Otherwise the password dialog is shown
     * with type Unlock or Lock based on the current state. Both use request code 9, which
     * onPasswordResult expects.
     */
    private void showPasswordDialog(Password password) {
        if (password == null) {
            SetupPasswordDialogFragment setupDialog = SetupPasswordDialogFragment.newInstance((Note) null);
            setupDialog.setTargetFragment(this, 9);
            setupDialog.show(getParentFragmentManager(), "SETUP_PASSWORD_DIALOG_FRAGMENT");
            AppUtils.logActivityEvent(getActivity(), "SetupPasswordDialogFragment");
        } else {
            PasswordHelper.showPasswordDialog(password,
                    isLocked() ? InputPasswordDialogType.Unlock : InputPasswordDialogType.Lock, null,
                    this, 9, getActivity());
        }
    }

    private void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Any request code other than 9 fails requireTrue. A result with code 9 flips the locked field
     * and its icon.
     */
    @Override
    public void onPasswordResult(int requestCode, Note note) {
        if (requestCode != 9) {
            AppUtils.requireTrue(false);
        } else {
            setLocked(!isLocked());
            updateLockedIcon();
        }
    }

    @Override
    public void onPasswordCancelled() {
        // Registers this fragment again with PasswordListenerRegistry when the password dialog is
        // cancelled.
        PasswordListenerRegistry.register(this);
    }

    /**
     * Switches to the Notes type and clears the trash fields. The old trashed timestamp is kept in
     * a local so that undo can restore it.
     */
    @Override
    public void restoreFromTrash(boolean showUndo) {
        fragmentType = FragmentType.Notes;
        applyFragmentType(fragmentType);
        PlainNote plainNote = note.getPlainNote();
        long trashedTimestamp = plainNote.getTrashedTimestamp();
        plainNote.setTrashed(false);
        plainNote.setTrashedTimestamp(0L);
        // Uses the plural form for a count of 1.
        String message = getResources().getQuantityString(R.plurals.restore_template, 1, 1);
        if (showUndo) {
            NewGenericFragmentActivity activity = getHostActivity();
            // Undo puts the note back in the trash: it clears its reminder and sticky
            // notification, restores the saved timestamp, switches back to the Trash type and
            // moves the host to the trash view.
            activity.showSnackbar(message, R.string.undo, true, view -> {
                plainNote.setTrashed(true);
                ReminderUtils.clearReminder(note);
                StickyNotifications.unstickNote(note);
                plainNote.setTrashedTimestamp(trashedTimestamp);
                fragmentType = FragmentType.Trash;
                applyFragmentType(fragmentType);
                activity.switchToTrash();
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme attributes are resolved here, before onCreateView uses the lock icon and accent
        // color.
        resolveThemeAttributes();

        Bundle bundle = getArguments();
        // The arguments must contain the note. Saved state, when present, takes priority over the
        // arguments for the locked flag and the fragment type.
        note = bundle.getParcelable("INTENT_EXTRA_NOTE");
        if (savedInstanceState == null) {
            locked = note.getPlainNote().isLocked();
            fragmentType = bundle.getParcelable("INTENT_EXTRA_FRAGMENT_TYPE");
        } else {
            locked = savedInstanceState.getBoolean("LOCKED_KEY");
            fragmentType = savedInstanceState.getParcelable("FRAGMENT_TYPE_KEY");
        }

        FragmentActivity activity = getActivity();
        // Requested from the activity rather than this fragment, so the same instances survive the
        // fragment and its view being recreated.
        attachmentViewModel = ViewModelProviders.of(activity).get(AttachmentViewModel.class);
        recordingViewModel = ViewModelProviders.of(activity).get(RecordingViewModel.class);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys match the ones onCreate reads on recreation.
        bundle.putBoolean("LOCKED_KEY", locked);
        bundle.putParcelable("FRAGMENT_TYPE_KEY", fragmentType);
    }

    /**
     * Every body edit collapses the sheet, reapplies link spans and highlights the search keyword.
     * With auto-title on and the title not frozen, the title becomes the first line of the body
     * that is not blank after trimming. For example, "\n  Shopping list \nmilk" sets the title
     * "Shopping list". A body with only blank lines sets the title to "".
     */
    private class BodyTextWatcher implements TextWatcher {
        /**
         * Passed to String.split, so it is read as a regular expression.
         */
        private final String lineSeparator = System.getProperty("line.separator");
        private NewGenericFragmentActivity activity;

        @Override
        public void onTextChanged(CharSequence cs, int index, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence cs, int index, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            if (WeNoteOptions.isAutoUrlLink() || WeNoteOptions.isAutoPhoneLink()) {
                Linkify.addLinks(editable, linkifyMask());
            }

            ThemeHelper.highlightSearchKeyword(editable, note);

            if (!WeNoteOptions.isAutoTitle()) {
                return;
            }
            String text = editable.toString();
            // The host is looked up on first use and cached. Under any other host type, auto-title
            // is skipped.
            if (activity == null) {
                FragmentActivity fragmentActivity = getActivity();
                if (fragmentActivity instanceof NewGenericFragmentActivity) {
                    activity = (NewGenericFragmentActivity) fragmentActivity;
                } else {
                    return;
                }
            }

            // A frozen title is left unchanged by body edits.
            if (activity.isTitleFrozen()) {
                return;
            }

            // Use the first non-blank line as the title
            boolean titleChanged = false;
            String[] segs = text.split(lineSeparator);
            for (String s : segs) {
                s = s.trim();
                if (!s.isEmpty()) {
                    activity.setTitleText(s);
                    titleChanged = true;
                    break;
                }
            }
            if (!titleChanged) {
                activity.setTitleText("");
            }
        }
    }

    /**
     * Handles taps on the collage. When the app is not read-only and DrawingActivity reports the
     * size can be edited, a drawing opens for editing under request code 19 with its original
     * path. Every other case opens the pager under request code 8 with the full list, the index
     * and the read-only flag.
     */
    private final class CollageClickListener implements CollageViewListener {
        @Override
        public void onImageViewClicked(int index) {
            List<Attachment> attachments = note.getAttachments();
            // An index outside the list is logged and ignored.
            if (index < 0 || index >= attachments.size()) {
                AppUtils.logEvent("onImageViewClicked", "fatal", Integer.toString(index));
                return;
            }

            // Clicks within 2048 ms of the last accepted click are dropped, and only accepted
            // clicks move lastClickTime. For example, clicks at 10000, 11500 and 12100 ms: the
            // second is dropped (1500 < 2048) and the third is accepted (2100 ≥ 2048).
            if (SystemClock.elapsedRealtime() - lastClickTime < 2048) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();

            Attachment attachment = attachments.get(index);
            boolean readOnly = isReadOnly();
            if (attachment.getType() == Attachment.Type.Drawing && !readOnly &&
                    DrawingActivity.canEdit(getContext(), attachment.getWidth(), attachment.getHeight())) {
                Intent intent = new Intent(getContext(), DrawingActivity.class);
                intent.putExtra("INTENT_EXTRA_ORIGINAL_FILEPATH", attachment.getPath());

                startActivityForResult(intent, 19);
            } else {
                Intent intent = new Intent(getContext(), ScreenSlidePagerActivity.class);
                // The cast needs the note's list to be an ArrayList at runtime.
                intent.putParcelableArrayListExtra("INTENT_EXTRA_ATTACHMENTS",
                        (ArrayList<? extends Parcelable>) attachments);
                intent.putExtra("INTENT_EXTRA_INDEX", index);
                intent.putExtra("INTENT_EXTRA_READONLY", readOnly);

                startActivityForResult(intent, 8);
            }
        }
    }

    private final class ReadOnlyClick implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ((NewGenericFragmentActivity) getActivity()).showReadonlyMessage();
        }
    }

    /**
     * Trash and Backup are the read-only types, and the same split decides editability in
     * applyFragmentType.
     */
    private boolean isReadOnly() {
        return this.fragmentType == FragmentType.Trash || this.fragmentType == FragmentType.Backup;
    }

    /**
     * The keyboard is hidden before focus moves to the dummy frame, so no edit text keeps focus.
     */
    private void hideKeyboardAndFocus() {
        AppUtils.hideKeyboardFor(this);
        dummyFrame.requestFocus();
    }

    /**
     * Needs a non-null path and removes only the first attachment with that path. When nothing
     * matches, neither the collage nor the orphan-cleanup flag changes.
     */
    private void removeAttachmentByPath(String originalFilePath) {
        AppUtils.requireTrue(originalFilePath != null);
        int pos = -1;
        List<Attachment> attachments = note.getAttachments();
        int size = attachments.size();
        for (int i = 0; i < size; ++i) {
            if (attachments.get(i).getPath().equals(originalFilePath)) {
                pos = i;
                break;
            }
        }
        if (pos >= 0) {
            attachments.remove(pos);
            collageView.setAttachments(attachments);
            if (attachments.isEmpty()) {
                collageView.setVisibility(View.GONE);
            } else {
                collageView.setVisibility(View.VISIBLE);
            }

            // Sets the option that marks orphan attachments for deletion.
            WeNoteOptions.setShouldDeleteOrphanAttachments(true);
        }
    }

    /**
     * Merges an attachment result into the note on the main thread. A result already in the list,
     * such as one redelivered after re-observing, is ignored. A result with an original path
     * replaces that attachment in place. When the path is no longer in the list, the result is
     * appended like any new attachment.
     */
    private final class AttachmentObserver implements Observer<AttachmentResult> {
        @Override
        public void onChanged(AttachmentResult result) {
            Attachment newAttachment = result.attachment;
            String originalFilePath = result.originalFilePath;

            List<Attachment> attachments = note.getAttachments();
            if (AttachmentFiles.containsAttachment(attachments, newAttachment)) {
                return;
            }

            if (originalFilePath != null) {
                int existingIndex = -1;
                int attachmentSize = attachments.size();
                for (int i = 0; i < attachmentSize; ++i) {
                    Attachment existingAttachment = attachments.get(i);
                    if (existingAttachment.getPath().equals(originalFilePath)) {
                        existingIndex = i;
                        break;
                    }
                }
                if (existingIndex >= 0) {
                    // Replace the edited drawing in place
                    Attachment oldAttachment = attachments.set(existingIndex, newAttachment);
                    // Equal dimensions allow replacing a single slot in the collage. Different
                    // dimensions rebuild the whole collage, since its layout depends on the sizes.
                    if (oldAttachment.getWidth() == newAttachment.getWidth() &&
                            oldAttachment.getHeight() == newAttachment.getHeight()) {
                        collageView.replaceAttachment(existingIndex, newAttachment);
                    } else {
                        collageView.setAttachments(attachments);
                    }
                    collageView.setVisibility(View.VISIBLE);
                } else {
                    attachments.add(newAttachment);
                    updateAttachments();
                }
            } else {
                attachments.add(newAttachment);
                updateAttachments();
            }
        }
    }

    /**
     * Runs on the main thread. It ignores a recording the note already has, and otherwise appends
     * it and adds its row with animation.
     */
    private final class RecordingObserver implements Observer<Recording> {
        @Override
        public void onChanged(Recording recording) {
            List<Recording> recordings = note.getRecordings();
            if (RecordingUtils.containsRecording(recordings, recording)) {
                return;
            }
            recordings.add(recording);
            refreshRecordings(true);
        }
    }

    /**
     * Watches the mic file path for CLOSE_WRITE only. Events arrive on the FileObserver's own
     * thread, so the submit goes to the IO executor rather than touching views.
     */
    private class RecordingFileObserver extends FileObserver {
        public RecordingFileObserver() {
            super(RecordingUtils.getMicFilePath(), CLOSE_WRITE);
        }

        @Override
        public void onEvent(int event, String path) {
            if (event != CLOSE_WRITE) {
                return;
            }
            // Only an event with a null path is acted on. Watching stops first, so one finished
            // file is submitted once until onRecordingStopped re-arms the observer.
            if (path == null) {
                stopWatching();
                submitRecording();
            }
        }
    }

    /**
     * The future is stored in the shared recording view model, which lets startRecording refuse
     * while it is unfinished. Completed futures are pruned on each submit.
     */
    private void submitRecording() {
        Future future = AppUtils.getIoExecutor().submit(() -> handleRecording());
        recordingViewModel.addTask(future);
        recordingViewModel.removeCompletedTasks();
    }

    /**
     * Reads mediaPlayer without a null check, so it may only be called while a recording is
     * loaded.
     */
    public int getRecordingPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Like getRecordingPosition, it needs mediaPlayer to be non-null.
     */
    public int getRecordingDuration() {
        return mediaPlayer.getDuration();
    }

    /**
     * When the same recording is already loaded, this toggles between pause and play. A different
     * recording first releases the current player. A new player prepares asynchronously: its row
     * shows a playing state at once, and playback starts in onPrepared.
     */
    public void playOrPauseRecording(Recording recording) {
        AppUtils.logEvent("NewNoteFragment", "playOrPauseRecording", null);
        if (mediaPlayer != null) {
            // Relies on currentRecordingView being set whenever a player exists, as the loop at
            // the end of this method does.
            if (recording.equals(currentRecordingView.getRecording())) {
                // same recording, toggle playing status
                if (currentRecordingView.isPlaying()) {
                    mediaPlayer.pause();
                    currentRecordingView.showPaused();
                } else {
                    mediaPlayer.start();
                    currentRecordingView.startPlayback();
                }
                return;
            } else {
                stopPlayback();
            }
        }

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(recording.getPath());
        } catch (IOException e) {
            mediaPlayer.release();
            mediaPlayer = null;
            AppUtils.showShortToastRes(R.string.play_recording_failed);
            AppUtils.logEvent("playOrPauseRecording", "fatal", e.getMessage());
            Log.e("NewNoteFragment", "", e);
            return;
        }

        // Runs once preparation ends, then starts the sound and moves the matching row to its
        // playback state.
        mediaPlayer.setOnPreparedListener(mp -> {
            mp.start();
            for (RecordingItemView view : recordingViews) {
                if (recording.equals(view.getRecording())) {
                    currentRecordingView = view;
                    currentRecordingView.startPlayback();
                    break;
                }
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            mp.getDuration();

            // On completion the player is released and the field cleared first. The posted
            // stopPlayback then only resets the row, after it has shown its finished state.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            currentRecordingView.showFinished();
            currentRecordingView.post(() -> stopPlayback());
        });

        mediaPlayer.prepareAsync();

        for (RecordingItemView view : recordingViews) {
            if (recording.equals(view.getRecording())) {
                currentRecordingView = view;
                currentRecordingView.showPlaying();
                return;
            }
        }
    }

    /**
     * Removes the recording from the note. Playback stops only if that recording is the one
     * loaded, and then the rows are refreshed with animation.
     */
    public void removeRecording(Recording recording) {
        note.getRecordings().remove(recording);

        if (currentRecordingView != null &&
                recording.equals(currentRecordingView.getRecording())) {
            stopPlayback();
        }

        refreshRecordings(true);
    }

    /**
     * Matches rows to the note's recordings by equality. Rows for new recordings are added in list
     * order, and rows whose recording is gone are removed. For example, rows for A and B against
     * recordings B and C add C, animated when start is true, and collapse A away.
     */
    private void refreshRecordings(boolean start) {
        List<Recording> models = note.getRecordings();
        Set<Recording> modelSet = new HashSet<>(models);
        Set<Recording> viewSet = new HashSet<>();
        for (RecordingItemView recordingView : recordingViews) {
            viewSet.add(recordingView.getRecording());
        }

        // add
        for (Recording model : models) {
            if (!viewSet.contains(model)) {
                RecordingItemView newView = new RecordingItemView(this, model);
                recordingViews.add(newView);

                // The size is checked after adding, so the first row to appear is added without
                // animation. Later rows start GONE and expand.
                if (start && recordingViews.size() > 1) {
                    newView.setVisibility(View.GONE);
                    recordingLayout.addView(newView);
                    ThemeHelper.expandView(newView, new ExpandRecordingViewListener(this, newView));
                } else {
                    recordingLayout.addView(newView);
                }
            }
        }

        // remove
        for (int i = recordingViews.size() - 1; i >= 0; --i) {
            RecordingItemView existingRecordingView = recordingViews.get(i);
            if (!modelSet.contains(existingRecordingView.getRecording())) {
                recordingViews.remove(i);
                // While other rows remain, the row is handed to CollapseRecordingViewListener. The
                // last row is removed at once, because the layout is set GONE just below.
                if (recordingViews.size() > 0) {
                    ThemeHelper.collapseView(existingRecordingView,
                            new CollapseRecordingViewListener(this, existingRecordingView));
                } else {
                    recordingLayout.removeView(existingRecordingView);
                }
            }
        }

        if (recordingViews.isEmpty()) {
            recordingLayout.setVisibility(View.GONE);
        } else {
            recordingLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passed to DoubleTapListener. A double tap in read mode asks the host to switch to editing.
     */
    private class EditListener implements EditRequestListener {
        @Override
        public void edit() {
            requestEdit();
        }
    }

    private final class LabelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            showLabelDialog();
        }
    }

    private final class StickyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            showStickyIconDialog();
        }
    }

    private final class ReminderClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            showReminderDialog();
        }
    }

    /**
     * Handed to DoubleTapListener with the edit listener.
     */
    private class CloseSheetRunnable implements Runnable {
        @Override
        public void run() {
            closeActivity();
        }
    }

    /**
     * Runs on the attachment executor. saveDrawing gets the note's current attachments, and a null
     * result means the bytes could not be saved as an image. No original path is passed, so the
     * observer appends the drawing.
     */
    private void handleNewDrawing(byte[] data) {
        AttachmentFiles.PhotoCaptureResult result = AttachmentFiles.saveDrawing(data, note.getAttachments());
        if (result == null) {
            AppUtils.showShortToastRes(R.string.invalid_image);
            return;
        }
        handleAttachmentFile(result.file, result.width, result.height,
                Attachment.Type.Drawing, null);
        WeNoteOptions.setShouldDeleteOrphanAttachments(true);
        AppUtils.logEvent("NewNoteFragment", "handleRequestDrawing", null);
    }

    /**
     * Runs on the IO executor and saves the finished mic file against the note's existing
     * recordings. A null result means the recording could not be saved.
     */
    private void handleRecording() {
        RecordingUtils.TimedFile timedFile = RecordingUtils.saveRecording(note.getRecordings());
        if (timedFile == null) {
            AppUtils.showShortToastRes(R.string.invalid_recording);
            return;
        }
        handleRecordingFile(timedFile.file, timedFile.length);
        WeNoteOptions.setShouldDeleteOrphanRecordings(true);
        AppUtils.logEvent("NewNoteFragment", "handleRecording", null);
    }

    private void handleAttachmentFile(final File file, int width, int height,
                                      Attachment.Type type, String originalFilePath) {
        // When no attachment can be built from the file, the file is deleted, so nothing is left
        // on disk without a note entry.
        Attachment attachment = AttachmentFiles.createAttachment(file, width, height, type);
        if (attachment == null) {
            file.delete();
            return;
        }

        // Deliver the result on the main thread
        MutableLiveData attachmentLiveData = attachmentViewModel.getAttachmentLiveData();
        // LiveData.setValue must be called on the main thread, so the result is posted there from
        // the worker thread.
        ThemeHelper.runOnMainThread(() -> attachmentLiveData.setValue(AttachmentResult.create(attachment, originalFilePath)));
    }

    private void handleRecordingFile(final File file, long durationMillis) {
        // Handles a failed recording the same way: the file is deleted when no Recording can be
        // created.
        Recording recording = RecordingUtils.createRecording(file, durationMillis);
        if (recording == null) {
            file.delete();
            return;
        }

        MutableLiveData recordingLiveData = recordingViewModel.getSelectedRecording();
        // Posted to the main thread for the same setValue rule, where RecordingObserver picks it
        // up.
        ThemeHelper.runOnMainThread(() -> recordingLiveData.setValue(recording));
    }

    /**
     * The finally block revokes the API 19 and below camera grants whether processing succeeds,
     * returns null or throws.
     */
    private void handleTakenPhoto() {
        try {
            AttachmentFiles.PhotoCaptureResult result = AttachmentFiles.processCameraPhoto(note.getAttachments());
            if (result == null) {
                AppUtils.showShortToastRes(R.string.invalid_image);
                return;
            }

            handleAttachmentFile(result.file, result.width, result.height,
                    Attachment.Type.Photo, null);
            WeNoteOptions.setShouldDeleteOrphanAttachments(true);
            AppUtils.logEvent("NewNoteFragment", "handleRequestTakePhoto", null);
        } finally {
            if (Build.VERSION.SDK_INT <= 19) {
                getContext().revokeUriPermission(AttachmentFiles.getCameraUri(),
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
    }

    /**
     * Copies the picked image into the note's attachment storage through the content resolver of
     * the current context.
     */
    private void handleChosenImage(Uri uri) {
        AttachmentFiles.PhotoCaptureResult result =
                AttachmentFiles.copyImage(uri, note.getAttachments(), getContext());
        if (result == null) {
            AppUtils.showShortToastRes(R.string.invalid_image);
            return;
        }
        handleAttachmentFile(result.file, result.width, result.height,
                Attachment.Type.Image, null);
        WeNoteOptions.setShouldDeleteOrphanAttachments(true);
        AppUtils.logEvent("NewNoteFragment", "handleRequestChooseImage", null);
    }

    /**
     * Differs from handleNewDrawing only in passing the original path, which lets
     * AttachmentObserver replace the edited drawing in place.
     */
    private void handleEditedDrawing(byte[] data, String originalFilePath) {
        AttachmentFiles.PhotoCaptureResult result = AttachmentFiles.saveDrawing(data, note.getAttachments());
        if (result == null) {
            AppUtils.showShortToastRes(R.string.invalid_image);
            return;
        }
        handleAttachmentFile(result.file, result.width, result.height,
                Attachment.Type.Drawing, originalFilePath);
        WeNoteOptions.setShouldDeleteOrphanAttachments(true);
        AppUtils.logEvent("NewNoteFragment", "handleRequestEditDrawing", null);
    }

    /**
     * Each chosen uri becomes its own future, recorded in the shared attachment view model. While
     * that model is not idle, takePhoto refuses to start.
     */
    private void submitChosenImage(final Uri uri) {
        Future future = AttachmentFiles.getExecutor().submit(() -> handleChosenImage(uri));
        attachmentViewModel.addTask(future);
        attachmentViewModel.removeCompletedTasks();
    }

    /**
     * Runs handleTakenPhoto on the attachment executor and records the future like the other
     * submit methods.
     */
    private void submitTakenPhoto() {
        Future future = AttachmentFiles.getExecutor().submit(() -> {
            handleTakenPhoto();
        });
        attachmentViewModel.addTask(future);
        attachmentViewModel.removeCompletedTasks();
    }

    /**
     * The drawing bytes are saved off the main thread, and the future is tracked like the other
     * attachment tasks.
     */
    private void submitDrawing(final byte[] data) {
        Future future = AttachmentFiles.getExecutor().submit(() -> handleNewDrawing(data));
        attachmentViewModel.addTask(future);
        attachmentViewModel.removeCompletedTasks();
    }

    /**
     * Carries the original path through, so the saved drawing replaces the one that was edited.
     */
    private void submitEditedDrawing(final byte[] data, final String originalFilePath) {
        Future future = AttachmentFiles.getExecutor().submit(() -> handleEditedDrawing(data, originalFilePath));
        attachmentViewModel.addTask(future);
        attachmentViewModel.removeCompletedTasks();
    }

    /**
     * A grant continues the action that asked for it. A refusal after which the system no longer
     * shows a rationale sends the user to the app settings through a snackbar, or a toast under
     * any other host. A refusal that still allows a rationale does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 7: {
                // grantResults is empty when the permission request is interrupted, so the length
                // check counts that case as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openImagePicker();
                } else if (!shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Activity activity = getActivity();
                    if (activity instanceof NewGenericFragmentActivity) {
                        ((NewGenericFragmentActivity) activity).showSnackbar(getString(
                                R.string.grant_storage_permission_to_choose_image),
                                R.string.permissions, false,
                                (view) -> AppUtils.openAppSettings(activity)
                        );
                    } else {
                        AppUtils.showShortToastRes(R.string.choose_image_failed_because_no_external_storage_permission);
                    }
                }
                break;
            }
            case 26: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRecording();
                } else if (!shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO)) {
                    Activity activity = getActivity();
                    if (activity instanceof NewGenericFragmentActivity) {
                        ((NewGenericFragmentActivity) activity).showSnackbar(getString(R.string.grant_record_audio_to_perform_recording),
                                R.string.permissions, false,
                                (view -> AppUtils.openAppSettings(activity)));
                    } else {
                        AppUtils.showShortToastRes(R.string.recording_failed_because_no_record_audio_permission);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 5: {
                if (resultCode == android.app.Activity.RESULT_OK) {
                    submitTakenPhoto();
                } else {
                    // A cancelled capture revokes the old-API grants only while no attachment task
                    // is pending. A pending handleTakenPhoto revokes them itself in its finally
                    // block.
                    if (Build.VERSION.SDK_INT <= 19 && attachmentViewModel.isIdle()) {
                        getContext().revokeUriPermission(AttachmentFiles.getCameraUri(),
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION
                        );
                    }
                }
                break;
            }
            case 6: {
                if (resultCode == android.app.Activity.RESULT_OK) {
                    // Each picked uri is submitted as a separate task, so images are copied and
                    // delivered one by one.
                    List<Uri> uris = Matisse.obtainResult(data);
                    for (Uri uri : uris) {
                        submitChosenImage(uri);
                    }
                }
                break;
            }
            case 18: {
                if (resultCode == android.app.Activity.RESULT_OK) {
                    submitDrawing(data.getByteArrayExtra("INTENT_EXTRA_BITMAP"));
                }
                break;
            }
            case 19: {
                // Edit mode of drawing
                if (resultCode == android.app.Activity.RESULT_OK) {
                    // The edited bitmap comes back with the path it was opened from, so the
                    // observer can replace that attachment.
                    submitEditedDrawing(data.getByteArrayExtra("INTENT_EXTRA_BITMAP"),
                            data.getStringExtra("INTENT_EXTRA_ORIGINAL_FILEPATH"));
                } else if (resultCode == 2) {
                    removeAttachmentByPath(data.getStringExtra("INTENT_EXTRA_ORIGINAL_FILEPATH"));
                }
                break;
            }
            case 8: {
                if (resultCode == android.app.Activity.RESULT_OK) {
                    // The pager returns the whole list, which replaces the note's attachments and
                    // the collage and marks orphans for cleanup.
                    List<Attachment> updatedAttachments =
                            data.getParcelableArrayListExtra("INTENT_EXTRA_ATTACHMENTS");

                    note.setAttachments(updatedAttachments);
                    collageView.setAttachments(updatedAttachments);
                    if (updatedAttachments.isEmpty()) {
                        collageView.setVisibility(View.GONE);
                    } else {
                        collageView.setVisibility(View.VISIBLE);
                    }

                    WeNoteOptions.setShouldDeleteOrphanAttachments(true);
                }
                break;
            }
            case 12: {
                // Request code 12 only revokes, on API 19 and below, the read grants on every
                // attachment uri.
                if (Build.VERSION.SDK_INT <= 19) {
                    Context context = getContext();
                    for (Uri uri : ShareHelper.getAttachmentUris(getContext(), note.getAttachments())) {
                        context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    /**
     * Linear search of the palette, filling it first if needed. It returns the first matching
     * position, or -1 when the color is not in the palette.
     */
    private int indexOfColor(int color) {
        if (colors == null) {
            colors = PlainNote.getColors();
        }
        int length = colors.length;
        for (int i = 0; i < length; ++i) {
            if (colors[i] == color) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A single TypedValue is reused for both lookups, with references resolved. The lock icon
     * keeps the resolved resource id and the accent keeps the color value.
     */
    private void resolveThemeAttributes() {
        Context context = getContext();
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();

        theme.resolveAttribute(R.attr.smallLockedIcon, typedValue, true);
        lockedIconResId = typedValue.resourceId;
        theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
        accentColor = typedValue.data;
    }

    /**
     * The arguments must carry "INTENT_EXTRA_NOTE" and "INTENT_EXTRA_FRAGMENT_TYPE", which
     * onCreate reads on first creation.
     */
    public static NoteEditFragment newInstance(Bundle args) {
        NoteEditFragment fragment = new NoteEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Links made clickable in the body: web urls and phone numbers, each as its option says.
     */
    private static int linkifyMask() {
        // With both options on, the mask is WEB_URLS | PHONE_NUMBERS. With only the phone option
        // on, it is PHONE_NUMBERS. With neither, it is 0.
        return (WeNoteOptions.isAutoUrlLink() ? Linkify.WEB_URLS : 0)
                | (WeNoteOptions.isAutoPhoneLink() ? Linkify.PHONE_NUMBERS : 0);
    }
}
