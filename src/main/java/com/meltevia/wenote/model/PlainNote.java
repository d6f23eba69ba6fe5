/*
 * Models one note as an Android Parcelable: its text or checklist body, color, flags, reminder
 * settings and timestamps, identified by a uuid that is fixed at construction. The color getters
 * map colorIndex onto one of twelve theme attributes and resolve it, or its scheme, highlight or
 * widget title bar counterpart, against the current main theme. When ThemeHelper.isNoneSet reports
 * no index, they fall back to values built from customColor. Views derived from the body and title
 * (decrypted text, parsed checklists, spannables, sort text) are built lazily into transient
 * volatile caches, and the setters for body, title, color and searched string clear the caches
 * built from what they change. writeToParcel and the Parcel constructor must handle the fields in
 * the same order, and they also carry the parsed checklist cache.
 */
package com.meltevia.wenote.model;

import androidx.appcompat.view.ContextThemeWrapper;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.util.SparseIntArray;
import android.util.TypedValue;

import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.R;
import com.meltevia.wenote.ThemeType;
import com.meltevia.wenote.WeNoteApplication;
import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.checklist.Checklist;
import com.meltevia.wenote.password.PasswordHelper;
import com.meltevia.wenote.reminder.Reminder;
import com.meltevia.wenote.reminder.Repeat;
import com.meltevia.wenote.sticky.StickyIcon;
import com.meltevia.wenote.ui.ThemeHelper;

import java.util.ArrayList;
import java.util.List;

public class PlainNote implements Parcelable {
    private long id;
    private String label;
    private String title;
    private String body;
    private Type type;
    private int colorIndex;
    /**
     * Used in place of a themed color whenever ThemeHelper.isNoneSet(colorIndex) is true: getColor
     * and getSchemeColor return it directly, and the highlight and widget title bar colors are
     * derived from it.
     */
    private int customColor;
    private boolean locked;
    private boolean pinned;
    private boolean checked;
    private String theme;
    private boolean archived;
    private boolean trashed;
    private boolean sticky;
    private StickyIcon stickyIcon;
    private int order;
    private String key;

    /**
     * Part of equals, hashCode and the parcel. Setting it drops the title and body spannables, so
     * they are rebuilt on their next access.
     */
    private String searchedString;

    private Reminder.Type reminderType;
    private long reminderTimestamp;
    private Repeat reminderRepeat;
    private long reminderEndTimestamp;
    private long reminderActiveTimestamp;
    private long reminderLastTimestamp;
    private int reminderRepeatFrequency;
    /**
     * Starts at DayOfWeekBitwise.NIL_DAY_OF_WEEK_BITWISE rather than null, and its setter checks
     * for non-null through AppUtils.requireTrue before storing.
     */
    private DayOfWeekBitwise reminderDayOfWeekBitwise;

    private long createdTimestamp;
    private long modifiedTimestamp;
    private long trashedTimestamp;
    private long syncedTimestamp;

    /**
     * Final and assigned only in the constructors. The no-argument constructor draws a random
     * value, and the Parcel constructor restores the sent one.
     */
    private final String uuid;

    /**
     * Marked transient, so Java serialization skips it. It is still written to the parcel and
     * compared in equals and hashCode.
     */
    private transient String searchedKeyword;

    /**
     * These caches are volatile, so a value built on one thread is visible to readers on others.
     * There is no lock, so two threads that miss at the same time may each build a value, and the
     * last write stays.
     */
    private transient volatile SpannableStringBuilder cachedTitleAsRichText;
    private transient volatile String cachedPlainBody;
    private transient volatile List<Checklist> cachedChecklists;

    /**
     * cachedColor and cachedMoveCheckedItemToBottom record the inputs that
     * cachedPlainBodyAsRichText was built with. The spannable is reused only when a later call
     * passes the same color and the move-checked option still has the same value.
     */
    private transient volatile Integer cachedColor;
    private transient volatile boolean cachedMoveCheckedItemToBottom;
    private transient volatile SpannableStringBuilder cachedPlainBodyAsRichText;

    /**
     * The single-line spannable and its inputs are kept apart from the multi-line ones, so that
     * building one layout never evicts the other.
     */
    private transient volatile Integer cachedColorForSingleLine;
    private transient volatile boolean cachedMoveCheckedItemToBottomForSingleLine;
    private transient volatile SpannableStringBuilder cachedPlainBodyAsRichTextForSingleLine;

    /**
     * Filled by getPlainBodyForSorting; setBody is the only setter that clears it.
     */
    private transient volatile String cachedPlainBodyForSorting;

