/*
 * Rules a line under each text line of an EditText, spaced by the line height and filling the
 * visible height even when the text is short. Colour 0, the starting value, turns the ruling off.
 */
package com.meltevia.wenote.note;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The body of the text editor: an EditText ruled with a line under every text line, in a colour
 * that suits the note's colour.
 */
public class LinedEditText extends AppCompatEditText {
    private final Paint linePaint = new Paint();

    public LinedEditText(Context context) {
        this(context, null);
    }

    public LinedEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public LinedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1f);
        linePaint.setColor(0);
    }

    public void setNoteLineColor(int color) {
        linePaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (linePaint.getColor() != 0) {
            int lineHeight = getLineHeight();
            int left = getPaddingLeft();
            int right = getWidth() - getPaddingRight();
            // Draws one rule per text line or as many as fit in the content height, whichever is
            // more; max(lineHeight, 1) keeps the division off zero. For example, height 432,
            // paddings 16 and lineHeight 40 give 400 / 40 = 10.
            int lines = Math.max(getLineCount(), (getHeight() - getPaddingTop() - getPaddingBottom()) / Math.max(lineHeight, 1));
            int baseline = getPaddingTop() + lineHeight;
            for (int i = 0; i < lines; i++) {
                // The first rule falls at paddingTop + lineHeight, raised by half the extra
                // spacing and lowered 4 px, e.g. 16 + 40 + 4 = 60 with no extra spacing.
                float y = baseline + i * lineHeight - getLineSpacingExtra() / 2f + 4f;
                canvas.drawLine(left, y, right, y, linePaint);
            }
        }
        // Called after the rules so the text is drawn on top of them.
        super.onDraw(canvas);
    }
}
