package com.meltevia.wenote.password;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.a.a_2;

import java.util.List;

class PatternCheckListener implements a_2 {
    final PatternPasswordDialogFragment owner;

    PatternCheckListener(PatternPasswordDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void a(List<PatternLockView.Dot> pattern) {
        String value = PatternPasswordDialogFragment.dotsToString(pattern);
        if (value.equals(owner.password.getPlainValue())) {
            owner.patternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
            owner.onPatternSuccess();
        } else {
            owner.patternLockView.setViewMode(PatternLockView.PatternViewMode.WRONG);
        }
    }

    @Override
    public void a() {

    }

    @Override
    public void b() {

    }

    @Override
    public void b(List<PatternLockView.Dot> pattern) {

    }
}
