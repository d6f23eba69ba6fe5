/*
 * Draws a centred circle that grows with recording amplitude. Construction reads colour, stroke,
 * radius, duration, max scale and style attributes, then adds one RippleView sized to the ripple.
 * startRipple reads one amplitude from the given AmplitudeSource, turns it into a scale with
 * computeScale, and animates the circle from the last scale to the new one. stopRipple ends the
 * animation, hides the circle, and resets the scale and the running peak.
 */
package com.meltevia.wenote.recording;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.meltevia.wenote.R;
import com.meltevia.wenote.StyleAttrs;

import java.util.ArrayList;

public class RippleBackground extends RelativeLayout {
    private int rippleColor;
    private float strokeWidth;
    private float rippleRadius;
    int duration;
    float maxScale;

    private int style;
    private Paint paint;
    private boolean animating = false;
    AnimatorSet animatorSet;
    private LayoutParams layoutParams;

    RippleView rippleView;
    AmplitudeSource amplitudeSource;
    /**
     * Scale the circle ended at last time, used as the starting point of the next animation.
     */
    float currentScale = 1f;
    /**
     * Largest amplitude seen since the last stopRipple; it normalises later readings.
     */
    int maxAmplitude = 0;

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    /**
     * Below a peak of 512 the scale stays at 1. Otherwise the ratio divides by at least 1024. For
     * example, amplitude 2000, peak 4000 and maxScale 6 give 1 + 0.5*5 = 3.5, while amplitude 600
     * with peak 600 gives about 1 + 0.586*5 = 3.93.
     */
    static float computeScale(int amplitude, int maxAmplitude, float maxScale) {
        float ratio = maxAmplitude >= 512
                ? (float) amplitude / Math.max(1024, maxAmplitude) : 0.0f;
        return 1.0f + ratio * (maxScale - 1.0f);
    }

    static ArrayList<Animator> createScaleAnimators(
            View view, float fromScale, float toScale, int duration) {
        ArrayList<Animator> animators = new ArrayList<>();
        // ObjectAnimator resolves the names "ScaleX" and "ScaleY" to setScaleX and setScaleY on
        // the view.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(view,
                "ScaleX"
                , fromScale, toScale);
        scaleX.setDuration(duration);
        animators.add(scaleX);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(view,
                "ScaleY"
                , fromScale, toScale);
        scaleY.setDuration(duration);
        animators.add(scaleY);
        return animators;
    }


    public RippleBackground(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // The layout preview skips setup, leaving no RippleView and no paint.
        if (isInEditMode()) {
            return;
        }

        if (attrs == null) {
            throw new IllegalArgumentException("Attributes should be provided to this view,");
        }

        // The indexes below are positions in StyleAttrs.RippleBackground; each falls back to a
        // resource or a fixed default.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleAttrs.RippleBackground);
        rippleColor =
                typedArray.getColor(0, getResources().getColor(R.color.recordingRippleColorLight));
        strokeWidth = typedArray.getDimension(4, getResources().getDimension(R.dimen.rippleStrokeWidth));
        rippleRadius = typedArray.getDimension(2, getResources().getDimension(R.dimen.rippleRadius));
        duration = typedArray.getInt(1, 3000);
        maxScale = typedArray.getFloat(3, 6);
        style = typedArray.getInt(5, 0);
        typedArray.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);
        // Style 0 draws a filled disc, so the stroke width is zeroed to keep it out of the size
        // and the inset.
        if (style == 0) {
            strokeWidth  = 0;
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }
        paint.setColor(rippleColor);

        // The child is a square with side 2*(radius+stroke); for example, radius 32 and stroke 2
        // give 68 px.
        layoutParams = new LayoutParams((int) (2 * (rippleRadius + strokeWidth)), (int) (2 * (rippleRadius + strokeWidth)));
        layoutParams.addRule(CENTER_IN_PARENT, TRUE);

        rippleView = new RippleView(getContext());
        addView(rippleView, layoutParams);
    }

    public void stopRipple() {
        if (isRippling()) {
            // animating is cleared before end(), so anything reacting to the end sees the ripple
            // as stopped.
            animating = false;
            animatorSet.end();
            rippleView.setVisibility(INVISIBLE);
            currentScale = 1f;
            maxAmplitude = 0;
        }
        amplitudeSource = null;
    }

    public void startRipple(AmplitudeSource amplitudeSource) {
        this.amplitudeSource = amplitudeSource;
        // If already rippling, only the source is replaced; the running animation continues
        // unchanged.
        if (!isRippling()) {
            int i = amplitudeSource.getAmplitude();
            maxAmplitude = Math.max(maxAmplitude, i);
            // scale ranges 1 - maxScale
            float scale = computeScale(i, maxAmplitude, maxScale);
            animatorSet = new AnimatorSet();
            animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
            animatorSet.addListener(new RippleAnimatorListener(this));
            animatorSet.playTogether(createScaleAnimators(
                    rippleView, currentScale, scale, duration));
            currentScale = scale;
            rippleView.setVisibility(VISIBLE);
            animatorSet.start();
            animating = true;
        }
    }

    public boolean isRippling() {
        return animating;
    }

    class RippleView extends View {

        public RippleView(Context context) {
            super(context);
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Integer division happens before the float conversion, so width 67 gives cx 33.
            // Drawing at (cx, cx) assumes a square view, which the layout params provide, and the
            // radius is inset by the stroke.
            float cx = Math.min(getWidth(), getHeight()) / 2;
            float cy = cx;
            canvas.drawCircle(cx, cy, cx - strokeWidth, paint);
        }
    }

}