    /**
     * Sets the reminder fields to their none or zero values and the sticky icon to None. All other
     * fields keep Java defaults (null, 0, false), so type stays null until setType is called.
     */
    public PlainNote(String uuid) {
        this.uuid = uuid;
        stickyIcon = StickyIcon.None;
        reminderType = Reminder.Type.None;
        reminderRepeat = Repeat.None;
        reminderTimestamp = 0;
        reminderEndTimestamp = 0;
        reminderActiveTimestamp = 0;
        reminderLastTimestamp = 0;
        reminderRepeatFrequency = 0;
        reminderDayOfWeekBitwise = DayOfWeekBitwise.NIL_DAY_OF_WEEK_BITWISE;
    }

    /**
     * Delegates with a random uuid from AppUtils, giving each new note a fresh identity.
     */
    public PlainNote() {
        this(AppUtils.randomUuid());
    }

    /**
     * The position of each entry is the colorIndex value it stands for, and it lines up with
     * colorStringResourceIds. For example, index 4 is R.attr.darkBlueNoteColor here and
     * R.string.dark_blue there.
     */
    private static final int[] colorAttrs = new int[]{
            R.attr.whiteNoteColor,
            R.attr.redNoteColor,
            R.attr.orangeNoteColor,
            R.attr.yellowNoteColor,
            R.attr.darkBlueNoteColor,
            R.attr.blueNoteColor,
            R.attr.tealNoteColor,
            R.attr.greenNoteColor,
            R.attr.purpleNoteColor,
            R.attr.pinkNoteColor,
            R.attr.brownNoteColor,
            R.attr.greyNoteColor
    };
    /**
     * Each map is keyed by a base color attribute from colorAttrs and yields the matching variant
     * attribute. SparseIntArray.get returns 0 for a key that was never put.
     */
    private static final SparseIntArray schemeColorMap = new SparseIntArray();
    private static final SparseIntArray widgetTitleBarColorMap = new SparseIntArray();
    private static final SparseIntArray highlightColorMap = new SparseIntArray();

    static {
        schemeColorMap.put(R.attr.whiteNoteColor, R.attr.whiteNoteSchemeColor);
        schemeColorMap.put(R.attr.redNoteColor, R.attr.redNoteSchemeColor);
        schemeColorMap.put(R.attr.orangeNoteColor, R.attr.orangeNoteSchemeColor);
        schemeColorMap.put(R.attr.yellowNoteColor, R.attr.yellowNoteSchemeColor);
        schemeColorMap.put(R.attr.darkBlueNoteColor, R.attr.darkBlueNoteSchemeColor);
        schemeColorMap.put(R.attr.blueNoteColor, R.attr.blueNoteSchemeColor);
        schemeColorMap.put(R.attr.tealNoteColor, R.attr.tealNoteSchemeColor);
        schemeColorMap.put(R.attr.greenNoteColor, R.attr.greenNoteSchemeColor);
        schemeColorMap.put(R.attr.purpleNoteColor, R.attr.purpleNoteSchemeColor);
        schemeColorMap.put(R.attr.pinkNoteColor, R.attr.pinkNoteSchemeColor);
        schemeColorMap.put(R.attr.brownNoteColor, R.attr.brownNoteSchemeColor);
        schemeColorMap.put(R.attr.greyNoteColor, R.attr.greyNoteSchemeColor);

        widgetTitleBarColorMap.put(R.attr.whiteNoteColor, R.attr.whiteNoteWidgetTitleBarColor);
        widgetTitleBarColorMap.put(R.attr.redNoteColor, R.attr.redNoteWidgetTitleBarColor);
        widgetTitleBarColorMap.put(R.attr.orangeNoteColor, R.attr.orangeNoteWidgetTitleBarColor);
        widgetTitleBarColorMap.put(R.attr.yellowNoteColor, R.attr.yellowNoteWidgetTitleBarColor);
        widgetTitleBarColorMap.put(R.attr.darkBlueNoteColor, R.attr.darkBlueNoteWidgetTitleBarColor);
        widgetTitleBarColorMap.put(R.attr.blueNoteColor, R.attr.blueNoteWidgetTitleBarColor);
        widgetTitleBarColorMap.put(R.attr.tealNoteColor, R.attr.tealNoteWidgetTitleBarColor);
        widgetTitleBarColorMap.put(R.attr.greenNoteColor, R.attr.greenNoteWidgetTitleBarColor);
        widgetTitleBarColorMap.put(R.attr.purpleNoteColor, R.attr.purpleNoteWidgetTitleBarColor);
        widgetTitleBarColorMap.put(R.attr.pinkNoteColor, R.attr.pinkNoteWidgetTitleBarColor);
        widgetTitleBarColorMap.put(R.attr.brownNoteColor, R.attr.brownNoteWidgetTitleBarColor);
        widgetTitleBarColorMap.put(R.attr.greyNoteColor, R.attr.greyNoteWidgetTitleBarColor);

        highlightColorMap.put(R.attr.whiteNoteColor, R.attr.whiteNoteHighlightColor);
        highlightColorMap.put(R.attr.redNoteColor, R.attr.redNoteHighlightColor);
        highlightColorMap.put(R.attr.orangeNoteColor, R.attr.orangeNoteHighlightColor);
        highlightColorMap.put(R.attr.yellowNoteColor, R.attr.yellowNoteHighlightColor);
        highlightColorMap.put(R.attr.darkBlueNoteColor, R.attr.darkBlueNoteHighlightColor);
        highlightColorMap.put(R.attr.blueNoteColor, R.attr.blueNoteHighlightColor);
        highlightColorMap.put(R.attr.tealNoteColor, R.attr.tealNoteHighlightColor);
        highlightColorMap.put(R.attr.greenNoteColor, R.attr.greenNoteHighlightColor);
        highlightColorMap.put(R.attr.purpleNoteColor, R.attr.purpleNoteHighlightColor);
        highlightColorMap.put(R.attr.pinkNoteColor, R.attr.pinkNoteHighlightColor);
        highlightColorMap.put(R.attr.brownNoteColor, R.attr.brownNoteHighlightColor);
        highlightColorMap.put(R.attr.greyNoteColor, R.attr.greyNoteHighlightColor);
    }

