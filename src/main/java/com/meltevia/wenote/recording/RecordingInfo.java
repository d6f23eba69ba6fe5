/*
 * Parcelable holder pairing a Recording with a playback max, a progress value and a pause flag, so
 * the state can be written to a Parcel. Setters change the instance in place; copy() builds a
 * separate instance through Recording.copy. equals and hashCode compare all four fields.
 */
package com.meltevia.wenote.recording;

import android.os.Parcel;
import android.os.Parcelable;

import com.meltevia.wenote.model.Recording;

public class RecordingInfo implements Parcelable {
    public static final Parcelable.Creator<RecordingInfo> CREATOR = new RecordingInfoCreator();

    private Recording recording;

    private int max;
    private int progress;
    private boolean pause;

    private RecordingInfo(Recording model, int maxProgress, int progress, boolean pause) {
        this.recording = model;
        this.max = maxProgress;
        this.progress = progress;
        this.pause = pause;
    }

    public static RecordingInfo newInstance(Recording model
            , int max, int progress, boolean pause) {
        return new RecordingInfo(model, max, progress, pause);
    }

    public RecordingInfo copy() {
        // A null recording stays null; otherwise Recording.copy supplies the new instance's
        // recording.
        return new RecordingInfo(recording == null ? null :
                recording.copy(), max, progress, pause);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class check, so an instance of a subclass never equals a RecordingInfo.
        if (o == null || RecordingInfo.class != o.getClass()) return false;
        RecordingInfo that = (RecordingInfo) o;
        return max == that.max && progress == that.progress &&
                pause == that.pause && (recording != null ? recording.equals(that.recording) : that.recording == null);
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    public Recording getRecording() {
        return recording;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier hash; for example, a null recording, max 10, progress 3 and
        // paused give ((0*31+10)*31+3)*31+1 = 9704.
        int result = (recording != null ? recording.hashCode() : 0);
        result = 31 * result + max;
        result = 31 * result + progress;
        result = 31 * result + (pause ? 1 : 0);
        return result;
    }

    public boolean isPause() {
        return pause;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setPause(boolean pause) {
        this.pause = pause;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setRecording(Recording recording) {
        this.recording = recording;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor's read order; the boolean goes out as a
        // single byte, 1 or 0.
        dest.writeParcelable(this.recording, flags);
        dest.writeInt(this.max);
        dest.writeInt(this.progress);
        dest.writeByte((byte) (this.pause ? 1 : 0));
    }

    protected RecordingInfo(Parcel in) {
        // Uses Recording's class loader so the nested Parcelable can be found when unmarshalling.
        this.recording = (Recording) in.readParcelable(Recording.class.getClassLoader());
        this.max = in.readInt();
        this.progress = in.readInt();
        this.pause = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
