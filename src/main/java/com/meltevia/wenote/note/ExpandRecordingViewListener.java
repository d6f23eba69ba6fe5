package com.meltevia.wenote.note;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.meltevia.wenote.recording.RecordingItemView;

/**
 * Ends the expand animation of a new recording row: the row is left fully shown.
 */
public class ExpandRecordingViewListener extends AnimatorListenerAdapter {
    private final NoteEditFragment fragment;
    private final RecordingItemView view;

    public ExpandRecordingViewListener(NoteEditFragment fragment, RecordingItemView view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(1f);
    }
}
