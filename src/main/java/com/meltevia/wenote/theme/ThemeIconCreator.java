/*
 * Rebuilds a ThemeIcon from the name written to the parcel. Enum valueOf throws if the name
 * matches no constant.
 */
package com.meltevia.wenote.theme;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 主题图标创建器
 */
final class ThemeIconCreator implements Parcelable.Creator<ThemeIcon> {
    
    @Override
    public ThemeIcon createFromParcel(Parcel source) {
        return ThemeIcon.valueOf(source.readString());
    }

    
    @Override
    public ThemeIcon[] newArray(int size) {
        return new ThemeIcon[size];
    }
}
