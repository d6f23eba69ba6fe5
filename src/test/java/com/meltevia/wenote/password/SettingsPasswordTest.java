/*
 * Drives the settings screen under Robolectric to check how the app password is changed and
 * cleared, and the hidden unlock of locked notes. Each test opens the settings activity and clicks
 * preferences by key. It then polls for dialogs by fragment tag and for stored state with repeated
 * idles and short sleeps, because reads and saves finish off the main thread. The first test seeds
 * a PIN, replaces it with a pattern and then clears it. The second test stores a locked note with
 * an encrypted body, reveals the hidden option by tapping the version, and expects the note back
 * unlocked with its plain body.
 */
package com.meltevia.wenote.password;

import static com.meltevia.wenote.password.PasswordTestSupport.awaitPassword;
import static com.meltevia.wenote.password.PasswordTestSupport.draw;
import static com.meltevia.wenote.password.PasswordTestSupport.idle;
import static com.meltevia.wenote.password.PasswordTestSupport.pressKeys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.andrognito.patternlockview.PatternLockView;
import com.meltevia.wenote.R;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.Password;
import com.meltevia.wenote.preference.PreferenceFragmentActivity;
import com.meltevia.wenote.repository.DatabaseSync;
import com.meltevia.wenote.repository.NoteRepository2;
import com.meltevia.wenote.repository.PasswordRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The password as Settings changes and clears it, and the secret unlock of all notes.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPasswordTest {

    /**
     * Builds and sets up the settings activity, lets queued main-thread work run, and returns the
     * fragment in the content container cast to the compat preference fragment.
     */
    private static PreferenceFragmentCompat openSettings() {
        PreferenceFragmentActivity activity = Robolectric.buildActivity(PreferenceFragmentActivity.class).setup().get();
        idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Looks the preference up by key and clicks it, then idles so any dialog it opens is committed
     * before the caller searches by tag; an unknown key makes findPreference return null and the
     * click throw.
     */
    private static void click(PreferenceFragmentCompat settings, String key) {
        settings.findPreference(key).performClick();
        idle();
    }

    /** The dialog once it shows; the password is read off the main thread first. */
    private static <T extends DialogFragment> T dialog(PreferenceFragmentCompat settings, String tag) throws InterruptedException {
        // Polls up to 200 times with a 20 ms sleep between tries, so a dialog that is only added
        // after the background read completes is still found within a few seconds.
        FragmentManager manager = settings.getParentFragmentManager();
        for (int i = 0; i < 200; i++) {
            idle();
            @SuppressWarnings("unchecked")
            T dialog = (T) manager.findFragmentByTag(tag);
            // A fragment found by tag is accepted once it has a view or a dialog; && binds tighter
            // than ||, so each side also requires the fragment to be non-null.
            if (dialog != null && dialog.getView() != null || dialog != null && dialog.getDialog() != null) {
                return dialog;
            }
            Thread.sleep(20);
        }
        // Null means the tag never appeared within the polling window.
        return null;
    }

    /**
     * Selects a password kind by adapter row. The list is measured and laid out at 600 by 600 by
     * hand so that view holders exist; otherwise findViewHolderForAdapterPosition could return
     * null. Row 1 leads to the pattern view and the Pattern type checked below.
     */
    private static void chooseKind(SetupPasswordDialogFragment setup, int row) {
        RecyclerView recyclerView = setup.requireView().findViewById(R.id.recycler_view);
        recyclerView.measure(600, 600);
        recyclerView.layout(0, 0, 600, 600);
        recyclerView.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
    }

    @Test
    public void passwordIsChangedThenCleared() throws Exception {
        // Seeds a PIN of 1234 and calls awaitPassword(true) before Settings opens, so the change
        // flow starts from an existing password.
        PasswordRepository.INSTANCE.savePassword(new Password(Password.Type.Pin, PasswordHelper.encrypt("1234")));
        awaitPassword(true);
        PreferenceFragmentCompat settings = openSettings();
        SetupPasswordDialogFragment setup;

        // Changing asks for the current PIN first, then sets up the new password.
        click(settings, "_SETUP_LOCK");
        // The current PIN must be entered with the seeded 1234 before the setup dialog can be
        // found.
        PinCodeDialogFragment current = dialog(settings, "INPUT_PASSWORD_PINCODE_DIALOG_FRAGMENT");
        pressKeys(current.requireView(), "1234");
        setup = dialog(settings, "SETUP_PASSWORD_DIALOG_FRAGMENT");
        chooseKind(setup, 1);
        PatternLockView patternView = setup.requireView().findViewById(R.id.pattern_lock_view);
        // The pattern is drawn twice over dots 6, 4, 2 and 5, once to enter it and once to confirm
        // it; the stored plain value is expected to be those digits in order, 6425.
        draw(patternView, 6, 4, 2, 5);
        draw(patternView, 6, 4, 2, 5);
        // The save is asynchronous, so the stored password is re-read up to 100 times, 20 ms
        // apart, until its type moves from Pin to Pattern.
        Password changed = awaitPassword(true);
        for (int i = 0; i < 100 && changed.getType() != Password.Type.Pattern; i++) {
            Thread.sleep(20);
            changed = awaitPassword(true);
        }
        assertEquals(Password.Type.Pattern, changed.getType());
        assertEquals("6425", changed.getPlainValue());
        setup.dismiss();
        idle();

        click(settings, "_CLEAR_LOCK");
        DialogFragment confirm = (DialogFragment) settings.getParentFragmentManager().findFragmentByTag("CONFIRM_CLEAR_PASSWORD_DIALOG_FRAGMENT");
        // The confirmation is looked up once, without polling, and pressed only if present. Either
        // way the stored password must end up null.
        if (confirm != null) {
            ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertNull(awaitPassword(false));
    }

    @Test
    public void secretUnlockOpensEveryLockedNote() throws Exception {
        // A locked text note whose body is stored encrypted; the final assertion expects the plain
        // text "PIN 0000" back.
        Note note = new Note();
        note.getPlainNote().setType(com.meltevia.wenote.model.PlainNote.Type.Text);
        note.getPlainNote().setTitle("Bank");
        note.getPlainNote().setLocked(true);
        note.getPlainNote().setBody(PasswordHelper.encrypt("PIN 0000"));
        note.getPlainNote().setCreatedTimestamp(System.currentTimeMillis());
        // The insert runs on the DatabaseSync executor, and the test blocks up to ten seconds for
        // the new row id.
        FutureTask<Long> insert = new FutureTask<>(() -> NoteRepository2.INSTANCE.insertNote(note, new ArrayList<>()));
        DatabaseSync.getExecutor().execute(insert);
        long id = insert.get(10, TimeUnit.SECONDS);

        PreferenceFragmentCompat settings = openSettings();
        // The option shows after twenty quick taps on the version.
        assertFalse(settings.findPreference("_SECRET_UNLOCK_NOTES").isVisible());
        // Each tap goes through click, so queued work runs between taps; visibility is then polled
        // for up to 200 rounds of 20 ms in case the preference is updated later.
        for (int i = 0; i < 20; i++) {
            click(settings, "_VERSION");
        }
        for (int i = 0; i < 200 && !settings.findPreference("_SECRET_UNLOCK_NOTES").isVisible(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(settings.findPreference("_SECRET_UNLOCK_NOTES").isVisible());
        click(settings, "_SECRET_UNLOCK_NOTES");
        // The positive button starts the unlock. No idle follows the press because the polling
        // loop below idles on every pass.
        DialogFragment confirm = dialog(settings, "CONFIRM_SECRET_UNLOCK_NOTES_DIALOG_FRAGMENT");
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Reloads the note each pass, up to 100 times, until its locked flag clears; unlocked
        // keeps the last read, so the assertions see it even if the loop runs out.
        Note unlocked = null;
        for (int i = 0; i < 100; i++) {
            idle();
            FutureTask<Note> load = new FutureTask<>(() -> NoteRepository2.INSTANCE.getNoteById(id));
            DatabaseSync.getExecutor().execute(load);
            unlocked = load.get(10, TimeUnit.SECONDS);
            if (!unlocked.getPlainNote().isLocked()) {
                break;
            }
            Thread.sleep(20);
        }
        assertFalse(unlocked.getPlainNote().isLocked());
        assertEquals("PIN 0000", unlocked.getPlainNote().getBody());
    }
}
