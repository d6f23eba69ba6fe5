/*
 * Copies the frames of a given AnimationDrawable into itself while summing their durations. Each
 * start schedules the loaded callback on the main thread to run once that sum has passed.
 */
package com.meltevia.wenote.recyclerview;

import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays the frames of a card highlight animation once and then runs the loaded callback, which
 * puts the card's normal background back.
 */
public class AnimatedCardDrawable extends AnimationDrawable {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable onLoadedCallback;
    private int totalDuration;

    public AnimatedCardDrawable(AnimationDrawable animationDrawable) {
        for (int i = 0, count = animationDrawable.getNumberOfFrames(); i < count; i++) {
            int duration = animationDrawable.getDuration(i);
            addFrame(animationDrawable.getFrame(i), duration);
            // The summed durations in milliseconds mark when the one-shot play ends; for example,
            // three 100 ms frames give a 300 ms delay.
            totalDuration += duration;
        }
        setOneShot(true);
    }

    public void setOnLoadedCallback(Runnable onLoadedCallback) {
        this.onLoadedCallback = onLoadedCallback;
    }

    @Override
    public void start() {
        super.start();
        if (onLoadedCallback != null) {
            // Removing the callback first means a restart before the delay ends reschedules it
            // instead of queueing a second run.
            handler.removeCallbacks(onLoadedCallback);
            handler.postDelayed(onLoadedCallback, totalDuration);
        }
    }
}
