/*
 * Edits one checklist note inside a NewGenericFragmentActivity host, showing its unchecked items,
 * checked items and recordings as three sections of one SectionedRecyclerViewAdapter. Item edits
 * go through addChecklist, removeChecklist and toggleAllChecked, which change the note's own
 * checklist list, re-split it with splitChecklists and rely on refreshChecklists. That refresh
 * diffs the live lists against the snapshots taken after the previous refresh and then stores new
 * snapshots. Photos, chosen images, drawings and recordings are processed on background executors,
 * and their results return to the main thread through view model LiveData watched by
 * AttachmentObserver and RecordingObserver. Color, label, reminder, sticky icon and password
 * dialogs report back through the listener interfaces this class implements, each updating the
 * note or the lock state and then the views that show it.
 */
package com.meltevia.wenote.checklist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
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
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.divyanshu.draw.activity.DrawingActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.NoteFragment;
import com.meltevia.wenote.FragmentType;
import com.meltevia.wenote.NewGenericFragmentActivity;
import com.meltevia.wenote.R;
import com.meltevia.wenote.ThemeType;
import com.meltevia.wenote.UserDataDirectory;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.attachment.AttachmentFiles;
import com.meltevia.wenote.attachment.AttachmentResult;
import com.meltevia.wenote.attachment.AttachmentViewModel;
import com.meltevia.wenote.attachment.AttachmentImageEngine;
import com.meltevia.wenote.attachment.ScreenSlidePagerActivity;
import com.meltevia.wenote.billing.Feature;
import com.meltevia.wenote.billing.Shop;
import com.meltevia.wenote.billing.ShopUtils;
import com.meltevia.wenote.color.ColorPickerDialogFragment;
import com.meltevia.wenote.color.ColorPickerListener;
import com.meltevia.wenote.recyclerview.StartDragListener;
import com.meltevia.wenote.recyclerview.TabTouchCallback;
import com.meltevia.wenote.font.FontCatalog;
import com.meltevia.wenote.share.ShareHelper;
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
import com.meltevia.wenote.recording.RecordingAdapter;
import com.meltevia.wenote.recording.RecordingAdapterCallbacks;
import com.meltevia.wenote.recording.RecordingCallback;
import com.meltevia.wenote.recording.RecordingDialogFragment;
import com.meltevia.wenote.recording.RecordingInfo;
import com.meltevia.wenote.recording.RecordingUtils;
import com.meltevia.wenote.recording.RecordingViewModel;
import com.meltevia.wenote.reminder.Reminder;
import com.meltevia.wenote.reminder.ReminderDialogFragment;
import com.meltevia.wenote.reminder.ReminderListener;
import com.meltevia.wenote.reminder.ReminderUtils;
import com.meltevia.wenote.reminder.Repeat;
import com.meltevia.wenote.repository.PasswordRepository;
import com.meltevia.wenote.sticky.StickyIcon;
import com.meltevia.wenote.sticky.StickyIconDialogFragment;
import com.meltevia.wenote.sticky.StickyIconListener;
import com.meltevia.wenote.sticky.StickyNotifications;
import com.meltevia.wenote.ui.Focused;
import com.meltevia.wenote.ui.FocusedInfo;
import com.meltevia.wenote.ui.ThemeHelper;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class NewChecklistFragment
        extends Fragment
        implements NoteFragment,
        ColorPickerListener,
        LabelDialogListener,
        ReminderListener,
        InputPasswordListener,
        RecordingAdapterCallbacks,
        RecordingCallback,
        StickyIconListener {

    /**
     * Bundle keys under which onSaveInstanceState stores the focused field, the lock flag and the
     * fragment type; onCreate and restoreFocus read them back after recreation.
     */
    private static final String LOCKED_KEY = "LOCKED_KEY";

    private static final String FOCUSED_INFO_KEY = "FOCUSED_INFO_KEY";

    private static final String FRAGMENT_TYPE_KEY = "FRAGMENT_TYPE_KEY";

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so each value
     * must stay distinct from the others and from the permission request codes below.
     */
    private static final int REQUEST_TAKE_PHOTO = 5;

    private static final int REQUEST_CHOOSE_IMAGE = 6;

    private static final int REQUEST_EDIT_ATTACHMENTS = 8;

    /**
     * Passed as the target request code of both password dialogs; onPasswordResult flips the lock
     * only when this value comes back.
     */
    private static final int REQUEST_PASSWORD = 9;

    /**
     * Handled in onActivityResult only to revoke read grants on attachment URIs on API 19 and
     * lower.
     */
    private static final int REQUEST_SHARE = 12;

    private static final int REQUEST_DRAWING = 18;

    private static final int REQUEST_EDIT_DRAWING = 19;

    /**
     * Permission request codes, matched in onRequestPermissionsResult rather than in
     * onActivityResult.
     */
    private static final int REQUEST_STORAGE_FOR_CHOOSE_IMAGE = 7;

    private static final int REQUEST_RECORD_AUDIO = 26;

    /**
     * Focus sink: requesting focus on it takes focus away from every editable field, which
     * focusTopBar and restoreFocus use to park focus with the keyboard hidden.
     */
    @SuppressWarnings("FieldCanBeLocal")
    @Nullable
    private FrameLayout dummyFrameLayout;

    @SuppressWarnings("FieldCanBeLocal")
    @Nullable
    private LinearLayout topLinearLayout;

    /**
     * Bottom sheet with the choose image, take photo, drawing and recording rows; its behavior
     * starts hidden and is expanded or collapsed by the attachment button, back press and outside
     * touches.
     */
    @SuppressWarnings("FieldCanBeLocal")
    @NonNull
    private LinearLayout attachmentBottomSheetLayout;

    @NonNull
    private LinearLayout linearLayout;

    @NonNull
    private RecyclerView recyclerView;

    @NonNull
    private TextView labelTextView;

    @NonNull
    private ImageView stickyImageView;

    @NonNull
    private ImageView pinImageView;

    @NonNull
    private ImageView lockedImageView;

    @NonNull
    private ImageView reminderImageView;

    @NonNull
    private ImageView reminderRepeatImageView;

    @NonNull
    private TextView dateTimeTextView;

    @NonNull
    private ImageButton colorButton;

    @NonNull
    private ImageButton labelButton;

    @NonNull
    private ImageButton reminderButton;

    @NonNull
    private ImageButton attachmentButton;

    @NonNull
    private ImageButton confirmButton;

    /**
     * Merged adapter holding the unchecked, checked and recording sections in that order; its
     * positions run across all three sections.
     */
    private SectionedRecyclerViewAdapter adapter;

    /**
     * Both section adapters are ChecklistAdapter instances, told apart by the boolean passed to
     * their constructor in onCreateView.
     */
    private ChecklistAdapter uncheckedAdapter;

    private ChecklistAdapter checkedAdapter;

    /**
     * Section that shows the note's recordings; its header and footer are on only while recordings
     * exist, as set in refreshListState.
     */
    private RecordingAdapter attachmentAdapter;

    /**
     * Non-null only while the recording feature is locked and its row shows the lock icon;
     * toggleAttachmentSheet clears the icon and nulls this once the feature is unlocked, so that
     * happens once.
     */
    @Nullable
    private TextView recordingTextView;

    /**
     * Performs drag reordering on the recycler view; DragStarter forwards drag starts to it.
     */
    private ItemTouchHelper itemTouchHelper;

    private TabTouchCallback tabTouchCallback;

    private BottomSheetBehavior bottomSheetBehavior;

    private AttachmentViewModel attachmentViewModel;

    private RecordingViewModel recordingViewModel;

    /**
     * Player for the recording held in recordingInfo; null when no playback is set up, and
     * released and nulled on stop, on completion or when setting the data source fails.
     */
    @Nullable
    private MediaPlayer mediaPlayer;

    /**
     * Read from the fragment arguments in every onCreate, including after recreation; all edits on
     * this screen change this object in place.
     */
    @NonNull
    private Note note;

    @NonNull
    private FragmentType fragmentType;

    /**
     * The note's own checklist list, not a copy: onCreate and onResume assert that getChecklists
     * returns this same object, so adding or removing here changes the note.
     */
    private List<Checklist> checklists;

    private final AttachmentObserver attachmentObserver = new AttachmentObserver();

    private final RecordingObserver recordingObserver = new RecordingObserver();

    /**
     * Lock state as edited on this screen; taken from the note's flag on first creation and from
     * LOCKED_KEY after recreation.
     */
    private boolean locked;

    /**
     * Platform short animation time, used for the add, change, move and remove durations of the
     * item animator.
     */
    private int animationDuration;

    /**
     * Drawable resource id and color resolved from the theme in readThemeAttributes, used to mark
     * the recording row while the feature is locked.
     */
    private int smallLockedIconRes;

    private int accentColor;

    /**
     * Header state after the last rebuildLists, compared against headerInfo on the next rebuild;
     * null only until the first saveSnapshot.
     */
    @Nullable
    private HeaderInfo headerSnapshot;

    /**
     * Header state of the checked section: refreshListState sets its text, and its item visibility
     * decides in splitChecklists whether checked items are shown.
     */
    @NonNull
    private final HeaderInfo headerInfo = HeaderInfo.newInstance(null, WeNoteOptions.isChecklistItemVisible());

    @Nullable
    private RecordingInfo recordingSnapshot;

    /**
     * Playback state shared with RecordingAdapter through getRecordingInfo; max and progress of -1
     * mean nothing is prepared yet or playback was reset.
     */
    @NonNull
    private final RecordingInfo recordingInfo = RecordingInfo.newInstance(null, -1, -1, false);

    /**
     * Section contents and flags as they were after the last rebuildLists; ListState diffs the
     * live state against them, so they must be refreshed after each dispatch.
     */
    @NonNull
    private final List<Checklist> uncheckedSnapshot = new ArrayList<>();

    @NonNull
    private final List<Checklist> checkedSnapshot = new ArrayList<>();

    @NonNull
    private final List<Attachment> attachmentsSnapshot = new ArrayList<>();

    @NonNull
    private final List<Recording> recordingsSnapshot = new ArrayList<>();

    private boolean uncheckedExpandedSnapshot;

    private boolean uncheckedVisibleSnapshot;

    private boolean checkedExpandedSnapshot;

    private boolean attachmentExpandedSnapshot;

    private boolean attachmentVisibleSnapshot;

    /**
     * Last issued checklist id; addChecklist increments it before use, so new ids stay above the
     * largest id found in onCreate.
     */
    private long checklistIdCounter;

    /**
     * Last issued recording stable id, incremented in handleRecordingFile before it is assigned.
     */
    private long recordingIdCounter;

    /**
     * Split views of checklists filled by splitChecklists; they are cleared and refilled on every
     * split, while checklists stays the source.
     */
    @NonNull
    private final List<Checklist> uncheckedItems = new ArrayList<>();

    @NonNull
    private final List<Checklist> checkedItems = new ArrayList<>();

    /**
     * Note palette, loaded on first use by indexOfColor or showColorPicker.
     */
    @Nullable
    private int[] colors;

    @NonNull
    private final DragStarter dragStarter = new DragStarter();

    /* widget event handlers */

    @NonNull
    private final LabelClickListener labelClickListener = new LabelClickListener();

    @NonNull
    private final StickyClickListener stickyClickListener = new StickyClickListener();

    @NonNull
    private final ReminderClickListener reminderClickListener = new ReminderClickListener();

    /**
     * The cast throws ClassCastException if the host from getActivity() is not a NewGenericFragmentActivity.
     */
    private NewGenericFragmentActivity getActivityHost() {
        // A null activity, as when the fragment is detached, casts to null without error;
        // notifyActivityRefresh relies on that to return early.
        return (NewGenericFragmentActivity) getActivity();
    }


    /**
     * Maps the note's background color through ThemeHelper to the color used for the label, the
     * sticky icon tint and the date text.
     */
    private int getNoteColor() {
        return ThemeHelper.getPrimaryTextColor(note.getPlainNote().getColor());
    }


    /**
     * Runs on the IO executor after the mic file is closed. saveRecording works against the
     * current recordings; a null result shows a toast, otherwise the file goes to
     * handleRecordingFile, which hands the new recording to the main thread.
     */
    private void handleRecordingResult() {
        RecordingUtils.TimedFile timedFile = RecordingUtils.saveRecording(getRecordings());
        if (timedFile == null) {
            AppUtils.showShortToastRes(R.string.invalid_recording);
            AppUtils.logEvent("NewChecklistFragment", "handleRecording", "failed");

        } else {
            handleRecordingFile(timedFile.file, timedFile.length);
            WeNoteOptions.setShouldDeleteOrphanRecordings(true);
            AppUtils.logEvent("NewChecklistFragment", "handleRecording", "success");
        }
    }


    /**
     * The future is kept in the view model so startRecording refuses a new recording with a busy
     * toast until allTasksDone reports this one finished; removeCompletedTasks prunes futures that
     * have already ended.
     */
    private void scheduleRecordingHandling() {
        final Future<?> future = AppUtils.getIoExecutor().submit(this::handleRecordingResult);
        recordingViewModel.addTask(future);
        recordingViewModel.removeCompletedTasks();
    }


    /**
     * Runs on the attachment executor. createPhotoResult builds a result from the captured file
     * against the existing attachments, and null means the capture is unusable. The finally block
     * revokes the URI grants that takePhoto gave out on API 19 and lower, on success and failure
     * alike.
     */
    private void handleTakePhotoResult() {
        try {
            final AttachmentFiles.PhotoCaptureResult result = AttachmentFiles.createPhotoResult(note.getAttachments());
            if (result == null) {
                AppUtils.showShortToastRes(R.string.invalid_image);
                return;
            }

            handleAttachmentFile(result.file, result.width, result.height, Attachment.Type.Photo, null);
            WeNoteOptions.setShouldDeleteOrphanAttachments(true);
            AppUtils.logEvent("NewChecklistFragment", "handleRequestTakePhoto", null);

        } finally {
            if (Build.VERSION.SDK_INT <= 19) {
                @SuppressWarnings("ConstantConditions")
                final Context context = getContext();
                context.revokeUriPermission(AttachmentFiles.getCaptureUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
    }


    /**
     * The task is handed to the attachment view model as soon as it is submitted; takePhoto and
     * onActivityResult check attachmentViewModel.isIdle before starting or revoking.
     */
    private void scheduleTakePhotoHandling() {
        final Future<?> future = AttachmentFiles.getExecutor().submit(this::handleTakePhotoResult);
        attachmentViewModel.trackFuture(future);
        attachmentViewModel.notifyStarted();
    }


    /**
     * Wires the attachment button to toggle the sheet and each sheet row to its action: image
     * picker, camera, drawing editor and recording.
     */
    private void setupAttachmentButtons() {
        attachmentButton.setOnClickListener(v -> toggleAttachmentSheet());
        TooltipCompat.setTooltipText(attachmentButton, getString(R.string.action_add_attachment));

        attachmentBottomSheetLayout.findViewById(R.id.choose_image_linear_layout).setOnClickListener(v -> chooseImage());
        attachmentBottomSheetLayout.findViewById(R.id.take_photo_linear_layout).setOnClickListener(v -> takePhoto());
        attachmentBottomSheetLayout.findViewById(R.id.drawing_linear_layout).setOnClickListener(v -> openDrawing());
        attachmentBottomSheetLayout.findViewById(R.id.recording_linear_layout).setOnClickListener(v -> chooseRecording());
    }


    private void setupColorButton() {
        colorButton.setOnClickListener(v -> showColorPicker());
        TooltipCompat.setTooltipText(colorButton, getString(R.string.action_color));
    }


    /**
     * The confirm button only finishes the host activity; no note data is written from this
     * fragment at that point.
     */
    private void setupConfirmButton() {
        confirmButton.setOnClickListener(v -> getActivity().finish());
        TooltipCompat.setTooltipText(confirmButton, getString(R.string.save_checklist));
    }


    /**
     * Sets the click action and the tooltip that matches whether a label is set.
     */
    private void setupLabelButton() {
        labelButton.setOnClickListener(v -> showLabelDialog());
        updateLabelButtonIcon();
    }


    /**
     * Sets the click action and the tooltip that matches whether a reminder is pending.
     */
    private void setupReminderButton() {
        reminderButton.setOnClickListener(v -> showReminderDialog());
        updateReminderButtonIcon();
    }


    /**
     * Resolves theme attributes once in onCreate, before any view exists. The same TypedValue is
     * reused, so each result is read before the next resolveAttribute overwrites it: resourceId
     * for the icon attribute, data for the color attribute.
     */
    private void readThemeAttributes() {
        @SuppressWarnings("ConstantConditions")
        final Context context = getContext();
        final Resources.Theme theme = context.getTheme();
        final TypedValue typedValue = new TypedValue();

        animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        theme.resolveAttribute(R.attr.smallLockedIcon, typedValue, true);
        smallLockedIconRes = typedValue.resourceId;

        theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
        accentColor = typedValue.data;
    }


    /**
     * Tapping the top bar hides the keyboard, drops focus from the title and both sections, then
     * refreshes so the rows rebind without a focused item.
     */
    private void setupTopBar() {
        topLinearLayout.setOnClickListener(view -> {
            focusTopBar();
            getActivityHost().clearTitleFocus();
            checkedAdapter.clearFocus();
            uncheckedAdapter.clearFocus();
            refreshChecklists();
        });
    }


    /**
     * Returns what AppUtils.isNotePersisted reports for the note; onCreate and restoreFocus
     * combine it with hasBodyText to decide whether to add a blank item and where to put focus.
     */
    private boolean hasNoContent() {
        return AppUtils.isNotePersisted(note);
    }


    /**
     * True only when isNotePersisted is false and the plain body is not blank.
     */
    private boolean hasBodyText() {
        return !AppUtils.isNotePersisted(note) && !AppUtils.isBlank(note.getPlainNote().getPlainBody());
    }


    /**
     * Waits for one emission of the host's tab info, then opens the label dialog with the note's
     * current label and those labels; the choice comes back through onLabelSelected via the target
     * fragment.
     */
    private void showLabelDialog() {
        AppUtils.observeOnce(ViewModelProviders.of(getActivity()).get(TabInfoViewModel.class).getLiveData(), this, labels -> {
            final LabelDialogFragment dialogFragment = LabelDialogFragment.newInstance(note.getPlainNote().getLabel(), (ArrayList) labels);
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), "LABEL_DIALOG_FRAGMENT");
            AppUtils.logActivityEvent(getActivity(), "LabelDialogFragment");
        });
    }


    /**
     * Needs every earlier recording task finished, else shows a busy toast; without external
     * storage it shows a failure toast. Watching of the mic file stops before its directory is
     * cleared and recreated, and onRecordingStopped restarts it once the dialog reports the end,
     * so only the new recording's close triggers handling.
     */
    private void startRecording() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        if (recordingViewModel.allTasksDone()) {
            if (!AppUtils.hasExternalStorage()) {
                AppUtils.showShortToastRes(R.string.recording_failed);
            } else {
                recordingFileObserver.stopWatching();
                final String micPath = UserDataDirectory.Mic.get();
                AppUtils.deleteRecursively(micPath, false);
                AppUtils.createParentDirs(micPath);

                final FragmentManager fragmentManager = getParentFragmentManager();
                final RecordingDialogFragment dialogFragment = RecordingDialogFragment.newInstance();
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(fragmentManager, "RECORDING_DIALOG_FRAGMENT");
            }
        } else {
            AppUtils.showShortToastRes(R.string.system_busy);
        }
    }


    /**
     * Builds a Reminder from the note's six reminder fields so the dialog opens on the current
     * setting; the result arrives in onReminderSet or onReminderRemoved.
     */
    private void showReminderDialog() {
        final PlainNote plainNote = note.getPlainNote();
        final Reminder reminder = Reminder.newInstance(
                plainNote.getReminderType(),
                plainNote.getReminderRepeat(),
                plainNote.getReminderTimestamp(),
                plainNote.getReminderEndTimestamp(),
                plainNote.getReminderRepeatFrequency(),
                plainNote.getReminderDayOfWeekBitwise());

        final ReminderDialogFragment reminderDialogFragment = ReminderDialogFragment.newInstance(reminder);
        reminderDialogFragment.setTargetFragment(this, 0);
        reminderDialogFragment.show(getParentFragmentManager(), "REMINDER_DIALOG_FRAGMENT");
        AppUtils.logActivityEvent(getActivity(), "ReminderDialogFragment");
    }


    /**
     * Releases the player and resets recordingInfo to its idle values: no recording, -1 max and
     * progress, not paused. The recording is read before the reset so its row can be notified
     * afterwards.
     */
    private void stopRecordingPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        final Recording recording = this.recordingInfo.getRecording();
        this.recordingInfo.setRecording(null);
        this.recordingInfo.setMax(-1);
        this.recordingInfo.setProgress(-1);
        this.recordingInfo.setPause(false);

        // If the recording was already removed from the list, indexOf gives -1 and no row change
        // is sent.
        removeRecordingIfCurrent(recording);
    }


    /**
     * Checks in order that no attachment task runs, that external storage exists and that a
     * capture URI can be made, with a toast on any failure. The camera folder is cleared and its
     * parent directories recreated before the camera writes there; handleTakePhotoResult later
     * reads the file back from the capture URI.
     */
    private void takePhoto() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        if (attachmentViewModel.isIdle()) {
            if (!AppUtils.hasExternalStorage()) {
                AppUtils.showShortToastRes(R.string.take_photo_failed);

            } else {
                final String cameraPath = UserDataDirectory.Camera.get();
                AppUtils.deleteRecursively(cameraPath, false);
                AppUtils.createParentDirs(cameraPath);
                final Uri uri = AttachmentFiles.getCaptureUri();

                if (uri == null) {
                    AppUtils.showShortToastRes(R.string.take_photo_failed);
                    return;
                }

                final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // On API 19 and lower the grant flag on the intent does not reach the camera app
                // for EXTRA_OUTPUT. Read and write access is therefore granted to every app that
                // can handle the intent, and revoked again later.
                if (Build.VERSION.SDK_INT <= 19) {
                    @SuppressWarnings("ConstantConditions") final Context context = getContext();
                    @SuppressLint("QueryPermissionsNeeded")
                    final List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        context.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
                startActivityForResult(intent, REQUEST_TAKE_PHOTO);
            }

        } else {
            AppUtils.showShortToastRes(R.string.system_busy);
        }
    }


    /**
     * Attachment changes go through the same diff as checklist changes, since the lists and
     * snapshots cover every section.
     */
    private void refreshAttachments() {
        refreshChecklists();
    }


    /**
     * A positive next reminder time shows the alarm icon, the repeat icon unless the reminder does
     * not repeat, and the reminder time, and makes the date clickable to edit it.
     */
    private void updateDateTimeText() {
        final long nextReminder = ReminderUtils.computeNextReminderNow(note);
        final Repeat repeat = note.getPlainNote().getReminderRepeat();
        if (nextReminder > 0) {
            reminderImageView.setVisibility(View.VISIBLE);
            reminderRepeatImageView.setVisibility(ReminderUtils.isNoRepeat(repeat) ? View.GONE : View.VISIBLE);
        } else {
            reminderImageView.setVisibility(View.GONE);
            reminderRepeatImageView.setVisibility(View.GONE);
        }

        if (nextReminder > 0) {
            final String truncated = AppUtils.formatRelativeDate(nextReminder, true, true, false);
            dateTimeTextView.setText(truncated);
            dateTimeTextView.setOnClickListener(reminderClickListener);
        } else {
            // Without a pending reminder the date shows the edit time, or the creation time when
            // the modified timestamp is zero or below, and clicking it does nothing.
            final PlainNote plainNote = note.getPlainNote();
            final long modified = plainNote.getModifiedTimestamp();
            if (modified > 0) {
                final String relativeDate = AppUtils.formatRelativeDate(modified, false, false, false);
                dateTimeTextView.setText(getString(R.string.edited_template, relativeDate));
            } else {
                final String relativeDate = AppUtils.formatRelativeDate(plainNote.getCreatedTimestamp(), false, true, false);
                dateTimeTextView.setText(relativeDate);
            }
            dateTimeTextView.setOnClickListener(null);
        }
    }


    /**
     * Only the tooltip changes with the label: a blank label offers to add one, any other offers
     * to change it.
     */
    private void updateLabelButtonIcon() {
        if (AppUtils.isBlank(note.getPlainNote().getLabel())) {
            TooltipCompat.setTooltipText(labelButton, getString(R.string.action_add_label));
        } else {
            TooltipCompat.setTooltipText(labelButton, getString(R.string.action_change_label));
        }
    }


    /**
     * Hides the label view only for a null label; an empty label still leaves the view visible
     * with empty text.
     */
    private void updateLabelText() {
        final String label = note.getPlainNote().getLabel();
        if (label == null) {
            labelTextView.setVisibility(View.GONE);
        } else {
            labelTextView.setText(label);
            labelTextView.setVisibility(View.VISIBLE);
        }
    }


    private void updateBackgroundColor() {
        linearLayout.setBackgroundColor(note.getPlainNote().getColor());
    }


    /**
     * Records the current lists, infos and section flags as the base for the next diff in
     * rebuildLists. It must run after each dispatch, otherwise the next diff would send changes
     * the adapter has already received.
     */
    private void saveSnapshot() {
        snapshotChecklists();

        attachmentsSnapshot.clear();
        recordingsSnapshot.clear();
        attachmentsSnapshot.addAll(Attachment.copy(getAttachments()));
        recordingsSnapshot.addAll(Recording.copy(getRecordings()));

        headerSnapshot = headerInfo.copy();
        recordingSnapshot = recordingInfo.copy();

        uncheckedExpandedSnapshot = uncheckedAdapter.hasHeader();
        uncheckedVisibleSnapshot = uncheckedAdapter.hasFooter();
        checkedExpandedSnapshot = checkedAdapter.hasHeader();
        attachmentExpandedSnapshot = attachmentAdapter.hasHeader();
        attachmentVisibleSnapshot = attachmentAdapter.hasFooter();
    }


    /**
     * The lock, alarm and repeat icons are picked by the raw background color, while the label,
     * sticky tint and date use the derived text color from getNoteColor.
     */
    private void updateTextColors() {
        final int color = note.getPlainNote().getColor();
        final int noteColor = getNoteColor();

        labelTextView.setTextColor(noteColor);

        stickyImageView.setColorFilter(noteColor, PorterDuff.Mode.SRC_IN);
        lockedImageView.setImageResource(ThemeHelper.getLockIcon(color));
        reminderImageView.setImageResource(ThemeHelper.getAlarmIcon(color));
        reminderRepeatImageView.setImageResource(ThemeHelper.getRepeatAlphaIcon(color));

        dateTimeTextView.setTextColor(noteColor);
    }


    /**
     * Recording list changes use the same diff path as checklist changes.
     */
    private void refreshRecordings() {
        refreshChecklists();
    }


    /**
     * The tooltip follows ReminderUtils.isReminderPending, which may differ from the next-reminder
     * time that updateDateTimeText uses.
     */
    private void updateReminderButtonIcon() {
        if (ReminderUtils.isReminderPending(note)) {
            TooltipCompat.setTooltipText(reminderButton, getString(R.string.edit_reminder));
        } else {
            TooltipCompat.setTooltipText(reminderButton, getString(R.string.action_add_reminder));
        }
    }


    /**
     * The sticky view shows the note's chosen icon only while the note is sticky, and is hidden
     * otherwise.
     */
    private void updateStickyIcon() {
        final PlainNote plainNote = note.getPlainNote();
        if (plainNote.isSticky()) {
            final StickyIcon stickyIcon = plainNote.getStickyIcon();
            stickyImageView.setImageResource(stickyIcon.iconResourceId);
            stickyImageView.setVisibility(View.VISIBLE);
        } else {
            stickyImageView.setVisibility(View.GONE);
        }
    }


    private void updateLockedIcon() {
        if (isLocked()) {
            lockedImageView.setVisibility(View.VISIBLE);
        } else {
            lockedImageView.setVisibility(View.GONE);
        }
    }


    private void updatePinnedIcon() {
        if (note.getPlainNote().isPinned()) {
            pinImageView.setVisibility(View.VISIBLE);
        } else {
            pinImageView.setVisibility(View.GONE);
        }
    }


    /**
     * Notifies only the recording row at this merged-section position and re-snapshots
     * recordingInfo, so the next rebuildLists does not report the same playback change again. A
     * negative position, as from indexOf on a missing recording, does nothing.
     */
    private void seekRecording(int position) {
        if (position < 0) {
            return;
        }

        adapter.notifyItemChangedInSection(attachmentAdapter, position);
        recordingSnapshot = recordingInfo.copy();
    }


    /**
     * Linear search over the palette: with a palette of three colors, a color equal to the second
     * gives 1, and a custom color not in the palette gives -1.
     */
    private int indexOfColor(int color) {
        if (colors == null) {
            colors = PlainNote.getColors();
        }

        for (int i = 0, length = colors.length; i < length; ++i) {
            if (colors[i] == color) {
                return i;
            }
        }
        return -1;
    }


    /**
     * The arguments must hold INTENT_EXTRA_NOTE, and INTENT_EXTRA_FRAGMENT_TYPE for a first
     * creation; onCreate reads both.
     */
    public static NewChecklistFragment newInstance(@Nullable Bundle args) {
        final NewChecklistFragment fragment = new NewChecklistFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Below API 16 the storage read permission does not exist, so the picker opens directly.
     * Otherwise a missing grant leads to a permission request, after a rationale dialog when the
     * platform asks for one; both Yes and cancelling that dialog send the request.
     * onRequestPermissionsResult opens the picker once granted.
     */
    private void chooseImage() {
        if (Build.VERSION.SDK_INT < 16) {
            openImagePicker();
        } else if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.get_read_external_storage_permission_rationale_choose_image);
                builder.setCancelable(true);
                builder.setPositiveButton(android.R.string.yes, (dialog, which) -> requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_FOR_CHOOSE_IMAGE));
                builder.setOnCancelListener(dialog -> requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_FOR_CHOOSE_IMAGE));
                builder.create().show();

            } else {
                requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE_FOR_CHOOSE_IMAGE);
            }
        } else {
            openImagePicker();
        }
    }


    /**
     * While the feature is locked the sheet collapses and the shop dialog opens. Once unlocked,
     * any playback stops first, then the audio permission flow mirrors chooseImage and ends in
     * startRecording, here or in onRequestPermissionsResult.
     */
    private void chooseRecording() {
        if (ShopUtils.isUnlocked(Feature.Recording)) {
            stopRecordingPlayback();
            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                startRecording();

            } else {
                if (shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.get_record_audio_permission_rationale_recording);
                    builder.setCancelable(true);
                    builder.setPositiveButton(android.R.string.yes, (dialog, which) -> requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO));
                    builder.setOnCancelListener(dialog -> requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO));
                    builder.create().show();

                } else {
                    requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO);
                }
            }
        } else {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            ShopUtils.showShopDialog(getParentFragmentManager(), Shop.Recording);
            AppUtils.logActivityEvent(getActivity(), "ShopDialogFragment");
        }
    }


    /**
     * Expanding is also where a lock icon left on the recording row is removed after the feature
     * has been unlocked. The keyboard is hidden whether the sheet opens or closes.
     */
    private void toggleAttachmentSheet() {
        if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            if (recordingTextView != null && ShopUtils.isUnlocked(Feature.Recording)) {
                recordingTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                recordingTextView = null;
            }
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        AppUtils.hideKeyboardFor(this);
    }


    /**
     * Allows any number of images; onActivityResult handles each returned URI as its own
     * background task.
     */
    private void openImagePicker() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        final SelectionCreator imageSelector = Matisse.from(this).choose(MimeType.ofImage());
        imageSelector.countable(true);
        imageSelector.theme(ThemeHelper.getCurrentThemeStyle(ThemeType.Matisse));
        imageSelector.showSingleMediaType(true);
        imageSelector.maxSelectable(Integer.MAX_VALUE);
        imageSelector.imageEngine(new AttachmentImageEngine());
        imageSelector.thumbnailScale(1.0f);
        imageSelector.forResult(REQUEST_CHOOSE_IMAGE);
    }


    /**
     * Opens the note palette with the current color selected; onColorSelected receives the pick.
     */
    private void showColorPicker() {
        if (colors == null) {
            colors = PlainNote.getColors();
        }

        final int color = note.getPlainNote().getColor();

        final ColorPickerDialogFragment fragment =
                ColorPickerDialogFragment.newInstance(ColorPickerDialogFragment.Type.Note, 0, colors,
                        PlainNote.getColorStringResourceIds(), color, true);

        fragment.setTargetFragment(this, 0);
        fragment.show(getParentFragmentManager(), "COLOR_PICKER_DIALOG_FRAGMENT");
    }


    /**
     * The drawing comes back as bitmap bytes in onActivityResult under REQUEST_DRAWING.
     */
    private void openDrawing() {
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        @SuppressWarnings("ConstantConditions") final Intent intent = new Intent(getContext(), DrawingActivity.class);
        startActivityForResult(intent, REQUEST_DRAWING);
    }


    /**
     * Section flags derive from the data: the unchecked header is on only while attachments exist,
     * the checked header only with checked items, and the recording header and footer only with
     * recordings. With 3 checked items the header text is the plural template filled with 3; with
     * none it is null.
     */
    private void refreshListState() {
        if (getAttachments().isEmpty()) {
            uncheckedAdapter.setHasHeader(false);
        } else {
            uncheckedAdapter.setHasHeader(true);
        }

        if (checkedItems.isEmpty()) {
            checkedAdapter.setHasHeader(false);
            headerInfo.setText(null);
        } else {
            checkedAdapter.setHasHeader(true);
            final int size = checkedItems.size();
            final String text = getResources().getQuantityString(R.plurals.checked_item_template, size, size);
            headerInfo.setText(text);
        }

        if (getRecordings().isEmpty()) {
            attachmentAdapter.setHasHeader(false);
            attachmentAdapter.setHasFooter(false);
        } else {
            attachmentAdapter.setHasHeader(true);
            attachmentAdapter.setHasFooter(true);
        }
    }


    /**
     * Checklist notes offer no body text here; any caller gets UnsupportedOperationException.
     */
    @Override
    public String getBodyText() {
        throw new UnsupportedOperationException();
    }


    /**
     * Focuses the first unchecked item with the cursor at the end of its text, and does nothing
     * when there is none. The version is raised before refreshChecklists, which diffs against the
     * snapshot. The list scrolls only when the item's merged position lies outside the visible
     * range.
     */
    @Override
    public void focusBody() {
        final List<Checklist> checklists = getUncheckedItems();
        if (checklists.isEmpty()) {
            return;
        }

        final Checklist checklist = checklists.get(0);
        uncheckedAdapter.focusChecklist(checklist, ThemeHelper.createFocusAtEnd(checklist.getText()));
        checklist.increaseVersion();
        refreshChecklists();

        final int position = adapter.getPositionInAdapter(uncheckedAdapter, 0);
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        final int first = layoutManager.findFirstVisibleItemPosition();
        final int last = layoutManager.findLastVisibleItemPosition();
        if (position < first || position > last) {
            recyclerView.scrollToPosition(position);
        }
    }


    @Override
    public boolean isLocked() {
        return locked;
    }


    @NonNull
    @Override
    public List<Recording> getRecordings() {
        return note.getRecordings();
    }


    @NonNull
    @Override
    public RecordingInfo getRecordingInfo() {
        return recordingInfo;
    }


    /**
     * Restarting the watch after the dialog stops recording arms it for the mic file's close;
     * RecordingFileObserver then schedules handling once.
     */
    @Override
    public void onRecordingStopped() {
        recordingFileObserver.stopWatching();
        recordingFileObserver.startWatching();
    }


    /**
     * Clears the note's reminder fields, then refreshes the date line and the reminder tooltip.
     */
    @Override
    public void onReminderRemoved() {
        ReminderUtils.clearReminder(note);
        updateDateTimeText();
        updateReminderButtonIcon();
    }


    /**
     * Playback stops whenever the fragment pauses, so no player keeps running behind another
     * screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopRecordingPlayback();
    }


    /**
     * Flips the pinned flag and its icon; for an archived note the host then finishes with its
     * archive result.
     */
    @Override
    public void togglePinned() {
        final PlainNote plainNote = note.getPlainNote();
        final boolean pinned = !note.getPlainNote().isPinned();
        plainNote.setPinned(pinned);
        updatePinnedIcon();

        if (plainNote.isArchived()) {
            getActivityHost().finishWithArchiveResult();
        }

        AppUtils.logEvent("NewChecklistFragment", "pin", Boolean.toString(pinned));
    }


    /**
     * Re-reads the note's checklist list and asserts getChecklists still returns that same object.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppUtils.logActivityEvent(getActivity(), "NewChecklistFragment");

        checklists = note.getPlainNote().getChecklists();
        AppUtils.requireTrue(checklists == note.getPlainNote().getChecklists());
    }


    /**
     * Opens the sticky icon picker with the current icon, the scheme-adjusted color and the sticky
     * flag; selectIcon receives the pick.
     */
    @Override
    public void showStickyIconDialog() {
        final PlainNote plainNote = note.getPlainNote();
        final StickyIconDialogFragment dialogFragment = StickyIconDialogFragment.newInstance(plainNote.getStickyIcon(), ThemeHelper.getSchemeAdjustedColor(plainNote.getSchemeColor()), plainNote.isSticky());
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(getParentFragmentManager(), "STICKY_ICON_DIALOG_FRAGMENT");
    }


    /**
     * Consumes back only to collapse an expanded attachment sheet; false lets the host handle the
     * press.
     */
    @Override
    public boolean handleBackPressed() {
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        }

        return false;
    }


    /**
     * Clears the note's sticky state and hides the sticky icon.
     */
    @Override
    public void unstick() {
        StickyNotifications.clearStickyState(note);
        updateStickyIcon();
    }


    /**
     * Focuses on the top bar, allowing editing title/label/reminder.
     */
    public void focusTopBar() {
        AppUtils.hideKeyboardFor(this);
        //noinspection ConstantConditions
        dummyFrameLayout.requestFocus();
    }


    /**
     * Only asks the host to show its double-tap hint.
     */
    public void closeActivity() {
        getActivityHost().showDoubleTapHint();
    }


    /**
     * Gets a list of attachments associated with the note, shortcut for
     * note.getAttachments().
     */
    @NonNull
    public List<Attachment> getAttachments() {
        return note.getAttachments();
    }


    /**
     * Gets a list of checked checklists.
     */
    @NonNull
    public List<Checklist> getCheckedItems() {
        return checkedItems;
    }


    /**
     * Gets a list of all checklists (both checked and unchecked).
     */
    @NonNull
    public List<Checklist> getChecklists() {
        return checklists;
    }


    /**
     * Shared with the checked section's header; refreshListState keeps its text in step with the
     * checked count.
     */
    @NonNull
    public HeaderInfo getHeaderInfo() {
        return headerInfo;
    }


    /**
     * Collapses the attachment bottom sheet when a touch starts outside of it and its button.
     */
    @Override
    public void dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is checked, and nothing happens unless the sheet is expanded; the null
        // check covers calls before onCreateView. The rects are in screen coordinates from
        // getGlobalVisibleRect and are matched against raw event coordinates.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            BottomSheetBehavior behavior = bottomSheetBehavior;
            if (behavior != null && behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                Rect sheetAreaRect = new Rect();
                Rect attachmentAreaRect = new Rect();

                @SuppressWarnings("ConstantConditions")
                View sheetAreaView = attachmentBottomSheetLayout;
                sheetAreaView.getGlobalVisibleRect(sheetAreaRect);

                @SuppressWarnings("ConstantConditions")
                View attachmentAreaView = attachmentButton;
                attachmentAreaView.getGlobalVisibleRect(attachmentAreaRect);

                int x = (int) ev.getRawX();
                int y = (int) ev.getRawY();

                // Touches on the attachment button are left alone so toggleAttachmentSheet alone
                // decides the sheet's state for them.
                if (!sheetAreaRect.contains(x, y)) {
                    if (!attachmentAreaRect.contains(x, y)) {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            }
        }
    }


    /**
     * Rows use this to start drags through itemTouchHelper.
     */
    public DragStarter getDragStarter() {
        return dragStarter;
    }


    /**
     * Gets a list of unchecked checklists.
     */
    @NonNull
    public List<Checklist> getUncheckedItems() {
        return uncheckedItems;
    }


    /**
     * False while the host is in double-tap-to-edit mode.
     */
    public boolean isActivityReady() {
        return !getActivityHost().isDoubleTapToEdit();
    }


    /**
     * Positions outside the attachment list are logged and ignored.
     */
    public void onImageClicked(final int position) {
        final List<Attachment> attachments = note.getAttachments();
        if (position < 0 || position >= attachments.size()) {
            AppUtils.logEvent("onImageViewClicked", "fatal", Integer.toString(position));
            return;
        }

        // Ignores clicks that follow too quickly after the previous one.
        if (SystemClock.elapsedRealtime() - lastImageClickTime < 2048L) {
            return;
        } else {
            lastImageClickTime = SystemClock.elapsedRealtime();
        }

        @SuppressWarnings("ConstantConditions")
        final Attachment attachment = attachments.get(position);
        // Trash and Backup count as read-only: drawings then open in the viewer rather than the
        // editor, and the viewer is told not to allow edits.
        final boolean readonly = isLightTheme();

        // Only drawings whose size DrawingActivity.canEdit accepts go to the editor; its result
        // returns under REQUEST_EDIT_DRAWING with the original path.
        if (attachment.getType() == Attachment.Type.Drawing
                && !readonly
                && DrawingActivity.canEdit(getContext(), attachment.getWidth(), attachment.getHeight())) {

            final Intent intent = new Intent(getContext(), DrawingActivity.class);
            intent.putExtra("INTENT_EXTRA_ORIGINAL_FILEPATH", attachment.getPath());
            startActivityForResult(intent, REQUEST_EDIT_DRAWING);

        } else {
            // The viewer gets the whole attachment list and the start index and may return an
            // edited list under REQUEST_EDIT_ATTACHMENTS; the cast requires the note's list to be
            // an ArrayList.
            final Intent intent = new Intent(getContext(), ScreenSlidePagerActivity.class);
            intent.putParcelableArrayListExtra("INTENT_EXTRA_ATTACHMENTS",
                    (ArrayList<? extends Parcelable>) attachments);
            intent.putExtra("INTENT_EXTRA_INDEX", position);
            intent.putExtra("INTENT_EXTRA_READONLY", readonly);
            startActivityForResult(intent, REQUEST_EDIT_ATTACHMENTS);
        }
    }


    /**
     * Diffs the live lists against the snapshots without keeping the scroll position.
     */
    public void refreshChecklists() {
        rebuildLists(false);
    }


    /**
     * Locking needs a password: the stored password is observed once and passed to
     * showPasswordDialog, and the flag flips only later in onPasswordResult. Unlocking clears the
     * flag at once.
     */
    @Override
    public void lock() {
        final boolean locked = !isLocked();
        if (locked) {
            AppUtils.observeOnce(PasswordRepository.INSTANCE.getPassword(), this, p -> showPasswordDialog(p));
        } else {
            setLocked(locked);
            updateLockedIcon();
        }
        AppUtils.logEvent("NewChecklistFragment", "lock", Boolean.toString(locked));
    }


    /**
     * Refreshes the section states and dispatches the difference from the last snapshot to the adapter.
     *
     * @param retainScrollPosition Whether the layout manager's state is saved before and restored after the update.
     */
    public void rebuildLists(final boolean retainScrollPosition) {
        // refreshListState runs first so the flags read below and the header text match the
        // current data.
        refreshListState();

        final boolean uncheckedExpanded = uncheckedAdapter.hasHeader();
        final boolean uncheckedVisible = uncheckedAdapter.hasFooter();
        final boolean checkedExpanded = checkedAdapter.hasHeader();
        final boolean attachmentExpanded = attachmentAdapter.hasHeader();
        final boolean attachmentVisible = attachmentAdapter.hasFooter();

        final ListState state = new ListState(
                uncheckedItems,
                uncheckedSnapshot,
                checkedItems,
                checkedSnapshot,
                getAttachments(),
                attachmentsSnapshot,
                getRecordings(),
                recordingsSnapshot,
                headerInfo,
                headerSnapshot,
                recordingInfo,
                recordingSnapshot,
                uncheckedExpanded,
                uncheckedExpandedSnapshot,
                uncheckedVisible,
                uncheckedVisibleSnapshot,
                checkedExpanded,
                checkedExpandedSnapshot,
                attachmentExpanded,
                attachmentExpandedSnapshot,
                attachmentVisible,
                attachmentVisibleSnapshot);

        // When asked, the layout manager's state is saved before and restored after the dispatch,
        // keeping the scroll offset across the update.
        @Nullable final Parcelable recyclerViewState = retainScrollPosition ? recyclerView.getLayoutManager().onSaveInstanceState() : null;

        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(state);
        diffResult.dispatchUpdatesTo(adapter);

        if (retainScrollPosition) {
            recyclerView.getLayoutManager().onRestoreInstanceState(recyclerViewState);
        }

        // The new snapshot becomes the base for the next rebuild.
        saveSnapshot();
    }


    /**
     * Returns quietly when the fragment has no host activity.
     */
    public void notifyActivityRefresh() {
        final NewGenericFragmentActivity activity = getActivityHost();
        if (activity == null) {
            return;
        }

        activity.refreshUi();
    }


    public void onActivityEdit() {
        getActivityHost().editNote();
    }


    /**
     * Updates note's overall check state: it is checked only when all of its items are checked.
     */
    public void updateCheckedState() {
        // Without moving checked items the loop stops at the first unchecked item: checked,
        // unchecked, checked stops at the second with false, and an empty list also gives false.
        if (!WeNoteOptions.isMoveCheckedItemToBottom()) {
            boolean checked = false;
            for (Checklist checklist : checklists) {
                if (checklist.isChecked()) {
                    checked = true;
                } else {
                    checked = false;
                    break;
                }
            }

            if (checked) {
                note.getPlainNote().setChecked(true);
            } else {
                note.getPlainNote().setChecked(false);
            }

        } else {
            // With checked items moved to the bottom the split lists give the answer: true only
            // when some item is checked and none is unchecked.
            if (checkedItems.isEmpty() || !uncheckedItems.isEmpty()) {
                note.getPlainNote().setChecked(false);
            } else {
                note.getPlainNote().setChecked(true);
            }
        }
    }


    /**
     * Stores Checklist.copy of both split lists; saveSnapshot also runs this.
     */
    public void snapshotChecklists() {
        uncheckedSnapshot.clear();
        checkedSnapshot.clear();

        uncheckedSnapshot.addAll(Checklist.copy(uncheckedItems));
        checkedSnapshot.addAll(Checklist.copy(checkedItems));
    }


    public void refreshActivityMenu() {
        getActivityHost().invalidateOptionsMenu();
    }


    /**
     * Splits the checklists into unchecked and checked items.
     */
    public void splitChecklists() {
        // Rebuilt from checklists in stored order. When checked items move to the bottom, checked
        // ones follow headerInfo's item visibility and unchecked ones are always visible;
        // otherwise every item stays unchecked-section and checkedItems ends empty.
        uncheckedItems.clear();
        checkedItems.clear();

        if (WeNoteOptions.isMoveCheckedItemToBottom()) {
            for (Checklist checklist : checklists) {
                if (checklist.isChecked()) {
                    checklist.setVisible(headerInfo.isItemVisible());
                    checkedItems.add(checklist);
                } else {
                    checklist.setVisible(true);
                    uncheckedItems.add(checklist);
                }
            }
        } else {
            for (Checklist checklist : checklists) {
                checklist.setVisible(true);
                uncheckedItems.add(checklist);
            }
        }
    }


    /**
     * True for Trash and Backup, which onImageClicked also treats as read-only.
     */
    @Override
    public boolean isLightTheme() {
        return fragmentType == FragmentType.Trash || fragmentType == FragmentType.Backup;
    }


    /**
     * Flips the note's flag and sets every item to match, then re-splits and recomputes.
     * updateCheckedState can reset the flag: toggling to checked with no items leaves it false.
     */
    @Override
    public void toggleAllChecked() {
        final PlainNote plainNote = note.getPlainNote();
        final boolean checked = !plainNote.isChecked();

        plainNote.setChecked(checked);

        for (Checklist checklist : checklists) {
            checklist.setChecked(checked);
        }

        splitChecklists();
        updateCheckedState();
        refreshChecklists();
        refreshActivityMenu();
        AppUtils.logEvent("NewChecklistFragment", "check", Boolean.toString(checked));
    }


    /**
     * Shares the host's title and the items as ordered text together with the attachments.
     */
    @Override
    public void shareNote() {
        final String title = getActivityHost().getTitleText();
        final String content = AppUtils.checklistsToTextOrdered(checklists);

        @SuppressWarnings("ConstantConditions")
        final Context context = getContext();

        ShareHelper.share(this, context, title, content, note.getAttachments());
        AppUtils.logEvent("NewChecklistFragment", "share", null);
    }


    /**
     * Notifies the row of the given recording through seekRecording; a null recording or one no
     * longer in the list does nothing.
     */
    private void removeRecordingIfCurrent(@Nullable Recording expected) {
        if (expected == null) {
            return;
        }

        final int position = getRecordings().indexOf(expected);
        seekRecording(position);
    }


    /**
     * Stores the chosen label, then refreshes the label view and tooltip.
     */
    @Override
    public void onLabelSelected(String label) {
        note.getPlainNote().setLabel(label);
        updateLabelText();
        updateLabelButtonIcon();
    }


    /**
     * Removes from the note's list and re-splits; the adapter changes only on a later
     * refreshChecklists or rebuildLists.
     */
    public void removeChecklist(Checklist checklist) {
        checklists.remove(checklist);
        splitChecklists();
        updateCheckedState();
        refreshActivityMenu();
    }


    /**
     * Ids come from the pre-incremented counter: with ids 2 and 7 present at onCreate the next
     * item gets 8, and with no items the counter starts at -1 so the first id is 0. Like
     * removeChecklist, it leaves the adapter update to a later refresh.
     */
    public Checklist addChecklist(int position, @Nullable String text, boolean checked, boolean visible) {
        checklistIdCounter++;
        final Checklist checklist = new Checklist(checklistIdCounter, text, checked);
        checklist.setVisible(visible);
        checklists.add(position, checklist);
        splitChecklists();
        updateCheckedState();
        refreshActivityMenu();
        return checklist;
    }


    /**
     * Adds at the end of the list.
     */
    private void appendChecklist(@Nullable String text, boolean checked, boolean visible) {
        addChecklist(checklists.size(), text, checked, visible);
    }


    @NonNull
    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }


    /**
     * A premium icon while that feature is locked opens the shop dialog and changes nothing; any
     * other icon is stored and makes the note sticky.
     */
    @Override
    public void selectIcon(@NonNull StickyIcon stickyIcon) {
        if (stickyIcon.stickyIconCategory.premium && !ShopUtils.isUnlocked(Feature.StickIcon)) {
            ShopUtils.showShopDialog(getParentFragmentManager(), Shop.StickIcon);
            AppUtils.logActivityEvent(getActivity(), "ShopDialogFragment");
            return;
        }

        final PlainNote plainNote = note.getPlainNote();

        plainNote.setStickyIcon(stickyIcon);
        plainNote.setSticky(true);
        updateStickyIcon();
    }


    /**
     * The chosen color's palette index is looked up, and themeColor is replaced by 0 when
     * ThemeHelper.isNoneSet returns false for that index. Index and color go to both the options
     * and the note, and notifyDataSetChanged rebinds every row for the new colors.
     */
    @Override
    public void onColorSelected(int colorRowIndex, int themeColor) {
        final int colorColumnIndex = indexOfColor(themeColor);

        if (!ThemeHelper.isNoneSet(colorColumnIndex)) {
            themeColor = 0;
        }

        final PlainNote plainNote = note.getPlainNote();

        WeNoteOptions.setSelectedColorIndex(colorColumnIndex);
        WeNoteOptions.setSelectedCustomColor(themeColor);
        plainNote.setColorIndex(colorColumnIndex);
        plainNote.setCustomColor(themeColor);
        updateBackgroundColor();
        updateTextColors();

        adapter.notifyDataSetChanged();
    }


    @Override
    public SectionedRecyclerViewAdapter getSectionIndexer() {
        return adapter;
    }


    /**
     * Removes the first attachment whose path equals the given one; a path not found leaves the
     * list and the orphan flag untouched.
     */
    private void removeAttachment(String path) {
        AppUtils.requireTrue(path != null);
        List<Attachment> attachments = note.getAttachments();
        int index = -1;
        for (int i = 0, size = attachments.size(); i < size; ++i) {
            Attachment attachment = attachments.get(i);
            if (attachment.getPath().equals(path)) {
                index = i;
                break;
            }
        }

        if (index >= 0) {
            attachments.remove(index);
            refreshAttachments();
            WeNoteOptions.setShouldDeleteOrphanAttachments(true);
        }
    }


    private void setLocked(boolean locked) {
        this.locked = locked;
    }


    /**
     * Three cases: without a player one is created; the same recording toggles pause and returns
     * without preparing; a different one stops the old playback first. The data source is then set
     * and prepared asynchronously, and failing to set it releases the player and shows a toast.
     */
    @Override
    public void playRecording(int position) {
        AppUtils.logEvent("NewChecklistFragment", "playOrPauseRecording", null);
        final List<Recording> recordings = getRecordings();
        final Recording recording = recordings.get(position);
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            if (recording.equals(recordingInfo.getRecording())) {
                final MediaPlayer player = mediaPlayer;
                if (recordingInfo.isPause()) {
                    player.start();
                    recordingInfo.setPause(false);
                } else {
                    player.pause();
                    recordingInfo.setPause(true);
                }
                seekRecording(position);
                return;

            } else {
                stopRecordingPlayback();
                mediaPlayer = new MediaPlayer();
            }
        }

        try {
            mediaPlayer.setDataSource(recording.getPath());
        } catch (IOException e) {
            mediaPlayer.release();
            mediaPlayer = null;
            AppUtils.showShortToastRes(R.string.play_recording_failed);
            AppUtils.logEvent("playOrPauseRecording", "fatal", e.getMessage());
            Log.e("NewChecklistFragment", "", e);
            return;
        }
        // Once prepared, playback starts and recordingInfo gets the real duration and position.
        mediaPlayer.setOnPreparedListener(player -> {
            player.start();
            recordingInfo.setRecording(recording);
            recordingInfo.setMax(player.getDuration());
            recordingInfo.setProgress(player.getCurrentPosition());
            recordingInfo.setPause(false);
            removeRecordingIfCurrent(recording);
        });
        // On completion the player is released and the row shows progress equal to duration; a
        // posted stopRecordingPlayback then resets it to idle on a later main-thread turn.
        mediaPlayer.setOnCompletionListener(player -> {
            final int duration = player.getDuration();
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            recordingInfo.setRecording(recording);
            recordingInfo.setMax(duration);
            recordingInfo.setProgress(duration);
            recordingInfo.setPause(false);

            removeRecordingIfCurrent(recording);

            recyclerView.post(NewChecklistFragment.this::stopRecordingPlayback);
        });
        mediaPlayer.prepareAsync();

        // Until the prepared callback fires, the row shows this recording with -1 max and
        // progress.
        recordingInfo.setRecording(recording);
        recordingInfo.setMax(-1);
        recordingInfo.setProgress(-1);
        recordingInfo.setPause(false);

        removeRecordingIfCurrent(recording);
    }


    /**
     * The note is not stored here; onCreate reads it again from the arguments.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(FOCUSED_INFO_KEY, currentFocusInfo());
        outState.putBoolean(LOCKED_KEY, locked);
        outState.putParcelable(FRAGMENT_TYPE_KEY, fragmentType);
    }


    @Override
    public Note getNote() {
        return note;
    }


    /**
     * Runs on the attachment executor; a null result means the bytes gave no usable image.
     */
    private void handleDrawingResult(byte[] bitmapData) {
        final AttachmentFiles.PhotoCaptureResult result = AttachmentFiles.createDrawingResult(bitmapData, note.getAttachments());
        if (result == null) {
            AppUtils.showShortToastRes(R.string.invalid_image);
            return;
        }

        handleAttachmentFile(result.file, result.width, result.height, Attachment.Type.Drawing, null);
        WeNoteOptions.setShouldDeleteOrphanAttachments(true);
        AppUtils.logEvent("NewChecklistFragment", "handleRequestDrawing", null);
    }


    /**
     * Numbers recordings 1 to n in list order, so three recordings get 1, 2 and 3 and
     * maxRecordingStableId then returns 3.
     */
    private static void assignRecordingStableIds(@NonNull List<Recording> recordings) {
        long stableId = 0L;
        for (Recording recording : recordings) {
            stableId++;
            recording.setStableId(stableId);
        }
    }


    /**
     * Writes the reminder into the note, then refreshes the date line and the reminder tooltip.
     */
    @Override
    public void onReminderSet(@NonNull Reminder reminder) {
        ReminderUtils.applyReminder(note, reminder);
        updateDateTimeText();
        updateReminderButtonIcon();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readThemeAttributes();

        final Bundle args = getArguments();

        note = args.getParcelable("INTENT_EXTRA_NOTE");
        // First creation takes the lock flag from the note and the type from the arguments, and
        // numbers the recordings; after recreation both come from the saved bundle and recordings
        // are not renumbered.
        if (savedInstanceState == null) {
            locked = note.getPlainNote().isLocked();
            fragmentType = args.getParcelable("INTENT_EXTRA_FRAGMENT_TYPE");
            assignRecordingStableIds(getRecordings());
        } else {
            locked = savedInstanceState.getBoolean(LOCKED_KEY);
            fragmentType = savedInstanceState.getParcelable(FRAGMENT_TYPE_KEY);
        }

        final FragmentActivity host = getActivity();
        // View models are scoped to the host activity, so pending tasks and their results outlive
        // this fragment's recreation.
        attachmentViewModel = ViewModelProviders.of(host).get(AttachmentViewModel.class);
        recordingViewModel = ViewModelProviders.of(host).get(RecordingViewModel.class);

        checklists = note.getPlainNote().getChecklists();
        AppUtils.requireTrue(checklists == note.getPlainNote().getChecklists());

        checklistIdCounter = maxChecklistId(checklists);
        recordingIdCounter = maxRecordingStableId(getRecordings());

        // An empty note gets one blank, unchecked, visible item unless hasNoContent or hasBodyText
        // holds, in which case the lists stay empty.
        if (checklists.isEmpty()) {
            if (hasNoContent() || hasBodyText()) {
                splitChecklists();
            } else {
                appendChecklist(null, false, true);
            }
        } else {
            splitChecklists();
        }
    }


    /**
     * Like handleDrawingResult, but passes the original path so AttachmentObserver replaces the
     * edited drawing in place.
     */
    private void handleEditDrawingResult(byte[] bitmapData, String originalPath) {
        final AttachmentFiles.PhotoCaptureResult result = AttachmentFiles.createDrawingResult(bitmapData, note.getAttachments());
        if (result == null) {
            AppUtils.showShortToastRes(R.string.invalid_image);
            return;
        }

        handleAttachmentFile(result.file, result.width, result.height, Attachment.Type.Drawing, originalPath);
        WeNoteOptions.setShouldDeleteOrphanAttachments(true);
        AppUtils.logEvent("NewChecklistFragment", "handleRequestEditDrawing", null);
    }


    /**
     * Runs on the attachment executor; createImageResult reads the picked URI through the context,
     * and null means it gave no usable image.
     */
    private void handleChooseImageResult(Uri fileUri) {
        @SuppressWarnings("ConstantConditions") final AttachmentFiles.PhotoCaptureResult result = AttachmentFiles.createImageResult(fileUri, note.getAttachments(), getContext());
        if (result == null) {
            AppUtils.showShortToastRes(R.string.invalid_image);
            return;
        }

        handleAttachmentFile(result.file, result.width, result.height, Attachment.Type.Image, null);
        WeNoteOptions.setShouldDeleteOrphanAttachments(true);
        AppUtils.logEvent("NewChecklistFragment", "handleRequestChooseImage", null);
    }


    /**
     * Trash and Backup take focus away, disable the header views and hide the four edit buttons,
     * with Close as the confirm tooltip; Notes and Archive enable and show them. Any other type
     * trips requireTrue. Every row is rebound afterwards.
     */
    private void updateForFragmentType(FragmentType fragmentType) {
        if (fragmentType == FragmentType.Trash) {
            focusTopBar();
            linearLayout.setEnabled(false);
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
            TooltipCompat.setTooltipText(confirmButton, getString(R.string.close));

        } else if (fragmentType == FragmentType.Notes) {
            linearLayout.setEnabled(true);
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
            TooltipCompat.setTooltipText(confirmButton, getString(R.string.save_checklist));

        } else if (fragmentType == FragmentType.Archive) {
            linearLayout.setEnabled(true);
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
            TooltipCompat.setTooltipText(confirmButton, getString(R.string.save_checklist));

        } else if (fragmentType == FragmentType.Backup) {
            focusTopBar();
            linearLayout.setEnabled(false);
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
            TooltipCompat.setTooltipText(confirmButton, getString(R.string.close));

        } else {
            AppUtils.requireTrue(false);
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * On first creation with hasNoContent or hasBodyText, the keyboard is hidden and focus parked
     * on dummyFrameLayout; otherwise the title or the first unchecked item at offset 0 gets focus,
     * per WeNoteOptions.
     */
    private void restoreFocus(View fragmentView, Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            if (hasNoContent() || hasBodyText()) {
                // The focus request is posted so it runs after the first layout. getActivity() is checked
                // for null because the fragment may have left its host by then.
                dummyFrameLayout.post(() -> {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    }
                    dummyFrameLayout.requestFocus();
                });

            } else {
                if (WeNoteOptions.isCursorStartsAtTitle()) {
                    getActivityHost().focusTitle();
                } else {
                    uncheckedAdapter.focusPosition(0, Focused.newInstance(0, 0));
                }
            }
        } else {
            // After recreation focus returns where currentFocusInfo saved it, or to
            // dummyFrameLayout with the keyboard hidden when nothing was focused.
            final FocusedInfo focusedInfo = savedInstanceState.getParcelable(FOCUSED_INFO_KEY);
            if (focusedInfo == null) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                dummyFrameLayout.requestFocus();
            } else {
                if (focusedInfo.type == FocusedInfo.Type.Title) {
                    getActivityHost().focusTitle();
                } else if (focusedInfo.type == FocusedInfo.Type.UncheckedSection) {
                    uncheckedAdapter.focusPosition(focusedInfo.position, focusedInfo.focused);
                } else if (focusedInfo.type == FocusedInfo.Type.CheckedSection) {
                    checkedAdapter.focusPosition(focusedInfo.position, focusedInfo.focused);
                } else {
                    AppUtils.requireTrue(false);
                }
            }
        }
    }


    /**
     * Ignores manual and rebinds every row.
     */
    @Override
    public void setReadMode(boolean manual) {
        adapter.notifyDataSetChanged();
    }


    /**
     * Decodes and stores the drawing off the main thread; the task is handed to the attachment
     * view model.
     */
    private void scheduleDrawingHandling(byte[] bitmapData) {
        final Future<?> future = AttachmentFiles.getExecutor().submit(() -> handleDrawingResult(bitmapData));
        attachmentViewModel.trackFuture(future);
        attachmentViewModel.notifyStarted();
    }


    /**
     * Checks the host's title first, then the unchecked and checked sections; null means nothing
     * was focused.
     */
    private FocusedInfo currentFocusInfo() {
        FocusedInfo focusedInfo = getActivityHost().getFocusedInfo();
        if (focusedInfo != null) {
            return focusedInfo;
        } else {
            focusedInfo = uncheckedAdapter.getFocusedInfo();
            if (focusedInfo != null) {
                return focusedInfo;
            } else {
                focusedInfo = checkedAdapter.getFocusedInfo();
                if (focusedInfo != null) {
                    return focusedInfo;
                }
            }
        }
        return null;
    }


    /**
     * Returns the maximum checklist ID in the collection, or -1 if the collection is empty.
     */
    private static long maxChecklistId(@NonNull List<Checklist> checklists) {
        // Starting from Long.MIN_VALUE lets any id win, even a negative one; the clamp then lifts
        // results below -1, so a single id of -5 also gives -1.
        long maxId = Long.MIN_VALUE;
        for (Checklist checklist : checklists) {
            maxId = Math.max(checklist.getId(), maxId);
        }

        return Math.max(-1, maxId);
    }


    private void scheduleEditDrawingHandling(byte[] bitmapData, String originalPath) {
        final Future<?> future = AttachmentFiles.getExecutor().submit(() -> handleEditDrawingResult(bitmapData, originalPath));
        attachmentViewModel.trackFuture(future);
        attachmentViewModel.notifyStarted();
    }


    /**
     * With no stored password a setup dialog opens; otherwise the input dialog opens in Lock mode
     * while unlocked and Unlock mode while locked. Both report to onPasswordResult with
     * REQUEST_PASSWORD.
     */
    private void showPasswordDialog(Password password) {
        if (password == null) {
            final SetupPasswordDialogFragment dialogFragment = SetupPasswordDialogFragment.newInstance((Note) null);
            dialogFragment.setTargetFragment(this, REQUEST_PASSWORD);
            dialogFragment.show(getParentFragmentManager(), "SETUP_PASSWORD_DIALOG_FRAGMENT");
            AppUtils.logActivityEvent(getActivity(), "SetupPasswordDialogFragment");

        } else {
            final InputPasswordDialogType type = !isLocked() ? InputPasswordDialogType.Lock : InputPasswordDialogType.Unlock;
            PasswordHelper.showPasswordDialog(password, type, null, this, REQUEST_PASSWORD, getActivity());
        }
    }


    /**
     * One task per picked URI, each handed to the attachment view model.
     */
    private void scheduleChooseImageHandling(Uri fileUri) {
        final Future<?> future = AttachmentFiles.getExecutor().submit(() -> handleChooseImageResult(fileUri));
        attachmentViewModel.trackFuture(future);
        attachmentViewModel.notifyStarted();
    }


    /**
     * Returns the maximum recording stable ID in the collection, or 0 if the collection is empty.
     */
    private static long maxRecordingStableId(@NonNull List<Recording> recordings) {
        // Stable ids 1, 2 and 3 give 3, so the next recording gets 4; an empty list gives 0 and
        // the first gets 1.
        long maxId = Long.MIN_VALUE;
        for (Recording recording : recordings) {
            maxId = Math.max(recording.getStableId(), maxId);
        }

        return Math.max(0, maxId);
    }


    /**
     * Switches to the Notes layout and clears the trashed flag and timestamp, keeping the old
     * timestamp for undo.
     */
    @Override
    public void restoreFromTrash(boolean undoable) {
        fragmentType = FragmentType.Notes;
        updateForFragmentType(fragmentType);

        final PlainNote plainNote = note.getPlainNote();

        final long originalTrashedTimestamp = plainNote.getTrashedTimestamp();

        plainNote.setTrashed(false);
        plainNote.setTrashedTimestamp(0L);

        final String text = getResources().getQuantityString(R.plurals.restore_template, 1, 1);

        // Undo puts the note back in trash with its original timestamp, clears its reminder,
        // unsticks it and switches the host to trash.
        if (undoable) {
            final NewGenericFragmentActivity activity = getActivityHost();
            activity.showSnackbar(text, R.string.undo, true, v -> {
                plainNote.setTrashed(true);
                ReminderUtils.clearReminder(note);
                StickyNotifications.unstickNote(note);
                plainNote.setTrashedTimestamp(originalTrashedTimestamp);

                fragmentType = FragmentType.Trash;
                updateForFragmentType(fragmentType);
                activity.switchToTrash();
            });
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.new_checklist_fragment, container, false);

        dummyFrameLayout = fragmentView.findViewById(R.id.dummy_frame_layout);
        topLinearLayout = fragmentView.findViewById(R.id.top_linear_layout);
        attachmentBottomSheetLayout = fragmentView.findViewById(R.id.add_attachment_bottom_sheet_linear_layout);

        linearLayout = fragmentView.findViewById(R.id.linear_layout);
        recyclerView = fragmentView.findViewById(R.id.recycler_view);

        labelTextView = fragmentView.findViewById(R.id.label_text_view);
        stickyImageView = fragmentView.findViewById(R.id.sticky_image_view);
        pinImageView = fragmentView.findViewById(R.id.pin_image_view);
        lockedImageView = fragmentView.findViewById(R.id.locked_image_view);
        reminderImageView = fragmentView.findViewById(R.id.reminder_image_view);
        reminderRepeatImageView = fragmentView.findViewById(R.id.reminder_repeat_image_view);
        dateTimeTextView = fragmentView.findViewById(R.id.date_time_text_view);

        colorButton = fragmentView.findViewById(R.id.color_image_button);
        labelButton = fragmentView.findViewById(R.id.label_image_button);
        confirmButton = fragmentView.findViewById(R.id.confirm_image_button);
        reminderButton = fragmentView.findViewById(R.id.reminder_image_button);
        attachmentButton = fragmentView.findViewById(R.id.attachment_image_button);

        labelTextView.setOnClickListener(labelClickListener);
        stickyImageView.setOnClickListener(stickyClickListener);
        reminderImageView.setOnClickListener(reminderClickListener);
        reminderRepeatImageView.setOnClickListener(reminderClickListener);
        // The sheet starts hidden until the attachment button expands it.
        bottomSheetBehavior = BottomSheetBehavior.from(attachmentBottomSheetLayout);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        // Section order fixes merged positions: unchecked first, then checked, then recordings.
        adapter = new MergedAdapter();
        uncheckedAdapter = new ChecklistAdapter(this, false);
        checkedAdapter = new ChecklistAdapter(this, true);
        attachmentAdapter = new RecordingAdapter(this);

        uncheckedAdapter.setHasFooter(true);
        uncheckedAdapter.setHasHeader(false);
        checkedAdapter.setHasFooter(false);

        adapter.addSection(uncheckedAdapter);
        adapter.addSection(checkedAdapter);
        adapter.addSection(attachmentAdapter);
        recyclerView.setAdapter(adapter);
        // refreshListState runs before the first saveSnapshot so the baseline holds the real
        // flags.
        refreshListState();

        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        final SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        // Change animations are off so a rebound row is not cross-faded.
        itemAnimator.setSupportsChangeAnimations(false);
        itemAnimator.setAddDuration(animationDuration);
        itemAnimator.setChangeDuration(animationDuration);
        itemAnimator.setMoveDuration(animationDuration);
        itemAnimator.setRemoveDuration(animationDuration);

        // Drag starts disabled; DragStarter starts drags explicitly through itemTouchHelper.
        tabTouchCallback = new TabTouchCallback(true, uncheckedAdapter, checkedAdapter);
        tabTouchCallback.setDragEnabled(false);
        itemTouchHelper = new ItemTouchHelper(tabTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        AppUtils.setTypeface(labelTextView, FontCatalog.getDefaultFont());
        AppUtils.setTypeface(dateTimeTextView, FontCatalog.getDefaultFont());
        AppUtils.setTypeface((View) attachmentBottomSheetLayout.findViewById(R.id.choose_image_text_view), AppUtils.robotoMedium);
        AppUtils.setTypeface((View) attachmentBottomSheetLayout.findViewById(R.id.take_photo_text_view), AppUtils.robotoMedium);
        AppUtils.setTypeface((View) attachmentBottomSheetLayout.findViewById(R.id.drawing_text_view), AppUtils.robotoMedium);
        final TextView rt = attachmentBottomSheetLayout.findViewById(R.id.recording_text_view);
        AppUtils.setTypeface(rt, AppUtils.robotoMedium);

        // While recording is locked its row carries the lock icon tinted with the accent color;
        // mutate keeps the tint off other users of that drawable.
        if (!ShopUtils.isUnlocked(Feature.Recording)) {
            recordingTextView = rt;
            recordingTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, smallLockedIconRes, 0);
            DrawableCompat.setTint(recordingTextView.getCompoundDrawables()[2].mutate(), accentColor);
        } else {
            recordingTextView = null;
        }

        updateBackgroundColor();
        updateTextColors();
        updateLabelText();
        updateStickyIcon();
        updateDateTimeText();
        setupTopBar();
        setupColorButton();
        setupLabelButton();
        setupReminderButton();
        setupAttachmentButtons();
        setupConfirmButton();
        refreshActivityMenu();
        updatePinnedIcon();
        updateLockedIcon();
        restoreFocus(fragmentView, savedInstanceState);
        updateForFragmentType(fragmentType);
        // Baseline for the first rebuildLists.
        saveSnapshot();

        // Observers are removed before being added so a recreated view does not register a second
        // copy. LiveData delivers its latest value to a new observer, which is why both observers
        // skip items already in the note.
        attachmentViewModel.getLiveData().removeObservers(this);
        attachmentViewModel.getLiveData().observe(this, attachmentObserver);
        recordingViewModel.getSelectedRecording().removeObservers(this);
        recordingViewModel.getSelectedRecording().observe(this, recordingObserver);
        return fragmentView;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, int[] grantResults) {
        // A denial with no rationale to show points to the user having refused for good, so a
        // snackbar links to the app settings; outside the expected host a toast is shown instead.
        if (requestCode == REQUEST_STORAGE_FOR_CHOOSE_IMAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openImagePicker();

            } else {
                if (!shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    final Activity activity = getActivity();
                    if (activity instanceof NewGenericFragmentActivity) {
                        ((NewGenericFragmentActivity) activity).showSnackbar(getString(R.string.grant_storage_permission_to_choose_image), R.string.permissions, false,
                                v -> AppUtils.openAppSettings(activity));

                    } else {
                        AppUtils.showShortToastRes(R.string.choose_image_failed_because_no_external_storage_permission);
                    }
                }
            }
        } else if (requestCode == REQUEST_RECORD_AUDIO) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();

            } else {
                if (!shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO)) {
                    final Activity activity = getActivity();
                    if (activity instanceof NewGenericFragmentActivity) {
                        ((NewGenericFragmentActivity) activity).showSnackbar(
                                getString(R.string.grant_record_audio_to_perform_recording),
                                R.string.permissions,
                                false,
                                v -> AppUtils.openAppSettings(activity));
                    } else {
                        AppUtils.showShortToastRes(R.string.recording_failed_because_no_record_audio_permission);
                    }
                }
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    scheduleTakePhotoHandling();
                } else if (Build.VERSION.SDK_INT <= 19) {
                    if (attachmentViewModel.isIdle()) {
                        @SuppressWarnings("ConstantConditions") final Context context = getContext();
                        final Uri uri = AttachmentFiles.getCaptureUri();
                        context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                }
                break;

            case REQUEST_CHOOSE_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    // Each picked image becomes its own background task.
                    for (Uri uri : Matisse.obtainResult(data)) {
                        scheduleChooseImageHandling(uri);
                    }
                }
                break;

            case REQUEST_EDIT_ATTACHMENTS:
                if (resultCode == Activity.RESULT_OK) {
                    // The viewer's returned list replaces the note's list outright.
                    final ArrayList<Attachment> attachments = data.getParcelableArrayListExtra("INTENT_EXTRA_ATTACHMENTS");
                    note.setAttachments(attachments);
                    refreshChecklists();
                    WeNoteOptions.setShouldDeleteOrphanAttachments(true);
                }
                break;

            case REQUEST_SHARE:
                if (Build.VERSION.SDK_INT <= 19) {
                    final Context context = getContext();
                    final List<Uri> uris = ShareHelper.getAttachmentUris(getContext(), note.getAttachments());
                    for (Uri uri : uris) {
                        context.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
                break;

            case REQUEST_DRAWING:
                if (resultCode == Activity.RESULT_OK) {
                    final byte[] bitmapData = data.getByteArrayExtra("INTENT_EXTRA_BITMAP");
                    scheduleDrawingHandling(bitmapData);
                }
                break;

            case REQUEST_EDIT_DRAWING:
                if (resultCode == Activity.RESULT_OK) {
                    final byte[] bitmapData = data.getByteArrayExtra("INTENT_EXTRA_BITMAP");
                    final String originalPath = data.getStringExtra("INTENT_EXTRA_ORIGINAL_FILEPATH");
                    scheduleEditDrawingHandling(bitmapData, originalPath);

                } else if (resultCode == 2) {
                    final String path = data.getStringExtra("INTENT_EXTRA_ORIGINAL_FILEPATH");
                    removeAttachment(path);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    /**
     * Runs on the IO thread; a recording that can't be built deletes its file. The stable id is
     * taken here, and the value is set on the main thread because LiveData.setValue must be called
     * there.
     */
    private void handleRecordingFile(File file, long length) {
        final Recording recording = RecordingUtils.createRecording(file, length);
        if (recording == null) {
            file.delete();
            return;
        }

        recordingIdCounter++;
        recording.setStableId(recordingIdCounter);
        final MutableLiveData<Recording> liveData = recordingViewModel.getSelectedRecording();
        ThemeHelper.runOnMainThread(() -> liveData.setValue(recording));
    }


    /**
     * Runs on the attachment executor; an attachment that can't be built deletes its file, and the
     * result is set on the main thread for AttachmentObserver.
     */
    private void handleAttachmentFile(File file, int width, int height, Attachment.Type type, String originalPath) {
        final Attachment attachment = AttachmentFiles.createAttachment(file, width, height, type);
        if (attachment == null) {
            file.delete();
            return;
        }

        final MutableLiveData<AttachmentResult> liveData = attachmentViewModel.getLiveData();
        ThemeHelper.runOnMainThread(() -> liveData.setValue(AttachmentResult.create(attachment, originalPath)));
    }


    /**
     * Lets rows start a drag through the fragment's itemTouchHelper, which exists only after
     * onCreateView.
     */
    public class DragStarter implements StartDragListener {

        @Override
        public void onStartDrag(@NonNull RecyclerView.ViewHolder viewHolder) {
            itemTouchHelper.startDrag(viewHolder);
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
     * Appends a newly saved recording unless the note already holds it, then diffs it into the
     * list.
     */
    private final class RecordingObserver implements Observer<Recording> {

        @Override
        public void onChanged(Recording recording) {
            final List<Recording> recordings = NewChecklistFragment.this.getRecordings();
            if (RecordingUtils.containsRecording(recordings, recording)) {
                return;
            }

            recordings.add(recording);
            refreshRecordings();
        }
    }


    /**
     * Created with the fragment, so RecordingUtils.getMicFilePath is read once and the watched
     * path is fixed.
     */
    private final RecordingFileObserver recordingFileObserver = new RecordingFileObserver();


    /**
     * Watches the mic file path for CLOSE_WRITE events only.
     */
    private class RecordingFileObserver extends FileObserver {

        RecordingFileObserver() {
            super(RecordingUtils.getMicFilePath(), CLOSE_WRITE);
        }


        @Override
        public void onEvent(int event, @Nullable String path) {
            switch (event) {
                default:
                    break;

                case CLOSE_WRITE: {
                    // Only events with a null path are handled; watching stops before scheduling,
                    // so one close schedules one task until onRecordingStopped arms the watch
                    // again.
                    if (path == null) {
                        stopWatching();
                        scheduleRecordingHandling();
                    }
                    break;
                }
            }
        }
    }


    /**
     * Ignores an attachment the note already holds. With an original path, the attachment at that
     * path is replaced in place, keeping its position, or appended if that path is gone; without
     * one it is appended.
     */
    private final class AttachmentObserver implements Observer<AttachmentResult> {

        @Override
        public void onChanged(AttachmentResult result) {
            final Attachment attachment = result.attachment;
            final String originalPath = result.originalPath;

            final List<Attachment> attachments = note.getAttachments();

            if (AttachmentFiles.containsAttachment(attachments, attachment)) {
                return;
            }

            if (originalPath != null) {
                int index = -1;
                for (int i = 0, count = attachments.size(); i < count; ++i) {
                    if (attachments.get(i).getPath().equals(originalPath)) {
                        index = i;
                        break;
                    }
                }

                if (index >= 0) {
                    attachments.set(index, attachment);
                } else {
                    attachments.add(attachment);
                }
                refreshAttachments();

            } else {
                attachments.add(attachment);
                refreshAttachments();
            }
        }
    }


    /**
     * Flips the lock for REQUEST_PASSWORD and updates its icon; any other code trips requireTrue.
     */
    @Override
    public void onPasswordResult(int requestCode, Note note) {
        if (requestCode == REQUEST_PASSWORD) {
            setLocked(!isLocked());
            updateLockedIcon();
        } else {
            AppUtils.requireTrue(false);
        }
    }


    /**
     * Removes the recording and stops playback if it was the current one; since it is already gone
     * from the list, that stop sends no row change, and refreshChecklists dispatches the removal.
     */
    @Override
    public void deleteRecording(int position) {
        if (getRecordings().remove(position).equals(recordingInfo.getRecording())) {
            stopRecordingPlayback();
        }

        refreshChecklists();
    }


    /**
     * True only for the current recording with a player that is playing; as a side effect it
     * copies the player's position into recordingInfo, so rows asking this get fresh progress.
     */
    @Override
    public boolean isPlaying(Recording recording) {
        if (!recording.equals(recordingInfo.getRecording())) {
            return false;
        }

        final MediaPlayer player = mediaPlayer;
        if (player == null) {
            return false;
        }

        if (player.isPlaying()) {
            recordingInfo.setProgress(player.getCurrentPosition());
            return true;

        } else {
            return false;
        }
    }


    /**
     * Registers this fragment with PasswordListenerRegistry when the password dialog is cancelled.
     */
    @Override
    public void onPasswordCancelled() {
        PasswordListenerRegistry.register(this);
    }

    /**
     * elapsedRealtime of the last accepted image click, checked by onImageClicked's 2048 ms guard;
     * starting at 0, the first click passes once the clock reads at least 2048 ms.
     */
    private long lastImageClickTime = 0L;
}
