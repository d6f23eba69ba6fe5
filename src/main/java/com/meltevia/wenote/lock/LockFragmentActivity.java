package com.meltevia.wenote.lock;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.ThemeType;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.Password;
import com.meltevia.wenote.password.InputPasswordListener;
import com.meltevia.wenote.password.PasswordTextDialogFragment;
import com.meltevia.wenote.password.PatternPasswordDialogFragment;
import com.meltevia.wenote.password.PinCodeDialogFragment;
import com.meltevia.wenote.ui.ThemeHelper;

/**
 * The app lock screen. It hosts the PIN, pattern or text fragment of the password passed in
 * INTENT_EXTRA_PASSWORD, embedded rather than as a dialog. The right password ends it with
 * RESULT_OK; going back ends it with RESULT_CANCELED, and the caller then closes the app.
 */
public class LockFragmentActivity extends AppCompatActivity implements InputPasswordListener {
    public static final String INTENT_EXTRA_PASSWORD = "INTENT_EXTRA_PASSWORD";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the fragment resolves the theme's colours.
        setTheme(ThemeHelper.getCurrentThemeStyle(ThemeType.Main));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_fragment_activity);

        if (savedInstanceState == null) {
            Password password = getIntent().getParcelableExtra(INTENT_EXTRA_PASSWORD);
            AppUtils.requireTrue(password != null);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.lock_frame_layout, createFragment(password))
                    .commitNow();
        }
    }

    private Fragment createFragment(Password password) {
        if (password.getType() == Password.Type.Pin) {
            return PinCodeDialogFragment.newInstance(password, getString(R.string.lock_enter_pin), null, true);
        } else if (password.getType() == Password.Type.Pattern) {
            return PatternPasswordDialogFragment.newInstance(password, getString(R.string.lock_enter_pattern), null, true);
        } else {
            AppUtils.requireTrue(password.getType() == Password.Type.Text);
            return PasswordTextDialogFragment.newInstance(password, getString(R.string.lock_enter_password), null, true);
        }
    }

    @Override
    public void onPasswordResult(int requestCode, Note note) {
        setResult(Activity.RESULT_OK);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onPasswordCancelled() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        onPasswordCancelled();
    }
}