    /**
     * Display names for the palette, indexed the same way as colorAttrs.
     */
    private static final int[] colorStringResourceIds = new int[]{
            R.string.white,
            R.string.red,
            R.string.orange,
            R.string.yellow,
            R.string.dark_blue,
            R.string.blue,
            R.string.teal,
            R.string.green,
            R.string.purple,
            R.string.pink,
            R.string.brown,
            R.string.grey
    };

    /**
     * Hands out a copy so that callers cannot change the shared static array.
     */
    public static int[] getColorStringResourceIds() {
        final int[] copy = new int[colorStringResourceIds.length];
        System.arraycopy(colorStringResourceIds, 0, copy, 0, colorStringResourceIds.length);

        return copy;
    }

    /**
     * Resolves every base color attribute against the current main theme style. The result at
     * index i corresponds to colorAttrs[i] and to the name at colorStringResourceIds[i].
     */
    public static int[] getColors() {
        final int[] colors = new int[colorAttrs.length];
        Context context = new ContextThemeWrapper(WeNoteApplication.getInstance(),
                ThemeHelper.getCurrentThemeStyle(ThemeType.Main));
        // A single TypedValue is reused. Its data is read right after each resolveAttribute call,
        // before the next call overwrites it.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        for (int i = 0, length = colorAttrs.length; i < length; ++i) {
            theme.resolveAttribute(colorAttrs[i], typedValue, true);
            colors[i] = typedValue.data;
        }

