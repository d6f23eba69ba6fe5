/*
 * Enumerates the icons a sticky note's notification can show, each with a stored integer code, a
 * drawable resource and the picker category that decides its section and whether it is premium. A
 * parcel carries the constant's name, not its code or ordinal, and createFromParcel reads it back
 * with valueOf, which throws IllegalArgumentException for a name that is not a constant.
 */
package com.meltevia.wenote.sticky;

import android.os.Parcel;
import android.os.Parcelable;

import com.meltevia.wenote.R;

/**
 * The small icon of a sticky note's notification. None is the value of a note that is not sticky.
 */
public enum StickyIcon implements Parcelable {

    /**
     * None shares the pin drawable with Pin but sits in the None category, so code 0 marks a note
     * that is not sticky.
     */
    None(0, R.drawable.ic_pin_outline_white_24dp, StickyIconCategory.None),
    Pin(1, R.drawable.ic_pin_outline_white_24dp, StickyIconCategory.Basic),
    Note(2, R.drawable.ic_content_paste_white_24dp, StickyIconCategory.Basic),
    Alarm(3, R.drawable.ic_alarm_white_24dp, StickyIconCategory.Basic),
    Label(4, R.drawable.ic_label_white_24dp, StickyIconCategory.Basic),
    Star(5, R.drawable.sticky_icon_star, StickyIconCategory.Extra),
    Heart(6, R.drawable.sticky_icon_heart, StickyIconCategory.Extra),
    Flag(7, R.drawable.sticky_icon_flag, StickyIconCategory.Extra),
    Check(8, R.drawable.sticky_icon_check, StickyIconCategory.Extra);

    public static final Creator<StickyIcon> CREATOR = new Creator<StickyIcon>() {
        @Override
        public StickyIcon createFromParcel(Parcel source) {
            return StickyIcon.valueOf(source.readString());
        }

        @Override
        public StickyIcon[] newArray(int size) {
            return new StickyIcon[size];
        }
    };

    /**
     * Stored in the sticky_icon column; never change a code once used.
     */
    public final int code;

    public final int iconResourceId;

    public final StickyIconCategory stickyIconCategory;

    StickyIcon(int code, int iconResourceId, StickyIconCategory stickyIconCategory) {
        this.code = code;
        this.iconResourceId = iconResourceId;
        this.stickyIconCategory = stickyIconCategory;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the name, so createFromParcel must read exactly one string to stay in step
        // with the parcel.
        dest.writeString(name());
    }

}
