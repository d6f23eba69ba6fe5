/*
 * Measures as a normal TextView. When the workaround is on and the layout has more lines than
 * maxLines, it replaces the text with the lines before the last shown one plus that last line,
 * trimmed to fit with a trailing ellipsis, and measures again. The adjusting flag keeps the nested
 * setText and measure from starting the same trim again.
 */
package com.meltevia.wenote.ui;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that, with the workaround on, ends a multi-line text cut by maxLines with an
 * ellipsis. A plain TextView does not ellipsize the last line of spannable text reliably.
 */
public class EllipsizeTextView extends AppCompatTextView {

    private boolean enableEllipsizeWorkaround;
    /**
     * True only during the second measure pass inside onMeasure.
     */
    private boolean adjusting;

    public EllipsizeTextView(Context context) {
        super(context);
    }

    public EllipsizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEnableEllipsizeWorkaround(boolean enableEllipsizeWorkaround) {
        this.enableEllipsizeWorkaround = enableEllipsizeWorkaround;
        // Asks for a layout so the new setting applies on the next measure.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!enableEllipsizeWorkaround || adjusting) {
            return;
        }
        Layout layout = getLayout();
        int maxLines = getMaxLines();
        // There is nothing to trim with no layout yet, no line limit (0 or the unlimited
        // MAX_VALUE), or text that already fits.
        if (layout == null || maxLines <= 0 || maxLines == Integer.MAX_VALUE || layout.getLineCount() <= maxLines) {
            return;
        }
        CharSequence text = getText();
        // Offset just past the last line allowed; for example, with maxLines 3 this is the end of
        // line index 2.
        int end = layout.getLineEnd(maxLines - 1);
        if (end <= 0 || end > text.length()) {
            return;
        }
        // Trims the last shown line so that it ends with an ellipsis.
        CharSequence lastLine = text.subSequence(layout.getLineStart(maxLines - 1), end);
        // A trailing newline would push the ellipsis onto a line of its own.
        if (lastLine.length() > 0 && lastLine.charAt(lastLine.length() - 1) == '\n') {
            lastLine = lastLine.subSequence(0, lastLine.length() - 1);
        }
        // Ellipsizing to the layout width keeps the last line and its ellipsis on one line.
        CharSequence shown = TextUtils.concat(text.subSequence(0, layout.getLineStart(maxLines - 1)),
                TextUtils.ellipsize(TextUtils.concat(lastLine, "\u2026"), getPaint(), layout.getWidth(), TextUtils.TruncateAt.END));
        adjusting = true;
        try {
            // The trimmed text replaces the view's text, so the cut part is no longer held by this
            // view.
            setText(shown, BufferType.SPANNABLE);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } finally {
            adjusting = false;
        }
    }
}