        return colors;
    }

    /**
     * Same walk as getColors, except that each base attribute is first mapped through
     * schemeColorMap, so the array holds the scheme variant of each palette color.
     */
    public static int[] getSchemeColors() {
        final int[] colors = new int[colorAttrs.length];
        Context context = new ContextThemeWrapper(WeNoteApplication.getInstance(),
                ThemeHelper.getCurrentThemeStyle(ThemeType.Main));
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        for (int i = 0, length = colorAttrs.length; i < length; ++i) {
            theme.resolveAttribute(schemeColorMap.get(colorAttrs[i]), typedValue, true);
            colors[i] = typedValue.data;
        }

        return colors;
    }

    public String getBody() {
        return body;
    }

    /**
     * Only meant for checklist notes; any other type is reported through
     * AppUtils.requireTrue(false). The list is parsed once and kept until setBody clears it. It
     * may also arrive already filled from a parcel.
     */
    public List<Checklist> getChecklists() {
        if (type != Type.Checklist) {
            AppUtils.requireTrue(false);
        }

        if (cachedChecklists != null) {
            return cachedChecklists;
        }

        // Goes through getPlainBody so that a locked note is parsed from its decrypted text rather
        // than from the stored body.
        final String plainBody = getPlainBody();

        cachedChecklists = AppUtils.parseChecklists(plainBody);

        return cachedChecklists;
    }

    /**
     * Returns note color related to current theme.
     */
    public int getColor() {
        // With no palette index, the custom color is returned as is, without any theme lookup.
        if (ThemeHelper.isNoneSet(colorIndex)) {
            return customColor;
        }

        // A new themed context is built on every call and nothing is cached here, so the result
        // always follows the theme style that is current at call time.
        Context context = new ContextThemeWrapper(WeNoteApplication.getInstance(),
                ThemeHelper.getCurrentThemeStyle(ThemeType.Main));
        TypedValue typedValue = new TypedValue();
        // The modulo keeps the index inside the twelve-entry array. For example, colorIndex 13
        // gives 13 % 12 = 1, which is redNoteColor.
        context.getTheme().resolveAttribute(
                colorAttrs[colorIndex % colorAttrs.length], typedValue, true);

        return typedValue.data;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public long getCreatedTimestamp() {
        return createdTimestamp;
    }

    public int getCustomColor() {
        return customColor;
    }

    public int getHighlightColor() {
        // With no palette index, the light and dark highlight resources are passed to
        // ThemeHelper.pickHigherContrastPair, together with the primary text color derived from
        // getColor(), which is the custom color in this branch.
        if (ThemeHelper.isNoneSet(colorIndex)) {
            final int lightColor = ThemeHelper.getColor(R.color.noteHighlightColorLight);
            final int darkColor = ThemeHelper.getColor(R.color.noteHighlightColorDark);
            return ThemeHelper.pickHigherContrastPair(lightColor, darkColor,
                    ThemeHelper.getPrimaryTextColor(getColor()));
        }

        Context context = new ContextThemeWrapper(WeNoteApplication.getInstance(),
                ThemeHelper.getCurrentThemeStyle(ThemeType.Main));
        TypedValue typedValue = new TypedValue();
        // Lookup chain: colorIndex to base attribute to highlight attribute. For example, 2 leads
        // to orangeNoteColor and then to orangeNoteHighlightColor.
        context.getTheme().resolveAttribute(
                highlightColorMap.get(colorAttrs[colorIndex % colorAttrs.length]), typedValue, true);

        return typedValue.data;
    }

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public long getModifiedTimestamp() {
        return modifiedTimestamp;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Return the body of this note in plain text. If this note is locked, its body
     * will be decrypted. Otherwise, just return the body without any decryption.
     */
    public String getPlainBody() {
        // Only a locked note is decrypted, and the decrypted text is cached until setBody clears
        // it. An unlocked note returns the stored body directly and never touches the cache.
        if (locked) {
            if (cachedPlainBody != null) {
                return cachedPlainBody;
            }

            cachedPlainBody = PasswordHelper.decrypt(body);
            return cachedPlainBody;
        }

        return body;
    }

    /**
     * Passes the current getColor() value. A theme change that alters the resolved color therefore
     * misses the cache in the two-argument overload and causes a rebuild.
     */
    public SpannableStringBuilder getPlainBodyAsRichText(Context context) {
        return getPlainBodyAsRichText(context, getColor());
    }

    public SpannableStringBuilder getPlainBodyAsRichTextForSingleLine(Context context) {
        return getPlainBodyAsRichTextForSingleLine(context, getColor());
    }

    /**
     * Built once from the whole note by AppUtils.toPlainText and then reused; setBody is the only
     * setter that clears it.
     */
    public String getPlainBodyForSorting() {
        if (cachedPlainBodyForSorting != null) {
            return cachedPlainBodyForSorting;
        }

        cachedPlainBodyForSorting = AppUtils.toPlainText(this);
        return cachedPlainBodyForSorting;
    }

    public long getReminderActiveTimestamp() {
        return reminderActiveTimestamp;
    }

    public DayOfWeekBitwise getReminderDayOfWeekBitwise() {
        return reminderDayOfWeekBitwise;
    }

    public long getReminderEndTimestamp() {
        return reminderEndTimestamp;
    }

    public long getReminderLastTimestamp() {
        return reminderLastTimestamp;
    }

    public Repeat getReminderRepeat() {
        return reminderRepeat;
    }

    public int getReminderRepeatFrequency() {
        return reminderRepeatFrequency;
    }

    public long getReminderTimestamp() {
        return reminderTimestamp;
    }

    public Reminder.Type getReminderType() {
        return reminderType;
    }

    public int getSchemeColor() {
        // Custom colors have no separate scheme variant, so the custom color itself is returned.
        if (ThemeHelper.isNoneSet(colorIndex)) {
            return customColor;
        }

        Context context = new ContextThemeWrapper(WeNoteApplication.getInstance(),
                ThemeHelper.getCurrentThemeStyle(ThemeType.Main));
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(
                schemeColorMap.get(colorAttrs[colorIndex % colorAttrs.length]), typedValue, true);

        return typedValue.data;
    }

    public String getSearchedKeyword() {
        return searchedKeyword;
    }

    public String getSearchedString() {
        return searchedString;
    }

    public StickyIcon getStickyIcon() {
        return stickyIcon;
    }

    public long getSyncedTimestamp() {
        return syncedTimestamp;
    }

    public String getTheme() {
        return theme;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Built from this note by AppUtils.buildTitleSpannable and reused until setTitle or
     * setSearchedString clears it.
     */
    public SpannableStringBuilder getTitleAsRichText() {
        if (cachedTitleAsRichText != null) {
            return cachedTitleAsRichText;
        }

        cachedTitleAsRichText = AppUtils.buildTitleSpannable(this);
        return cachedTitleAsRichText;
    }

    public long getTrashedTimestamp() {
        return trashedTimestamp;
    }

    public Type getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public int getWidgetTitleBarColor() {
        // With no palette index, a darkened and a brightened version of the custom color are
        // offered to ThemeHelper.pickHigherContrastPair, with the color itself as the reference.
        if (ThemeHelper.isNoneSet(colorIndex)) {
            final int color = getColor();
            return ThemeHelper.pickHigherContrastPair(ThemeHelper.darkenColor(color),
                    ThemeHelper.brightenColor(color), color);
        }

        Context context = new ContextThemeWrapper(WeNoteApplication.getInstance(),
                ThemeHelper.getCurrentThemeStyle(ThemeType.Main));
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(
                widgetTitleBarColorMap.get(colorAttrs[colorIndex % colorAttrs.length]), typedValue, true);

        return typedValue.data;
    }

    public boolean isArchived() {
        return archived;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isSticky() {
        return sticky;
    }

    public boolean isTrashed() {
        return trashed;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    /**
     * A new body invalidates everything derived from it, including the decrypted text, so the next
     * getPlainBody on a locked note decrypts again.
     */
    public void setBody(String body) {
        this.body = body;
        this.cachedChecklists = null;
        this.cachedColor = null;
        this.cachedPlainBodyAsRichText = null;
        this.cachedColorForSingleLine = null;
        this.cachedPlainBodyAsRichTextForSingleLine = null;
        this.cachedPlainBodyForSorting = null;
        this.cachedPlainBody = null;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Clears only the caches keyed by color (both spannables and their stored colors). Parsed
     * checklists and plain text do not depend on color and are kept.
     */
    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
        this.cachedColor = null;
        this.cachedPlainBodyAsRichText = null;
        this.cachedColorForSingleLine = null;
        this.cachedPlainBodyAsRichTextForSingleLine = null;
    }

    public void setCreatedTimestamp(long createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    /**
     * Same invalidation as setColorIndex, since the custom color feeds getColor when no palette
     * index is set.
     */
    public void setCustomColor(int customColor) {
        this.customColor = customColor;
        this.cachedColor = null;
        this.cachedPlainBodyAsRichText = null;
        this.cachedColorForSingleLine = null;
        this.cachedPlainBodyAsRichTextForSingleLine = null;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setModifiedTimestamp(long modifiedTimestamp) {
        this.modifiedTimestamp = modifiedTimestamp;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setReminderActiveTimestamp(long reminderActiveTimestamp) {
        this.reminderActiveTimestamp = reminderActiveTimestamp;
    }

    public void setReminderDayOfWeekBitwise(DayOfWeekBitwise reminderDayOfWeekBitwise) {
        // Rejects null through requireTrue, which keeps the non-null default set by the
        // constructor.
        AppUtils.requireTrue(reminderDayOfWeekBitwise != null);

        this.reminderDayOfWeekBitwise = reminderDayOfWeekBitwise;
    }

    public void setReminderEndTimestamp(long reminderEndTimestamp) {
        this.reminderEndTimestamp = reminderEndTimestamp;
    }

    public void setReminderLastTimestamp(long reminderLastTimestamp) {
        this.reminderLastTimestamp = reminderLastTimestamp;
    }

    public void setReminderRepeat(Repeat reminderRepeat) {
        this.reminderRepeat = reminderRepeat;
    }

    public void setReminderRepeatFrequency(int reminderRepeatFrequency) {
        this.reminderRepeatFrequency = reminderRepeatFrequency;
    }

    public void setReminderTimestamp(long reminderTimestamp) {
        this.reminderTimestamp = reminderTimestamp;
    }

    public void setReminderType(Reminder.Type reminderType) {
        this.reminderType = reminderType;
    }

    public void setSearchedKeyword(String searchedKeyword) {
        this.searchedKeyword = searchedKeyword;
    }

    /**
     * Clears the title spannable and both body spannables together with their stored colors, so
     * all three are rebuilt from the note on the next call.
     */
    public void setSearchedString(String searchedString) {
        this.searchedString = searchedString;
        this.cachedTitleAsRichText = null;
        this.cachedColor = null;
        this.cachedPlainBodyAsRichText = null;
        this.cachedColorForSingleLine = null;
        this.cachedPlainBodyAsRichTextForSingleLine = null;
    }

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    public void setStickyIcon(StickyIcon stickyIcon) {
        this.stickyIcon = stickyIcon;
    }

    public void setSyncedTimestamp(long syncedTimestamp) {
        this.syncedTimestamp = syncedTimestamp;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    /**
     * Only the title spannable depends on the title, so only that cache is dropped.
     */
    public void setTitle(String title) {
        this.title = title;
        this.cachedTitleAsRichText = null;
    }

    public void setTrashed(boolean trashed) {
        this.trashed = trashed;
    }

    public void setTrashedTimestamp(long trashedTimestamp) {
        this.trashedTimestamp = trashedTimestamp;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || PlainNote.class != o.getClass()) return false;

        PlainNote that = (PlainNote) o;

        if (id != that.id) return false;
        if (colorIndex != that.colorIndex) return false;
        if (customColor != that.customColor) return false;
        if (locked != that.locked) return false;
        if (pinned != that.pinned) return false;
        if (checked != that.checked) return false;
        if (archived != that.archived) return false;
        if (trashed != that.trashed) return false;
        if (sticky != that.sticky) return false;
        if (stickyIcon != that.stickyIcon) return false;
        if (order != that.order) return false;
        if (reminderTimestamp != that.reminderTimestamp) return false;
        if (reminderEndTimestamp != that.reminderEndTimestamp) return false;
        if (reminderActiveTimestamp != that.reminderActiveTimestamp) return false;
        if (reminderLastTimestamp != that.reminderLastTimestamp) return false;
        if (reminderRepeatFrequency != that.reminderRepeatFrequency) return false;
        if (createdTimestamp != that.createdTimestamp) return false;
        if (modifiedTimestamp != that.modifiedTimestamp) return false;
        if (trashedTimestamp != that.trashedTimestamp) return false;
        if (syncedTimestamp != that.syncedTimestamp) return false;
        if (label != null ? !label.equals(that.label) : that.label != null) return false;
        if (title != null ? !title.equals(that.title) : that.title != null)
            return false;
        if (body != null ? !body.equals(that.body) : that.body != null) return false;
        if (type != that.type) return false;
        if (theme != null ? !theme.equals(that.theme) : that.theme != null) return false;
        if (key != null ? !key.equals(that.key) : that.key != null) return false;
        if (searchedString != null ? !searchedString.equals(that.searchedString) : that.searchedString != null)
            return false;
        if (reminderType != that.reminderType) return false;
        if (reminderRepeat != that.reminderRepeat) return false;
        if (reminderDayOfWeekBitwise != null ?
                !reminderDayOfWeekBitwise.equals(that.reminderDayOfWeekBitwise) : that.reminderDayOfWeekBitwise != null)
            return false;
        if (uuid != null ? !uuid.equals(that.uuid) : that.uuid != null) return false;

        return !(searchedKeyword != null ? !searchedKeyword.equals(that.searchedKeyword) : that.searchedKeyword != null);
    }

    /**
     * Checks the same fields as equals except reminderActiveTimestamp and reminderLastTimestamp,
     * so two notes that differ only in those values count as equal here.
     */
    public boolean equalsForBackup(Object o) {
        if (this == o) return true;
        if (o == null || PlainNote.class != o.getClass()) return false;

        PlainNote that = (PlainNote) o;

        if (id != that.id) return false;
        if (colorIndex != that.colorIndex) return false;
        if (customColor != that.customColor) return false;
        if (locked != that.locked) return false;
        if (pinned != that.pinned) return false;
        if (checked != that.checked) return false;
        if (archived != that.archived) return false;
        if (trashed != that.trashed) return false;
        if (sticky != that.sticky) return false;
        if (stickyIcon != that.stickyIcon) return false;
        if (order != that.order) return false;
        if (reminderTimestamp != that.reminderTimestamp) return false;
        if (reminderEndTimestamp != that.reminderEndTimestamp) return false;
        if (reminderRepeatFrequency != that.reminderRepeatFrequency) return false;
        if (createdTimestamp != that.createdTimestamp) return false;
        if (modifiedTimestamp != that.modifiedTimestamp) return false;
        if (trashedTimestamp != that.trashedTimestamp) return false;
        if (syncedTimestamp != that.syncedTimestamp) return false;
        if (label != null ? !label.equals(that.label) : that.label != null) return false;
        if (title != null ? !title.equals(that.title) : that.title != null)
            return false;
        if (body != null ? !body.equals(that.body) : that.body != null) return false;
        if (type != that.type) return false;
        if (theme != null ? !theme.equals(that.theme) : that.theme != null) return false;
        if (key != null ? !key.equals(that.key) : that.key != null) return false;
        if (searchedString != null ? !searchedString.equals(that.searchedString) : that.searchedString != null)
            return false;
        if (reminderType != that.reminderType) return false;
        if (reminderRepeat != that.reminderRepeat) return false;
        if (reminderDayOfWeekBitwise != null ?
                !reminderDayOfWeekBitwise.equals(that.reminderDayOfWeekBitwise) : that.reminderDayOfWeekBitwise != null)
            return false;
        if (uuid != null ? !uuid.equals(that.uuid) : that.uuid != null) return false;

        return !(searchedKeyword != null ? !searchedKeyword.equals(that.searchedKeyword) : that.searchedKeyword != null);
    }

    @Override
    public int hashCode() {
        // Each long is folded into an int by XORing its high and low halves. For example, id
        // 0x100000002 gives 2 ^ 1 = 3, and each later field is mixed in with the usual
        // multiply-by-31 step.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (body != null ? body.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + colorIndex;
        result = 31 * result + customColor;
        result = 31 * result + (locked ? 1 : 0);
        result = 31 * result + (pinned ? 1 : 0);
        result = 31 * result + (checked ? 1 : 0);
        result = 31 * result + (theme != null ? theme.hashCode() : 0);
        result = 31 * result + (archived ? 1 : 0);
        result = 31 * result + (trashed ? 1 : 0);
        result = 31 * result + (sticky ? 1 : 0);
        // Hashed directly; the constructor starts it at StickyIcon.None.
        result = 31 * result + stickyIcon.hashCode();
        result = 31 * result + order;
        result = 31 * result + (key != null ? key.hashCode() : 0);
        result = 31 * result + (searchedString != null ? searchedString.hashCode() : 0);
        result = 31 * result + (reminderType != null ? reminderType.hashCode() : 0);
        result = 31 * result + (int) (reminderTimestamp ^ (reminderTimestamp >>> 32));
        result = 31 * result + (reminderRepeat != null ? reminderRepeat.hashCode() : 0);
        result = 31 * result + (int) (reminderEndTimestamp ^ (reminderEndTimestamp >>> 32));
        result = 31 * result + (int) (reminderActiveTimestamp ^ (reminderActiveTimestamp >>> 32));
        result = 31 * result + (int) (reminderLastTimestamp ^ (reminderLastTimestamp >>> 32));
        result = 31 * result + reminderRepeatFrequency;
        result = 31 * result + (reminderDayOfWeekBitwise != null ? reminderDayOfWeekBitwise.hashCode() : 0);
        result = 31 * result + (int) (createdTimestamp ^ (createdTimestamp >>> 32));
        result = 31 * result + (int) (modifiedTimestamp ^ (modifiedTimestamp >>> 32));
        result = 31 * result + (int) (trashedTimestamp ^ (trashedTimestamp >>> 32));
        result = 31 * result + (int) (syncedTimestamp ^ (syncedTimestamp >>> 32));
        result = 31 * result + (uuid != null ? uuid.hashCode() : 0);
        result = 31 * result + (searchedKeyword != null ? searchedKeyword.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    public SpannableStringBuilder getPlainBodyAsRichText(Context context, int color) {
        // The option is read on every call and forms part of the cache key, so toggling it forces
        // a rebuild.
        final boolean moveCheckedItemToBottom = WeNoteOptions.isMoveCheckedItemToBottom();
        // Return cached result if it can be hit
        if (cachedPlainBodyAsRichText != null
                && cachedColor != null
                && cachedColor == color
                && cachedMoveCheckedItemToBottom == moveCheckedItemToBottom) {
            return cachedPlainBodyAsRichText;
        }

        // The multi-line variant joins body lines with the platform line separator.
        final String lineSeparator = System.getProperty("line.separator");
        // The key fields are stored alongside the new spannable, so a later call with the same
        // color and option returns it without rebuilding.
        cachedColor = color;
        cachedMoveCheckedItemToBottom = moveCheckedItemToBottom;
        cachedPlainBodyAsRichText = AppUtils.buildNoteSpannable(context, this,
                lineSeparator, color);

        return cachedPlainBodyAsRichText;
    }

    public SpannableStringBuilder getPlainBodyAsRichTextForSingleLine(Context context, int color) {
        final boolean moveCheckedItemToBottom = WeNoteOptions.isMoveCheckedItemToBottom();
        // Return cached result if it can be hit
        if (cachedPlainBodyAsRichTextForSingleLine != null
                && cachedColorForSingleLine != null
                && cachedColorForSingleLine == color
                && cachedMoveCheckedItemToBottomForSingleLine == moveCheckedItemToBottom) {
            return cachedPlainBodyAsRichTextForSingleLine;
        }

        cachedColorForSingleLine = color;
        cachedMoveCheckedItemToBottomForSingleLine = moveCheckedItemToBottom;
        // A single space is used as the line separator, so the body is laid out on one line.
        cachedPlainBodyAsRichTextForSingleLine = AppUtils.buildNoteSpannable(context, this,
                " ", color);

        return cachedPlainBodyAsRichTextForSingleLine;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor field for field.
        // Booleans go out as one byte each, 1 or 0.
        dest.writeLong(this.id);
        dest.writeString(this.label);
        dest.writeString(this.title);
        dest.writeString(this.body);
        dest.writeParcelable(this.type, flags);
        dest.writeInt(this.colorIndex);
        dest.writeInt(this.customColor);
        dest.writeByte(this.locked ? (byte) 1 : (byte) 0);
        dest.writeByte(this.pinned ? (byte) 1 : (byte) 0);
        dest.writeByte(this.checked ? (byte) 1 : (byte) 0);
        dest.writeString(this.theme);
        dest.writeByte(this.archived ? (byte) 1 : (byte) 0);
        dest.writeByte(this.trashed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.sticky ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.stickyIcon, flags);
        dest.writeInt(this.order);
        dest.writeString(this.key);
        dest.writeString(this.searchedString);
        dest.writeParcelable(this.reminderType, flags);
        dest.writeLong(this.reminderTimestamp);
        dest.writeParcelable(this.reminderRepeat, flags);
        dest.writeLong(this.reminderEndTimestamp);
        dest.writeLong(this.reminderActiveTimestamp);
        dest.writeLong(this.reminderLastTimestamp);
        dest.writeInt(this.reminderRepeatFrequency);
        dest.writeParcelable(this.reminderDayOfWeekBitwise, flags);
        dest.writeLong(this.createdTimestamp);
        dest.writeLong(this.modifiedTimestamp);
        dest.writeLong(this.trashedTimestamp);
        dest.writeLong(this.syncedTimestamp);
        // The uuid travels in the parcel so that the receiving copy keeps the same identity.
        dest.writeString(this.uuid);
        dest.writeString(this.searchedKeyword);
        // Flag byte tells whether the cached checklists follow
        if (cachedChecklists == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            // Sending the parsed list lets the receiving note return it from getChecklists without
            // parsing the body again.
            dest.writeTypedList(cachedChecklists);
        }
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. This path does not run the
     * uuid constructor, so the reminder and sticky defaults set there do not apply, and every
     * value comes from the parcel.
     */
    protected PlainNote(Parcel in) {
        this.id = in.readLong();
        this.label = in.readString();
        this.title = in.readString();
        this.body = in.readString();
        this.type = in.readParcelable(Type.class.getClassLoader());
        this.colorIndex = in.readInt();
        this.customColor = in.readInt();
        // Any nonzero byte is read as true.
        this.locked = in.readByte() != 0;
        this.pinned = in.readByte() != 0;
        this.checked = in.readByte() != 0;
        this.theme = in.readString();
        this.archived = in.readByte() != 0;
        this.trashed = in.readByte() != 0;
        this.sticky = in.readByte() != 0;
        this.stickyIcon = in.readParcelable(StickyIcon.class.getClassLoader());
        this.order = in.readInt();
        this.key = in.readString();
        this.searchedString = in.readString();
        this.reminderType = in.readParcelable(Reminder.Type.class.getClassLoader());
        this.reminderTimestamp = in.readLong();
        this.reminderRepeat = in.readParcelable(Repeat.class.getClassLoader());
        this.reminderEndTimestamp = in.readLong();
        this.reminderActiveTimestamp = in.readLong();
        this.reminderLastTimestamp = in.readLong();
        this.reminderRepeatFrequency = in.readInt();
        this.reminderDayOfWeekBitwise = in.readParcelable(DayOfWeekBitwise.class.getClassLoader());
        this.createdTimestamp = in.readLong();
        this.modifiedTimestamp = in.readLong();
        this.trashedTimestamp = in.readLong();
        this.syncedTimestamp = in.readLong();
        // The final uuid field is assigned here, once, from the parcel.
        this.uuid = in.readString();
        this.searchedKeyword = in.readString();
        // A flag byte of 0 means no checklist list was sent. Otherwise a fresh list is filled with
        // Checklist.CREATOR.
        if (in.readByte() == 0) {
            cachedChecklists = null;
        } else {
            cachedChecklists = new ArrayList<>();
            in.readTypedList(cachedChecklists, Checklist.CREATOR);
        }
    }

    /**
     * Builds PlainNote instances from parcels through PlainNoteCreator.
     */
    public static final Parcelable.Creator<PlainNote> CREATOR = new PlainNoteCreator();

    /**
     * The two kinds of note body, each carrying a fixed numeric code: Text is 0 and Checklist is
     * 1.
     */
    public enum Type implements Parcelable {

        Text(0),
        Checklist(1);

        public final int code;

        private Type(int code) {
            this.code = code;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the constant's name rather than its code, so renaming a constant changes what
            // appears in the parcel.
            dest.writeString(this.name());
        }

        public static final Parcelable.Creator<Type> CREATOR = new PlainNoteTypeCreator();
    }
}
