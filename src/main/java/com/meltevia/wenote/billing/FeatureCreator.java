/*
 * Rebuilds a Feature by reading a constant name from the parcel and resolving it with valueOf.
 */
package com.meltevia.wenote.billing;

import android.os.Parcel;
import android.os.Parcelable;

final class FeatureCreator implements Parcelable.Creator<Feature> {
    @Override
    public Feature createFromParcel(Parcel source) {
        return Feature.valueOf(source.readString());
    }

    @Override
    public Feature[] newArray(int size) {
        return new Feature[size];
    }
}
