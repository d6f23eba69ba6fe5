/*
 * Lists the purposes a password dialog can be opened for. Each value goes into a Parcel as its
 * constant name, and CREATOR supplies the reading side.
 */
package com.meltevia.wenote.password;

import android.os.Parcel;
import android.os.Parcelable;

public enum InputPasswordDialogType implements Parcelable {
    Lock, Unlock, Edit, ChangePassword, Share, RestoreBackup;

    public static final Creator<InputPasswordDialogType> CREATOR = new InputPasswordDialogTypeCreator();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
