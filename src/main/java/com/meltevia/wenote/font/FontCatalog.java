package com.meltevia.wenote.font;

import android.graphics.Typeface;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.WeNoteOptions;

/**
 * The typefaces of the font type chosen in the settings.
 */
public class FontCatalog {
    private FontCatalog() {
    }

    /**
     * Typeface of note titles.
     */
    public static Typeface getTitleTypeface() {
        if (WeNoteOptions.INSTANCE.getFontType() == FontType.NotoSans) {
            return AppUtils.notoSansSemiBold;
        }
        return AppUtils.robotoSlab;
    }

    /**
     * Typeface of note bodies and of the text around them.
     */
    public static Typeface getBodyTypeface() {
        if (WeNoteOptions.INSTANCE.getFontType() == FontType.NotoSans) {
            return AppUtils.notoSans;
        }
        return AppUtils.robotoSlab;
    }

    public static Typeface getTitleFont() {
        return getTitleTypeface();
    }

    public static Typeface getNoteTypeface() {
        return getBodyTypeface();
    }

    public static Typeface getDefaultFont() {
        return getBodyTypeface();
    }

    public static Typeface getTypeface() {
        return getBodyTypeface();
    }
}
