package com.meltevia.wenote.password;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.model.Password;
import com.meltevia.wenote.repository.PasswordRepository;

/**
 * Watches the confirm field of the setup dialog's text page. Once both entries match and are long
 * enough the password is saved, both fields stop taking input (as the PIN pad does after its
 * confirmation) and the done button replaces the back button.
 */
class ConfirmPasswordTextWatcher implements TextWatcher {
    private final SetupPasswordDialogFragment fragment;

    ConfirmPasswordTextWatcher(SetupPasswordDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        checkConfirmation(fragment);
    }

    static void checkConfirmation(SetupPasswordDialogFragment fragment) {
        if (fragment.done) {
            return;
        }
        if (fragment.getConfirmText().isEmpty()) {
            fragment.confirmPasswordInputLayout.setHint(fragment.getString(R.string.reenter_password_to_confirm));
            AppUtils.setFocusedColor(fragment.confirmPasswordInputLayout, fragment.accentColor);
            return;
        }
        if (!fragment.passwordsMatch() || !fragment.isPasswordLongEnough()) {
            fragment.confirmPasswordInputLayout.setHint(fragment.getString(R.string.reenter_password_to_confirm));
            AppUtils.setFocusedColor(fragment.confirmPasswordInputLayout, fragment.alertColor);
            return;
        }

        // A blank hash means encryption failed: nothing is saved and password stays null.
        String hash = PasswordHelper.encrypt(fragment.getPasswordText());
        if (AppUtils.isBlank(hash)) {
            fragment.confirmPasswordInputLayout.setHint(fragment.getString(R.string.unknown_error));
            AppUtils.setFocusedColor(fragment.confirmPasswordInputLayout, fragment.alertColor);
            AppUtils.logEvent("SetupPasswordDialogFragment", "text", "fatal");
            return;
        }
        fragment.password = new Password(Password.Type.Text, hash);
        PasswordRepository.INSTANCE.savePassword(fragment.password);
        fragment.done = true;
        fragment.confirmPasswordInputLayout.setHint(fragment.getString(R.string.setup_password_success));
        AppUtils.setFocusedColor(fragment.confirmPasswordInputLayout, fragment.successColor);
        fragment.passwordEditText.setEnabled(false);
        fragment.confirmPasswordEditText.setEnabled(false);
        fragment.backButton.setVisibility(View.INVISIBLE);
        fragment.doneButton.setVisibility(View.VISIBLE);
        AppUtils.logEvent("SetupPasswordDialogFragment", "text", "success");
    }
}
