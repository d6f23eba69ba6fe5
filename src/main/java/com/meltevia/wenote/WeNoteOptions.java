/*
 * Keeps the app's user settings in SharedPreferences, reached through two separate paths.
 * Enum-valued and map-valued settings live in fields of the single INSTANCE. Its constructor reads
 * each one as JSON from its own key and keeps the field default when the key is blank or parses to
 * null. save() writes all of them back through one editor, so the instance setters change only
 * memory until save() runs. Simpler flags, counters and timestamps are static methods that read or
 * write their key directly, with each write queued at once by apply(). The shop flag and
 * free-trial maps pass through PasswordHelper: they are decrypted before parsing and encrypted
 * after serializing.
 */
package com.meltevia.wenote;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.meltevia.wenote.attachment.AttachmentQuality;
import com.meltevia.wenote.billing.Shop;
import com.meltevia.wenote.calendar.FirstDayOfWeek;
import com.meltevia.wenote.color.ColorPickerDialogFragment;
import com.meltevia.wenote.font.FontType;
import com.meltevia.wenote.model.NoteListConfig;
import com.meltevia.wenote.model.StickyNoteConfig;
import com.meltevia.wenote.model.TabInfo;
import com.meltevia.wenote.password.PasswordHelper;
import com.meltevia.wenote.reminder.ReminderUtils;
import com.meltevia.wenote.sync.DriveSync;
import com.meltevia.wenote.ui.CardDisplay;
import com.meltevia.wenote.ui.TextSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Single-instance enum, built on first use of the class. The constructor fetches the application's
 * preferences before its try block starts, so a failure at that step is not caught there.
 */
public enum WeNoteOptions {
    INSTANCE();

    private static final String TAG = "WeNoteOptions";

    /**
     * Preference keys. Stored data is found only by these exact strings, so renaming one leaves
     * anything already saved under the old name unread.
     */
    private static final String STICKY_NOTE_CONFIG = "STICKY_NOTE_CONFIG";
    private static final String NOTE_LIST_CONFIG = "NOTE_LIST_CONFIG";
    private static final String THEME = "THEME";
    private static final String TEXT_SIZE = "TEXT_SIZE";
    private static final String FONT_TYPE = "FONT_TYPE";
    private static final String CARD_DISPLAY = "CARD_DISPLAY";
    private static final String FIRST_DAY_OF_WEEK = "FIRST_DAY_OF_WEEK";
    private static final String NOTES_SORT_INFO = "NOTES_SORT_INFO";
    private static final String ARCHIVE_SORT_INFO = "ARCHIVE_SORT_INFO";
    private static final String TRASH_SORT_INFO = "TRASH_SORT_INFO";
    private static final String WIDGET_SORT_INFO = "WIDGET_SORT_INFO";
    private static final String BACKUP_SORT_INFO = "BACKUP_SORT_INFO";
    /**
     * Read only by the constructor as a fallback. save() does not write this key.
     */
    private static final String LAYOUT = "LAYOUT";  // OLD
    private static final String LAYOUTS = "LAYOUTS";    // NEW
    private static final String ATTACHMENT_QUALITY = "ATTACHMENT_QUALITY";
    private static final String SELECTED_COLOR_PICKER_DIALOG_PAGE_INDICES = "SELECTED_COLOR_PICKER_DIALOG_PAGE_INDICES";

    private static final String MOST_RECENT_SELECTED_COLOR_LISTS = "MOST_RECENT_SELECTED_COLOR_LISTS";

    /**
     * Most keys from here on back the static accessors. The exceptions are ENCRYPTED_SHOP_FLAGS,
     * ENCRYPTED_SHOP_FREE_TRIAL_TIMESTAMPS and SKU_TO_PRICES, which the constructor reads and
     * save() writes, and VERSION_CODE, which only save() writes.
     */
    private static final String _24_HOUR_CLOCK = "_24_HOUR_CLOCK";
    private static final String AUTO_BACKUP = "AUTO_BACKUP";
    private static final String AUTO_PHONE_LINK = "AUTO_PHONE_LINK";
    private static final String AUTO_SYNC_ERROR_FLAG = "AUTO_SYNC_ERROR_FLAG";
    private static final String AUTO_SYNC_TO_GOOGLE_DRIVE = "AUTO_SYNC_TO_GOOGLE_DRIVE";
    private static final String AUTO_TITLE = "AUTO_TITLE";
    private static final String AUTO_URL_LINK = "AUTO_URL_LINK";
    private static final String BACKUP_MESSAGE_SECTION_MAX_SHOWN_COUNT = "BACKUP_MESSAGE_SECTION_MAX_SHOWN_COUNT";
    private static final String BACKUP_MESSAGE_SECTION_NEXT_SHOWN_TIMESTAMP = "BACKUP_MESSAGE_SECTION_NEXT_SHOWN_TIMESTAMP";
    private static final String CHECKLIST_ITEM_VISIBLE = "CHECKLIST_ITEM_VISIBLE";
    private static final String CONFIRM_BACKUP_DIALOG_FRAGMENT_SHOWN_TIMESTAMP = "CONFIRM_BACKUP_DIALOG_FRAGMENT_SHOWN_TIMESTAMP";
    private static final String CONFIRM_SYNC_DIALOG_FRAGMENT_SHOWN_TIMESTAMP = "CONFIRM_SYNC_DIALOG_FRAGMENT_SHOWN_TIMESTAMP";
    private static final String CURSOR_STARTS_AT_TITLE = "CURSOR_STARTS_AT_TITLE";
    private static final String DOUBLE_TAP_TO_EDIT = "DOUBLE_TAP_TO_EDIT";
    private static final String ENCRYPTED_SHOP_FLAGS = "ENCRYPTED_SHOP_FLAGS";
    private static final String ENCRYPTED_SHOP_FREE_TRIAL_TIMESTAMPS = "ENCRYPTED_SHOP_FREE_TRIAL_TIMESTAMPS";
    private static final String FULLSCREEN_CALENDAR = "FULLSCREEN_CALENDAR";
    private static final String LAST_SYNC_TIMESTAMP = "LAST_SYNC_TIMESTAMP";
    private static final String LIST_VIEW_ROW = "LIST_VIEW_ROW";
    private static final String LOCK_WENOTE_APP = "LOCK_WENOTE_APP";
    private static final String MOVE_CHECKED_ITEM_TO_BOTTOM = "MOVE_CHECKED_ITEM_TO_BOTTOM";
    private static final String NEVER_ASK_AGAIN_GET_ACCOUNTS = "NEVER_ASK_AGAIN_GET_ACCOUNTS";
    private static final String NOTIFICATION_REQUEST_CODE = "NOTIFICATION_REQUEST_CODE";
    private static final String PIN_TO_STATUS_BAR = "PIN_TO_STATUS_BAR";
    private static final String PLAY_SOUND_REPEATEDLY = "PLAY_SOUND_REPEATEDLY";
    private static final String REMINDER_SOUND = "REMINDER_SOUND";
    private static final String SCROLL_CALENDAR_TO_VIEW_REMINDERS = "SCROLL_CALENDAR_TO_VIEW_REMINDERS";
    private static final String SELECTED_COLOR_INDEX = "SELECTED_COLOR_INDEX";
    private static final String SELECTED_CUSTOM_COLOR = "SELECTED_CUSTOM_COLOR";
    private static final String SELECTED_NOTE_TAB_INDEX = "SELECTED_NOTE_TAB_INDEX";
    private static final String SHOULD_DELETE_ORPHAN_ATTACHMENTS = "SHOULD_DELETE_ORPHAN_ATTACHMENTS";
    private static final String SHOULD_DELETE_ORPHAN_RECORDINGS = "SHOULD_DELETE_ORPHAN_RECORDINGS";
    private static final String SHOW_LUNAR_CALENDAR = "SHOW_LUNAR_CALENDAR";
    private static final String SKU_TO_PRICES = "SKU_TO_PRICES";
    private static final String SYNC_MESSAGE_SECTION_MAX_SHOWN_COUNT = "SYNC_MESSAGE_SECTION_MAX_SHOWN_COUNT";
    private static final String SYNC_MESSAGE_SECTION_NEXT_SHOWN_TIMESTAMP = "SYNC_MESSAGE_SECTION_NEXT_SHOWN_TIMESTAMP";
    private static final String SYNC_REQUIRED = "SYNC_REQUIRED";
    private static final String TRASH_MESSAGE_SECTION_MAX_SHOWN_COUNT = "TRASH_MESSAGE_SECTION_MAX_SHOWN_COUNT";
    private static final String TRASH_MESSAGE_SECTION_NEXT_SHOWN_TIMESTAMP = "TRASH_MESSAGE_SECTION_NEXT_SHOWN_TIMESTAMP";
    private static final String APP_LAUNCHED_COUNT = "APP_LAUNCHED_COUNT";
    private static final String APP_FIRST_LAUNCHED_TIMESTAMP = "APP_FIRST_LAUNCHED_TIMESTAMP";
    private static final String VERSION_CODE = "VERSION_CODE";
    private static final String BACKGROUND_COLOR = "BACKGROUND_COLOR";
    private static final String STATUS_UNARCHIVED = "STATUS_UNARCHIVED";
    private static final String STATUS_TRASHED = "STATUS_TRASHED";

