/*
 * Collects the app's shared helpers: date and relative-time formatting, conversion of notes and
 * checklists between JSON, plain text and styled spans, note and tab ordering, tab-list repair,
 * file, directory and zip handling, intent launching and reflective styling of TextInputLayout.
 * Most methods are static and reach the application through WeNoteApplication.instance(), so the
 * application object must exist before AppUtils is first loaded. State is shared through
 * per-thread Calendar and SimpleDateFormat instances, a cached external directory path and one
 * single-thread executor. Sorting follows a fixed order: sortNotes sorts the list in place and
 * then reorderNotes turns the new positions into order entries. Tab repair works the same way:
 * syncTabs builds a corrected list, sortTabs places the Settings tab last, orders are renumbered,
 * and saveTabs writes the changes through a view model or the repository.
 */
package com.meltevia.wenote;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Browser;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.AndroidRuntimeException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.GsonBuilder;
import com.meltevia.wenote.checklist.Checklist;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.model.TabInfo;
import com.meltevia.wenote.model.TabInfoViewModel;
import com.meltevia.wenote.network.Utils;
import com.meltevia.wenote.password.PasswordHelper;
import com.meltevia.wenote.reminder.ReminderUtils;
import com.meltevia.wenote.repository.DatabaseSync;
import com.meltevia.wenote.repository.TabInfoRepository;
import com.meltevia.wenote.repository.TabOrderEntry;
import com.meltevia.wenote.ui.ThemeHelper;

