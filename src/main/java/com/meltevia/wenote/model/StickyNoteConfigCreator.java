/*
 * Rebuilds a StickyNoteConfig by handing the Parcel to its Parcel constructor, and supplies typed
 * arrays of that class.
 */
package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

final class StickyNoteConfigCreator implements Parcelable.Creator<StickyNoteConfig> {

    @Override
    public StickyNoteConfig createFromParcel(Parcel source) {
        return new StickyNoteConfig(source);
    }

    @Override
    public StickyNoteConfig[] newArray(int size) {
        return new StickyNoteConfig[size];
    }
}
