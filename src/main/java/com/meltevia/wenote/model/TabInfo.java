/*
 * Holds one tab row and carries it as a Parcel, with type parcelled as its own Parcelable. type,
 * iconIndex and uuid are final, so a tab can change name, colour, order and timestamp but never
 * its kind or identity; copy rebuilds through the constructor to keep them. The fixed uuids below,
 * paired with a type, single out the built-in tabs through the isOriginal checks. Colour lookups
 * go through PlainNote, so a tab and a note resolve a palette index the same way.
 */
package com.meltevia.wenote.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.meltevia.wenote.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One tab of the notes screen (one row of tab_info). Custom tabs list the notes whose label is the
 * tab name. The All, Calendar and Settings tabs are created once with the fixed uuids below, so
 * that every device and every backup agrees on their identity.
 */
public class TabInfo implements Parcelable {
    /**
     * Android reads this static CREATOR by name; the Parcel constructor it calls must consume the
     * fields in writeToParcel's order.
     */
    public static final Creator<TabInfo> CREATOR = new Creator<TabInfo>() {
        @Override
        public TabInfo createFromParcel(Parcel in) {
            return new TabInfo(in);
        }

        @Override
        public TabInfo[] newArray(int size) {
            return new TabInfo[size];
        }
    };

    /**
     * Package-private, so code outside this package tests a tab against them through the
     * has...Uuid methods.
     */
    static final String ALL_UUID = "413a9159-7cff-4da9-8af8-f23defe5ba5d";
    static final String CALENDAR_UUID = "90df223f-e1af-44c8-a778-2f73713c9dda";
    static final String SETTINGS_UUID = "c37d62c1-865a-4b16-acaa-35dbf5986b16";

    /**
     * Indexed by iconIndex; an index outside the array (-1) means no icon.
     */
    private static final int[] iconResourceIds = new int[]{
            R.drawable.baseline_settings_white_24
    };

    private long id;
    private final Type type;
    private String name;
    private int colorIndex;
    private int customColor;
    private final int iconIndex;
    private int order;
    private long syncedTimestamp;
    private final String uuid;
    // Editing state of the tab settings screen; not stored.
    private transient boolean focused;

    /**
     * Leaves id, order and syncedTimestamp at 0 and focused false; newInstance stamps the time,
     * and copy fills in the rest.
     */
    public TabInfo(Type type, String name, int colorIndex, int customColor, int iconIndex, String uuid) {
        this.type = type;
        this.name = name;
        this.colorIndex = colorIndex;
        this.customColor = customColor;
        this.iconIndex = iconIndex;
        this.uuid = uuid;
    }

    /**
     * Reads in writeToParcel's order. focused is transient yet parcelled, so a tab being edited
     * keeps its focus across a Parcel round trip.
     */
    protected TabInfo(Parcel in) {
        id = in.readLong();
        type = in.readParcelable(Type.class.getClassLoader());
        name = in.readString();
        colorIndex = in.readInt();
        customColor = in.readInt();
        iconIndex = in.readInt();
        order = in.readInt();
        syncedTimestamp = in.readLong();
        uuid = in.readString();
        focused = in.readByte() != 0;
    }

    /**
     * A new tab with a fresh uuid, stamped with the current time.
     */
    public static TabInfo newInstance(Type type, String name, int colorIndex, int customColor, int iconIndex) {
        return newInstance(type, name, colorIndex, customColor, iconIndex, UUID.randomUUID().toString());
    }

    /**
     * This overload takes the uuid, so a caller can pass one of the fixed uuids above;
     * syncedTimestamp is the only field set beyond the constructor.
     */
    public static TabInfo newInstance(Type type, String name, int colorIndex, int customColor, int iconIndex, String uuid) {
        TabInfo tabInfo = new TabInfo(type, name, colorIndex, customColor, iconIndex, uuid);
        tabInfo.syncedTimestamp = System.currentTimeMillis();
        return tabInfo;
    }

    /**
     * Goes through the constructor because type, iconIndex and uuid are final; the mutable fields,
     * focused included, are copied afterwards.
     */
    public TabInfo copy() {
        TabInfo tabInfo = new TabInfo(type, name, colorIndex, customColor, iconIndex, uuid);
        tabInfo.id = id;
        tabInfo.order = order;
        tabInfo.syncedTimestamp = syncedTimestamp;
        tabInfo.focused = focused;
        return tabInfo;
    }

    /**
     * Returns a new list with a copy of each tab; a null list or a null element throws
     * NullPointerException.
     */
    public static List<TabInfo> copy(List<TabInfo> tabInfos) {
        List<TabInfo> result = new ArrayList<>(tabInfos.size());
        for (TabInfo tabInfo : tabInfos) {
            result.add(tabInfo.copy());
        }
        return result;
    }

    /**
     * Tabs share the note palette: colorIndex means the same colour for a tab and a note.
     */
    public static int[] getColors() {
        return PlainNote.getColors();
    }

