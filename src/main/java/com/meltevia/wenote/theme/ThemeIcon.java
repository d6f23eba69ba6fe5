/*
 * Parcelable enum for a theme's icon variant: writeToParcel stores the constant's name, and
 * ThemeIconCreator reads it back by name.
 */
package com.meltevia.wenote.theme;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 主题图标
 */
public enum ThemeIcon implements Parcelable {
    Black,
    White,
    None;

    
    public static final Creator<ThemeIcon> CREATOR = new ThemeIconCreator();

    
    @Override
    public int describeContents() {
        return 0;
    }

    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }
}
