package com.meltevia.wenote.password;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.andrognito.patternlockview.PatternLockView;
import com.meltevia.wenote.R;
import com.meltevia.wenote.ThemeType;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.Password;
import com.meltevia.wenote.repository.DatabaseSync;
import com.meltevia.wenote.repository.WeNoteRoomDatabase;
import com.meltevia.wenote.ui.ThemeHelper;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Shared steps of the password tests: a screen in the app's theme with a fragment that asks for
 * passwords as the app's screens do, and the user's taps, key presses and drawn patterns.
 */
public final class PasswordTestSupport {

    private PasswordTestSupport() {
    }

    /** An activity in the app's theme. */
    public static class HostActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(ThemeHelper.getCurrentThemeStyle(ThemeType.Main));
            super.onCreate(savedInstanceState);
        }
    }

    /** Records what the password dialogs report, as a screen that shows them does. */
    public static class ListenerFragment extends Fragment implements InputPasswordListener {
        public final List<Integer> results = new ArrayList<>();
        public final List<Note> notes = new ArrayList<>();
        public int cancels;

        @Override
        public void onPasswordResult(int requestCode, Note note) {
            results.add(requestCode);
            notes.add(note);
        }

        @Override
        public void onPasswordCancelled() {
            cancels++;
        }
    }

    public static ListenerFragment host() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        ListenerFragment fragment = new ListenerFragment();
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "LISTENER").commitNow();
        return fragment;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stored password once a queued write has landed (null if none lands). */
    public static Password storedPassword() throws Exception {
        return awaitPassword(true);
    }

    /** Waits until the stored password is there (present) or gone (!present), then returns it. */
    public static Password awaitPassword(boolean present) throws Exception {
        Password password = null;
        for (int i = 0; i < 100; i++) {
            idle();
            FutureTask<Password> task = new FutureTask<>((Callable<Password>) () ->
                    WeNoteRoomDatabase.getInstance().passwordDao().getCurrent());
            DatabaseSync.getExecutor().execute(task);
            password = task.get(10, TimeUnit.SECONDS);
            if ((password != null) == present) {
                break;
            }
            Thread.sleep(20);
        }
        idle();
        return password;
    }

    /** Opens the setup dialog for the target, as the note screens do, and picks a kind. */
    public static SetupPasswordDialogFragment openSetup(Fragment target, int requestCode, int kindRow) {
        SetupPasswordDialogFragment dialog = SetupPasswordDialogFragment.newInstance((Note) null);
        dialog.setTargetFragment(target, requestCode);
        dialog.show(target.getParentFragmentManager(), "SETUP_PASSWORD_DIALOG_FRAGMENT");
        idle();
        RecyclerView recyclerView = dialog.requireView().findViewById(R.id.recycler_view);
        layout(recyclerView, 600, 600);
        recyclerView.findViewHolderForAdapterPosition(kindRow).itemView.performClick();
        idle();
        return dialog;
    }

    private static void layout(View view, int width, int height) {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
    }

    /** Presses PIN pad keys under root; 'x' is backspace. */
    public static void pressKeys(View root, String keys) {
        for (char key : keys.toCharArray()) {
            View button = findKey(root, key);
            if (button == null) {
                throw new AssertionError("no key " + key);
            }
            button.performClick();
            idle();
        }
    }

    private static View findKey(View view, char key) {
        if (key == 'x' ? view instanceof ImageButton && view.hasOnClickListeners()
                : view instanceof Button && ((Button) view).getText().length() > 0 && ((Button) view).getText().charAt(0) == key) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findKey(group.getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws a pattern through the given dot ids (0 to 8, row by row) with one finger. */
    public static void draw(PatternLockView view, int... dotIds) {
        layout(view, 300, 300);
        float cell = view.getWidth() / 3f;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < dotIds.length; i++) {
            float x = (dotIds[i] % 3 + 0.5f) * cell;
            float y = (dotIds[i] / 3 + 0.5f) * cell;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i, action, x, y, 0));
            if (i == dotIds.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(time, time + i + 1, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        idle();
    }

}
