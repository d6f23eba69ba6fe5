package com.meltevia.wenote.sticky;

import com.meltevia.wenote.R;

/**
 * Groups of sticky-note icons, shown as sections of the icon picker. Icons of a premium category
 * need Feature.StickIcon.
 */
public enum StickyIconCategory {

    None(false, R.string.sticky_icon_category_none),
    Basic(false, R.string.sticky_icon_category_basic),
    Extra(true, R.string.sticky_icon_category_extra);

    public final boolean premium;

    public final int stringResourceId;

    StickyIconCategory(boolean premium, int stringResourceId) {
        this.premium = premium;
        this.stringResourceId = stringResourceId;
    }

}
