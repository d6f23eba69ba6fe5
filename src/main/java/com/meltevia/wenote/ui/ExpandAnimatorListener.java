package com.meltevia.wenote.ui;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Ends an expand animation: once the view has reached its measured height, the height goes back
 * to wrap_content so that later content changes resize it. Every event is passed on to the
 * caller's listener, if there is one.
 */
class ExpandAnimatorListener implements Animator.AnimatorListener {
  private final Animator.AnimatorListener listener;
  private final View view;
  private final int toHeight;

  ExpandAnimatorListener(Animator.AnimatorListener listener, View view, int toHeight) {
    this.listener = listener;
    this.view = view;
    this.toHeight = toHeight;
  }

  @Override
  public void onAnimationStart(Animator animation) {
    if (listener != null) {
      listener.onAnimationStart(animation);
    }
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
    if (layoutParams.height == toHeight) {
      layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      view.setLayoutParams(layoutParams);
    }
    if (listener != null) {
      listener.onAnimationEnd(animation);
    }
  }

  @Override
  public void onAnimationCancel(Animator animation) {
    if (listener != null) {
      listener.onAnimationCancel(animation);
    }
  }

  @Override
  public void onAnimationRepeat(Animator animation) {
    if (listener != null) {
      listener.onAnimationRepeat(animation);
    }
  }
}
