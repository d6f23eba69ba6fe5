package com.meltevia.wenote.password;

import android.view.View;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.model.Password;
import com.meltevia.wenote.repository.PasswordRepository;

import java.util.List;

/**
 * The setup dialog's pattern page: the first pattern drawn is kept in the fragment's pattern
 * field, the second must repeat it. A match is saved as a Pattern password made of the dot ids.
 */
class PatternLockListener implements PatternLockViewListener {
    /**
     * Fewer dots than this are refused, as a PIN has four digits.
     */
    private static final int MIN_DOTS = 4;

    private final SetupPasswordDialogFragment fragment;

    PatternLockListener(SetupPasswordDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onProgress(List<PatternLockView.Dot> progressPattern) {
    }

    @Override
    public void onComplete(List<PatternLockView.Dot> dots) {
        if (fragment.done) {
            return;
        }

        String value = PatternPasswordDialogFragment.dotsToString(dots);

        if (fragment.pattern.isEmpty()) {
            if (dots.size() < MIN_DOTS) {
                fragment.patternTextView.setText(R.string.pattern_too_short);
                fragment.patternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
                return;
            }
            fragment.pattern = value;
            fragment.patternTextView.setText(R.string.reenter_pattern_to_confirm);
            return;
        }

        if (!value.equals(fragment.pattern)) {
            // Start over: the next pattern drawn is a new first one.
            fragment.pattern = "";
            fragment.patternTextView.setText(R.string.not_match_with_previous_pattern);
            fragment.patternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
            return;
        }

        String hash = PasswordHelper.encrypt(value);
        if (AppUtils.isBlank(hash)) {
            fragment.patternTextView.setText(R.string.unknown_error);
            fragment.patternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
            AppUtils.logEvent("SetupPasswordDialogFragment", "pattern", "fatal");
            return;
        }
        fragment.password = new Password(Password.Type.Pattern, hash);
        PasswordRepository.INSTANCE.savePassword(fragment.password);
        fragment.done = true;
        fragment.patternTextView.setText(R.string.setup_pattern_success);
        fragment.patternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
        fragment.patternLockView.setEnabled(false);
        fragment.backButton.setVisibility(View.INVISIBLE);
        fragment.doneButton.setVisibility(View.VISIBLE);
        AppUtils.logEvent("SetupPasswordDialogFragment", "pattern", "success");
    }

    @Override
    public void onCleared() {
    }
}
