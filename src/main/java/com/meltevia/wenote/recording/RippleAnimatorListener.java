/*
 * Chains ripple scale steps. When a step ends and the ripple is still active, it samples the
 * amplitude, raises the running peak if needed and computes the next scale. It then starts a new
 * set animating from the current scale to that one, with itself attached again. The chain stops
 * once isRippling is false. It reads and writes RippleBackground's fields directly.
 */
package com.meltevia.wenote.recording;

import android.animation.Animator;
import android.animation.AnimatorSet;

class RippleAnimatorListener implements Animator.AnimatorListener {
    final RippleBackground ripple;

    RippleAnimatorListener(RippleBackground ripple) {
        this.ripple = ripple;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (ripple.isRippling()) {
            int amplitude = ripple.amplitudeSource.getAmplitude();

            // The peak only grows, so each scale is relative to the loudest sample seen so far.
            ripple.maxAmplitude = Math.max(ripple.maxAmplitude, amplitude);
            float newScale = RippleBackground.computeScale(amplitude, ripple.maxAmplitude, ripple.maxScale);
            // A fresh set per step: adding to the finished set would replay every earlier step.
            AnimatorSet next = new AnimatorSet();
            // Copies the previous set's interpolator, so every step animates the same way.
            next.setInterpolator(ripple.animatorSet.getInterpolator());
            next.addListener(this);
            next.playTogether(RippleBackground.createScaleAnimators(ripple.rippleView, ripple.currentScale, newScale, ripple.duration));
            // Updated before starting, so the next step begins where this one ends.
            ripple.currentScale = newScale;
            ripple.animatorSet = next;
            next.start();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
