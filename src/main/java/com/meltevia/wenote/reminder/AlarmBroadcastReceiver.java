/*
 * Shows a reminder notification when a note's alarm fires, then schedules the next occurrence.
 * onReceive parses the note JSON from the intent, fills in default reminder fields, and drops
 * notes with no reminder or in the trash. It passes the note's fields to showReminderNotification,
 * then asks ReminderUtils.scheduleNextOccurrence for the next timestamp. That timestamp and
 * goAsync's PendingResult go to a ReminderAlarmThread, which does the tab bookkeeping off the main
 * thread and may call back into enqueueWidgetRefresh. The thread finishes the PendingResult, so
 * the broadcast stays alive until that work ends.
 */
package com.meltevia.wenote.reminder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.util.Log;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.ThemeType;
import com.meltevia.wenote.WeNoteApplication;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.checklist.Checklist;
import com.meltevia.wenote.model.Attachment;
import com.meltevia.wenote.model.DayOfWeekBitwise;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.note.NewNoteChecklistLauncherFragmentActivity;
import com.meltevia.wenote.ui.ThemeHelper;
import com.meltevia.wenote.widget.RefreshNoteListAppWidgetsWorker;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String noteJson = intent.getExtras().getString("INTENT_EXTRA_NOTE_JSON");

        Note note;

        // A note that fails to parse is logged and dropped, so no notification is shown and
        // nothing is rescheduled.
        try {
            note = AppUtils.parseNote(noteJson);
        } catch (Exception e) {
            Log.e(AlarmBroadcastReceiver.class.getSimpleName(), "", e);
            return;
        }

        if (note == null) {
            return;
        }

        // Defaults must be applied before the fields are read below, so a repeating reminder never
        // reaches scheduling with a frequency of zero or less, and the day-of-week mask is never
        // null.
        applyReminderDefaults(note);

        PlainNote pn = note.getPlainNote();

        // A None type or a trashed note means the alarm no longer applies; returning here skips
        // both the notification and the rescheduling.
        if (pn.getReminderType() == Reminder.Type.None) {
            return;
        }

        if (pn.isTrashed()) {
            return;
        }

        // The reminder fields are copied out now because the notification and scheduling calls
        // below take them as plain values.
        long id = pn.getId();

        Reminder.Type reminderType = pn.getReminderType();
        Repeat reminderRepeat = pn.getReminderRepeat();
        int reminderRepeatFrequency = pn.getReminderRepeatFrequency();
        DayOfWeekBitwise reminderDayOfWeekBitwise = pn.getReminderDayOfWeekBitwise();
        long reminderTimestamp = pn.getReminderTimestamp();
        long reminderEndTimestamp = pn.getReminderEndTimestamp();
        long reminderActiveTimestamp = pn.getReminderActiveTimestamp();

        PlainNote.Type noteType = pn.getType();
        String noteTitle = pn.getTitle();
        String noteBody = pn.getPlainBody();
        boolean noteLocked = pn.isLocked();
        boolean noteChecked = pn.isChecked();
        int colorScheme = pn.getSchemeColor();

        String imageAttachmentPath = null;

        // Only the first attachment is considered; its path is later decoded as an image unless
        // the note is locked.
        if (!note.getAttachments().isEmpty()) {
            Attachment imageAttachment = note.getAttachments().get(0);
            imageAttachmentPath = imageAttachment.getPath();
        }

        // The notification is posted before scheduling, so it has already been shown even if the
        // scheduling call below throws.
        showReminderNotification(
                id,
                noteType,
                noteTitle,
                noteBody,
                imageAttachmentPath,
                noteLocked,
                noteChecked,
                colorScheme);

        // One timestamp is shared by scheduling and the thread, so the tab move and the next
        // occurrence are based on the same moment.
        long currentTimestamp = System.currentTimeMillis();

        // Returns the next fire time; ReminderAlarmThread treats a value of 0 or less as no
        // further occurrence and skips the copy for it. The last argument is a fixed constant
        // passed through unchanged.
        long nextReminderTimestamp = ReminderUtils.scheduleNextOccurrence(
                note,
                reminderType,
                reminderRepeat,
                reminderRepeatFrequency,
                reminderDayOfWeekBitwise,
                reminderTimestamp,
                reminderEndTimestamp,
                reminderActiveTimestamp,
                currentTimestamp,
                39600000L);

        // goAsync keeps the broadcast alive after onReceive returns; the thread must call finish
        // on it, which it does in a finally block.
        PendingResult pendingResult = goAsync();

        ReminderAlarmThread thread = new ReminderAlarmThread(
                this,
                id,
                currentTimestamp,
                nextReminderTimestamp,
                pendingResult);

        thread.start();
    }

    /**
     * Repairs the parsed note in place. A repeating reminder with frequency 0 or less gets
     * frequency 1, a null day-of-week mask becomes NIL_DAY_OF_WEEK_BITWISE, and an attachment with
     * no type becomes Image. For example, a repeat stored with frequency 0 is scheduled as
     * frequency 1.
     */
    private void applyReminderDefaults(Note note) {
        PlainNote plainNote = note.getPlainNote();
        if (!ReminderUtils.isNoRepeat(plainNote.getReminderRepeat())) {
            if (plainNote.getReminderRepeatFrequency() <= 0) {
                plainNote.setReminderRepeatFrequency(1);
            }
        }
        if (plainNote.getReminderDayOfWeekBitwise() == null) {
            plainNote.setReminderDayOfWeekBitwise(DayOfWeekBitwise.NIL_DAY_OF_WEEK_BITWISE);
        }
        for (Attachment a : note.getAttachments()) {
            if (a.getType() == null) {
                a.setType(Attachment.Type.Image);
            }
        }
    }

    /**
     * Cancels any pending request with this tag before enqueueing one, so alarms firing close
     * together leave a single delayed widget refresh instead of several. ReminderAlarmThread calls
     * this only when a note list config exists; the delay is 90000 milliseconds.
     */
    final void enqueueWidgetRefresh() {
        WorkManager workManager = WorkManager.getInstance();
        workManager.cancelAllWorkByTag("com.meltevia.wenote.reminder.RefreshNoteListAppWidgetsWorker");
        OneTimeWorkRequest midnightRefresherWorkRequest
                = new OneTimeWorkRequest.Builder(RefreshNoteListAppWidgetsWorker.class)
                .addTag("com.meltevia.wenote.reminder.RefreshNoteListAppWidgetsWorker")
                .setInitialDelay(90000L, TimeUnit.MILLISECONDS)
                .build();
        workManager.enqueue(midnightRefresherWorkRequest);
    }

    /**
     * Builds and posts the notification for one note. Locked notes show only a fixed placeholder
     * string and never decode the image. Text notes show their body, struck through when checked.
     * Checklist notes are rendered by AppUtils.buildChecklistSpannable, joined with spaces for the
     * collapsed line and with line separators for the expanded view. The notification is posted
     * under a fixed tag and the note id, so a later alarm for the same note replaces it.
     */
    private static void showReminderNotification(
            long noteId,
            PlainNote.Type noteType,
            String noteTitle,
            String noteBody,
            String imageAttachmentPath,
            boolean noteLocked,
            boolean noteChecked,
            int colorScheme) {

        // A fresh request code per notification keeps each PendingIntent distinct, so
        // FLAG_CANCEL_CURRENT does not cancel the intent of another note's notification; the same
        // code also serves as the group key.
        int notificationRequestCode = WeNoteOptions.nextNotificationRequestCode();
        // The application context is wrapped in the main theme style, and this themed context is
        // used for the intents, the strings and the checklist spannable.
        Context themedAlarmContext = new ContextThemeWrapper(
                WeNoteApplication.getAppContext(), ThemeHelper.getCurrentThemeStyle(ThemeType.Main));

        Intent contentIntent = new Intent(themedAlarmContext, NewNoteChecklistLauncherFragmentActivity.class);
        contentIntent.putExtra("INTENT_CANCEL_REMINDER_NOTIFICATION", true);
        // The note id travels as a long extra; the notification itself is posted under the same
        // value cast to int.
        contentIntent.putExtra("INTENT_EXTRA_ID", noteId);

        int strikethroughColor = ThemeHelper.getColor(R.color.whiteNoteColorLight);

        CharSequence noteText = null;
        CharSequence noteBigText = null;
        Bitmap bitmap = null;

        if (noteLocked) {
            noteText = new SpannableStringBuilder("\ud83d\udd12\ufe0e");
            noteBigText = new SpannableStringBuilder("\ud83d\udd12\ufe0e");
        } else {
            // Decoding happens only for unlocked notes; a missing or unreadable file leaves bitmap
            // null, so the text styles are used instead.
            if (imageAttachmentPath != null) {
                bitmap = BitmapFactory.decodeFile(imageAttachmentPath);
            }
            if (noteType == PlainNote.Type.Text) {
                noteText = noteChecked
                        ? ThemeHelper.buildStrikethroughText(noteBody, strikethroughColor)
                        : new SpannableStringBuilder(noteBody);
                // Big text is only built when there is no picture, because the picture style takes
                // its place below.
                if (bitmap == null) {
                    noteBigText = noteChecked
                            ? ThemeHelper.buildStrikethroughText(noteBody, strikethroughColor)
                            : new SpannableStringBuilder(noteBody);
                }
            } else {
                // Checklist notes keep their items in the body, which is parsed back into
                // Checklist rows here.
                List<Checklist> checklist = AppUtils.parseChecklists(noteBody);
                noteText = AppUtils.buildChecklistSpannable(
                        themedAlarmContext, checklist, " ", null, -1, strikethroughColor);
                if (bitmap == null) {
                    noteBigText = AppUtils.buildChecklistSpannable(
                            themedAlarmContext,
                            checklist,
                            System.getProperty("line.separator"),
                            null,
                            -1,
                            strikethroughColor);
                }
            }
        }

        // FLAG_CANCEL_CURRENT replaces any earlier intent with the same request code;
        // FLAG_IMMUTABLE prevents the extras from being changed by whoever fires it.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                themedAlarmContext,
                notificationRequestCode,
                contentIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        int schemeColor = ThemeHelper.getSchemeAdjustedColor(colorScheme);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                themedAlarmContext.getApplicationContext(),
                ReminderUtils.getDefaultNotificationChannelId());

        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_stat_name);
        builder.setShowWhen(true);
        builder.setColor(schemeColor);
        builder.setOnlyAlertOnce(false);
        // Each notification gets its own group key, derived from its unique request code.
        builder.setGroup(Integer.toString(notificationRequestCode));

        if (!AppUtils.isBlank(noteTitle)) {
            builder.setContentTitle(noteChecked
                    ? ThemeHelper.buildStrikethroughText(noteTitle, strikethroughColor)
                    : noteTitle);
        }
        // An empty body gives a notification with only a title; the same length check also decides
        // whether the big-text style is applied below.
        int textViewLength = noteText.length();
        if (textViewLength > 0) {
            builder.setContentText(noteText);
            builder.setTicker(noteText);
        }

        // A picture takes priority over text: with a bitmap, BigPictureStyle and the large icon
        // are set, and big text is never used.
        if (bitmap != null) {
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.bigPicture(bitmap);
            builder.setStyle(bigPictureStyle);
            builder.setLargeIcon(bitmap);
        } else if (textViewLength > 0) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(noteBigText);
            builder.setStyle(bigTextStyle);
        }

        boolean pinReminderNotificationToStatusBar = WeNoteOptions.isPinToStatusBar();
        boolean playReminderSoundRepeatedly = WeNoteOptions.isPlaySoundRepeatedly();

        // A pinned notification cannot be swiped away (flags set after build), so Open and Dismiss
        // actions are added. Dismiss goes to DismissReminderBroadcastReceiver with the note id.
        if (pinReminderNotificationToStatusBar) {
            Intent dismissIntent = new Intent(themedAlarmContext, DismissReminderBroadcastReceiver.class);
            dismissIntent.setAction(DismissReminderBroadcastReceiver.dismissAction);
            dismissIntent.putExtra(DismissReminderBroadcastReceiver.notificationIdExtra, noteId);

            // Uses the same request code as the content intent, but a different component and
            // action keep the two PendingIntents apart.
            PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(
                    themedAlarmContext,
                    notificationRequestCode,
                    dismissIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder.addAction(0, themedAlarmContext.getString(R.string.open), pendingIntent);
            builder.addAction(0, themedAlarmContext.getString(R.string.dismiss), dismissPendingIntent);
        }

        // A blank sound setting leaves the sound unset on the builder.
        String sound = WeNoteOptions.getReminderSound();
        if (!AppUtils.isBlank(sound)) {
            builder.setSound(Uri.parse(sound));
        }

        builder.setAutoCancel(true);

        builder.setDefaults(6);

        Notification notification = builder.build();

        // These flags are OR'ed into the built Notification. FLAG_INSISTENT repeats the sound
        // until the user responds; FLAG_NO_CLEAR with FLAG_ONGOING_EVENT keeps a pinned reminder
        // from being cleared.
        if (playReminderSoundRepeatedly) {
            notification.flags |= Notification.FLAG_INSISTENT;
        }
        if (pinReminderNotificationToStatusBar) {
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }

        NotificationManager notificationManager
                = (NotificationManager) themedAlarmContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // The tag plus the note id cast to int identify this notification;
        // DismissReminderBroadcastReceiver casts the same long to int when cancelling.
        notificationManager.notify("com.meltevia.wenote", (int) noteId, notification);
    }

}
