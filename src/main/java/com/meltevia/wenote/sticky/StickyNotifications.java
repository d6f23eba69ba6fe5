/*
 * Shows each sticky note as an ongoing status-bar notification that can't be cleared. Every
 * notification uses one fixed tag and the note id as the notification id, so posting again for a
 * note replaces its notification and cancel removes it. showStickyNote pulls the title, body,
 * first attachment and flags from the note and passes them to postNotification. postNotification
 * builds the text or picture style plus Open and Unstick actions. syncNotifications re-posts
 * sticky notes whose notification is not currently active. The class also groups the StickyIcon
 * constants by category for the icon picker.
 */
package com.meltevia.wenote.sticky;

import androidx.appcompat.view.ContextThemeWrapper;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.SpannableStringBuilder;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleOwner;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.ThemeType;
import com.meltevia.wenote.WeNoteApplication;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.checklist.Checklist;
import com.meltevia.wenote.model.Attachment;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.note.NewNoteChecklistLauncherFragmentActivity;
import com.meltevia.wenote.repository.NoteRepository2;
import com.meltevia.wenote.ui.ThemeHelper;
import com.meltevia.wenote.widget.AppWidgetUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StickyNotifications {
    /**
     * Filled once by the static block and only read afterwards.
     */
    private static Map<StickyIconCategory, List<StickyIcon>> iconsByCategory = new EnumMap<>(StickyIconCategory.class);

    static {
        // Iterates in enum declaration order, so each category list keeps that order, which the
        // picker grid shows and indexes by.
        for (StickyIcon icon : StickyIcon.values()) {
            final StickyIconCategory category = icon.stickyIconCategory;

            List<StickyIcon> icons = iconsByCategory.get(category);
            if (icons == null) {
                icons = new ArrayList<>();
                iconsByCategory.put(category, icons);
            }

            icons.add(icon);
        }
    }

    /**
     * Callers get a read-only view, so positions taken from it stay stable.
     */
    static List<StickyIcon> getIconsByCategory(StickyIconCategory category) {
        return Collections.unmodifiableList(iconsByCategory.get(category));
    }

    public static void showStickyNoteById(long id) {
        final Note note = NoteRepository2.INSTANCE.getNoteById(id);
        if (note == null) {
            return;
        }

        showStickyNote(note);
    }

    /**
     * Changes only the in-memory note; storing it is left to the caller.
     */
    public static void clearStickyState(Note note) {
        final PlainNote plainNote = note.getPlainNote();
        plainNote.setSticky(false);
        plainNote.setStickyIcon(StickyIcon.None);
    }

    /**
     * Clears the note's sticky flag and icon, then removes its notification.
     */
    public static void unstickNote(Note note) {
        clearStickyState(note);
        cancelNotification(note.getPlainNote().getId());
    }

    /**
     * The channel id is the same fixed tag used for notify and cancel. Before Android O there are
     * no channels, so only the id is returned. This runs before every post; creating a channel
     * whose id already exists does not add a second one.
     */
    public static String createNotificationChannel() {
        final String tag = getNotificationTag();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return tag;
        }

        final Application app = WeNoteApplication.getInstance();
        final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final String channelName = app.getString(R.string.default_stick_notification_channel_name);
        final String channelDescription = app.getString(R.string.default_stick_notification_channel_description);
        final NotificationChannel channel = new NotificationChannel(tag, channelName, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(channelDescription);
        channel.enableLights(true);
        channel.enableVibration(true);
        notificationManager.createNotificationChannel(channel);
        return tag;
    }

    public static void showStickyNote(Note note) {
        final PlainNote plainNote = note.getPlainNote();
        if (!plainNote.isSticky()) {
            return;
        }

        final long id = plainNote.getId();
        // A note without a positive id has no notification id, so nothing is posted.
        if (!AppUtils.isPositive(id)) {
            return;
        }

        final PlainNote.Type type = plainNote.getType();
        String title = plainNote.getTitle();
        String body = plainNote.getPlainBody();
        final boolean locked = plainNote.isLocked();
        final boolean checked = plainNote.isChecked();
        final int schemeColor = plainNote.getSchemeColor();
        final StickyIcon stickyIcon = plainNote.getStickyIcon();

        // Only the first attachment is used, as the notification picture.
        String path;
        if (note.getAttachments().isEmpty()) {
            path = null;
        } else {
            final Attachment attachment = note.getAttachments().get(0);
            path = attachment.getPath();
        }

        postNotification(id, type, title, body, path, locked,
                checked, schemeColor, stickyIcon);
    }

    /**
     * Keeps the notification in step with the note's sticky flag: it is posted or refreshed when
     * the note is sticky, and cancelled when it is not.
     */
    public static void updateStickyNote(Note note) {
        final PlainNote plainNote = note.getPlainNote();
        if (plainNote.isSticky()) {
            StickyNotifications.showStickyNote(note);
        } else {
            cancelNotification(plainNote.getId());
        }
    }

    private static void postNotification(long id, PlainNote.Type type, String title, String note, String imagePath,
                                         boolean locked, boolean checked,
                                         int schemeColor, StickyIcon stickyIcon) {
        AppUtils.requireTrue(AppUtils.isPositive(id));
        // A new request code on each post gives both PendingIntents their own identity, and it
        // also becomes the group key.
        final int requestCode = WeNoteOptions.nextNotificationRequestCode();
        final ContextThemeWrapper context = new ContextThemeWrapper(WeNoteApplication.getInstance(),
                ThemeHelper.getCurrentThemeStyle(ThemeType.Main));

        final Intent launchNoteIntent = new Intent(context, NewNoteChecklistLauncherFragmentActivity.class);
        launchNoteIntent.addFlags(AppWidgetUtils.getLaunchFlags());
        launchNoteIntent.putExtra("INTENT_EXTRA_ID", id);

        final int color = ThemeHelper.getColor(R.color.whiteNoteColorLight);

        final SpannableStringBuilder text;
        final SpannableStringBuilder bigText;
        final Bitmap image;
        // A locked note shows a fixed placeholder string instead of its content, and no picture.
        if (locked) {
            text = new SpannableStringBuilder("\ud83d\udd12\ufe0e");
            bigText = new SpannableStringBuilder("\ud83d\udd12\ufe0e");
            image = null;
        } else {
            // decodeFile gives null when the file cannot be decoded, and the note then falls back
            // to the text style below.
            image = imagePath == null ? null : BitmapFactory.decodeFile(imagePath);
            if (type == PlainNote.Type.Text) {
                text = checked ? ThemeHelper.buildStrikethroughText(note, color)
                        : new SpannableStringBuilder(note);

                // With a picture, BigPictureStyle is used instead, so no expanded text is built.
                if (image == null) {
                    bigText = checked ? ThemeHelper.buildStrikethroughText(note, color)
                            : new SpannableStringBuilder(note);
                } else {
                    bigText = null;
                }
            } else {
                // Checklist items are joined with spaces for the one-line text, and with line
                // separators for the expanded text below.
                final List<Checklist> checklists = AppUtils.parseChecklists(note);
                text = AppUtils.buildChecklistSpannable(context, checklists, " ", null, -1, color);

                if (image == null) {
                    bigText = AppUtils.buildChecklistSpannable(context, checklists,
                            System.getProperty("line.separator"), null, -1, color);
                } else {
                    bigText = null;
                }
            }
        }

        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so
        // the note id extra is current.
        final PendingIntent launchNoteIntentPending = PendingIntent.getActivity(
                context, requestCode, launchNoteIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final int schemeAdjustedColor = ThemeHelper.getSchemeAdjustedColor(schemeColor);

        final boolean hasLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), createNotificationChannel());
        builder.setContentIntent(launchNoteIntentPending);
        // Before Lollipop a fixed pin drawable is used instead of the chosen icon.
        builder.setSmallIcon(hasLollipop ? stickyIcon.iconResourceId : R.drawable.ic_pin_outline_white_24dp);

        builder.setShowWhen(true);
        builder.setColor(schemeAdjustedColor);
        builder.setOnlyAlertOnce(false);

        builder.setGroup(Integer.toString(requestCode));

        builder.setOngoing(true);

        // A blank title is left unset rather than shown empty. A checked note's title is struck
        // through, like its body.
        if (!AppUtils.isBlank(title)) {
            final CharSequence sequence = checked ? ThemeHelper.buildStrikethroughText(title, color) : title;
            builder.setContentTitle(sequence);
        }

        // The content text and expanded text style are set only when the text is non-empty.
        final int textLength = text.length();
        if (textLength > 0) {
            builder.setContentText(text);
            builder.setTicker(text);
        }

        // A picture takes priority: it becomes both the expanded picture and the large icon.
        if (image != null) {
            final NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(image);
            builder.setStyle(style);
            builder.setLargeIcon(image);
        } else if (textLength > 0) {
            final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(bigText);
            builder.setStyle(bigTextStyle);
        }

        // The Unstick action is a broadcast carrying the note id, so it works without opening the
        // app.
        final Intent unstickBroadcastIntent = new Intent(context, UnstickStickyBroadcastReceiver.class)
                .setAction(UnstickStickyBroadcastReceiver.ACTION_UNSTICK);
        unstickBroadcastIntent.putExtra(UnstickStickyBroadcastReceiver.EXTRA_NOTE_ID, id);
        final PendingIntent unstickPendingIntent = PendingIntent.getBroadcast(context,
                requestCode, unstickBroadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.addAction(0, context.getString(R.string.open), launchNoteIntentPending);
        builder.addAction(0, context.getString(R.string.unstick), unstickPendingIntent);

        builder.setAutoCancel(false);
        builder.setDefaults(6);

        final Notification notification = builder.build();
        // Ongoing and not clearable by the user.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        final NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag and the id narrowed to int identify the notification; cancelNotification and
        // syncNotifications build the same pair.
        notificationManager.notify(getNotificationTag(), (int) id, notification);
    }

    private static String getNotificationTag() {
        return "com.example.wenote.sticky";
    }

    /**
     * Ids that are not positive were never posted, so there is nothing to cancel.
     */
    public static void cancelNotification(long id) {
        if (!AppUtils.isPositive(id)) {
            return;
        }

        final NotificationManager notificationManager = (NotificationManager)
                WeNoteApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(getNotificationTag(), (int) id);
    }

    public static void syncNotifications(LifecycleOwner owner) {
        // Takes one emission of the notes, then does the work on the IO executor. showStickyNote
        // skips any note that is not sticky.
        AppUtils.observeOnce(NoteRepository2.INSTANCE.observeReminderNotes(), owner, notes -> AppUtils.getIoExecutor().execute(() -> {
            final Set<Object> keys = new HashSet<>();

            // Active notifications can only be listed from Android M; below that the set stays
            // empty and every sticky note is re-posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final NotificationManager notificationManager = (NotificationManager)
                        WeNoteApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    final StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
                    for (StatusBarNotification notification : notifications) {
                        // Pair equality compares both parts, so the key matches the one built
                        // below for the same tag and int id.
                        final Object key = androidx.core.util.Pair.create(notification.getTag(), notification.getId());
                        keys.add(key);
                    }
                }
            }

            for (Note note : notes) {
                final long id = note.getPlainNote().getId();
                final Object key = androidx.core.util.Pair.create(getNotificationTag(), (int) id);
                // Notes whose notification is still showing are not posted again.
                if (keys.contains(key)) {
                    continue;
                }

                showStickyNote(note);
            }
        }));
    }
}
