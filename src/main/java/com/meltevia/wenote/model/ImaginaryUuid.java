/*
 * Wraps one string, which may be null, as a value object that can be passed through a Parcel. Two
 * instances are equal when their strings are equal or both are null, and the hash code follows the
 * same rule.
 */
package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ImaginaryUuid implements Parcelable {

    private final String uuid;

    public ImaginaryUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        ImaginaryUuid other = (ImaginaryUuid) obj;

        // A null uuid equals only another null uuid.
        return uuid != null
                ? uuid.equals(other.uuid)
                : other.uuid == null;
    }

    @Override
    public int hashCode() {
        return uuid != null ? uuid.hashCode() : 0;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
    }

    ImaginaryUuid(Parcel in) {
        // Restores the string written by writeToParcel. The constructor is package-private, so
        // only code in this package can call it.
        uuid = in.readString();
    }

    public static final Creator<ImaginaryUuid> CREATOR = new ImaginaryUuidCreator();
}