import org.apache.commons.io.FilenameUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppUtils {

    /**
     * Each typeface field is filled through loadTypeface while AppUtils is being initialized,
     * which happens on the first touch of this class. If WeNoteApplication.instance() is still
     * null at that moment, the field stays null for the rest of the process and is never retried.
     */
    public static final Typeface notoSansSemiBold = loadTypeface("fonts/NotoSans-SemiBold.ttf");

    public static final Typeface notoSans = loadTypeface("fonts/NotoSans-Regular.ttf");

    public static final Typeface robotoCondensed = loadTypeface("fonts/RobotoCondensed-Regular.ttf");

    public static final Typeface robotoCondensedBold = loadTypeface("fonts/RobotoCondensed-Bold.ttf");

    public static final Typeface robotoSlab = loadTypeface("fonts/RobotoSlab-Regular.ttf");

    public static final Typeface roboto = loadTypeface("fonts/Roboto-Regular.ttf");

    public static final Typeface robotoMedium = loadTypeface("fonts/Roboto-Medium.ttf");

    public static final Typeface robotoItalic = loadTypeface("fonts/Roboto-Italic.ttf");

    public static final Typeface robotoBold = loadTypeface("fonts/Roboto-Bold.ttf");

    public static final Typeface robotoLight = loadTypeface("fonts/Roboto-Light.ttf");

    public static final Typeface robotoMono = loadTypeface("fonts/RobotoMono-Regular.ttf");

    public static final Typeface consolas = loadTypeface("fonts/Consolas.ttf");

    /**
     * Holds the canonical external files directory, with a trailing separator, once
     * getExternalDirPath has resolved it. It is volatile so a value stored by one thread is
     * visible to the others. Two threads racing on the first call each compute the same string and
     * store it.
     */
    private static volatile String cachedExternalDir = null;

    /**
     * Calendar and SimpleDateFormat are not thread-safe, so each thread gets its own instance from
     * these ThreadLocals. On a given thread every call reuses the same object, so any code that
     * reads the calendar must first set its time.
     */
    private static final ThreadLocal<Calendar> calendarLocal = new CalendarThreadLocal();

    /**
     * Like the formatter fields below, each thread gets its own formatter from its factory. The
     * pattern each one produces is fixed by that factory class.
     */
    private static final ThreadLocal<SimpleDateFormat> timeFormatLocal = new TimeFormatFactory();

    private static final ThreadLocal<SimpleDateFormat> time24FormatLocal = new Time24FormatFactory();

    private static final ThreadLocal<SimpleDateFormat> dateFormatLocal = new DateFormatFactory();

    private static final ThreadLocal<SimpleDateFormat> dateFormatLongLocal = new DateFormatLongFactory();

    private static final ThreadLocal<SimpleDateFormat> dateFormatWeekLocal = new DateFormatWeekFactory();

    private static final ThreadLocal<SimpleDateFormat> dateFormatMonthLocal = new DateFormatMonthFactory();

    private static final ThreadLocal<SimpleDateFormat> dateFormatYearLocal = new DateFormatYearFactory();

    private static final ThreadLocal<SimpleDateFormat> dateFormatFullLocal = new DateFormatFullFactory();

    private static final ThreadLocal<SimpleDateFormat> shortDateTimeLocal = new ShortDateTimeFactory();

    private static final ThreadLocal<SimpleDateFormat> shortDateLocal = new ShortDateFactory();

    private static final ThreadLocal<SimpleDateFormat> shortTimeLocal = new ShortTimeFactory();

    private static final ThreadLocal<SimpleDateFormat> shortDayLocal = new ShortDayFactory();

    /**
     * Backs getIoExecutor. It has one worker thread, so submitted tasks run one at a time in the
     * order they were submitted.
     */
    private static final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    /**
     * Throws a RuntimeException with no message when the condition is false. In tabTitle and
     * columnCount, the return after requireTrue(false) is therefore never reached.
     */
    public static void requireTrue(boolean condition) {
        if (!condition) throw new RuntimeException();
    }

    /**
     * Returns null instead of throwing when the application instance is not yet available. The
     * logEvent call here has no effect, because logEvent has an empty body.
     */
    private static Typeface loadTypeface(String path) {
        Application application = WeNoteApplication.instance();
        if (application == null) {
            logEvent("UtilsFatal", "createFromAsset", path);
            return null;
        }
        return Typeface.createFromAsset(application.getAssets(), path);
    }

    /**
     * Scans from the last tab backwards and returns the color index of the first tab whose type is
     * not Settings. For [All color 2, Custom color 5, Settings] it returns 5. An empty list, or a
     * list holding only Settings tabs, gives 0.
     */
    public static int lastVisibleTabColorIndex(List<TabInfo> tabs) {
        for (int i = tabs.size() - 1; i >= 0; i--) {
            TabInfo tabInfo = tabs.get(i);
            if (tabInfo.getType() != TabInfo.Type.Settings) {
                return tabInfo.getColorIndex();
            }
        }
        return 0;
    }

    /**
     * Returns true only when no timestamp is stored yet (zero or negative), and then stores the
     * current time. Later calls return false and change nothing unless the stored time is more
     * than 15 days ahead, in which case it is pulled back to exactly 15 days from now. A stored
     * value of now plus 20 days becomes now plus 15 days; now plus 10 days, or any past time,
     * stays as it is.
     */
    private static boolean checkRatingPrompt() {
        long now = System.currentTimeMillis();
        long nextTimestamp = WeNoteOptions.getTrashMessageSectionNextShownTimestamp();
        if (nextTimestamp <= 0) {
            WeNoteOptions.setTrashMessageSectionNextShownTimestamp(now);
            return true;
        } else {
            if (nextTimestamp - now > 15 * DateUtils.DAY_IN_MILLIS) {
                WeNoteOptions.setTrashMessageSectionNextShownTimestamp(now + 15 * DateUtils.DAY_IN_MILLIS);
            }
            return false;
        }
    }

    /**
     * Follows the same first-run-true and capping scheme as checkRatingPrompt, but works on the
     * backup-message timestamp and caps it at 30 days ahead.
     */
    private static boolean checkDelayedPrompt() {
        long now = System.currentTimeMillis();
        long nextTimestamp = WeNoteOptions.getBackupMessageSectionNextShownTimestamp();
        if (nextTimestamp <= 0) {
            WeNoteOptions.setBackupMessageSectionNextShownTimestamp(now);
            return true;
        } else {
            if (nextTimestamp - now > 30 * DateUtils.DAY_IN_MILLIS) {
                WeNoteOptions.setBackupMessageSectionNextShownTimestamp(now + 30 * DateUtils.DAY_IN_MILLIS);
            }
            return false;
        }
    }

    /**
     * Follows the same scheme on the sync-message timestamp with a 30-day cap. Its first-run true
     * is the result runStartupChecks uses to stop early.
     */
    private static boolean checkBackupPrompt() {
        long now = System.currentTimeMillis();
        long nextTimestamp = WeNoteOptions.getSyncMessageSectionNextShownTimestamp();
        if (nextTimestamp <= 0) {
            WeNoteOptions.setSyncMessageSectionNextShownTimestamp(now);
            return true;
        } else {
            if (nextTimestamp - now > 30 * DateUtils.DAY_IN_MILLIS) {
                WeNoteOptions.setSyncMessageSectionNextShownTimestamp(now + 30 * DateUtils.DAY_IN_MILLIS);
            }
            return false;
        }
    }

    /**
     * The rating check always runs first. A true result from checkBackupPrompt ends the method.
     * Otherwise checkDelayedPrompt runs only when auto sync is on or the sync message may be shown
     * at least once. Only the stored timestamps matter here, because the booleans from
     * checkRatingPrompt and checkDelayedPrompt are discarded.
     */
    public static void runStartupChecks() {
        checkRatingPrompt();
        if (checkBackupPrompt()) {
            return;
        }
        if (WeNoteOptions.isAutoSyncToGoogleDrive() || WeNoteOptions.getSyncMessageSectionMaxShownCount() > 0) {
            checkDelayedPrompt();
        }
    }

    /**
     * Returns this thread's shared Calendar. Its time is whatever the previous caller on this
     * thread set, so every caller in this class sets the time before reading any field.
     */
    private static Calendar getCalendar() {
        return calendarLocal.get();
    }

    /**
     * Compares only the calendar year of the timestamp with the current year. The same year uses
     * the short date-time formatter; any other year, past or future, uses the short date
     * formatter.
     */
    public static String formatDate(long timestamp) {
        Calendar now = Calendar.getInstance();
        Calendar other = getCalendar();
        other.setTimeInMillis(timestamp);

        int year = other.get(Calendar.YEAR);
        Date date = other.getTime();

        boolean sameYear = now.get(Calendar.YEAR) == year;
        if (sameYear) {
            return shortDateTimeLocal.get().format(date);
        } else {
            return shortDateLocal.get().format(date);
        }
    }

    /**
     * Reads WeNoteOptions.is24HourClock on every call, so a change to the clock setting applies to
     * the next formatted value without any reset.
     */
    public static String formatTime(long timestamp) {
        Calendar other = getCalendar();
        other.setTimeInMillis(timestamp);
        if (WeNoteOptions.is24HourClock()) {
            return time24FormatLocal.get().format(other.getTime());
        } else {
            return timeFormatLocal.get().format(other.getTime());
        }
    }

    /**
     * SimpleDateFormat.format(Object) treats a Number as epoch milliseconds, so the boxed
     * timestamp is formatted directly. The clock setting chooses between the day formatter and the
     * time formatter.
     */
    public static String formatShortDate(long timestamp) {
        getCalendar().setTimeInMillis(timestamp);
        if (WeNoteOptions.is24HourClock()) {
            return shortDayLocal.get().format(Long.valueOf(timestamp));
        } else {
            return shortTimeLocal.get().format(Long.valueOf(timestamp));
        }
    }

    /**
     * Handles only timestamps on the current calendar day. A difference of up to one minute gives
     * the just-now string, capitalised when showLongName is set. Under an hour the result is in
     * whole minutes and under a day in whole hours, both truncated: 150,000 ms gives 2 minutes and
     * 7,300,000 ms gives 2 hours. A later time today gives a negative delta, which also yields
     * just now. Every other case falls through to formatRelativeDateImpl.
     */
    public static String formatRelativeTime(long timestamp,
                                            boolean showTime,
                                            boolean showLongName,
                                            boolean abbreviateRelativeDate) {
        Context context = WeNoteApplication.instance();
        Calendar now = Calendar.getInstance();
        Calendar other = getCalendar();
        other.setTimeInMillis(timestamp);

        int year = other.get(Calendar.YEAR);
        int month = other.get(Calendar.MONTH);
        int day = other.get(Calendar.DAY_OF_MONTH);

        boolean sameDay = now.get(Calendar.YEAR) == year &&
                now.get(Calendar.MONTH) == month &&
                now.get(Calendar.DAY_OF_MONTH) == day;
        if (sameDay) {
            long delta = now.getTimeInMillis() - timestamp;
            if (delta <= 60 * 1000) {
                if (showLongName) {
                    return context.getString(R.string.Just_now);
                } else {
                    return context.getString(R.string.just_now);
                }
            } else if (delta < 60 * 60 * 1000) {
                // getQuantityString uses the count twice: once to pick the plural form and once to
                // fill the template, so 1 and 5 can use different wording.
                int minutes = (int) (delta / 60.0 / 1000.0);
                return context.getResources()
                        .getQuantityString(R.plurals.minute_ago_template,
                                minutes, minutes);
            } else if (delta < 24 * 60 * 60 * 1000) {
                int hours = (int) (delta / 60.0 / 60.0 / 1000.0);
                return context.getResources()
                        .getQuantityString(R.plurals.hour_ago_template,
                                hours, hours);
            }
        }
        return formatRelativeDateImpl(now, timestamp, showTime, showLongName, abbreviateRelativeDate);
    }

    /**
     * Skips the minute and hour wording of formatRelativeTime, so a timestamp from earlier today
     * is shown as a time of day, never as minutes or hours ago.
     */
    public static String formatRelativeDate(long timestamp,
                                            boolean showTime,
                                            boolean showLongName,
                                            boolean abbreviateRelativeDate) {
        Calendar now = Calendar.getInstance();
        return formatRelativeDateImpl(now, timestamp, showTime, showLongName, abbreviateRelativeDate);
    }

    /**
     * Tries the cases in a fixed order: same day gives the time only, then yesterday, then
     * tomorrow, then a plain date whose formatter depends on same year, showTime and the clock
     * setting. The caller's now is only read; the day shifts are done on a clone.
     */
    private static String formatRelativeDateImpl(Calendar now,
                                                 long timestamp,
                                                 boolean showTime,
                                                 boolean showLongName,
                                                 boolean abbreviateRelativeDate) {
        Context context = WeNoteApplication.instance();
        Calendar other = getCalendar();
        other.setTimeInMillis(timestamp);

        int year = other.get(Calendar.YEAR);
        int month = other.get(Calendar.MONTH);
        int day = other.get(Calendar.DAY_OF_MONTH);
        Date date = other.getTime();

        boolean sameYear = now.get(Calendar.YEAR) == year;
        boolean sameDay = sameYear &&
                now.get(Calendar.MONTH) == month &&
                now.get(Calendar.DAY_OF_MONTH) == day;
        boolean is24HourClock = WeNoteOptions.is24HourClock();
        if (sameDay) {
            if (is24HourClock) {
                return time24FormatLocal.get().format(date);
            } else {
                return timeFormatLocal.get().format(date);
            }
        }
        // The clone moves back one day for the yesterday test and then forward two days, ending
        // one day after now, for the tomorrow test. Calendar.add carries across month and year
        // ends, so on 1 January the yesterday test matches 31 December of the previous year.
        Calendar calendar = (Calendar) now.clone();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        boolean isYesterday = calendar.get(Calendar.YEAR) == year &&
                calendar.get(Calendar.MONTH) == month &&
                calendar.get(Calendar.DAY_OF_MONTH) == day;
        if (isYesterday) {
            // abbreviateRelativeDate selects the abbreviated templates and showLongName their
            // capitalised forms. The template receives the formatted time as its single argument,
            // in 24-hour or 12-hour form.
            int resId;
            if (abbreviateRelativeDate) {
                if (showLongName) {
                    resId = R.string.Yesterday_abbreviation_template;
                } else {
                    resId = R.string.yesterday_abbreviation_template;
                }
            } else {
                if (showLongName) {
                    resId = R.string.Yesterday_template;
                } else {
                    resId = R.string.yesterday_template;
                }
            }
            if (is24HourClock) {
                return context.getString(resId, time24FormatLocal.get().format(date));
            } else {
                return context.getString(resId, timeFormatLocal.get().format(date));
            }
        }
        calendar.add(Calendar.DAY_OF_MONTH, 2);
        boolean isTomorrow = calendar.get(Calendar.YEAR) == year &&
                calendar.get(Calendar.MONTH) == month &&
                calendar.get(Calendar.DAY_OF_MONTH) == day;
        if (isTomorrow) {
            int resId;
            if (abbreviateRelativeDate) {
                if (showLongName) {
                    resId = R.string.Tomorrow_abbreviation_template;
                } else {
                    resId = R.string.tomorrow_abbreviation_template;
                }
            } else {
                if (showLongName) {
                    resId = R.string.Tomorrow_template;
                } else {
                    resId = R.string.tomorrow_template;
                }
            }
            if (is24HourClock) {
                return context.getString(resId, time24FormatLocal.get().format(date));
            } else {
                return context.getString(resId, timeFormatLocal.get().format(date));
            }
        }
        // Four formatters cover the remaining dates. Within the same year, showTime selects by
        // clock setting between the full and year formatters, and without time the plain date
        // formatter is used. In other years, showTime selects between the month and week
        // formatters, and without time the long date formatter is used.
        if (sameYear) {
            if (showTime) {
                if (is24HourClock) {
                    return dateFormatFullLocal.get().format(date);
                } else {
                    return dateFormatYearLocal.get().format(date);
                }
            } else {
                return dateFormatLocal.get().format(date);
            }
        } else {
            if (showTime) {
                if (is24HourClock) {
                    return dateFormatMonthLocal.get().format(date);
                } else {
                    return dateFormatWeekLocal.get().format(date);
                }
            } else {
                return dateFormatLongLocal.get().format(date);
            }
        }
    }

    /**
     * Null, empty and whitespace-only strings are all blank. String.trim strips only characters up
     * to U+0020, so text made only of other Unicode spaces is not blank.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * A note counts as stored once its plain note has a positive id; zero and negative ids are
     * treated as not yet saved.
     */
    public static boolean isNotePersisted(Note note) {
        return isPositive(note.getPlainNote().getId());
    }

    public static boolean isPositive(long id) {
        return id > 0;
    }

    /**
     * Reads the configuration on every call, so the answer follows rotation without any caching.
     */
    public static boolean isLandscape() {
        Configuration config = WeNoteApplication.instance().getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Builds the toast with the application context inside a runnable handed to
     * ThemeHelper.runOnMainThread, so the caller needs no activity.
     */
    public static void showLongToast(String message) {
        ThemeHelper.runOnMainThread(() -> {
            Toast toast = Toast.makeText(WeNoteApplication.instance(), message, Toast.LENGTH_LONG);
            toast.show();
        });
    }

    // Intentionally empty.
    public static void logActivityEvent(Activity activity, String event) {
    }

    // Intentionally empty.
    public static void logEvent(String eventType, String operation, String detail) {
    }

    /**
     * Same as showLongToast but with the short duration.
     */
    public static void showShortToast(String message) {
        ThemeHelper.runOnMainThread(() -> {
            Toast toast = Toast.makeText(WeNoteApplication.instance(), message, Toast.LENGTH_SHORT);
            toast.show();
        });
    }

    /**
     * Resolves the string resource against the application, so the text follows the application's
     * locale, not any activity's.
     */
    public static void showShortToastRes(int id) {
        showShortToast(WeNoteApplication.instance().getString(id));
    }

    public static void showLongToastRes(int id) {
        showLongToast(WeNoteApplication.instance().getString(id));
    }

    /**
     * Focus is requested before the input method is asked to show, so the keyboard attaches to
     * this field. The flag 0 asks for no special show behaviour.
     */
    public static void showKeyboard(Context context, EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    /**
     * Uses the root view's window token, so any view inside the window can close the keyboard. A
     * null view, for example the view of a fragment that has none, is ignored.
     */
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getRootView().getWindowToken(), 0);
    }

    /**
     * Returns the stored body unless the note-level checked flag disagrees with its items. A
     * checked note with any unchecked item, or an unchecked note whose items are all checked (at
     * least one item), gets a rebuilt body with every item set to the note's state. A note with no
     * items always returns the stored body.
     */
    public static String noteBody(Note note) {
        PlainNote plainNote = note.getPlainNote();
        List<Checklist> checklists = plainNote.getChecklists();
        boolean isChecked = plainNote.isChecked();
        boolean needCopy = false;
        if (isChecked) {
            // Copy when any item is still unchecked.
            for (Checklist checklist : checklists) {
                if (!checklist.isChecked()) {
                    needCopy = true;
                    break;
                }
            }
        } else {
            // Copy only when there are items and all of them are checked.
            for (Checklist checklist : checklists) {
                if (!checklist.isChecked()) {
                    needCopy = false;
                    break;
                }
                needCopy = true;
            }
        }

        if (!needCopy) {
            return plainNote.getBody();
        }
        // Works on the list returned by Checklist.copy and writes the note-level state into every
        // item. For a checked note with items [done, open], both items come out done in the
        // returned JSON.
        checklists = Checklist.copy(checklists);
        for (Checklist checklist : checklists) {
            checklist.setChecked(isChecked);
        }
        // The rebuilt list is serialized with a fresh Gson instance. When the note is locked, the
        // JSON is passed through PasswordHelper.encrypt, so the result matches the encrypted form
        // of the stored body.
        final String result = new GsonBuilder().create().toJson(checklists);
        if (note.getPlainNote().isLocked()) {
            return PasswordHelper.encrypt(result);
        } else {
            return result;
        }
    }

    /**
     * Returns null when no item has non-empty text, which includes an empty list. Text made only
     * of spaces still counts, because hasChecklistText rejects only null and "".
     */
    public static String checklistsToJson(List<Checklist> checklists) {
        if (!hasChecklistText(checklists)) {
            return null;
        }
        return new GsonBuilder().create().toJson(checklists);
    }

    /**
     * Gson maps the JSON to Note by field. Fields missing from the JSON keep whatever Gson leaves
     * in them.
     */
    public static Note parseNote(String json) {
        return new GsonBuilder().create().fromJson(json, Note.class);
    }

    public static String noteToJson(Note note) {
        return new GsonBuilder().create().toJson(note);
    }

    /**
     * Every item, blank or not, is followed by the platform line separator, so a non-empty result
     * always ends with one; an empty list gives "". A null text is appended as the string "null".
     */
    public static String checklistsToText(List<Checklist> checklists) {
        StringBuilder sb = new StringBuilder();
        String ls = System.getProperty("line.separator");
        for (Checklist checklist : checklists) {
            sb.append(checklist.getText()).append(ls);
        }

        return sb.toString();
    }

    /**
     * Text notes return their plain body. Every other type is rendered one line per checklist
     * item.
     */
    public static String toPlainText(PlainNote plainNote) {
        if (plainNote.getType() == PlainNote.Type.Text) {
            return plainNote.getPlainBody();
        }
        return checklistsToText(plainNote.getChecklists());
    }

    /**
     * Skips checked items when withChecked is false, and skips blank items always, then cuts the
     * last separator. Items "a", "  ", "b" with separator "\n" give "a\nb". When nothing is kept
     * the result is "".
     */
    public static String checklistsToTextFiltered(List<Checklist> checklists,
                                           boolean withChecked) {
        String ls = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        for (Checklist checklist : checklists) {
            boolean isChecked = checklist.isChecked();
            if (!withChecked && isChecked) continue;
            String text = checklist.getText();
            if (isBlank(text)) continue;
            sb.append(text).append(ls);
        }

        int length = sb.length();
        if (length > 0) {
            return sb.substring(0, length - ls.length());
        }
        return sb.toString();
    }

    /**
     * Puts unchecked items before checked ones, each group keeping its original order. Each
     * Checklist object's string form is appended, followed by the separator, and the final
     * separator is cut off.
     */
    public static String checklistsToTextOrdered(List<Checklist> checklists) {
        List<Checklist> uncheckedList = new ArrayList<>();
        List<Checklist> checkedList = new ArrayList<>();
        for (Checklist checklist : checklists) {
            boolean isChecked = checklist.isChecked();
            if (isChecked) {
                checkedList.add(checklist);
            } else {
                uncheckedList.add(checklist);
            }
        }

        String ls = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        for (Checklist checklist : uncheckedList) {
            sb.append(checklist).append(ls);
        }
        for (Checklist checklist : checkedList) {
            sb.append(checklist).append(ls);
        }

        int length = sb.length();
        if (length > 0) {
            return sb.substring(0, length - ls.length());
        }
        return sb.toString();
    }

    /**
     * Builds the title, then a newline, then the body. Checklist bodies are JSON turned into lines
     * by jsonToPlainText, and onlyTitle drops the body entirely. The whole result is trimmed, and
     * an empty result becomes null. Any type other than Checklist or Text fails requireTrue and
     * throws.
     */
    public static String buildShareText(PlainNote.Type type,
                                boolean onlyTitle,
                                String title,
                                String body) {
        StringBuilder sb = new StringBuilder();
        if (!isBlank(title)) {
            sb.append(title).append("\n");
        }
        if (!onlyTitle) {
            if (type == PlainNote.Type.Checklist) {
                String bodyChecklists = jsonToPlainText(body);
                if (!isBlank(bodyChecklists)) {
                    sb.append(bodyChecklists);
                }
            } else {
                requireTrue(type == PlainNote.Type.Text);
                if (!isBlank(body)) {
                    sb.append(body);
                }
            }
        }

        String result = sb.toString().trim();
        return result.isEmpty() ? null : result;
    }

    /**
     * Returns true on the first item with non-null, non-empty text, so it stops early on long
     * lists.
     */
    private static boolean hasChecklistText(List<Checklist> checklists) {
        for (Checklist checklist : checklists) {
            String text = checklist.getText();
            if (text != null && !text.isEmpty()) return true;
        }
        return false;
    }

    /**
     * Blank JSON gives an empty list and therefore "". Otherwise every parsed item contributes one
     * line ending in the separator.
     */
    public static String jsonToPlainText(String json) {
        List<Checklist> checklists = parseChecklists(json);
        return checklistsToText(checklists);
    }

    /**
     * Blank input returns a new empty list that the caller may modify. Other input is parsed with
     * the generic list type from ChecklistListToken, which the unchecked cast relies on.
     */
    public static List<Checklist> parseChecklists(String json) {
        if (isBlank(json)) {
            return new ArrayList<>();
        }
        return (List<Checklist>) new GsonBuilder().create().fromJson(json, new ChecklistListToken().getType());
    }

    /**
     * Splits on the platform line separator and drops blank lines. Indices count only the lines
     * kept, starting at 0, so "a\n\nb" gives items a at 0 and b at 1, all with the given checked
     * state.
     */
    public static List<Checklist> parseChecklistsText(String text,
                                               boolean checked) {
        List<Checklist> result = new ArrayList<>();
        if (isBlank(text)) {
            return result;
        }
        String[] parts = text.split(System.getProperty("line.separator"));
        long index = -1;
        for (String part : parts) {
            if (isBlank(part)) continue;
            ++index;
            Checklist checklist = new Checklist(index, part, checked);
            result.add(checklist);
        }

        return result;
    }

    public static void hideKeyboardFor(Fragment fragment) {
        hideKeyboard(fragment.getView());
    }

    /**
     * With no context, the application context is used, and FLAG_ACTIVITY_NEW_TASK is added
     * because starting an activity from a non-activity context needs it. A missing handler or a
     * runtime refusal is logged and swallowed, so the call never throws for these cases.
     */
    public static void openUrl(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (context == null) {
            context = WeNoteApplication.instance();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
        try {
            context.startActivity(intent);
        } catch (AndroidRuntimeException | ActivityNotFoundException e) {
            Log.w("Utils", "Actvity was not found for intent, " + intent.toString());
            logEvent("Utils", "launchUrl", "fatal");
        }
    }

    /**
     * Opens a market URI. When no activity can handle it, the user sees a toast that includes the
     * exception message, and nothing is thrown.
     */
    public static void openPlayStore(Context context) {
        final String market = "market://details?id=com.example.notes";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(market));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String message = context.getString(R.string.failed_to_launch_play_store_template,
                    e.getMessage());
            showShortToast(message);
        }
    }

    /**
     * Follows the same pattern as openPlayStore: view the URL returned by Utils.getUrl, and show a
     * template toast if no activity can handle it.
     */
    public static void openTranslations(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getUrl(Utils.Type.TRANSLATIONS)));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String message = context.getString(R.string.failed_to_launch_translations_template,
                    e.getMessage());
            showShortToast(message);
        }
    }

    /**
     * Same launch-or-toast pattern, for the board URL from Utils.getUrl.
     */
    public static void openTrello(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getUrl(Utils.Type.TRELLO_BOARD)));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String message = context.getString(R.string.failed_to_launch_trello_board_template,
                    e.getMessage());
            showShortToast(message);
        }
    }

    /**
     * Same launch-or-toast pattern, for the privacy policy URL.
     */
    public static void openPrivacyPolicy(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getUrl(Utils.Type.PRIVACY_POLICY)));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            String message = context.getString(R.string.failed_to_launch_privacy_policy_template,
                    e.getMessage());
            showShortToast(message);
        }
    }

    /**
     * Splits items into unchecked then checked, each group in original order, and puts a ballot
     * box before each one. U+FE0E after the box asks for text rather than emoji rendering. Checked
     * text gets a strikethrough, the checked group gets one shared secondary text color, and
     * search highlights are applied last.
     */
    private static SpannableStringBuilder buildCheckedChecklistSpannable(Context context,
                                                    List<Checklist> checklists,
                                                    String lineSeparator,
                                                    String keyword,
                                                    int keywordColor,
                                                    int secondaryColorIndex) {
        List<Checklist> uncheckedList = new ArrayList<>();
        List<Checklist> checkedList = new ArrayList<>();
        for (Checklist checklist : checklists) {
            boolean isChecked = checklist.isChecked();
            if (isChecked) {
                checkedList.add(checklist);
            } else {
                uncheckedList.add(checklist);
            }
        }

        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (Checklist checklist : uncheckedList) {
            sb.append("\u2610\ufe0e ");
            String text = checklist.getText();
            if (text != null) {
                sb.append(text);
            }

            sb.append(lineSeparator);
        }
        // Everything from checkedStart to the end belongs to checked items, so a single
        // ForegroundColorSpan covers the whole group. The span is added only when at least one
        // character follows checkedStart.
        int checkedStart = sb.length();
        for (Checklist checklist : checkedList) {
            sb.append("\u2611\ufe0e ");
            int start = sb.length();
            String text = checklist.getText();
            if (text != null) {
                sb.append(text);
                sb.setSpan(new StrikethroughSpan(),
                        start,
                        start + text.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            sb.append(lineSeparator);
        }
        // Removes exactly one final character, the last character of the trailing separator,
        // before the color span end and the highlight offsets are computed.
        int length = sb.length();
        if (length > 0) {
            sb.delete(length - 1, length);
        }

        int end = sb.length();
        if (checkedStart < end) {
            int foregroundColor = ThemeHelper.getSecondaryTextColor(secondaryColorIndex);
            sb.setSpan(new ForegroundColorSpan(foregroundColor),
                    checkedStart,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        highlightKeyword(sb, keyword, keywordColor);

        return sb;
    }

    /**
     * Keeps the items in their original order. Each checked item, box included, gets its own
     * secondary color span, and its text gets a strikethrough.
     */
    private static SpannableStringBuilder buildPlainChecklistSpannable(Context context,
                                                       List<Checklist> checklists,
                                                       String lineSeparator,
                                                       String keyword,
                                                       int keywordColor,
                                                       int secondaryColorIndex) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (Checklist checklist : checklists) {
            if (checklist.isChecked()) {
                int itemStart = sb.length();
                sb.append("\u2611\ufe0e ");
                int start = sb.length();
                String text = checklist.getText();
                if (text != null) {
                    sb.append(text);
                    sb.setSpan(new StrikethroughSpan(),
                            start,
                            start + text.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                int end = sb.length();
                if (itemStart < end) {
                    int foregroundColor = ThemeHelper.getSecondaryTextColor(secondaryColorIndex);
                    sb.setSpan(new ForegroundColorSpan(foregroundColor),
                            itemStart,
                            end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                sb.append("\u2610\ufe0e ");
                String text = checklist.getText();
                if (text != null) {
                    sb.append(text);
                }
            }
            sb.append(lineSeparator);
        }

        int length = sb.length();
        if (length > 0) {
            sb.delete(length - 1, length);
        }
        highlightKeyword(sb, keyword, keywordColor);

        return sb;
    }

    /**
     * WeNoteOptions.isMoveCheckedItemToBottom is read on each call to choose between the grouped
     * layout and the in-order layout.
     */
    public static SpannableStringBuilder buildChecklistSpannable(Context context,
                                                         List<Checklist> checklists,
                                                         String lineSeparator,
                                                         String keyword,
                                                         int keywordColor,
                                                         int secondaryColorIndex) {
        if (WeNoteOptions.isMoveCheckedItemToBottom()) {
            return buildCheckedChecklistSpannable(context, checklists, lineSeparator, keyword, keywordColor, secondaryColorIndex);
        } else {
            return buildPlainChecklistSpannable(context, checklists, lineSeparator, keyword, keywordColor, secondaryColorIndex);
        }
    }

    /**
     * A text note with a null body returns null, not an empty builder. Checklist notes are built
     * from their items, with the note's searched keyword and highlight color.
     */
    public static SpannableStringBuilder buildNoteSpannable(Context context,
                                                 PlainNote existing,
                                                 String lineSeparator,
                                                 int secondaryColorIndex) {
        PlainNote.Type type = existing.getType();
        String keyword = existing.getSearchedKeyword();
        int keywordColor = existing.getHighlightColor();
        if (type == PlainNote.Type.Text) {
            String body = existing.getPlainBody();
            if (body == null) {
                return null;
            }
            SpannableStringBuilder sb = new SpannableStringBuilder(body);

            highlightKeyword(sb, keyword, keywordColor);
            return sb;
        } else {
            List<Checklist> checklists = existing.getChecklists();

            return buildChecklistSpannable(context, checklists, lineSeparator, keyword, keywordColor, secondaryColorIndex);
        }
    }

    /**
     * Removes every BackgroundColorSpan in the text, which is the span type highlightKeyword adds.
     * Strikethrough and foreground color spans are kept.
     */
    public static void clearHighlights(Spannable spannable) {
        BackgroundColorSpan[] spans = spannable.getSpans(0,
                spannable.length(),
                BackgroundColorSpan.class);
        for (BackgroundColorSpan span : spans) {
            spannable.removeSpan(span);
        }
    }

    /**
     * Returns null for a null title. Otherwise the title is highlighted with the note's searched
     * keyword and color.
     */
    public static SpannableStringBuilder buildTitleSpannable(PlainNote plainNote) {
        String keyword = plainNote.getSearchedKeyword();
        int keywordColor = plainNote.getHighlightColor();
        String title = plainNote.getTitle();
        if (title == null) {
            return null;
        }
        SpannableStringBuilder sb = new SpannableStringBuilder(title);

        highlightKeyword(sb, keyword, keywordColor);

        return sb;
    }

    /**
     * Matches ignoring case only when lowercasing leaves the text the same length, so the match
     * offsets still fit the original text. When a character changes length on lowercasing, the
     * search is case-sensitive. The span length is always the original keyword length.
     */
    public static void highlightKeyword(Spannable sb, String keyword, int keywordColor) {
        if (isBlank(keyword)) {
            return;
        }
        String keyword1 = keyword.toLowerCase();
        int length = keyword.length();

        String string = sb.toString();
        String string1 = string.toLowerCase();
        // Case-insensitive search only when lowercasing keeps the text's offsets.
        if (string.length() == string1.length()) {
            keyword = keyword1;
            string = string1;
        }
        int start = 0;
        int index;
        // The search resumes right after each match, so matches never overlap: "aa" in "aaaa" gets
        // spans at 0 to 2 and 2 to 4, and not at 1 to 3.
        while ((index = string.indexOf(keyword, start)) != -1) {
            BackgroundColorSpan span = new BackgroundColorSpan(keywordColor);
            start = index + length;
            sb.setSpan(span, index, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * API 24 and above use the flags overload with 0, the legacy parsing mode. Older versions use
     * the single-argument form.
     */
    public static Spanned fromHtml(String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, 0);
        } else {
            return Html.fromHtml(source);
        }
    }

    /**
     * Returns true for the same reference, including two nulls. A null first argument against a
     * non-null second gives false. Otherwise the first argument's equals decides.
     */
    public static boolean equalsNullSafe(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        } else if (o1 == null) {
            return false;
        } else {
            return o1.equals(o2);
        }
    }

    /**
     * Multiplies by the display density without rounding, so 3 dp at density 1.5 gives 4.5.
     */
    public static float dpToPx(float valueInDp) {
        DisplayMetrics metrics = WeNoteApplication.instance().getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    /**
     * Adds 0.5 before truncating, which rounds to the nearest pixel for positive values: 3 dp at
     * density 1.5 gives 4.5 plus 0.5, which is 5.
     */
    public static int dpToPixels(float valueInDp) {
        DisplayMetrics metrics = WeNoteApplication.instance().getResources().getDisplayMetrics();
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics) + .5);
    }

    /**
     * Returns null without caching when external storage is unavailable or the canonical path
     * cannot be resolved, so a later call tries again. Once resolved, the path is cached with a
     * trailing separator for the life of the process.
     */
    public static String getExternalDirPath() {
        if (cachedExternalDir == null) {
            File externalBaseDirectory = WeNoteApplication.instance().getExternalFilesDir(null);
            if (externalBaseDirectory == null) {
                return null;
            }
            String externalDir = null;
            try {
                externalDir = externalBaseDirectory.getCanonicalPath();
            } catch (IOException e) {
                Log.e("Utils", "", e);
            }
            if (externalDir == null) {
                return null;
            }
            cachedExternalDir = AppUtils.withTrailingSeparator(externalDir);
        }
        return cachedExternalDir;
    }

    /**
     * The base name of the backup zip that sync keeps in Google Drive.
     */
    public static String getBackupBaseName() {
        return "wenote";
    }

    public static boolean hasExternalStorage() {
        return getExternalDirPath() != null;
    }

    /**
     * Adds File.separator only when it is missing, so applying it twice gives the same string.
     */
    public static String withTrailingSeparator(String dir) {
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }

    /**
     * Recurses up to the root first and then creates each missing level on the way back down, so
     * parents always exist before children. It stops at the first level that cannot be created,
     * and a null file counts as done.
     */
    public static boolean createDirs(File dir) {
        if (dir == null) {
            return true;
        }
        boolean result = createDirs(dir.getParentFile()) &&
                ensureDirectory(dir.getAbsolutePath());
        return result;
    }

    /**
     * Creates the given path itself as a directory, together with every missing ancestor.
     */
    public static boolean createParentDirs(String path) {
        return createDirs(new File(path));
    }

    /**
     * An existing path of any kind counts as success. Only a failed mkdir on a missing path
     * returns false.
     */
    private static boolean ensureDirectory(String dirPath) {
        File dir = new File(dirPath);
        if (!dir.exists()) {
            boolean mkdir = dir.mkdir();

            if (!mkdir) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns null into "" and returns any other string unchanged, including blank ones.
     */
    public static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }

    /**
     * Settings tabs have no title and return null. Custom tabs use their stored name. A type not
     * covered by the switch reaches requireTrue(false) and throws.
     */
    public static String tabTitle(TabInfo tabInfo) {
        switch (tabInfo.getType()) {
            case All:
                return WeNoteApplication.instance().getString(R.string.all);
            case Calendar:
                return WeNoteApplication.instance().getString(R.string.calendar);
            case Settings:
                return null;
            case Custom:
                return tabInfo.getName();
        }
        AppUtils.requireTrue(false);
        return null;
    }

    /**
     * Null stays null; any other string is trimmed and may become "".
     */
    public static String trimOrNull(String input) {
        if (input == null) return input;
        return input.trim();
    }

    /**
     * Sorts the caller's list in place according to the sort mode, then renumbers the notes with
     * reorderNotes. A mode not covered by the switch leaves the current order and only renumbers.
     */
    public static List<TabOrderEntry> sortNotes(List<Note> notes, SortInfo si) {
        switch (si) {
            case Color:
                // Notes with a color index come before notes without one. Two colored notes
                // compare by index, and two uncolored notes compare by their raw color value.
                Collections.sort(notes, (n1, n2) -> {
                    PlainNote p1 = n1.getPlainNote();
                    PlainNote p2 = n2.getPlainNote();
                    int c1 = p1.getColorIndex();
                    int c2 = p2.getColorIndex();
                    boolean none1 = ThemeHelper.isNoneSet(c1);
                    boolean none2 = ThemeHelper.isNoneSet(c2);
                    if (none1 && none2) {
                        int r1 = p1.getColor();
                        int r2 = p2.getColor();
                        return Integer.compare(r1, r2);
                    } else if (!none1 && !none2) {
                        return Integer.compare(c1, c2);
                    } else if (!none1 && none2) {
                        return -1;
                    } else {
                        AppUtils.requireTrue(none1 && !none2);
                        return 1;
                    }
                });
                break;
            case CreatedTime:
                Collections.sort(notes, (n1, n2) -> {
                    long c1 = n1.getPlainNote().getCreatedTimestamp();
                    long c2 = n2.getPlainNote().getCreatedTimestamp();
                    // All the timestamp comparators negate an ascending comparison, so newer notes
                    // come first.
                    int result = c1 < c2 ? -1 : (c1 == c2 ? 0 : 1);
                    return -result;
                });
                break;
            case Alphabet:
                // Compares titles first and then the sorting body, both by String.compareTo, so
                // the order is case-sensitive by UTF-16 code unit and null is treated as "".
                Collections.sort(notes, (n1, n2) -> {
                    PlainNote p1 = n1.getPlainNote();
                    PlainNote p2 = n2.getPlainNote();
                    String t1 = p1.getTitle();
                    String t2 = p2.getTitle();
                    t1 = t1 != null ? t1 : "";
                    t2 = t2 != null ? t2 : "";
                    int result = t1.compareTo(t2);
                    if (result != 0) return result;
                    String y1 = p1.getPlainBodyForSorting();
                    String y2 = p2.getPlainBodyForSorting();
                    y1 = y1 != null ? y1 : "";
                    y2 = y2 != null ? y2 : "";
                    return y1.compareTo(y2);
                });
                break;
            case TrashedTime:
                Collections.sort(notes, (n1, n2) -> {
                    long c1 = n1.getPlainNote().getTrashedTimestamp();
                    long c2 = n2.getPlainNote().getTrashedTimestamp();
                    int result = c1 < c2 ? -1 : (c1 == c2 ? 0 : 1);
                    return -result;
                });
                break;
            case ModifiedTime:
                Collections.sort(notes, (n1, n2) -> {
                    long c1 = n1.getPlainNote().getModifiedTimestamp();
                    long c2 = n2.getPlainNote().getModifiedTimestamp();
                    int result = c1 < c2 ? -1 : (c1 == c2 ? 0 : 1);
                    return -result;
                });
                break;
            case Reminder:
                // now is read once before sorting, so every comparison uses the same cut-off.
                // Reminders before now are treated as 0.
                long now = System.currentTimeMillis();
                Collections.sort(notes, (n1, n2) -> {
                    long r1 = n1.getPlainNote().getReminderActiveTimestamp();
                    long r2 = n2.getPlainNote().getReminderActiveTimestamp();
                    r1 = ReminderUtils.isNotBefore(r1, now) ? r1 : 0;
                    r2 = ReminderUtils.isNotBefore(r2, now) ? r2 : 0;
                    // When either reminder is 0, the order is reversed so the non-zero one comes
                    // first. Two future reminders compare ascending, soonest first. Reminders 0
                    // and 500 give 1, which places the 0 after.
                    if (r1 == 0 || r2 == 0) {
                        int result = r1 < r2 ? -1 : (r1 == r2 ? 0 : 1);
                        return -result;
                    }
                    return r1 < r2 ? -1 : (r1 == r2 ? 0 : 1);
                });
                break;
        }

        return reorderNotes(notes);
    }

    /**
     * Writes each note's list position into its order. Entries are returned only for notes whose
     * order actually changed and that have a positive id, so unsaved notes are renumbered but not
     * reported.
     */
    public static List<TabOrderEntry> reorderNotes(List<Note> notes) {
        List<TabOrderEntry> result = new ArrayList<>();
        int n = notes.size();
        for (int o = 0; o < n; o++) {
            Note note = notes.get(o);
            PlainNote plainNote = note.getPlainNote();
            int old = plainNote.getOrder();
            plainNote.setOrder(o);
            if (old != plainNote.getOrder()) {
                if (plainNote.getId() > 0) {
                    result.add(TabOrderEntry.create(plainNote.getId(), plainNote.getOrder()));
                }
            }
        }

        return result;
    }

    /**
     * Same renumbering as reorderNotes, applied to tabs: every tab's order becomes its index, and
     * an entry is returned only when the order changed and the id is positive.
     */
    public static List<TabOrderEntry> reorderTabs(List<TabInfo> tabs) {
        List<TabOrderEntry> result = new ArrayList<>();
        int n = tabs.size();
        for (int o = 0; o < n; o++) {
            TabInfo note = tabs.get(o);
            int old = note.getOrder();
            note.setOrder(o);
            if (old != note.getOrder()) {
                if (AppUtils.isPositive(note.getId())) {
                    result.add(TabOrderEntry.create(note.getId(), note.getOrder()));
                }
            }
        }

        return result;
    }

    /**
     * Collections.sort is stable, so the original Settings tab moves to the end while every other
     * tab keeps its relative order.
     */
    public static void sortTabs(List<TabInfo> tabs) {
        Collections.sort(tabs, (t1, t2) -> {
            int result = 0;
            if (t1.isOriginalSettingsTabInfo()) {
                result = 1;
            } else if (t2.isOriginalSettingsTabInfo()) {
                result = -1;
            }
            return result;
        });
    }

    /**
     * Uses 3, 4 and 3 columns in landscape and 2, 3 and 2 in portrait for Grid, CompactGrid and
     * StaggeredGrid. Any other layout throws inside requireTrue, so -1 is never returned.
     */
    public static int columnCount(LayoutType layoutType) {
        WeNoteOptions options = WeNoteOptions.INSTANCE;
        Layout layout = options.getLayout(layoutType);
        if (AppUtils.isLandscape()) {
            if (layout == Layout.Grid) {
                return 3;
            } else if (layout == Layout.CompactGrid) {
                return 4;
            } else if (layout == Layout.StaggeredGrid) {
                return 3;
            } else {
                AppUtils.requireTrue(false);
                return -1;
            }
        } else {
            if (layout == Layout.Grid) {
                return 2;
            } else if (layout == Layout.CompactGrid) {
                return 3;
            } else if (layout == Layout.StaggeredGrid) {
                return 2;
            } else {
                AppUtils.requireTrue(false);
                return -1;
            }
        }
    }

    public static void setFocusedColor(TextInputLayout layout, int color) {
        setFocusedColorWithHint(layout, color, false);
    }

    /**
     * Writes private TextInputLayout fields by reflection. A ColorStateList with one empty state
     * set matches every state, so the color applies whether or not the field is focused.
     * updateLabelState(true) redraws the label. If a field or method of that name is missing, the
     * error is logged and the layout is left unchanged.
     */
    public static void setFocusedColorWithHint(TextInputLayout layout, int color, boolean withHint) {
        try {
            Field focusedTextColorField = layout.getClass()
                    .getDeclaredField("focusedTextColor");
            focusedTextColorField.setAccessible(true);

            int[][] states = new int[][]{
                    new int[0]
            };
            int[] colors = new int[]{
                    color
            };
            ColorStateList hintActiveColor = new ColorStateList(states, colors);
            focusedTextColorField.set(layout, hintActiveColor);

            if (withHint) {
                Field defaultHintTextColor = TextInputLayout.class.getDeclaredField("defaultHintTextColor");
                defaultHintTextColor.setAccessible(true);
                defaultHintTextColor.set(layout, hintActiveColor);
            }

            Method updateLabelStateMethod =
                    layout.getClass().getDeclaredMethod("updateLabelState", boolean.class);
            updateLabelStateMethod.setAccessible(true);
            updateLabelStateMethod.invoke(layout, true);
        } catch (NoSuchFieldException e) {
            Log.e("Utils", "", e);
        } catch (IllegalAccessException e) {
            Log.e("Utils", "", e);
        } catch (NoSuchMethodException e) {
            Log.e("Utils", "", e);
        } catch (InvocationTargetException e) {
            Log.e("Utils", "", e);
        }
    }

    /**
     * Replaces the collapsed typeface inside the layout's private collapsing text helper and calls
     * recalculate so the new typeface is measured. Reflection errors are logged and ignored.
     */
    public static void setCollapsedTypeface(TextInputLayout layout, Typeface typeface) {
        try {
            Field collapsingTextHelperField = TextInputLayout.class.getDeclaredField("collapsingTextHelper");
            collapsingTextHelperField.setAccessible(true);
            Object helper = collapsingTextHelperField.get(layout);
            Field typefaceField = helper.getClass().getDeclaredField("collapsedTypeface");
            typefaceField.setAccessible(true);
            Method recalculateMethod = helper.getClass().getDeclaredMethod("recalculate");

            typefaceField.set(helper, typeface);
            recalculateMethod.invoke(helper);
        } catch (NoSuchFieldException e) {
            Log.e("Utils", "", e);
        } catch (IllegalAccessException e) {
            Log.e("Utils", "", e);
        } catch (NoSuchMethodException e) {
            Log.e("Utils", "", e);
        } catch (InvocationTargetException e) {
            Log.e("Utils", "", e);
        }
    }

    /**
     * Same reflection as setCollapsedTypeface, but on the expanded typeface field.
     */
    public static void setExpandedTypeface(TextInputLayout layout, Typeface typeface) {
        try {
            Field collapsingTextHelperField = TextInputLayout.class.getDeclaredField("collapsingTextHelper");
            collapsingTextHelperField.setAccessible(true);
            Object helper = collapsingTextHelperField.get(layout);
            Field typefaceField = helper.getClass().getDeclaredField("expandedTypeface");
            typefaceField.setAccessible(true);
            Method recalculateMethod = helper.getClass().getDeclaredMethod("recalculate");

            typefaceField.set(helper, typeface);
            recalculateMethod.invoke(helper);
        } catch (NoSuchFieldException e) {
            Log.e("Utils", "", e);
        } catch (IllegalAccessException e) {
            Log.e("Utils", "", e);
        } catch (NoSuchMethodException e) {
            Log.e("Utils", "", e);
        } catch (InvocationTargetException e) {
            Log.e("Utils", "", e);
        }
    }

    /**
     * TextViews get the typeface directly. ViewGroups are walked recursively, so every TextView in
     * the subtree is reached. Other views are left as they are.
     */
    public static void setTypeface(View view, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof EditText) {
            ((EditText) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int n = viewGroup.getChildCount();
            for (int i = 0; i < n; ++i) {
                setTypeface(viewGroup.getChildAt(i), typeface);
            }
        }
    }

    /**
     * Unboxes each element in order. A null element throws NullPointerException.
     */
    public static int[] toIntArray(List<Integer> list) {
        int n = list.size();
        int[] a = new int[n];
        for (int i = 0; i < n; ++i) {
            a[i] = list.get(i);
        }

        return a;
    }

    /**
     * Duplicates in the array collapse into one set entry. The set has no defined iteration order.
     */
    public static Set<Integer> toIntSet(int[] a) {
        Set<Integer> result = new HashSet<>();
        for (int n : a) {
            result.add(n);
        }

        return result;
    }

    public interface Callback {
        void call();
    }

    public interface Consumer<T> {
        void accept(T value);
    }

    /**
     * Registers a GlobalLayoutListener built from the view and callback on the view's tree
     * observer. When and how it detaches is decided by that listener class.
     */
    public static void onGlobalLayout(View view, Callback callback) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(view, callback));
    }

    /**
     * Pairs a source file with the name it takes inside the archive, which may differ from the
     * file's own name.
     */
    public static class FileEntry {
        final File file;
        final String entryName;

        private FileEntry(File file, String entryName) {
            this.file = file;
            this.entryName = entryName;
        }

        public static FileEntry of(File file, String entryName) {
            return new FileEntry(file, entryName);
        }
    }

    /**
     * ZIP entry names use forward slashes, so the platform separator is replaced before the entry
     * is created.
     */
    private static ZipEntry newZipEntry(String fileName) {
        final String forwardSlash = fileName.replace(File.separator, "/");
        return new ZipEntry(forwardSlash);
    }

    /**
     * Streams each file into its own entry through a 1 KB buffer. The entry and the input stream
     * are closed in a finally block even if a read fails. Any IOException aborts the whole archive
     * and returns null, and the output stream is always closed.
     */
    public static File zipFiles(List<FileEntry> files, File destFile) {
        byte[] buffer = new byte[1024];
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(destFile));
            for (FileEntry fileEntry : files) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(fileEntry.file);
                    zos.putNextEntry(newZipEntry(fileEntry.entryName));

                    int len;
                    while ((len = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, len);
                    }
                } finally {
                    closeEntryQuietly(zos);
                    closeQuietly(fis);
                }
            }
        } catch (IOException e) {
            Log.e("Utils", "", e);
            return null;
        } finally {
            closeQuietly(zos);
        }

        return destFile;
    }

    /**
     * Creates a temp file named after getFixedUuid, to which createTempFile adds a generated part,
     * and marks it for deletion on exit. If zipping fails, the file is removed at once and null is
     * returned.
     */
    public static File createZipArchive(List<FileEntry> files) {
        File zipFile = null;
        File temp = null;

        try {
            zipFile = File.createTempFile(AppUtils.getFixedUuid(), ".zip");
            zipFile.deleteOnExit();
            temp = zipFiles(files, zipFile);
        } catch (IOException e) {
            Log.e("Utils", "", e);
        } finally {
            if (zipFile != null && temp == null) {
                zipFile.delete();
            }
        }

        return temp;
    }

    /**
     * Returns the same constant on every call. createZipArchive uses it only as a temp file
     * prefix.
     */
    public static String getFixedUuid() {
        return "7db33681-6c38-4335-bd7a-fd53a61b32e7";
    }

    public static boolean deleteRecursively(String path, boolean removeDir) {
        File f = new File(path);

        return deleteRecursivelyFile(f, removeDir);
    }

    /**
     * Deletes children before their parent and stops at the first failure, returning false.
     * Children are always removed; removeDir only decides whether f itself is deleted. A path that
     * does not exist returns true when removeDir is false and false otherwise.
     */
    public static boolean deleteRecursivelyFile(File f, boolean removeDir) {
        if (f.isDirectory()) {
            String[] children = f.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteRecursivelyFile(new File(f, children[i]), true);
                    if (!success) {
                        return false;
                    }
                }
            }
        }

        if (removeDir) {
            return f.delete();
        } else {
            return true;
        }
    }

    /**
     * Deletes the path and, if it is a directory, everything beneath it.
     */
    public static boolean deleteFile(String path) {
        return deleteFileQuietly(new File(path));
    }

    private static boolean deleteFileQuietly(File file) {
        return deleteRecursivelyFile(file, true);
    }

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Sets the state on the view first and then on every descendant, so a whole form can be
     * enabled or disabled with one call.
     */
    public static void setEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int n = viewGroup.getChildCount();
            for (int i = 0; i < n; ++i) {
                setEnabledRecursive(viewGroup.getChildAt(i), enabled);
            }
        }
    }

    /**
     * Returns true only after every byte has been copied. Both streams are closed in every case,
     * and an IOException is logged and gives false, possibly leaving a partial destination file.
     */
    public static boolean copyFile(File source, File dest) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(source);
            fos = new FileOutputStream(dest);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }
            return true;
        } catch (IOException e) {
            Log.e("Utils", "", e);
        } finally {
            closeQuietly(fis);
            closeQuietly(fos);
        }
        return false;
    }

    /**
     * Ignores null and logs any IOException from close instead of throwing, which lets it sit in
     * finally blocks.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.e("Utils", "", e);
            }
        }
    }

    /**
     * Closes only the current zip entry, not the stream, so zipFiles can go on to add the next
     * file.
     */
    private static void closeEntryQuietly(ZipOutputStream closeable) {
        if (closeable != null) {
            try {
                closeable.closeEntry();
            } catch (IOException e) {
                Log.e("Utils", "", e);
            }
        }
    }

    public static String getProviderAuthority() {
        return "com.meltevia.wenote.provider";
    }

    public static ExecutorService getIoExecutor() {
        return ioExecutor;
    }

    /**
     * getPackageInfo throws when the checked package is not installed. That sends the code to the
     * web URL from Utils.getUrl, with type recording which path was taken. A launch failure shows
     * a toast, and logEvent calls do nothing.
     */
    public static void openFacebookPage(Context context) {
        String type;
        Intent intent;
        try {
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);

            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/FACEBOOK_PAGE_ID"));
            type = "app";
        } catch (Exception e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getUrl(Utils.Type.FACEBOOK_PAGE)));
            type = "browser";
        }

        try {
            context.startActivity(intent);
            AppUtils.logEvent("launchFacebookPage",
                    "type",
                    type);
        } catch (ActivityNotFoundException e) {
            String message = context.getString(R.string.failed_to_launch_facebook_page_template,
                    e.getMessage());
            showShortToast(message);
            AppUtils.logEvent("launchFacebookPage",
                    "type",
                    "failed");
        }
    }

    /**
     * Putting the selection at the text length places the cursor after the last character. An
     * empty field puts it at 0.
     */
    public static void moveCursorToEnd(EditText editText) {
        editText.setSelection(editText.getText().length());
    }

    /**
     * Prefers the extension MimeTypeMap gives for the content resolver's MIME type and falls back
     * to the extension in the URI path. A non-blank result is lowercased; a blank one, null or
     * empty, is returned unchanged.
     */
    public static String getFileExtension(Uri uri) {
        WeNoteApplication.instance();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String extension = mimeTypeMap.getExtensionFromMimeType(getMimeType(uri));
        if (isBlank(extension)) {
            extension = FilenameUtils.getExtension(uri.getPath());
        }

        if (isBlank(extension)) {
            return extension;
        } else {
            return extension.toLowerCase();
        }
    }

    public static String getMimeType(Uri uri) {
        ContentResolver cr = WeNoteApplication.instance().getContentResolver();
        return cr.getType(uri);
    }

    /**
     * inJustDecodeBounds reads only the header, so no pixel memory is allocated. When the file
     * cannot be decoded, BitmapFactory reports -1 for both dimensions.
     */
    public static Pair<Integer, Integer> readImageSize(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        final int width = options.outWidth;
        final int height = options.outHeight;
        return Pair.create(width, height);
    }

    /**
     * Quality 100 is passed for every format. The extension match is case-sensitive, so "PNG" or
     * an unknown extension returns false without writing.
     */
    public static boolean compressBitmap(Bitmap scaledBitmap, String extension, OutputStream out) {
        if ("png".equals(extension)) {
            return scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } else if ("webp".equals(extension)) {
            return scaledBitmap.compress(Bitmap.CompressFormat.WEBP, 100, out);
        } else if ("jpeg".equals(extension) || "jpg".equals(extension)) {
            return scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } else {
            return false;
        }
    }

    /**
     * Checks the view's context first and then unwraps ContextWrapper layers one by one until a
     * FragmentActivity appears. It returns null when the chain ends without one, for example on an
     * application context.
     */
    public static FragmentActivity findActivity(View v) {
        Context context = v.getContext();
        if (context instanceof FragmentActivity) {
            return (FragmentActivity) context;
        }
        while (context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
        }

        return null;
    }

    /**
     * A non-null current value is delivered at once and nothing is registered. Otherwise a
     * LiveDataObserver wrapping the LiveData and the consumer is attached to the owner's
     * lifecycle.
     */
    public static <T> void observeOnce(LiveData<T> liveData, LifecycleOwner owner, Consumer<T> consumer) {
        T value = liveData.getValue();
        if (value != null) {
            consumer.accept(value);
            return;
        }
        liveData.observe(owner, new LiveDataObserver(liveData, consumer));
    }

    /**
     * Opens this package's system details page. NEW_TASK together with CLEAR_TASK starts it as a
     * fresh task, so this works from a non-activity context.
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Two nulls are equal, and null never equals a non-null string.
     */
    public static boolean stringsEqual(String string1, String string2) {
        return string1 == null ? string2 == null :
                string1.equals(string2);
    }

    /**
     * Runs the task synchronously when already on the main looper, so it finishes before this
     * method returns. From any other thread the task is posted and runs later.
     */
    public static void runOnMain(final Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Repairs the tab list: it keeps one original All, Calendar and Settings tab, drops impostors,
     * adds any fixed tab that is missing, moves Settings last and renumbers every order. It
     * returns true when nothing changed. Otherwise it stamps the sync time, saves on the calling
     * thread or on the DatabaseSync executor, and returns false.
     */
    public static boolean syncTabs(final TabInfoViewModel viewModel,
                                   List<TabInfo> original,
                                   boolean runInBackground) {
        List<TabInfo> updatedTabs = new ArrayList<>(original);
        List<TabInfo> toRemove = new ArrayList<>();
        // An empty list starts with two default custom tabs whose names come from string
        // resources. The fixed tabs are added around them further down.
        if (original.isEmpty()) {
            updatedTabs.add(TabInfo.newInstance(TabInfo.Type.Custom,
                    WeNoteApplication.instance().getString(R.string.home),
                    2,
                    0,
                    -1,
                    "0f096d15-05af-461d-842e-8c62c9ae8687"));
            updatedTabs.add(TabInfo.newInstance(TabInfo.Type.Custom,
                    WeNoteApplication.instance().getString(R.string.work),
                    3,
                    0,
                    -1,
                    "426d352b-561f-4fcf-8848-25ce06f34ff6"));
        }
        boolean hasAll = false;
        boolean hasCalendar = false;
        boolean hasSettings = false;
        // Tabs are kept in list order, so the first original All, Calendar or Settings tab is kept
        // and later copies are removed. A tab that has the right type without being the original,
        // or that carries a fixed tab's UUID, is always removed.
        for (TabInfo tabInfo : updatedTabs) {
            if (tabInfo.isOriginalAllTabInfo()) {
                if (!hasAll) {
                    hasAll = true;
                } else {
                    toRemove.add(tabInfo);
                }
            } else if (tabInfo.getType() == TabInfo.Type.All) {
                toRemove.add(tabInfo);
            } else if (tabInfo.hasAllUuid()) {
                toRemove.add(tabInfo);
            } else if (tabInfo.isOriginalCalendarTabInfo()) {
                if (!hasCalendar) {
                    hasCalendar = true;
                } else {
                    toRemove.add(tabInfo);
                }
            } else if (tabInfo.getType() == TabInfo.Type.Calendar) {
                toRemove.add(tabInfo);
            } else if (tabInfo.hasCalendarUuid()) {
                toRemove.add(tabInfo);
            } else if (tabInfo.isOriginalSettingsTabInfo()) {
                if (!hasSettings) {
                    hasSettings = true;
                } else {
                    toRemove.add(tabInfo);
                }
            } else if (tabInfo.getType() == TabInfo.Type.Settings) {
                toRemove.add(tabInfo);
            } else if (tabInfo.hasSettingsUuid()) {
                toRemove.add(tabInfo);
            }
        }
        updatedTabs.removeAll(toRemove);

        // A missing All tab goes to index 0, and a missing Calendar tab goes to index 1 after it,
        // so these two always lead the list.
        if (!hasAll) {
            updatedTabs.add(0, TabInfo.newInstance(TabInfo.Type.All,
                    null,
                    0,
                    0,
                    -1,
                    "413a9159-7cff-4da9-8af8-f23defe5ba5d"));
        }
        if (!hasCalendar) {
            updatedTabs.add(1, TabInfo.newInstance(TabInfo.Type.Calendar,
                    null,
                    1,
                    0,
                    -1,
                    "90df223f-e1af-44c8-a778-2f73713c9dda"));
        }

        if (!hasSettings) {
            updatedTabs.add(TabInfo.newInstance(TabInfo.Type.Settings,
                    null,
                    0,
                    0,
                    0,
                    "c37d62c1-865a-4b16-acaa-35dbf5986b16"));
        }

        // Orders are rewritten after sorting. The copy shares its TabInfo objects with original,
        // so these new orders also show up on the caller's tabs.
        sortTabs(updatedTabs);
        int n = updatedTabs.size();
        for (int i = 0; i < n; ++i) {
            updatedTabs.get(i).setOrder(i);
        }

        // The unchanged case is detected by list equality together with an empty removal list, and
        // then nothing is saved.
        if (original.equals(updatedTabs) && toRemove.isEmpty()) {
            return true;
        }

        // Every tab gets the same sync timestamp before saving, including tabs whose only change
        // was their order.
        long timestamp = System.currentTimeMillis();
        for (TabInfo tabInfo : updatedTabs) {
            tabInfo.setSyncedTimestamp(timestamp);
        }
        final List<TabInfo> finalTabs = updatedTabs;

        // toRemove is captured by the lambda, so it must not be changed after this point while the
        // background save may still be pending.
        if (runInBackground) {
            DatabaseSync.getExecutor().execute(() -> saveTabs(viewModel, finalTabs, toRemove));
        } else {
            saveTabs(viewModel, finalTabs, toRemove);
        }

        return false;
    }

    /**
     * Removed tabs are handled one by one before the whole list is inserted. A tab with an
     * immutable UUID is deleted; any other tab is passed to addTabInfo. When viewModel is null,
     * the TabInfoRepository singleton is used instead, so saving works without a UI.
     */
    private static void saveTabs(TabInfoViewModel viewModel,
                                 List<TabInfo> finalTabs,
                                 List<TabInfo> toRemove) {
        for (TabInfo tab : toRemove) {
            if (viewModel == null) {
                if (tab.hasImmutableUuid()) {
                    TabInfoRepository.INSTANCE.deleteTabInfo(tab);
                } else {
                    TabInfoRepository.INSTANCE.addTabInfo(tab);
                }
            } else {
                if (tab.hasImmutableUuid()) {
                    viewModel.deleteTabInfo(tab);
                } else {
                    viewModel.addTabInfo(tab);
                }
            }
        }

        if (viewModel == null) {
            TabInfoRepository.INSTANCE.insertTabInfos(finalTabs);
        } else {
            viewModel.insertTabInfos(finalTabs);
        }
    }
}
