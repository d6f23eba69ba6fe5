package com.meltevia.wenote.note;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import com.meltevia.wenote.recording.RecordingItemView;

/**
 * Ends the collapse animation of a removed recording row by taking the row out of the editor's
 * recording list.
 */
public class CollapseRecordingViewListener extends AnimatorListenerAdapter {
    private final NoteEditFragment fragment;
    private final RecordingItemView view;

    public CollapseRecordingViewListener(NoteEditFragment fragment, RecordingItemView view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        fragment.recordingLayout.removeView(view);
    }
}
