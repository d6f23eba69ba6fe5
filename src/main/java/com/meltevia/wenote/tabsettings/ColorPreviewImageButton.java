package com.meltevia.wenote.tabsettings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * The colour button of a tab row. Its drawable is mutated when set, so that recolouring one row's
 * preview (TabSettingsAdapter) does not recolour every row that shares the same resource.
 */
public class ColorPreviewImageButton extends AppCompatImageButton {

    public ColorPreviewImageButton(Context context) {
        super(context);
    }

    public ColorPreviewImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPreviewImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable == null ? null : drawable.mutate());
    }
}