    /**
     * These are the defaults used when nothing usable is stored. The constructor replaces a field
     * only after a parse returns a non-null value.
     */
    private StickyNoteConfig stickyNoteConfig = new StickyNoteConfig(0, 0L, true, true, true, 255);
    /**
     * Null means no list configuration was loaded or set. getNoteListConfig then builds a default
     * object on each call without storing it.
     */
    private NoteListConfig noteListConfig = null;
    private Theme theme = DefaultValues.THEME;
    private TextSize textSize = TextSize.Medium;
    private FontType fontType = FontType.SlabSerif;
    private CardDisplay cardDisplay = CardDisplay.TextAndAttachment;
    private FirstDayOfWeek firstDayOfWeek = FirstDayOfWeek.Sunday;
    private SortInfo notesSortInfo = SortInfo.ModifiedTime;
    private SortInfo archiveSortInfo = SortInfo.None;
    private SortInfo trashSortInfo = SortInfo.TrashedTime;
    private SortInfo widgetSortInfo = SortInfo.None;
    private SortInfo backupSortInfo = SortInfo.None;
    /**
     * Layout per LayoutType. A missing entry is resolved inside getLayout, so an empty map is a
     * valid state.
     */
    private Map<LayoutType, Layout> layouts = new EnumMap<>(LayoutType.class);
    private AttachmentQuality attachmentQuality = AttachmentQuality.Good;
    /**
     * Selected picker page per colour picker type. A type with no entry reads as 0 in
     * getColorPickerSelection.
     */
    private Map<ColorPickerDialogFragment.Type, Integer> colorPickerSelections = new EnumMap<>(ColorPickerDialogFragment.Type.class);
    /**
     * Recent colours per picker type, newest first. addRecentColor trims a list to four entries
     * when it inserts a new colour.
     */
    private Map<ColorPickerDialogFragment.Type, List<Integer>> recentColors = new EnumMap<>(ColorPickerDialogFragment.Type.class);
    /**
     * Both shop maps are stored encrypted. A shop absent from the map reads as false in
     * getShopFlag and as -1 in getShopFreeTrialTimestamp.
     */
    private Map<Shop, Boolean> shopFlags = new EnumMap<>(Shop.class);
    private Map<Shop, Long> shopFreeTrialTimestamps = new EnumMap<>(Shop.class);
    /**
     * Free-form string pairs, loaded from and saved under the SKU_TO_PRICES key.
     */
    private Map<String, String> customValues = new HashMap<>();

    /**
     * Static volatile flags, so every thread sees the latest write without locking. Within this
     * class, only setLoaded and setDirty change them.
     */
    private static transient volatile boolean loaded = false;
    private static transient volatile boolean dirty = false;
    /**
     * Guards the read-increment-write in nextNotificationRequestCode, so two threads in this
     * process cannot receive the same code.
     */
    private static final Object notificationLock = new Object();

