/*
 * Holds the display settings for one note list tied to an app widget id: tab type, name, alpha,
 * font, text size, layout, row count, visible attachment count and sort order. It also carries a
 * long id that the constructor leaves at 0 until setId fills it. It is a plain mutable holder.
 * equals and hashCode cover every field, id included, and writeToParcel and the Parcel constructor
 * carry every field in one fixed order.
 */
package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.meltevia.wenote.Layout;
import com.meltevia.wenote.SortInfo;
import com.meltevia.wenote.font.FontType;
import com.meltevia.wenote.ui.TextSize;

public class NoteListConfig implements Parcelable {

    /**
     * The public constructor does not set this field, so it stays 0 until setId is called. Because
     * equals compares it, a config before and after setId counts as unequal.
     */
    private long id;
    private int appWidgetId;
    private TabInfo.Type type;
    private String name;
    private int alpha;
    private FontType fontType;
    private TextSize textSize;
    private Layout layout;
    private int listViewRow;
    private int visibleAttachmentCount;
    private SortInfo sortInfo;

    /**
     * Takes every field except id.
     */
    public NoteListConfig(int appWidgetId, TabInfo.Type type, String name, int alpha, FontType fontType, TextSize textSize, Layout layout, int listViewRow, int visibleAttachmentCount, SortInfo sortInfo) {
        this.appWidgetId = appWidgetId;
        this.type = type;
        this.name = name;
        this.alpha = alpha;
        this.fontType = fontType;
        this.textSize = textSize;
        this.layout = layout;
        this.listViewRow = listViewRow;
        this.visibleAttachmentCount = visibleAttachmentCount;
        this.sortInfo = sortInfo;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        NoteListConfig other = (NoteListConfig) obj;

        // The primitive fields are checked first. After them, type, fontType, textSize, layout and
        // sortInfo are compared by reference with == and !=.
        if (id != other.id) {
            return false;
        }

        if (appWidgetId != other.appWidgetId) {
            return false;
        }

        if (alpha != other.alpha) {
            return false;
        }

        if (listViewRow != other.listViewRow) {
            return false;
        }

        if (visibleAttachmentCount != other.visibleAttachmentCount) {
            return false;
        }

        if (type != other.type) {
            return false;
        }

        // name is the only field compared with equals, and a null name matches only another null
        // name.
        if (name != null ? !name.equals(other.name) : other.name != null) {
            return false;
        }

        if (fontType != other.fontType) {
            return false;
        }

        if (textSize != other.textSize) {
            return false;
        }

        if (layout != other.layout) {
            return false;
        }

        return sortInfo == other.sortInfo;
    }

    public int getAlpha() {
        return alpha;
    }

    public int getAppWidgetId() {
        return appWidgetId;
    }

    public FontType getFontType() {
        return fontType;
    }

    public long getId() {
        return id;
    }

    public Layout getLayout() {
        return layout;
    }

    public int getListViewRow() {
        return listViewRow;
    }

    public String getName() {
        return name;
    }

    public SortInfo getSortInfo() {
        return sortInfo;
    }

    public TextSize getTextSize() {
        return textSize;
    }

    public TabInfo.Type getType() {
        return type;
    }

    public int getVisibleAttachmentCount() {
        return visibleAttachmentCount;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR-ing its high and low halves, then mixes in each
        // field equals uses, with multiplier 31. type, fontType, textSize, layout and sortInfo
        // must be non-null here, because their hashCode is called directly.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + appWidgetId;
        result = 31 * result + type.hashCode();
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + alpha;
        result = 31 * result + fontType.hashCode();
        result = 31 * result + textSize.hashCode();
        result = 31 * result + layout.hashCode();
        result = 31 * result + listViewRow;
        result = 31 * result + visibleAttachmentCount;
        result = 31 * result + sortInfo.hashCode();
        return result;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setAppWidgetId(int appWidgetId) {
        this.appWidgetId = appWidgetId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setFontType(FontType fontType) {
        this.fontType = fontType;
    }

    public void setLayout(Layout layout) {
        this.layout = layout;
    }

    public void setListViewRow(int listViewRow) {
        this.listViewRow = listViewRow;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSortInfo(SortInfo sortInfo) {
        this.sortInfo = sortInfo;
    }

    public void setTextSize(TextSize textSize) {
        this.textSize = textSize;
    }

    public void setType(TabInfo.Type type) {
        this.type = type;
    }

    public void setVisibleAttachmentCount(int visibleAttachmentCount) {
        this.visibleAttachmentCount = visibleAttachmentCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order field for field.
        // Reordering one side alone shifts every later read.
        dest.writeLong(id);
        dest.writeInt(appWidgetId);
        dest.writeParcelable(type, flags);
        dest.writeString(name);
        dest.writeInt(alpha);
        dest.writeParcelable(fontType, flags);
        dest.writeParcelable(textSize, flags);
        dest.writeParcelable(layout, flags);
        dest.writeInt(listViewRow);
        dest.writeInt(visibleAttachmentCount);
        dest.writeParcelable(sortInfo, flags);
    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    protected NoteListConfig(Parcel in) {
        id = in.readLong();
        appWidgetId = in.readInt();
        // Each typed field is read with its own class's loader so readParcelable can locate that
        // class.
        type = in.readParcelable(TabInfo.Type.class.getClassLoader());
        name = in.readString();
        alpha = in.readInt();
        fontType = in.readParcelable(FontType.class.getClassLoader());
        textSize = in.readParcelable(TextSize.class.getClassLoader());
        layout = in.readParcelable(Layout.class.getClassLoader());
        listViewRow = in.readInt();
        visibleAttachmentCount = in.readInt();
        sortInfo = in.readParcelable(SortInfo.class.getClassLoader());
    }

    public static final Creator<NoteListConfig> CREATOR = new NoteListConfigCreator();
}
