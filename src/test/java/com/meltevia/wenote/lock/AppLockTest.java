/*
 * Checks that with a PIN saved and the lock preference on, starting MainActivity launches
 * LockFragmentActivity for a result, and that this result decides whether the main screen stays.
 * lockTheApp saves a PIN, waits through awaitPassword, and then sets the preference. start builds
 * MainActivity, idles, asserts that the next activity started for a result is the lock screen, and
 * returns that intent through a one-element array alongside the activity. Each test then builds
 * the lock activity from that intent and passes its result back to MainActivity with
 * receiveResult.
 */
package com.meltevia.wenote.lock;

import static com.meltevia.wenote.password.PasswordTestSupport.awaitPassword;
import static com.meltevia.wenote.password.PasswordTestSupport.idle;
import static com.meltevia.wenote.password.PasswordTestSupport.pressKeys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.meltevia.wenote.MainActivity;
import com.meltevia.wenote.WeNoteApplication;
import com.meltevia.wenote.model.Password;
import com.meltevia.wenote.password.PasswordHelper;
import com.meltevia.wenote.repository.PasswordRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app lock: with it on, the next start asks for the password before the notes show.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

    @Before
    public void lockTheApp() throws Exception {
        // The stored password holds PasswordHelper.encrypt's output for the PIN, not the raw
        // digits.
        PasswordRepository.INSTANCE.savePassword(new Password(Password.Type.Pin, PasswordHelper.encrypt("2580")));
        awaitPassword(true);
        // The Settings check box.
        WeNoteApplication.instance().getPreferences().edit().putBoolean("LOCK_WENOTE_APP", true).commit();
    }

    private static MainActivity start(ShadowActivity.IntentForResult[] lockIntent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LockFragmentActivity.class.getName(), started.intent.getComponent().getClassName());
        // The one-element array serves as an out-parameter, because the method already returns the
        // main activity.
        lockIntent[0] = started;
        return main;
    }

    @Test
    public void cancellingTheLockClosesTheApp() {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        MainActivity main = start(started);

        LockFragmentActivity lock = Robolectric.buildActivity(LockFragmentActivity.class, started[0].intent).setup().get();
        // Backing out of the lock screen finishes it with RESULT_CANCELED.
        lock.onBackPressed();
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lock).getResultCode());

        // Passing the cancel back to MainActivity makes it finish as well, so the app closes.
        shadowOf(main).receiveResult(started[0].intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theRightPinOpensTheApp() {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        MainActivity main = start(started);

        LockFragmentActivity lock = Robolectric.buildActivity(LockFragmentActivity.class, started[0].intent).setup().get();
        idle();
        // The wrong PIN "1111" leaves the lock screen open; the saved "2580" then finishes it with
        // RESULT_OK.
        pressKeys(lock.findViewById(com.meltevia.wenote.R.id.lock_frame_layout), "1111");
        assertFalse(lock.isFinishing());
        pressKeys(lock.findViewById(com.meltevia.wenote.R.id.lock_frame_layout), "2580");
        assertTrue(lock.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());

        // An OK result leaves MainActivity running.
        shadowOf(main).receiveResult(started[0].intent, Activity.RESULT_OK, new Intent());
        assertFalse(main.isFinishing());
    }
}