    WeNoteOptions() {
        // This Gson has an instance creator registered for each map type token, so the map-typed
        // keys below can be deserialized into the map types the casts expect.
        Gson gson = createGson();
        SharedPreferences prefs = WeNoteApplication.instance().getPreferences();
        // One try covers every key. A throw at any step stops loading of the keys after it, which
        // keep their defaults, while fields already assigned keep their loaded values.
        try {
            // All keys are read before any parsing. A missing key yields null, which the isBlank
            // checks below skip.
            String stickyNoteConfigJson = prefs.getString(STICKY_NOTE_CONFIG, null);
            String noteListConfigJson = prefs.getString(NOTE_LIST_CONFIG, null);
            String themeJson = prefs.getString(THEME, null);
            String textSizeJson = prefs.getString(TEXT_SIZE, null);
            String fontTypeJson = prefs.getString(FONT_TYPE, null);
            String cardDisplayJson = prefs.getString(CARD_DISPLAY, null);
            String firstDayOfWeekJson = prefs.getString(FIRST_DAY_OF_WEEK, null);
            String notesSortInfoJson = prefs.getString(NOTES_SORT_INFO, null);
            String archiveSortInfoJson = prefs.getString(ARCHIVE_SORT_INFO, null);
            String trashSortInfoJson = prefs.getString(TRASH_SORT_INFO, null);
            String widgetSortInfoJson = prefs.getString(WIDGET_SORT_INFO, null);
            String backupSortInfoJson = prefs.getString(BACKUP_SORT_INFO, null);
            String layoutsJson = prefs.getString(LAYOUTS, null);
            String attachmentQualityJson = prefs.getString(ATTACHMENT_QUALITY, null);
            String colorPickerSelectionJson = prefs.getString(SELECTED_COLOR_PICKER_DIALOG_PAGE_INDICES, null);
            String mostRecentSelectedColorListsJson = prefs.getString(MOST_RECENT_SELECTED_COLOR_LISTS, null);
            String encryptedShopFlagsJson = prefs.getString(ENCRYPTED_SHOP_FLAGS, null);
            String encryptedShopFreeTrialTimestampsJson = prefs.getString(ENCRYPTED_SHOP_FREE_TRIAL_TIMESTAMPS, null);
            String skuToPricesJson = prefs.getString(SKU_TO_PRICES, null);
            // Each key follows the same pattern: skip a blank string, parse it, and assign only a
            // non-null result. A stored JSON null, such as what save() writes for a null
            // noteListConfig, therefore leaves the default in place.
            if (!AppUtils.isBlank(stickyNoteConfigJson)) {
                StickyNoteConfig stickyNoteConfig = gson.fromJson(stickyNoteConfigJson, StickyNoteConfig.class);
                if (stickyNoteConfig != null) {
                    this.stickyNoteConfig = stickyNoteConfig;
                }
            }
            if (!AppUtils.isBlank(noteListConfigJson)) {
                NoteListConfig noteListConfig = gson.fromJson(noteListConfigJson, NoteListConfig.class);
                if (noteListConfig != null) {
                    this.noteListConfig = noteListConfig;
                }
            }
            if (!AppUtils.isBlank(themeJson)) {
                Theme theme = gson.fromJson(themeJson, Theme.class);
                if (theme != null) {
                    this.theme = theme;
                }
            }
            if (!AppUtils.isBlank(textSizeJson)) {
                TextSize textSize = gson.fromJson(textSizeJson, TextSize.class);
                if (textSize != null) {
                    this.textSize = textSize;
                }
            }
            if (!AppUtils.isBlank(fontTypeJson)) {
                FontType fontType = gson.fromJson(fontTypeJson, FontType.class);
                if (fontType != null) {
                    this.fontType = fontType;
                }
            }
            if (!AppUtils.isBlank(cardDisplayJson)) {
                CardDisplay cardDisplay = gson.fromJson(cardDisplayJson, CardDisplay.class);
                if (cardDisplay != null) {
                    this.cardDisplay = cardDisplay;
                }
            }
            if (!AppUtils.isBlank(firstDayOfWeekJson)) {
                FirstDayOfWeek firstDayOfWeek = gson.fromJson(firstDayOfWeekJson, FirstDayOfWeek.class);
                if (firstDayOfWeek != null) {
                    this.firstDayOfWeek = firstDayOfWeek;
                }
            }
            // The five SortInfo keys are parsed the same way, each into its own field. A bad value
            // in one throws and ends loading for every key after it.
            if (!AppUtils.isBlank(notesSortInfoJson)) {
                SortInfo sortInfo = gson.fromJson(notesSortInfoJson, SortInfo.class);
                if (sortInfo != null) {
                    this.notesSortInfo = sortInfo;
                }
            }
            if (!AppUtils.isBlank(archiveSortInfoJson)) {
                SortInfo sortInfo = gson.fromJson(archiveSortInfoJson, SortInfo.class);
                if (sortInfo != null) {
                    this.archiveSortInfo = sortInfo;
                }
            }
            if (!AppUtils.isBlank(trashSortInfoJson)) {
                SortInfo sortInfo = gson.fromJson(trashSortInfoJson, SortInfo.class);
                if (sortInfo != null) {
                    this.trashSortInfo = sortInfo;
                }
            }
            if (!AppUtils.isBlank(widgetSortInfoJson)) {
                SortInfo sortInfo = gson.fromJson(widgetSortInfoJson, SortInfo.class);
                if (sortInfo != null) {
                    this.widgetSortInfo = sortInfo;
                }
            }
            if (!AppUtils.isBlank(backupSortInfoJson)) {
                SortInfo sortInfo = gson.fromJson(backupSortInfoJson, SortInfo.class);
                if (sortInfo != null) {
                    this.backupSortInfo = sortInfo;
                }
            }
            if (!AppUtils.isBlank(layoutsJson)) {
                // The cast succeeds only if Gson returned an EnumMap. That depends on the creator
                // that createGson registers for LayoutMapTypeToken. A ClassCastException here is
                // caught by the handler at the end of the constructor.
                EnumMap<LayoutType, Layout> layouts = (EnumMap<LayoutType, Layout>) gson.fromJson(layoutsJson, new LayoutMapTypeToken().getType());
                if (layouts != null) {
                    this.layouts = layouts;
                }
            }
            // Fall back to the single layout key when no per-type layouts are stored.
            if (this.layouts.isEmpty()) {
                String layoutJson = prefs.getString(LAYOUT, null);
                if (!AppUtils.isBlank(layoutJson)) {
                    Layout layout = gson.fromJson(layoutJson, Layout.class);
                    if (layout != null) {
                        // The single legacy layout seeds both All and Calendar. Any other type
                        // stays unset and gets getLayout's default.
                        this.layouts.put(LayoutType.All, layout);
                        this.layouts.put(LayoutType.Calendar, layout);
                    }
                }
            }
            if (!AppUtils.isBlank(attachmentQualityJson)) {
                // Unlike its neighbours, this parse goes through fromJsonSafely. A malformed value
                // drops only this setting instead of aborting the remaining keys.
                AttachmentQuality attachmentQuality = WeNoteOptions.fromJsonSafely(gson, attachmentQualityJson, AttachmentQuality.class);
                if (attachmentQuality != null) {
                    this.attachmentQuality = attachmentQuality;
                }
            }
            if (!AppUtils.isBlank(colorPickerSelectionJson)) {
                EnumMap<ColorPickerDialogFragment.Type, Integer> colorPickerSelections = (EnumMap<ColorPickerDialogFragment.Type, Integer>) gson.fromJson(colorPickerSelectionJson, new ColorIndexMapTypeToken().getType());
                if (colorPickerSelections != null) {
                    this.colorPickerSelections = colorPickerSelections;
                }
            }
            if (!AppUtils.isBlank(mostRecentSelectedColorListsJson)) {
                EnumMap<ColorPickerDialogFragment.Type, List<Integer>> recentColors = (EnumMap<ColorPickerDialogFragment.Type, List<Integer>>) gson.fromJson(mostRecentSelectedColorListsJson, new ColorListMapTypeToken().getType());
                if (recentColors != null) {
                    this.recentColors = recentColors;
                }
            }
            if (!AppUtils.isBlank(encryptedShopFlagsJson)) {
                // The stored text is decrypted by PasswordHelper before parsing. save() reverses
                // this, serializing first and then encrypting.
                EnumMap<Shop, Boolean> shopFlags = (EnumMap<Shop, Boolean>) gson.fromJson(PasswordHelper.decrypt(encryptedShopFlagsJson), new ShopFlagMapTypeToken().getType());
                if (shopFlags != null) {
                    this.shopFlags = shopFlags;
                }
            }
            if (!AppUtils.isBlank(encryptedShopFreeTrialTimestampsJson)) {
                // Same decrypt-then-parse path as the shop flags, with Long values holding the
                // free-trial start times.
                EnumMap<Shop, Long> shopFreeTrialTimestamps = (EnumMap<Shop, Long>) gson.fromJson(PasswordHelper.decrypt(encryptedShopFreeTrialTimestampsJson), new ShopTimestampMapTypeToken().getType());
                if (shopFreeTrialTimestamps != null) {
                    this.shopFreeTrialTimestamps = shopFreeTrialTimestamps;
                }
            }
            if (!AppUtils.isBlank(skuToPricesJson)) {
                // Loaded into customValues despite the key's name. The cast is checked at run
                // time, and a mismatch is caught below.
                HashMap<String, String> customValues = (HashMap<String, String>) gson.fromJson(skuToPricesJson, new SkuToPricesTypeToken().getType());
                if (customValues != null) {
                    this.customValues = customValues;
                }
            }
        }
        catch (Exception | AssertionError throwable) {
            AppUtils.logEvent(TAG, "WeNoteOptionsFatal", throwable.getMessage());
            Log.e(TAG, "", throwable);
        }
    }

