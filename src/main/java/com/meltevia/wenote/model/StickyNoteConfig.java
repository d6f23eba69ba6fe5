/*
 * Holds one widget configuration row and carries it across components as a Parcel. The public
 * constructor sets every column but id, which stays 0 until setId assigns the row id. The Parcel
 * constructor and writeToParcel must keep the same field order. equals and hashCode cover all
 * seven fields, id included, so an unsaved config and the same settings read back with a row id
 * are not equal.
 */
package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Settings of one sticky note app widget: which note it shows and how. appWidgetId is unique in
 * the sticky_note_config table.
 */
public class StickyNoteConfig implements Parcelable {
    /**
     * Android looks up this static CREATOR field by name when it reads a StickyNoteConfig from a
     * Parcel.
     */
    public static final Creator<StickyNoteConfig> CREATOR = new StickyNoteConfigCreator();

    private long id;
    private int appWidgetId;
    private long plainNoteId;
    private boolean showTitleBar;
    private boolean showControlButton;
    private boolean showAttachments;
    private int alpha;

    /**
     * alpha and the ids are stored as given; no range or validity is checked here.
     */
    public StickyNoteConfig(int appWidgetId, long plainNoteId, boolean showTitleBar, boolean showControlButton, boolean showAttachments, int alpha) {
        this.appWidgetId = appWidgetId;
        this.plainNoteId = plainNoteId;
        this.showTitleBar = showTitleBar;
        this.showControlButton = showControlButton;
        this.showAttachments = showAttachments;
        this.alpha = alpha;
    }

    /**
     * Reads in writeToParcel's order: id, appWidgetId, plainNoteId, the three flags, alpha. Each
     * flag is one byte, and any non-zero byte reads as true.
     */
    protected StickyNoteConfig(Parcel in) {
        id = in.readLong();
        appWidgetId = in.readInt();
        plainNoteId = in.readLong();
        showTitleBar = in.readByte() != 0;
        showControlButton = in.readByte() != 0;
        showAttachments = in.readByte() != 0;
        alpha = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(appWidgetId);
        dest.writeLong(plainNoteId);
        // Each flag goes as one byte, 1 for true and 0 for false, matching the readByte() != 0
        // checks in the Parcel constructor.
        dest.writeByte((byte) (showTitleBar ? 1 : 0));
        dest.writeByte((byte) (showControlButton ? 1 : 0));
        dest.writeByte((byte) (showAttachments ? 1 : 0));
        dest.writeInt(alpha);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getAppWidgetId() {
        return appWidgetId;
    }

    public void setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    public long getPlainNoteId() {
        return plainNoteId;
    }

    public void setPlainNoteId(long plainNoteId) {
        this.plainNoteId = plainNoteId;
    }

    public boolean isShowTitleBar() {
        return showTitleBar;
    }

    public void setShowTitleBar(boolean showTitleBar) {
        this.showTitleBar = showTitleBar;
    }

    public boolean isShowControlButton() {
        return showControlButton;
    }

    public void setShowControlButton(boolean showControlButton) {
        this.showControlButton = showControlButton;
    }

    public boolean isShowAttachments() {
        return showAttachments;
    }

    public void setShowAttachments(boolean showAttachments) {
        this.showAttachments = showAttachments;
    }

    public int getAlpha() {
        return alpha;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StickyNoteConfig that = (StickyNoteConfig) o;

        if (id != that.id) return false;
        if (appWidgetId != that.appWidgetId) return false;
        if (plainNoteId != that.plainNoteId) return false;
        if (showTitleBar != that.showTitleBar) return false;
        if (showControlButton != that.showControlButton) return false;
        if (showAttachments != that.showAttachments) return false;
        return alpha == that.alpha;
    }

    @Override
    public int hashCode() {
        // Folds the longs by XOR of their halves, adds booleans as 1 or 0 and the ints as they
        // are, each step multiplied by 31, so it agrees with equals field for field.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + appWidgetId;
        result = 31 * result + (int) (plainNoteId ^ (plainNoteId >>> 32));
        result = 31 * result + (showTitleBar ? 1 : 0);
        result = 31 * result + (showControlButton ? 1 : 0);
        result = 31 * result + (showAttachments ? 1 : 0);
        result = 31 * result + alpha;
        return result;
    }
}
