package com.meltevia.wenote.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Put on the overlay that covers a read-only editor. A single tap runs singleTapRunnable (a
 * hint); a double tap asks editRequestListener to edit, then puts the cursor of editText where
 * the second tap landed.
 */
public class DoubleTapListener implements View.OnClickListener, View.OnTouchListener {
    private final EditText editText;
    private final Runnable singleTapRunnable;
    private final EditRequestListener editRequestListener;
    private GestureDetector gestureDetector;

    public DoubleTapListener(EditText editText, Runnable singleTapRunnable,
                             EditRequestListener editRequestListener) {
        this.editText = editText;
        this.singleTapRunnable = singleTapRunnable;
        this.editRequestListener = editRequestListener;
    }

    @Override
    public void onClick(View view) {
        // Reached only without touch (keyboard or accessibility), where a tap is a single tap.
        singleTapRunnable.run();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(view.getContext(), new TapListener());
        }
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void placeCursor(MotionEvent event) {
        int[] location = new int[2];
        editText.getLocationOnScreen(location);
        float x = event.getRawX() - location[0];
        float y = event.getRawY() - location[1];
        editText.requestFocus();
        int offset = editText.getOffsetForPosition(x, y);
        if (offset >= 0 && offset <= editText.length()) {
            editText.setSelection(offset);
        }
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            singleTapRunnable.run();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            editRequestListener.edit();
            placeCursor(event);
            return true;
        }
    }
}