    /**
     * Static getters read preferences on every call. They do not depend on the instance fields or
     * on save(), and return 0 until a value is written.
     */
    public static int getTrashMessageSectionMaxShownCount() {
        return WeNoteApplication.instance().getPreferences().getInt(TRASH_MESSAGE_SECTION_MAX_SHOWN_COUNT, 0);
    }

    public static long getTrashMessageSectionNextShownTimestamp() {
        return WeNoteApplication.instance().getPreferences().getLong(TRASH_MESSAGE_SECTION_NEXT_SHOWN_TIMESTAMP, 0L);
    }

    /**
     * The count is stored as a long. The first call turns the default 0 into 1.
     */
    public static void incrementAppLaunchedCount() {
        WeNoteOptions.setAppLaunchedCount(WeNoteOptions.getAppLaunchedCount() + 1L);
    }

    /**
     * Keeps the earliest launch time seen. A stored 0 means unset and takes the current time.
     * After that the value only moves backwards: stored 5000 with the clock at 3000 becomes 3000,
     * while a clock of 9000 leaves 5000.
     */
    public static void initFirstLaunchTimestamp() {
        long lastLaunchedTimestamp = WeNoteOptions.getAppFirstLaunchedTimestamp();
        long newLaunchedTimestamp = System.currentTimeMillis();
        if (lastLaunchedTimestamp == 0L) {
            WeNoteOptions.setAppFirstLaunchedTimestamp(newLaunchedTimestamp);
        } else if (newLaunchedTimestamp < lastLaunchedTimestamp) {
            WeNoteOptions.setAppFirstLaunchedTimestamp(newLaunchedTimestamp);
        }
    }

    /**
     * Takes effect only while no first-launch timestamp is stored. On a first launch it must
     * therefore run before initFirstLaunchTimestamp records one; afterwards the stored choice is
     * left alone. The value comes from the boolean resource show_lunar_calendar.
     */
    public static void initShowLunarCalendar() {
        if (WeNoteOptions.getAppFirstLaunchedTimestamp() <= 0L) {
            WeNoteOptions.setShowLunarCalendar(WeNoteApplication.instance().getResources().getBoolean(R.bool.show_lunar_calendar));
        }
    }

    public static boolean is24HourClock() {
        return WeNoteApplication.instance().getPreferences().getBoolean(_24_HOUR_CLOCK, false);
    }

    /**
     * Returns the static flag, which only setLoaded changes. Constructing INSTANCE does not set
     * it.
     */
    public static boolean isLoaded() {
        return loaded;
    }

    public static boolean isAutoBackup() {
        return WeNoteApplication.instance().getPreferences().getBoolean(AUTO_BACKUP, false);
    }

    public static boolean isAutoPhoneLink() {
        return WeNoteApplication.instance().getPreferences().getBoolean(AUTO_PHONE_LINK, false);
    }

    public static boolean isAutoSyncErrorFlag() {
        return WeNoteApplication.instance().getPreferences().getBoolean(AUTO_SYNC_ERROR_FLAG, false);
    }

    public static boolean isAutoSyncToGoogleDrive() {
        return WeNoteApplication.instance().getPreferences().getBoolean(AUTO_SYNC_TO_GOOGLE_DRIVE, false);
    }

    /**
     * Defaults to true when unset. So do isAutoUrlLink, isChecklistItemVisible,
     * isFullscreenCalendar, isMoveCheckedItemToBottom, isScrollCalendarToViewReminders and
     * isStatusUnarchived. The other boolean getters default to false.
     */
    public static boolean isAutoTitle() {
        return WeNoteApplication.instance().getPreferences().getBoolean(AUTO_TITLE, true);
    }

    public static boolean isAutoUrlLink() {
        return WeNoteApplication.instance().getPreferences().getBoolean(AUTO_URL_LINK, true);
    }

    public static boolean isChecklistItemVisible() {
        return WeNoteApplication.instance().getPreferences().getBoolean(CHECKLIST_ITEM_VISIBLE, true);
    }

    public static boolean isCursorStartsAtTitle() {
        return WeNoteApplication.instance().getPreferences().getBoolean(CURSOR_STARTS_AT_TITLE, false);
    }

    public static boolean isDoubleTapToEdit() {
        return WeNoteApplication.instance().getPreferences().getBoolean(DOUBLE_TAP_TO_EDIT, false);
    }

    /**
     * Reads the static flag set through setDirty. No value for it is kept in preferences.
     */
    public static boolean isDirty() {
        return dirty;
    }

    public static boolean isFullscreenCalendar() {
        return WeNoteApplication.instance().getPreferences().getBoolean(FULLSCREEN_CALENDAR, true);
    }

    public static boolean isLockWeNoteApp() {
        return WeNoteApplication.instance().getPreferences().getBoolean(LOCK_WENOTE_APP, false);
    }

