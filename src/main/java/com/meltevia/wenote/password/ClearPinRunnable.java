package com.meltevia.wenote.password;

import java.util.Arrays;

/**
 * Empties the setup dialog's PIN slots and redraws the PIN display.
 */
class ClearPinRunnable implements Runnable {
    private final SetupPasswordDialogFragment fragment;

    ClearPinRunnable(SetupPasswordDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Arrays.fill(fragment.pinDigits, (char) 0);
        fragment.updatePinDisplay();
    }
}
