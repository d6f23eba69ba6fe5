/*
 * One shared instance lets an editable TextView keep its cursor and selection handling, while a
 * finger lift on a link runs that link's click instead.
 */
package com.meltevia.wenote.note;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Lets an editable body open its links: a tap that ends on a link opens it, every other touch
 * edits as usual.
 */
public class NoteLinkMovementMethod extends ArrowKeyMovementMethod {
    private static NoteLinkMovementMethod instance;

    public static NoteLinkMovementMethod getInstance() {
        if (instance == null) {
            instance = new NoteLinkMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Touch coordinates become layout coordinates by taking off the padding and adding the
            // scroll; a touch at x 120 with left padding 16 and no scroll gives 104.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            if (layout != null) {
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);
                ClickableSpan[] links = buffer.getSpans(offset, offset, ClickableSpan.class);
                // Past a line's right edge the offset clamps to the end of the line, so without
                // this check a tap in blank space after a line could open a link that ends it.
                if (links.length > 0 && x <= layout.getLineRight(line)) {
                    links[0].onClick(widget);
                    return true;
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
