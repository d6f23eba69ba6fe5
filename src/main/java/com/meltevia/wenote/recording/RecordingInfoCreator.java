/*
 * Rebuilds RecordingInfo objects from a Parcel through its Parcel constructor and allocates arrays
 * for unmarshalling.
 */
package com.meltevia.wenote.recording;

import android.os.Parcel;
import android.os.Parcelable;

final class RecordingInfoCreator implements Parcelable.Creator<RecordingInfo> {
    @Override
    public RecordingInfo createFromParcel(Parcel in) {
        return new RecordingInfo(in);
    }

    @Override
    public RecordingInfo[] newArray(int size) {
        return new RecordingInfo[size];
    }
}
