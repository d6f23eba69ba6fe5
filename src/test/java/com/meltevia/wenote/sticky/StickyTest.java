/*
 * Checks sticky notes posted to the notification bar and the premium lock in the icon picker,
 * under Robolectric. The first test posts a notification for a sticky note and reads it back from
 * the shadow NotificationManager under TAG and the note id. It then feeds the Unstick action's
 * intent into UnstickStickyBroadcastReceiver and confirms that a non-sticky note posts nothing.
 * The second test shows a StickyIconDialogFragment and uses lockOf to bind each category's header,
 * checking the end drawable before and after the StickIcon shop flag is set.
 */
package com.meltevia.wenote.sticky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.meltevia.wenote.R;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.billing.Shop;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Sticky notes in the notification bar: stick with an icon, Unstick from the notification, and
 * the premium icons behind Feature.StickIcon.
 */
@RunWith(RobolectricTestRunner.class)
public class StickyTest {

    /**
     * The tag that notifications are looked up under; together with the note id 5, it identifies
     * the posted notification.
     */
    private static final String TAG = "com.example.wenote.sticky";

    @Test
    public void stickPostsOngoingNotificationAndUnstickRemovesIt() {
        Application app = RuntimeEnvironment.getApplication();
        Note note = new Note();
        PlainNote plainNote = note.getPlainNote();
        plainNote.setId(5);
        plainNote.setType(PlainNote.Type.Text);
        plainNote.setTitle("Groceries");
        plainNote.setBody("Milk");
        plainNote.setSticky(true);
        plainNote.setStickyIcon(StickyIcon.Alarm);

        // The Alarm sticky icon is expected as the small icon, and the ongoing flag keeps the user
        // from swiping the notification away.
        StickyNotifications.showStickyNote(note);

        ShadowNotificationManager manager = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification notification = manager.getNotification(TAG, 5);
        assertNotNull(notification);
        assertEquals(R.drawable.ic_alarm_white_24dp, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The notification's own "Unstick" action.
        Intent unstick = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        // The intent saved in the second action's PendingIntent is delivered by hand, and the
        // receiver cancels the notification for that tag and id.
        new UnstickStickyBroadcastReceiver().onReceive(app, unstick);
        assertNull(manager.getNotification(TAG, 5));

        // A note that is not sticky posts nothing.
        plainNote.setSticky(false);
        StickyNotifications.showStickyNote(note);
        assertNull(manager.getNotification(TAG, 5));
    }

    @Test
    public void premiumIconsAreLockedUntilPaid() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The dialog opens with no icon chosen; idling the main looper runs any work the commit
        // posted before lockOf uses the dialog's context.
        StickyIconDialogFragment dialog = StickyIconDialogFragment.newInstance(StickyIcon.None, 0, false);
        activity.getSupportFragmentManager().beginTransaction().add(dialog, "STICKY_ICON_DIALOG_FRAGMENT").commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        // The Extra header shows an end drawable while the Basic header shows none.
        assertNotNull(lockOf(dialog, StickyIconCategory.Extra));
        assertNull(lockOf(dialog, StickyIconCategory.Basic));

        // Paid (set by the test only): the lock goes.
        WeNoteOptions.INSTANCE.setShopFlag(Shop.StickIcon);
        // lockOf builds a fresh adapter, so the new flag is read again when the header is bound.
        assertNull(lockOf(dialog, StickyIconCategory.Extra));
    }

    /**
     * Binds a new header for the category and returns its end drawable. Index 2 of
     * getCompoundDrawables is the right-hand drawable, which is null when none is set.
     */
    private static Object lockOf(StickyIconDialogFragment dialog, StickyIconCategory category) {
        StickyIconAdapter adapter = new StickyIconAdapter(dialog, category);
        View header = LayoutInflater.from(dialog.getContext()).inflate(R.layout.sticky_icon_header_section, null);
        RecyclerView.ViewHolder holder = adapter.getHeaderViewHolder(header);
        adapter.onBindHeaderViewHolder(holder);
        return ((TextView) header).getCompoundDrawables()[2];
    }

}