    public static boolean isMoveCheckedItemToBottom() {
        return WeNoteApplication.instance().getPreferences().getBoolean(MOVE_CHECKED_ITEM_TO_BOTTOM, true);
    }

    public static boolean isNeverAskAgainGetAccounts() {
        return WeNoteApplication.instance().getPreferences().getBoolean(NEVER_ASK_AGAIN_GET_ACCOUNTS, false);
    }

    public static boolean isPinToStatusBar() {
        return WeNoteApplication.instance().getPreferences().getBoolean(PIN_TO_STATUS_BAR, false);
    }

    public static boolean isPlaySoundRepeatedly() {
        return WeNoteApplication.instance().getPreferences().getBoolean(PLAY_SOUND_REPEATEDLY, false);
    }

    public static boolean isScrollCalendarToViewReminders() {
        return WeNoteApplication.instance().getPreferences().getBoolean(SCROLL_CALENDAR_TO_VIEW_REMINDERS, true);
    }

    /**
     * Logs any parse failure and turns it into null. The caller treats null the same as a missing
     * value and keeps its default.
     */
    private static <T> T fromJsonSafely(Gson gson, String string, Class<T> clazz) {
        try {
            return gson.fromJson(string, clazz);
        }
        catch (Exception | AssertionError throwable) {
            AppUtils.logEvent(TAG, "fromJson", throwable.getMessage());
            Log.e(TAG, "", throwable);
            return null;
        }
    }

    public static boolean isShouldDeleteOrphanAttachments() {
        return WeNoteApplication.instance().getPreferences().getBoolean(SHOULD_DELETE_ORPHAN_ATTACHMENTS, false);
    }

    /**
     * Static setters call apply(). That updates the in-memory preferences at once and writes to
     * disk in the background, so no result or error reaches the caller.
     */
    public static void setSelectedColorIndex(int selectedColorIndex) {
        WeNoteApplication.instance().getPreferences().edit().putInt(SELECTED_COLOR_INDEX, selectedColorIndex).apply();
    }

    public static boolean isShouldDeleteOrphanRecordings() {
        return WeNoteApplication.instance().getPreferences().getBoolean(SHOULD_DELETE_ORPHAN_RECORDINGS, false);
    }

    public static void setSelectedCustomColor(int selectedCustomColor) {
        WeNoteApplication.instance().getPreferences().edit().putInt(SELECTED_CUSTOM_COLOR, selectedCustomColor).apply();
    }

    public static boolean isShowLunarCalendar() {
        return WeNoteApplication.instance().getPreferences().getBoolean(SHOW_LUNAR_CALENDAR, false);
    }

    public static void setSelectedNoteTabIndex(int selectedNoteTabIndex) {
        WeNoteApplication.instance().getPreferences().edit().putInt(SELECTED_NOTE_TAB_INDEX, selectedNoteTabIndex).apply();
    }

    public static boolean isSyncRequired() {
        return WeNoteApplication.instance().getPreferences().getBoolean(SYNC_REQUIRED, false);
    }

    public static void setChecklistItemVisible(boolean checklistItemVisible) {
        WeNoteApplication.instance().getPreferences().edit().putBoolean(CHECKLIST_ITEM_VISIBLE, checklistItemVisible).apply();
    }

    public static int getBackupMessageSectionMaxShownCount() {
        return WeNoteApplication.instance().getPreferences().getInt(BACKUP_MESSAGE_SECTION_MAX_SHOWN_COUNT, 0);
    }

