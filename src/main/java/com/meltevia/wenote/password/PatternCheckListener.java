/*
 * Checks a drawn pattern against the stored password when the user finishes drawing. The dots
 * become a digit string that is compared with the plain value. On a match the view turns CORRECT
 * and reports success to the owning dialog; otherwise it turns WRONG and waits for another try.
 */
package com.meltevia.wenote.password;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.List;

class PatternCheckListener implements PatternLockViewListener {
    final PatternPasswordDialogFragment owner;

    PatternCheckListener(PatternPasswordDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onComplete(List<PatternLockView.Dot> pattern) {
        String value = PatternPasswordDialogFragment.dotsToString(pattern);
        if (value.equals(owner.password.getPlainValue())) {
            owner.patternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
            owner.onPatternSuccess();
        } else {
            owner.patternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
        }
    }

    /**
     * Start, clear and progress events are not acted on.
     */
    @Override
    public void onStarted() {

    }

    @Override
    public void onCleared() {

    }

    @Override
    public void onProgress(List<PatternLockView.Dot> pattern) {

    }
}
