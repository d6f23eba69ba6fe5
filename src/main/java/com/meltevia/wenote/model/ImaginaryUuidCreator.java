package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds ImaginaryUuid through its Parcel constructor. newArray slots start null.
 */
final class ImaginaryUuidCreator implements Parcelable.Creator<ImaginaryUuid> {
    @Override
    public ImaginaryUuid createFromParcel(Parcel in) {
        return new ImaginaryUuid(in);
    }

    @Override
    public ImaginaryUuid[] newArray(int size) {
        return new ImaginaryUuid[size];
    }
}