    /**
     * Registers an instance creator for each of the five map type tokens, passing the enum class
     * that keys that map. Other types use Gson's defaults. Only the constructor uses this Gson;
     * save() serializes with createPlainGson instead.
     */
    private static Gson createGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(new ColorIndexMapTypeToken().getType(), new EnumMapInstanceCreator(ColorPickerDialogFragment.Type.class));
        gsonBuilder.registerTypeAdapter(new ColorListMapTypeToken().getType(), new EnumMapInstanceCreator(ColorPickerDialogFragment.Type.class));
        gsonBuilder.registerTypeAdapter(new ShopFlagMapTypeToken().getType(), new EnumMapInstanceCreator(Shop.class));
        gsonBuilder.registerTypeAdapter(new ShopTimestampMapTypeToken().getType(), new EnumMapInstanceCreator(Shop.class));
        gsonBuilder.registerTypeAdapter(new LayoutMapTypeToken().getType(), new EnumMapInstanceCreator(LayoutType.class));
        return gsonBuilder.create();
    }

    /**
     * Private, so the first-launch time changes only through initFirstLaunchTimestamp.
     */
    private static void setAppFirstLaunchedTimestamp(long appFirstLaunchedTimestamp) {
        WeNoteApplication.instance().getPreferences().edit().putLong(APP_FIRST_LAUNCHED_TIMESTAMP, appFirstLaunchedTimestamp).apply();
    }

    /**
     * A default Gson with no registrations, used by save() for writing only.
     */
    private Gson createPlainGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        return gsonBuilder.create();
    }

    /**
     * Private; incrementAppLaunchedCount is the only caller.
     */
    private static void setAppLaunchedCount(long appLaunchedCount) {
        WeNoteApplication.instance().getPreferences().edit().putLong(APP_LAUNCHED_COUNT, appLaunchedCount).apply();
    }

    public static void setShouldDeleteOrphanRecordings(boolean shouldDeleteOrphanRecordings) {
        WeNoteApplication.instance().getPreferences().edit().putBoolean(SHOULD_DELETE_ORPHAN_RECORDINGS, shouldDeleteOrphanRecordings).apply();
    }

    public static long getConfirmBackupDialogFragmentShownTimestamp() {
        return WeNoteApplication.instance().getPreferences().getLong(CONFIRM_BACKUP_DIALOG_FRAGMENT_SHOWN_TIMESTAMP, 0L);
    }

    /**
     * The flag is written before DriveSync.autoSyncIfPossible is called. Passing false only clears
     * the flag and starts nothing.
     */
    public static void setSyncRequired(boolean syncRequired) {
        WeNoteApplication.instance().getPreferences().edit().putBoolean(SYNC_REQUIRED, syncRequired).apply();
        // Each change (re)schedules the auto sync, which waits a while and drops any pending one.
        if (syncRequired) {
            DriveSync.autoSyncIfPossible();
        }
    }

    public static long getLastSyncTimestamp() {
        return WeNoteApplication.instance().getPreferences().getLong(LAST_SYNC_TIMESTAMP, 0L);
    }

    /**
     * The row is stored as a string. The result is -1 both when the key is unset and when its text
     * is not an integer, e.g. "abc".
     */
    public static int getListViewRow() {
        try {
            return Integer.parseInt(WeNoteApplication.instance().getPreferences().getString(LIST_VIEW_ROW, "-1"));
        }
        catch (NumberFormatException exception) {
            Log.e(TAG, "", exception);
            return -1;
        }
    }

    /**
     * When no sound is stored, the default ringtone URI is looked up again on every call rather
     * than cached.
     */
    public static String getReminderSound() {
        return WeNoteApplication.instance().getPreferences().getString(REMINDER_SOUND, ReminderUtils.getDefaultRingtoneUri());
    }

    public static int getSelectedColorIndex() {
        return WeNoteApplication.instance().getPreferences().getInt(SELECTED_COLOR_INDEX, 0);
    }

    public static int getSelectedCustomColor() {
        return WeNoteApplication.instance().getPreferences().getInt(SELECTED_CUSTOM_COLOR, 0);
    }

    public static int getSelectedNoteTabIndex() {
        return WeNoteApplication.instance().getPreferences().getInt(SELECTED_NOTE_TAB_INDEX, 0);
    }

    public static int getSyncMessageSectionMaxShownCount() {
        return WeNoteApplication.instance().getPreferences().getInt(SYNC_MESSAGE_SECTION_MAX_SHOWN_COUNT, 0);
    }

    public static long getSyncMessageSectionNextShownTimestamp() {
        return WeNoteApplication.instance().getPreferences().getLong(SYNC_MESSAGE_SECTION_NEXT_SHOWN_TIMESTAMP, 0L);
    }

    /**
     * Instance getters return the in-memory field. That value already reflects setters whose
     * changes have not been saved yet.
     */
    public SortInfo getTrashSortInfo() {
        return this.trashSortInfo;
    }

    public SortInfo getWidgetSortInfo() {
        return this.widgetSortInfo;
    }

    /**
     * Serializes every instance field and puts them all into one editor before a single apply(),
     * so the stored keys change together. A null noteListConfig serializes as the JSON text null,
     * which the constructor skips on the next load. Returns true once the write is queued. Because
     * apply() reports nothing from disk, true does not show that the data reached storage.
     */
    public boolean save() {
        boolean result;
        SharedPreferences.Editor editor = WeNoteApplication.instance().getPreferences().edit();
        Gson gson = this.createPlainGson();
        try {
            String stickyNoteConfigJson = gson.toJson(this.stickyNoteConfig);
            String noteListConfigJson = gson.toJson(this.noteListConfig);
            String themeJson = gson.toJson(this.theme);
            String textSizeJson = gson.toJson(this.textSize);
            String fontTypeJson = gson.toJson(this.fontType);
            String cardDisplayJson = gson.toJson(this.cardDisplay);
            String firstDayOfWeekJson = gson.toJson(this.firstDayOfWeek);
            String notesSortInfoJson = gson.toJson(this.notesSortInfo);
            String archiveSortInfoJson = gson.toJson(this.archiveSortInfo);
            String trashSortInfoJson = gson.toJson(this.trashSortInfo);
            String widgetSortInfoJson = gson.toJson(this.widgetSortInfo);
            String backupSortInfoJson = gson.toJson(this.backupSortInfo);
            String layoutsJson = gson.toJson(this.layouts);
            String attachmentQualityJson = gson.toJson(this.attachmentQuality);
            String colorPickerSelectionJson = gson.toJson(this.colorPickerSelections);
            String mostRecentSelectedColorListsJson = gson.toJson(this.recentColors);
            // The shop maps are serialized first and then encrypted, which reverses the
            // constructor's decrypt-then-parse order.
            String encryptedShopFlagsJson = PasswordHelper.encrypt(gson.toJson(this.shopFlags));
            String encryptedShopFreeTrialTimestampsJson = PasswordHelper.encrypt(gson.toJson(this.shopFreeTrialTimestamps));
            String skuToPricesJson = gson.toJson(this.customValues);
            editor.putString(STICKY_NOTE_CONFIG, stickyNoteConfigJson);
            editor.putString(NOTE_LIST_CONFIG, noteListConfigJson);
            editor.putString(THEME, themeJson);
            editor.putString(TEXT_SIZE, textSizeJson);
            editor.putString(FONT_TYPE, fontTypeJson);
            editor.putString(CARD_DISPLAY, cardDisplayJson);
            editor.putString(FIRST_DAY_OF_WEEK, firstDayOfWeekJson);
            editor.putString(NOTES_SORT_INFO, notesSortInfoJson);
            editor.putString(ARCHIVE_SORT_INFO, archiveSortInfoJson);
            editor.putString(TRASH_SORT_INFO, trashSortInfoJson);
            editor.putString(WIDGET_SORT_INFO, widgetSortInfoJson);
            editor.putString(BACKUP_SORT_INFO, backupSortInfoJson);
            editor.putString(LAYOUTS, layoutsJson);
            editor.putString(ATTACHMENT_QUALITY, attachmentQualityJson);
            editor.putString(SELECTED_COLOR_PICKER_DIALOG_PAGE_INDICES, colorPickerSelectionJson);
            editor.putString(MOST_RECENT_SELECTED_COLOR_LISTS, mostRecentSelectedColorListsJson);
            editor.putString(ENCRYPTED_SHOP_FLAGS, encryptedShopFlagsJson);
            editor.putString(ENCRYPTED_SHOP_FREE_TRIAL_TIMESTAMPS, encryptedShopFreeTrialTimestampsJson);
            editor.putString(SKU_TO_PRICES, skuToPricesJson);
            editor.putInt(VERSION_CODE, 165);
            editor.apply();
            result = true;
        }
        catch (Exception exception) {
            AppUtils.logEvent(TAG, "saveToSharedPreferencesFatal", exception.getMessage());
            Log.e(TAG, "", exception);
            result = false;
        }
        return result;
    }

    public FirstDayOfWeek getFirstDayOfWeek() {
        return this.firstDayOfWeek;
    }

    public FontType getFontType() {
        return this.fontType;
    }

    /**
     * While none is saved, each call returns a new default built with the current font type.
     * Changes made to that returned object are lost unless it is passed to setNoteListConfig.
     */
    public NoteListConfig getNoteListConfig() {
        if (this.noteListConfig == null) {
            return new NoteListConfig(0, TabInfo.Type.All, null, 178, this.getFontType(), TextSize.Small, Layout.List, 1, 3, SortInfo.None);
        }
        return this.noteListConfig;
    }

    public SortInfo getNotesSortInfo() {
        return this.notesSortInfo;
    }

    public StickyNoteConfig getStickyNoteConfig() {
        return this.stickyNoteConfig;
    }

    public TextSize getTextSize() {
        return this.textSize;
    }

    public Theme getTheme() {
        return this.theme;
    }

    /**
     * 0 means no launch has been recorded. Both initFirstLaunchTimestamp and initShowLunarCalendar
     * test for that value.
     */
    public static long getAppFirstLaunchedTimestamp() {
        return WeNoteApplication.instance().getPreferences().getLong(APP_FIRST_LAUNCHED_TIMESTAMP, 0L);
    }

    /**
     * Counts launches as a long, incremented by one on each incrementAppLaunchedCount call.
     */
    public static long getAppLaunchedCount() {
        return WeNoteApplication.instance().getPreferences().getLong(APP_LAUNCHED_COUNT, 0L);
    }

    public static void setLastSyncTimestamp(long lastSyncTimestamp) {
        WeNoteApplication.instance().getPreferences().edit().putLong(LAST_SYNC_TIMESTAMP, lastSyncTimestamp).apply();
    }

    public static void setSyncMessageSectionMaxShownCount(int syncMessageSectionMaxShownCount) {
        WeNoteApplication.instance().getPreferences().edit().putInt(SYNC_MESSAGE_SECTION_MAX_SHOWN_COUNT, syncMessageSectionMaxShownCount).apply();
    }

    public static void setTrashMessageSectionMaxShownCount(int trashMessageSectionMaxShownCount) {
        WeNoteApplication.instance().getPreferences().edit().putInt(TRASH_MESSAGE_SECTION_MAX_SHOWN_COUNT, trashMessageSectionMaxShownCount).apply();
    }

    public static void setNeverAskAgainGetAccounts(boolean neverAskAgainGetAccounts) {
        WeNoteApplication.instance().getPreferences().edit().putBoolean(NEVER_ASK_AGAIN_GET_ACCOUNTS, neverAskAgainGetAccounts).apply();
    }

    public static void setShouldDeleteOrphanAttachments(boolean shouldDeleteOrphanAttachments) {
        WeNoteApplication.instance().getPreferences().edit().putBoolean(SHOULD_DELETE_ORPHAN_ATTACHMENTS, shouldDeleteOrphanAttachments).apply();
    }

    public static void setShowLunarCalendar(boolean showLunarCalendar) {
        WeNoteApplication.instance().getPreferences().edit().putBoolean(SHOW_LUNAR_CALENDAR, showLunarCalendar).apply();
    }

    public static long getConfirmSyncDialogFragmentShownTimestamp() {
        return WeNoteApplication.instance().getPreferences().getLong(CONFIRM_SYNC_DIALOG_FRAGMENT_SHOWN_TIMESTAMP, 0L);
    }

    public CardDisplay getCardDisplay() {
        return this.cardDisplay;
    }

    public static void setReminderSound(String reminderSound) {
        WeNoteApplication.instance().getPreferences().edit().putString(REMINDER_SOUND, reminderSound).apply();
    }

    public static void setAutoSyncErrorFlag(boolean autoSyncErrorFlag) {
        WeNoteApplication.instance().getPreferences().edit().putBoolean(AUTO_SYNC_ERROR_FLAG, autoSyncErrorFlag).apply();
    }

    public static void setAutoSyncToGoogleDrive(boolean autoSyncToGoogleDrive) {
        WeNoteApplication.instance().getPreferences().edit().putBoolean(AUTO_SYNC_TO_GOOGLE_DRIVE, autoSyncToGoogleDrive).apply();
    }

    public static void setSyncMessageSectionNextShownTimestamp(long syncMessageSectionNextShownTimestamp) {
        WeNoteApplication.instance().getPreferences().edit().putLong(SYNC_MESSAGE_SECTION_NEXT_SHOWN_TIMESTAMP, syncMessageSectionNextShownTimestamp).apply();
    }

    public static void setTrashMessageSectionNextShownTimestamp(long trashMessageSectionNextShownTimestamp) {
        WeNoteApplication.instance().getPreferences().edit().putLong(TRASH_MESSAGE_SECTION_NEXT_SHOWN_TIMESTAMP, trashMessageSectionNextShownTimestamp).apply();
    }

    public static long getBackupMessageSectionNextShownTimestamp() {
        return WeNoteApplication.instance().getPreferences().getLong(BACKUP_MESSAGE_SECTION_NEXT_SHOWN_TIMESTAMP, 0L);
    }

    public SortInfo getBackupSortInfo() {
        return this.backupSortInfo;
    }

    /**
     * Returns the stored code and stores the next one, masked so it stays non-negative. The next
     * value is (result + 1) & Integer.MAX_VALUE, so 2147483647 + 1 overflows to -2147483648 and
     * masks to 0. The lock makes the read and write a single step for threads in this process.
     * apply() updates the in-memory value at once, so the next caller reads the new code.
     */
    public static int nextNotificationRequestCode() {
        synchronized (notificationLock) {
            SharedPreferences prefs = WeNoteApplication.instance().getPreferences();
            int result = prefs.getInt(NOTIFICATION_REQUEST_CODE, 0);
            WeNoteApplication.instance().getPreferences().edit().putInt(NOTIFICATION_REQUEST_CODE, result + 1 & Integer.MAX_VALUE).apply();
            return result;
        }
    }

    public static void setAutoBackup(boolean autoBackup) {
        WeNoteApplication.instance().getPreferences().edit().putBoolean(AUTO_BACKUP, autoBackup).apply();
    }

    public static void setConfirmSyncDialogFragmentShownTimestamp(long confirmSyncDialogFragmentShownTimestamp) {
        WeNoteApplication.instance().getPreferences().edit().putLong(CONFIRM_SYNC_DIALOG_FRAGMENT_SHOWN_TIMESTAMP, confirmSyncDialogFragmentShownTimestamp).apply();
    }

    /**
     * Changes only the static flag. Nothing persists it, so a new process starts with false.
     */
    public static void setDirty(boolean isDirty) {
        dirty = isDirty;
    }

    public SortInfo getArchiveSortInfo() {
        return this.archiveSortInfo;
    }

    /**
     * Instance setters change memory only; save() must run for the value to survive a restart.
     */
    public void setWidgetSortInfo(SortInfo widgetSortInfo) {
        this.widgetSortInfo = widgetSortInfo;
    }

    public static void setConfirmBackupDialogFragmentShownTimestamp(long confirmBackupDialogFragmentShownTimestamp) {
        WeNoteApplication.instance().getPreferences().edit().putLong(CONFIRM_BACKUP_DIALOG_FRAGMENT_SHOWN_TIMESTAMP, confirmBackupDialogFragmentShownTimestamp).apply();
    }

    public void setNotesSortInfo(SortInfo notesSortInfo) {
        this.notesSortInfo = notesSortInfo;
    }

    public void setTrashSortInfo(SortInfo trashSortInfo) {
        this.trashSortInfo = trashSortInfo;
    }

    public AttachmentQuality getAttachmentQuality() {
        return this.attachmentQuality;
    }

    public void setBackupSortInfo(SortInfo backupSortInfo) {
        this.backupSortInfo = backupSortInfo;
    }

    /**
     * -1 marks a shop with no free trial started. It cannot collide with a real start time,
     * because startShopFreeTrial accepts only positive values.
     */
    public long getShopFreeTrialTimestamp(Shop shop) {
        Long timestamp = this.shopFreeTrialTimestamps.get(shop);
        return timestamp == null ? -1L : timestamp;
    }

    /**
     * A shop with no entry reads as false.
     */
    public boolean getShopFlag(Shop shop) {
        Boolean flag = this.shopFlags.get(shop);
        return flag == null ? false : flag;
    }

    /**
     * Depends only on whether a start time was ever recorded for the shop. clearShopFlag does not
     * touch this map, so clearing a flag does not make the trial available again.
     */
    public boolean isShopFreeTrialAvailable(Shop shop) {
        return !this.shopFreeTrialTimestamps.containsKey(shop);
    }

    /**
     * A type with no stored page reads as page 0.
     */
    public int getColorPickerSelection(ColorPickerDialogFragment.Type type) {
        Integer selection = this.colorPickerSelections.get(type);
        return selection == null ? 0 : selection;
    }

    public static void setBackupMessageSectionMaxShownCount(int maxShownCount) {
        WeNoteApplication.instance().getPreferences().edit().putInt(BACKUP_MESSAGE_SECTION_MAX_SHOWN_COUNT, maxShownCount).apply();
    }

    /**
     * Overwrites the stored page for this type. The change is persisted only by save().
     */
    public void setColorPickerSelection(ColorPickerDialogFragment.Type type, int page) {
        this.colorPickerSelections.put(type, page);
    }

    public static void setBackupMessageSectionNextShownTimestamp(long backupMessageSectionNextShownTimestamp) {
        WeNoteApplication.instance().getPreferences().edit().putLong(BACKUP_MESSAGE_SECTION_NEXT_SHOWN_TIMESTAMP, backupMessageSectionNextShownTimestamp).apply();
    }

    /**
     * Removing the entry makes getShopFlag report false again for this shop.
     */
    public void clearShopFlag(Shop shop) {
        this.shopFlags.remove(shop);
    }

    public void setStickyNoteConfig(StickyNoteConfig stickyNoteConfig) {
        this.stickyNoteConfig = stickyNoteConfig;
    }

    public void setNoteListConfig(NoteListConfig noteListConfig) {
        this.noteListConfig = noteListConfig;
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
    }

    public void setTextSize(TextSize textSize) {
        this.textSize = textSize;
    }

    public void setFontType(FontType fontType) {
        this.fontType = fontType;
    }

    public void setCardDisplay(CardDisplay cardDisplay) {
        this.cardDisplay = cardDisplay;
    }

    public void setFirstDayOfWeek(FirstDayOfWeek firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
    }

    public void setArchiveSortInfo(SortInfo archiveSortInfo) {
        this.archiveSortInfo = archiveSortInfo;
    }

    /**
     * Missing entries default by type: Calendar gets CompactGrid and every other type gets Grid.
     * The default is returned without being stored in the map.
     */
    public Layout getLayout(LayoutType type) {
        Layout layout = this.layouts.get(type);
        if (layout == null) {
            if (type == LayoutType.Calendar) {
                return Layout.CompactGrid;
            }
            return Layout.Grid;
        }
        return layout;
    }

    public void setLayout(LayoutType type, Layout layout) {
        this.layouts.put(type, layout);
    }

    public void setAttachmentQuality(AttachmentQuality attachmentQuality) {
        this.attachmentQuality = attachmentQuality;
    }

    /**
     * Returns a read-only copy. Callers cannot change the stored list, and later additions do not
     * appear in a list already returned. An unknown type gives an empty list.
     */
    public List<Integer> getRecentColors(ColorPickerDialogFragment.Type type) {
        List<Integer> colors = this.recentColors.get(type);
        if (colors == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(new ArrayList<Integer>(colors));
    }

    /**
     * The first colour for a type starts a one-item list. A colour already in the list stays where
     * it is rather than moving to the front. Any other colour goes to the front and the list is
     * cut to four: [a, b, c, d] plus e gives [e, a, b, c, d], then [e, a, b, c].
     */
    public void addRecentColor(ColorPickerDialogFragment.Type type, int color) {
        List<Integer> colors = this.recentColors.get(type);
        if (colors == null) {
            colors = new ArrayList<Integer>();
            colors.add(color);
            this.recentColors.put(type, colors);
        } else if (!colors.contains(color)) {
            colors.add(0, color);
            if (colors.size() > 4) {
                // subList returns a view backed by the five-item list, and that view is what gets
                // stored for this type.
                colors = colors.subList(0, 4);
                this.recentColors.put(type, colors);
            }
        }
    }

    /**
     * Stores true. The only way to make the flag read false again is removing the entry with
     * clearShopFlag.
     */
    public void setShopFlag(Shop shop) {
        this.shopFlags.put(shop, true);
    }

    /**
     * Accepts only a start time in (0, now], and only once per shop. With now at 10000, 0 and
     * 12000 are rejected and 8000 is stored; a later call with 9000 is then rejected because the
     * shop already has a time. A true result means memory changed, and save() must still run to
     * persist it.
     */
    public boolean startShopFreeTrial(Shop shop, long startTimestamp) {
        if (startTimestamp <= 0L || startTimestamp > System.currentTimeMillis()) {
            return false;
        }
        if (this.shopFreeTrialTimestamps.containsKey(shop)) {
            return false;
        }
        this.shopFreeTrialTimestamps.put(shop, startTimestamp);
        return true;
    }

    /**
     * Returns null for a key with no entry. The values are persisted under SKU_TO_PRICES by
     * save().
     */
    public String getCustomValue(String key) {
        return this.customValues.get(key);
    }

    /**
     * Replaces any existing value for the key. The change is persisted only by save().
     */
    public void setCustomValue(String key, String value) {
        this.customValues.put(key, value);
    }

    /**
     * Sets the static flag that isLoaded returns. It is kept in memory only and resets with a new
     * process.
     */
    public static void setLoaded(boolean loaded) {
        WeNoteOptions.loaded = loaded;
    }

    /**
     * The note background colour chosen for the app, -1 when none is chosen.
     */
    public static int getBackgroundColor() {
        return WeNoteApplication.instance().getPreferences().getInt(BACKGROUND_COLOR, -1);
    }

    /**
     * Defaults to true when unset, unlike isStatusTrashed, which defaults to false.
     */
    public static boolean isStatusUnarchived() {
        return WeNoteApplication.instance().getPreferences().getBoolean(STATUS_UNARCHIVED, true);
    }

    public static boolean isStatusTrashed() {
        return WeNoteApplication.instance().getPreferences().getBoolean(STATUS_TRASHED, false);
    }

}
