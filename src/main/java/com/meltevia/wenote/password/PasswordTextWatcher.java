package com.meltevia.wenote.password;

import android.text.Editable;
import android.text.TextWatcher;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;

/**
 * Watches a password field. Given the input dialog, it confirms the dialog as soon as the typed
 * text equals the stored password. Given the setup dialog, it shows whether the new password is
 * long enough and then re-checks the confirm field, so a password edited until it matches the
 * confirm entry is taken as well.
 */
class PasswordTextWatcher implements TextWatcher {
    private final PasswordTextDialogFragment inputFragment;
    private final SetupPasswordDialogFragment setupFragment;

    PasswordTextWatcher(PasswordTextDialogFragment fragment) {
        this.inputFragment = fragment;
        this.setupFragment = null;
    }

    PasswordTextWatcher(SetupPasswordDialogFragment fragment) {
        this.inputFragment = null;
        this.setupFragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (inputFragment != null) {
            String plainValue = inputFragment.password.getPlainValue();
            if (plainValue != null && plainValue.equals(inputFragment.getPasswordText())) {
                inputFragment.onPasswordConfirmed();
            }
            return;
        }

        SetupPasswordDialogFragment fragment = setupFragment;
        if (fragment.done) {
            return;
        }
        if (fragment.getPasswordText().isEmpty()) {
            fragment.passwordInputLayout.setHint(fragment.getString(R.string.choose_your_password));
            AppUtils.setFocusedColor(fragment.passwordInputLayout, fragment.accentColor);
        } else if (fragment.isPasswordLongEnough()) {
            fragment.passwordInputLayout.setHint(fragment.getString(R.string.choose_your_password));
            AppUtils.setFocusedColor(fragment.passwordInputLayout, fragment.successColor);
        } else {
            fragment.passwordInputLayout.setHint(fragment.getString(R.string.password_too_short));
            AppUtils.setFocusedColor(fragment.passwordInputLayout, fragment.alertColor);
        }
        ConfirmPasswordTextWatcher.checkConfirmation(fragment);
    }
}
