/*
 * The app themes, each with a premium flag, an icon variant and resource ids for its name and
 * colours. Families are found by comparing name string resources. This lets the theme dialog show
 * one entry per family on its first page and that family's variants on its second. Like the other
 * enums here, a Theme parcels itself by its constant name.
 */
package com.meltevia.wenote;

import android.os.Parcel;
import android.os.Parcelable;

import com.meltevia.wenote.theme.ThemeIcon;

import java.util.ArrayList;
import java.util.List;

/**
 * The app themes. A theme family (for example Pink and PinkBlack) shares its colours and differs
 * only in the icon colour. name() must equal the themeName attribute of each style of the theme.
 */
public enum Theme implements Parcelable {
    /**
     * Order matters: getValuesForArrayAdapter() keeps the first member of each family, so Pink,
     * Purple and Yellow stand for their Black variants, and the second page lists the variants in
     * this order.
     */
    Brown(false, ThemeIcon.None, R.string.theme_brown, R.color.themeBrownColor, R.color.themeBrownSelectedTextColor, R.color.themeBrownTabColor),
    Black(true, ThemeIcon.None, R.string.theme_black, R.color.themeBlackColor, R.color.themeBlackSelectedTextColor, R.color.themeBlackTabColor),
    Pink(true, ThemeIcon.White, R.string.theme_pink, R.color.themePinkColor, R.color.themePinkSelectedTextColor, R.color.themePinkTabColor),
    PinkBlack(true, ThemeIcon.Black, R.string.theme_pink, R.color.themePinkColor, R.color.themePinkSelectedTextColor, R.color.themePinkTabColor),
    Dark(false, ThemeIcon.None, R.string.theme_dark, R.color.themeDarkColor, R.color.themeDarkSelectedTextColor, R.color.themeDarkTabColor),
    White(false, ThemeIcon.None, R.string.theme_white, R.color.themeWhiteColor, R.color.themeWhiteSelectedTextColor, R.color.themeWhiteTabColor),
    Purple(true, ThemeIcon.White, R.string.theme_purple, R.color.themePurpleColor, R.color.themePurpleSelectedTextColor, R.color.themePurpleTabColor),
    PurpleBlack(true, ThemeIcon.Black, R.string.theme_purple, R.color.themePurpleColor, R.color.themePurpleSelectedTextColor, R.color.themePurpleTabColor),
    Yellow(true, ThemeIcon.White, R.string.theme_yellow, R.color.themeYellowColor, R.color.themeYellowSelectedTextColor, R.color.themeYellowTabColor),
    YellowBlack(true, ThemeIcon.Black, R.string.theme_yellow, R.color.themeYellowColor, R.color.themeYellowSelectedTextColor, R.color.themeYellowTabColor),
    Red(true, ThemeIcon.None, R.string.theme_red, R.color.themeRedColor, R.color.themeRedSelectedTextColor, R.color.themeRedTabColor),
    Blue(true, ThemeIcon.None, R.string.theme_blue, R.color.themeBlueColor, R.color.themeBlueSelectedTextColor, R.color.themeBlueTabColor),
    Green(true, ThemeIcon.None, R.string.theme_green, R.color.themeGreenColor, R.color.themeGreenSelectedTextColor, R.color.themeGreenTabColor);

    /**
     * Needs Feature.Theme unlocked before it can be applied.
     */
    public final boolean premium;
    /**
     * White, Black or None; within a family, the Black variant differs from the base theme only in
     * this field.
     */
    public final ThemeIcon themeIcon;
    public final int stringResourceId;
    public final int colorResourceId;
    public final int selectedTextColorResourceId;
    public final int normalTabColorResourceId;

    Theme(boolean premium, ThemeIcon themeIcon, int stringResourceId, int colorResourceId,
          int selectedTextColorResourceId, int normalTabColorResourceId) {
        this.premium = premium;
        this.themeIcon = themeIcon;
        this.stringResourceId = stringResourceId;
        this.colorResourceId = colorResourceId;
        this.selectedTextColorResourceId = selectedTextColorResourceId;
        this.normalTabColorResourceId = normalTabColorResourceId;
    }

    /**
     * Themes of one family share their name string.
     */
    public boolean isSameFamily(Theme theme) {
        // A null theme belongs to no family. Resource ids are compared, not the displayed text, so
        // two families stay separate as long as their string resources differ.
        return theme != null && this.stringResourceId == theme.stringResourceId;
    }

    /**
     * One theme per family, in declaration order: the first page of the theme dialog.
     */
    public static Theme[] getValuesForArrayAdapter() {
        // Each constant is checked against the families kept so far. For example, PinkBlack is
        // skipped because Pink, already added, shares R.string.theme_pink. Of the 13 constants, 10
        // remain.
        List<Theme> themes = new ArrayList<>();
        for (Theme theme : values()) {
            boolean seen = false;
            for (Theme other : themes) {
                if (other.isSameFamily(theme)) {
                    seen = true;
                    break;
                }
            }
            if (!seen) {
                themes.add(theme);
            }
        }
        return themes.toArray(new Theme[0]);
    }

    /**
     * Every icon variant of the given theme's family: the second page of the theme dialog.
     */
    public static Theme[] getValuesForArrayAdapter(Theme theme) {
        // A theme with no siblings yields only itself, e.g. Red gives [Red] while Pink gives
        // [Pink, PinkBlack]; a null argument yields an empty array.
        List<Theme> themes = new ArrayList<>();
        for (Theme other : values()) {
            if (other.isSameFamily(theme)) {
                themes.add(other);
            }
        }
        return themes.toArray(new Theme[0]);
    }

    /**
     * The themes that the theme demo has a picture for, one page each.
     */
    public static Theme[] getValuesForDemo() {
        // A new array is built on each call, so a caller that changes it affects no other caller.
        return new Theme[]{White, Purple, PurpleBlack, Yellow, YellowBlack, Red, Blue, Green};
    }

    public static final Parcelable.Creator<Theme> CREATOR = new Parcelable.Creator<Theme>() {
        @Override
        public Theme createFromParcel(Parcel source) {
            // valueOf throws for an unknown name; because name() must also match each style's
            // themeName, renaming a constant affects both the styles and any parcels.
            return Theme.valueOf(source.readString());
        }

        @Override
        public Theme[] newArray(int size) {
            return new Theme[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the name; the premium flag, icon and resource ids come back from the
        // constant itself when the parcel is read.
        dest.writeString(name());
    }
}
