package com.meltevia.wenote.billing;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A feature that a purchase, or its free trial, unlocks.
 */
public enum Feature implements Parcelable {
    Color,
    Theme,
    Recording,
    NoteList,
    StickIcon;

    public static final Parcelable.Creator<Feature> CREATOR = new FeatureCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }
}
