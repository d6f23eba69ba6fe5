/*
 * Robolectric tests that type text into FeedbackFragment's dialog and check whether it reaches a
 * local email service. Before each test a service is started and its URL is stored under
 * Utils.EMAIL_SERVICE_URL, so the fragment sends there; after each test the service is stopped.
 * send fills the edit text, clicks the positive button and idles the main looper. The message
 * arrives off the main thread, so awaitMessage polls the service instead of asserting at once.
 */
package com.meltevia.wenote.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.meltevia.wenote.R;
import com.meltevia.wenote.WeNoteApplication;
import com.meltevia.wenote.network.Utils;
import com.meltevia.wenote.preference.PreferenceFragmentActivity;
import com.meltevia.wenote.stub.EmailServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackFragmentTest {
    private EmailServiceStandIn service;
    private AlertDialog dialog;

    @Before
    public void showFeedbackDialog() throws Exception {
        service = new EmailServiceStandIn(0);
        WeNoteApplication.instance().getPreferences().edit()
                .putString(Utils.EMAIL_SERVICE_URL, service.getUrl()).commit();
        FragmentActivity activity =
                Robolectric.buildActivity(PreferenceFragmentActivity.class).setup().get();
        FeedbackFragment fragment = FeedbackFragment.newInstance();
        fragment.show(activity.getSupportFragmentManager(), "FEEDBACK_DIALOG_FRAGMENT");
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) fragment.getDialog();
    }

    @After
    public void stopService() {
        service.stop();
    }

    private void send(String text) {
        ((EditText) dialog.findViewById(R.id.feedback_edit_text)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitMessage() throws InterruptedException {
        // Polls every 50 ms for up to 10 seconds and returns quietly on timeout; the size
        // assertion that follows then fails with zero messages instead of hanging.
        long deadline = System.currentTimeMillis() + 10000;
        while (service.getMessages().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
    }

    @Test
    public void typedFeedbackArrivesAtTheEmailService() throws Exception {
        // An address in the text means no "can't reply" prompt.
        send("Please add dark widgets, me@example.com");

        awaitMessage();
        assertEquals(1, service.getMessages().size());
        assertTrue(service.getMessages().get(0).contains("Please add dark widgets, me@example.com"));
        // The sent payload also carries a "hash" key, which is checked by its quoted JSON name.
        assertTrue(service.getMessages().get(0).contains("\"hash\""));
        // A successful send dismisses the dialog.
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void feedbackThatIsOnlyAnAddressIsSentWithoutAPrompt() throws Exception {
        send("me@example.com");

        awaitMessage();
        assertEquals(1, service.getMessages().size());
    }

    @Test
    public void emptyFeedbackIsNotSent() throws Exception {
        send("   ");

        // A fixed 300 ms wait gives any send time to arrive before asserting that none did. Text
        // made only of spaces is not sent, and the dialog stays open.
        Thread.sleep(300);
        assertTrue(service.getMessages().isEmpty());
        assertTrue(dialog.isShowing());
    }
}
