package com.meltevia.wenote.password;

/**
 * Redraws the setup dialog's PIN display from its slots.
 */
class UpdatePinRunnable implements Runnable {
    private final SetupPasswordDialogFragment fragment;

    UpdatePinRunnable(SetupPasswordDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.updatePinDisplay();
    }
}
