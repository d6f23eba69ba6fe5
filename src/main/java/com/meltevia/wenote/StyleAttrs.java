package com.meltevia.wenote;

/**
 * Attribute sets read with obtainStyledAttributes.
 */
public class StyleAttrs {
    private StyleAttrs() {
    }

    /**
     * rb_color, rb_duration, rb_radius, rb_scale, rb_strokeWidth, rb_type, in this order.
     */
    public static final int[] RippleBackground = R.styleable.RippleBackground;
}
