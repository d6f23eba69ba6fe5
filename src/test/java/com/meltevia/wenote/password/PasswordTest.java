/*
 * Tests each kind of password, from setting it up to asking for it again, through the app's own
 * dialogs. Each test hosts a listener fragment and opens the setup dialog with request code 5,
 * choosing a row: 0 gives a PIN, 1 a pattern and 2 a text password, as the type assertions show.
 * The password is entered twice and read back from the database. PasswordHelper then opens the
 * matching input dialog with request code 7, and only the right secret may add a result to the
 * listener.
 */
package com.meltevia.wenote.password;

import static com.meltevia.wenote.password.PasswordTestSupport.draw;
import static com.meltevia.wenote.password.PasswordTestSupport.host;
import static com.meltevia.wenote.password.PasswordTestSupport.idle;
import static com.meltevia.wenote.password.PasswordTestSupport.openSetup;
import static com.meltevia.wenote.password.PasswordTestSupport.pressKeys;
import static com.meltevia.wenote.password.PasswordTestSupport.storedPassword;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.andrognito.patternlockview.PatternLockView;
import com.meltevia.wenote.R;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.Password;
import com.meltevia.wenote.password.PasswordTestSupport.ListenerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/**
 * Setting up each kind of password and asking for it, through the app's dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    @Test
    public void pinIsSetUpStoredEncryptedAndOnlyTheRightPinOpens() throws Exception {
        ListenerFragment screen = host();
        // Row 0 of the kind list is expected to give a PIN.
        SetupPasswordDialogFragment setup = openSetup(screen, 5, 0);

        // The first entry is followed by a different confirmation, 1243 against 1234.
        pressKeys(setup.requireView(), "1234");
        pressKeys(setup.requireView(), "1243");
        // A mismatch starts over.
        pressKeys(setup.requireView(), "1234");
        pressKeys(setup.requireView(), "1234");
        Password password = storedPassword();
        assertEquals(Password.Type.Pin, password.getType());
        // The stored value must differ from what was typed, while getPlainValue must give back the
        // typed PIN.
        assertNotEquals("1234", password.getValue());
        assertEquals("1234", password.getPlainValue());

        // Pressing done reports request code 5 to the target fragment, the first entry in results.
        setup.requireView().findViewById(R.id.done_image_button).performClick();
        idle();
        assertEquals(Collections.singletonList(5), screen.results);

        Note note = new Note();
        // The note passed in is expected to come back unchanged with the result.
        PasswordHelper.showPasswordDialog(password, InputPasswordDialogType.Unlock, note, screen, 7, screen.requireActivity());
        idle();
        PinCodeDialogFragment pin = (PinCodeDialogFragment) screen.getParentFragmentManager()
                .findFragmentByTag("INPUT_PASSWORD_PINCODE_DIALOG_FRAGMENT");
        // A wrong PIN adds nothing; the one entry is still the setup's code 5.
        pressKeys(pin.requireView(), "1111");
        assertEquals(1, screen.results.size());
        pressKeys(pin.requireView(), "1234");
        assertEquals(7, (int) screen.results.get(1));
        // Compared by identity: the listener must get back the very same note object.
        assertTrue(screen.notes.get(1) == note);
    }

    @Test
    public void patternIsSetUpAndOnlyTheSamePatternOpens() throws Exception {
        ListenerFragment screen = host();
        SetupPasswordDialogFragment setup = openSetup(screen, 5, 1);
        PatternLockView setupView = setup.requireView().findViewById(R.id.pattern_lock_view);

        // Too short, then a pattern and its confirmation; 0 to 2 passes over dot 1.
        draw(setupView, 0, 4);
        draw(setupView, 0, 2, 5, 8);
        // After one full pattern the dialog still waits for the confirmation, so nothing is set
        // yet.
        assertNull(setup.password);
        draw(setupView, 0, 2, 5, 8);
        Password password = storedPassword();
        assertEquals(Password.Type.Pattern, password.getType());
        // The plain value lists the dots in order as digits: 0, 1, 2, 5 and 8 give 01258.
        assertEquals("01258", password.getPlainValue());

        PasswordHelper.showPasswordDialog(password, InputPasswordDialogType.Lock, null, screen, 7, screen.requireActivity());
        idle();
        PatternPasswordDialogFragment dialog = (PatternPasswordDialogFragment) screen.getParentFragmentManager()
                .findFragmentByTag("INPUT_PASSWORD_PATTERN_DIALOG_FRAGMENT");
        PatternLockView view = dialog.requireView().findViewById(R.id.pattern_lock_view);
        // The pattern 0, 1, 2, 5 lacks the final dot 8, so the view shows WRONG and nothing is
        // reported.
        draw(view, 0, 1, 2, 5);
        assertEquals(PatternLockView.PatternViewMode.WRONG, view.getPatternViewMode());
        assertTrue(screen.results.isEmpty());
        draw(view, 0, 1, 2, 5, 8);
        assertEquals(Collections.singletonList(7), screen.results);
    }

    @Test
    public void textPasswordIsSetUpAndOnlyTheSameTextOpens() throws Exception {
        ListenerFragment screen = host();
        SetupPasswordDialogFragment setup = openSetup(screen, 5, 2);
        EditText passwordText = setup.requireView().findViewById(R.id.password_edit_text);
        EditText confirmText = setup.requireView().findViewById(R.id.confirm_password_edit_text);

        passwordText.setText("abc");
        confirmText.setText("abc");
        // Three characters are too few.
        assertNull(setup.password);
        passwordText.setText("abcd");
        confirmText.setText("abce");
        assertNull(setup.password);
        confirmText.setText("abcd");
        Password password = storedPassword();
        assertEquals(Password.Type.Text, password.getType());
        assertEquals("abcd", password.getPlainValue());

        PasswordHelper.showPasswordDialog(password, InputPasswordDialogType.Share, null, screen, 7, screen.requireActivity());
        idle();
        PasswordTextDialogFragment dialog = (PasswordTextDialogFragment) screen.getParentFragmentManager()
                .findFragmentByTag("INPUT_PASSWORD_TEXT_DIALOG_FRAGMENT");
        EditText input = dialog.requireView().findViewById(R.id.password_edit_text);
        // Too short a text reports nothing.
        input.setText("abc");
        assertTrue(screen.results.isEmpty());
        // The dialog reports as soon as the typed text matches, with no button pressed; idle lets
        // the result arrive.
        input.setText("abcd");
        idle();
        assertEquals(Collections.singletonList(7), screen.results);
    }
}