    public static int[] getColorStringResourceIds() {
        return PlainNote.getColorStringResourceIds();
    }

    /**
     * Counts the colour name resources from PlainNote, not the colours array.
     */
    public static int getColorsAttrsLength() {
        return PlainNote.getColorStringResourceIds().length;
    }

    /**
     * The tab colour for the current theme, or customColor when no palette colour is chosen.
     */
    public int getColor() {
        // The tab's uuid fills the PlainNote constructor argument; only colorIndex and customColor
        // are set before PlainNote.getColor is asked for the result.
        PlainNote plainNote = new PlainNote(uuid);
        plainNote.setColorIndex(colorIndex);
        plainNote.setCustomColor(customColor);
        return plainNote.getColor();
    }

    /**
     * 0 when the tab has no icon.
     */
    public int getIconResourceId() {
        // Bounds check against the table above. With its one entry, iconIndex 0 gives the settings
        // drawable, while -1 or 1 give 0.
        if (iconIndex < 0 || iconIndex >= iconResourceIds.length) {
            return 0;
        }
        return iconResourceIds[iconIndex];
    }

    /**
     * Checks the type only; a tab can carry one of these types under another uuid, which the
     * isOriginal checks tell apart.
     */
    public boolean isImmutableType() {
        return type == Type.All || type == Type.Calendar || type == Type.Settings;
    }

    public boolean hasAllUuid() {
        return ALL_UUID.equals(uuid);
    }

    public boolean hasCalendarUuid() {
        return CALENDAR_UUID.equals(uuid);
    }

    public boolean hasSettingsUuid() {
        return SETTINGS_UUID.equals(uuid);
    }

    public boolean hasImmutableUuid() {
        return hasAllUuid() || hasCalendarUuid() || hasSettingsUuid();
    }

    /**
     * True only when both match: type All and ALL_UUID. A Custom tab holding ALL_UUID, or an All
     * tab with a random uuid, gives false.
     */
    public boolean isOriginalAllTabInfo() {
        return type == Type.All && hasAllUuid();
    }

    public boolean isOriginalCalendarTabInfo() {
        return type == Type.Calendar && hasCalendarUuid();
    }

    public boolean isOriginalSettingsTabInfo() {
        return type == Type.Settings && hasSettingsUuid();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        // writeParcelable records the Type's class before calling its writeToParcel, which lets
        // readParcelable in the Parcel constructor find Type's CREATOR.
        dest.writeParcelable(type, flags);
        dest.writeString(name);
        dest.writeInt(colorIndex);
        dest.writeInt(customColor);
        dest.writeInt(iconIndex);
        dest.writeInt(order);
        dest.writeLong(syncedTimestamp);
        dest.writeString(uuid);
        dest.writeByte((byte) (focused ? 1 : 0));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    public int getCustomColor() {
        return customColor;
    }

    public void setCustomColor(int customColor) {
        this.customColor = customColor;
    }

    public int getIconIndex() {
        return iconIndex;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public long getSyncedTimestamp() {
        return syncedTimestamp;
    }

    public void setSyncedTimestamp(long syncedTimestamp) {
        this.syncedTimestamp = syncedTimestamp;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    /**
     * Compares the stored columns; focused is editing state and left out.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TabInfo tabInfo = (TabInfo) o;

        // order and syncedTimestamp take part, so a copy whose position or timestamp has since
        // been updated no longer equals the original.
        if (id != tabInfo.id) return false;
        if (colorIndex != tabInfo.colorIndex) return false;
        if (customColor != tabInfo.customColor) return false;
        if (iconIndex != tabInfo.iconIndex) return false;
        if (order != tabInfo.order) return false;
        if (syncedTimestamp != tabInfo.syncedTimestamp) return false;
        if (type != tabInfo.type) return false;
        if (name != null ? !name.equals(tabInfo.name) : tabInfo.name != null) return false;
        return uuid != null ? uuid.equals(tabInfo.uuid) : tabInfo.uuid == null;
    }

    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        // type.hashCode is the enum's identity hash, which can differ from one process to another,
        // so these hash values must not be stored or sent.
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + colorIndex;
        result = 31 * result + customColor;
        result = 31 * result + iconIndex;
        result = 31 * result + order;
        result = 31 * result + (int) (syncedTimestamp ^ (syncedTimestamp >>> 32));
        result = 31 * result + (uuid != null ? uuid.hashCode() : 0);
        return result;
    }

    public enum Type implements Parcelable {
        All(0),
        Calendar(1),
        Settings(2),
        Custom(3);

        /**
         * Stored code for the type column, which TabTypeConverter maps back. The codes must stay
         * distinct, or a later constant would overwrite an earlier one in that map.
         */
        public final int code;

        Type(int code) {
            this.code = code;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the constant's name is parcelled, not its code, so reading it back depends on
            // the name still matching a constant.
            dest.writeString(this.name());
        }

        public static final Parcelable.Creator<Type> CREATOR = new TabInfoTypeCreator();
    }
}
