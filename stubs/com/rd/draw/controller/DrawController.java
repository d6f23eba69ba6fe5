/*
 * Stand-in for PageIndicatorView's DrawController (com.rd.draw.controller), which can't be had
 * here. Only its ClickListener, which the app passes to PageIndicatorView.setClickListener.
 */
package com.rd.draw.controller;

public class DrawController {
    public interface ClickListener {
        void onIndicatorClicked(int position);
    }
}
