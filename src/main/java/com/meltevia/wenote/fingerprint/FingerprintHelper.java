/*
 * Drives an ImageView through one fingerprint authentication at a time. startListening checks for
 * a usable sensor, shows the icon and starts an attempt with a fresh CancellationSignal, and the
 * inner callback tints the icon on each result. stopListening cancels the current attempt and
 * marks the cancel as its own, so the error callback it causes does not tint the icon. Below API
 * level M the icon is hidden, and with a null ImageView nothing happens.
 */
package com.meltevia.wenote.fingerprint;

import android.content.Context;
import android.graphics.PorterDuff;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.RequiresApi;

/**
 * Fingerprint unlock for the password dialogs, on Android's fingerprint API. The icon is shown
 * only while a sensor with enrolled fingerprints is listening; it turns the success colour on a
 * match (and the callback runs a moment later) or the alert colour on a miss.
 */
public class FingerprintHelper {
    private static final String TAG = "FingerprintHelper";
    /**
     * How long the success colour shows before the callback runs.
     */
    private static final long SUCCESS_DELAY_MILLIS = 300;

    public interface FingerprintCallback {
        void onAuthenticated();
    }

    private final ImageView imageView;
    private final FingerprintCallback callback;
    private final int successColor;
    private final int alertColor;
    private final FingerprintManager fingerprintManager;
    private CancellationSignal cancellationSignal;
    private boolean selfCancelled;

    private FingerprintHelper(ImageView imageView, FingerprintCallback callback, int successColor, int alertColor) {
        this.imageView = imageView;
        this.callback = callback;
        this.successColor = successColor;
        this.alertColor = alertColor;
        // The manager comes from the view's context, so a null view or a pre-M device leaves it
        // null, which isFingerprintAuthAvailable treats as unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && imageView != null) {
            this.fingerprintManager = (FingerprintManager) imageView.getContext().getSystemService(Context.FINGERPRINT_SERVICE);
        } else {
            this.fingerprintManager = null;
        }
    }

    public static FingerprintHelper create(ImageView imageView, FingerprintCallback callback, int successColor, int alertColor) {
        return new FingerprintHelper(imageView, callback, successColor, alertColor);
    }

    /**
     * False without a sensor, without enrolled fingerprints, or without the permission.
     */
    public boolean isFingerprintAuthAvailable() {
        if (fingerprintManager == null) {
            return false;
        }
        try {
            return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            Log.e(TAG, "", e);
            return false;
        }
    }

    public void startListening() {
        if (imageView == null) {
            return;
        }
        if (!isFingerprintAuthAvailable()) {
            imageView.setVisibility(View.GONE);
            return;
        }
        imageView.setVisibility(View.VISIBLE);
        // Removes any tint left from an earlier success or miss before the new attempt.
        imageView.clearColorFilter();
        authenticate();
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private void authenticate() {
        // A new signal for each attempt, since a cancelled signal stays cancelled; selfCancelled
        // is reset so errors of this attempt are shown.
        cancellationSignal = new CancellationSignal();
        selfCancelled = false;
        try {
            fingerprintManager.authenticate(null, cancellationSignal, 0, new AuthenticationCallback(), null);
        } catch (SecurityException e) {
            Log.e(TAG, "", e);
            imageView.setVisibility(View.GONE);
        }
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            // Set before cancel so that onAuthenticationError, which the cancel triggers, sees it;
            // clearing the signal makes a second call do nothing.
            selfCancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    private void showColor(int color) {
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private class AuthenticationCallback extends FingerprintManager.AuthenticationCallback {
        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            // The attempt has ended, so the signal is dropped and a later stopListening has
            // nothing to cancel.
            cancellationSignal = null;
            showColor(successColor);
            // The callback runs 300 ms later through the view's message queue, after the success
            // colour has been visible.
            imageView.postDelayed(callback::onAuthenticated, SUCCESS_DELAY_MILLIS);
        }

        @Override
        public void onAuthenticationFailed() {
            // A finger that did not match; the attempt keeps listening, so a later touch can still
            // succeed.
            showColor(alertColor);
        }

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            // A cancel asked for by stopListening is not an error to show.
            if (!selfCancelled) {
                // Errors the helper did not cause itself, such as a lockout, end the attempt and
                // tint the icon with the alert colour.
                showColor(alertColor);
            }
        }
    }
}
