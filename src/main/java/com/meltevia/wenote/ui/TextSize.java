/*
 * Lists the note text sizes, each with a stable database code; parcels carry the constant's name
 * and are read back with valueOf.
 */
package com.meltevia.wenote.ui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Text size of notes. code is the value stored in the database.
 */
public enum TextSize implements Parcelable {
    /**
     * Codes follow size order from 0, so renaming a constant leaves stored codes intact but
     * changes the name a parcel carries.
     */
    VerySmall(0),
    Small(1),
    Medium(2),
    Large(3),
    VeryLarge(4);

    public final int code;

    TextSize(int code) {
        this.code = code;
    }

    public static final Parcelable.Creator<TextSize> CREATOR = new Parcelable.Creator<TextSize>() {
        @Override
        public TextSize createFromParcel(Parcel source) {
            return TextSize.valueOf(source.readString());
        }

        @Override
        public TextSize[] newArray(int size) {
            return new TextSize[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }
}
