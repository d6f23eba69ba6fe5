/*
 * Turns a note's reminder settings (start time, repeat kind, frequency, selected weekdays, end
 * time) into concrete trigger times and hands them to the system alarm service. It also supplies
 * repeat descriptions, ringtone and notification-channel defaults, and calendar helpers.
 * computeNextTrigger is the core: computeNextOccurrence and computeNextReminder feed it a
 * minute-floored clock. scheduleNoteAt and scheduleNextOccurrence cancel the note's alarm before
 * installing a new one on note.copy(), whose active timestamp holds the chosen time.
 * listOccurrences walks the same repeat rules to list occurrence dates inside a range of months.
 * Weekday handling depends on the before/after tables built once in the static block and on the
 * first-day-of-week setting, and conversions between epoch millis and local date-times use
 * ReminderTimeZone.getZone(), except in the Calendar helpers.
 */
package com.meltevia.wenote.reminder;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.AlarmManagerCompat;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.meltevia.wenote.WeNoteOptions;
import com.meltevia.wenote.R;
import com.meltevia.wenote.SortInfo;
import com.meltevia.wenote.WeNoteApplication;
import com.meltevia.wenote.AppUtils;
import com.meltevia.wenote.calendar.FirstDayOfWeek;
import com.meltevia.wenote.model.DayOfWeekBitwise;
import com.meltevia.wenote.model.Note;
import com.meltevia.wenote.model.PlainNote;
import com.meltevia.wenote.preference.ReminderSoundPreferenceDialogFragment;

import org.threeten.bp.DayOfWeek;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.chrono.ChronoZonedDateTime;
import org.threeten.bp.temporal.ChronoUnit;
import org.threeten.bp.temporal.TemporalAdjusters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 提醒相关的工具类
 */
public final class ReminderUtils {

    /**
     * Maps each of the seven weekdays to the string resource for its name; getDayName reads it, so
     * every DayOfWeek must stay present.
     */
    private static final Map<DayOfWeek, Integer> weekdayStringIds = new HashMap<>();
    /**
     * For each supported week start, maps a weekday to the weekdays that come before it within
     * that week, e.g. with a Monday start WEDNESDAY maps to [MONDAY, TUESDAY]. Filled once in the
     * static block and read by daysBeforeOn.
     */
    private static final Map<FirstDayOfWeek, Map<DayOfWeek, List<DayOfWeek>>> daysBeforeByStart = new HashMap<>();
    /**
     * Same layout as daysBeforeByStart but holding the weekdays after the key; with a Monday start
     * WEDNESDAY maps to [THURSDAY, FRIDAY, SATURDAY, SUNDAY].
     */
    private static final Map<FirstDayOfWeek, Map<DayOfWeek, List<DayOfWeek>>> daysAfterByStart = new HashMap<>();

    static {
        weekdayStringIds.put(DayOfWeek.SUNDAY, R.string.sun);
        weekdayStringIds.put(DayOfWeek.MONDAY, R.string.mon);
        weekdayStringIds.put(DayOfWeek.TUESDAY, R.string.tue);
        weekdayStringIds.put(DayOfWeek.WEDNESDAY, R.string.wed);
        weekdayStringIds.put(DayOfWeek.THURSDAY, R.string.thu);
        weekdayStringIds.put(DayOfWeek.FRIDAY, R.string.fri);
        weekdayStringIds.put(DayOfWeek.SATURDAY, R.string.sat);

        // 构建以周日为开始、以周一为开始、以周六为开始的 回溯 前后，指定日期的映射关系
        Map<DayOfWeek, List<DayOfWeek>> mappingBeforeSunday = new HashMap<>();
        Map<DayOfWeek, List<DayOfWeek>> mappingAfterSunday = new HashMap<>();
        Map<DayOfWeek, List<DayOfWeek>> mappingBeforeMonday = new HashMap<>();
        Map<DayOfWeek, List<DayOfWeek>> mappingAfterMonday = new HashMap<>();
        Map<DayOfWeek, List<DayOfWeek>> mappingBeforeSaturday = new HashMap<>();
        Map<DayOfWeek, List<DayOfWeek>> mappingAfterSaturday = new HashMap<>();
        // Each list holds all seven days in order from its start day, e.g. the Saturday list runs
        // SATURDAY, SUNDAY, MONDAY through FRIDAY, so how a day's neighbours split into before and
        // after depends on the week start.
        List<DayOfWeek> days_starting_sunday = getWeekDaysStartingAt(FirstDayOfWeek.Sunday);
        List<DayOfWeek> days_starting_monday = getWeekDaysStartingAt(FirstDayOfWeek.Monday);
        List<DayOfWeek> days_starting_saturday = getWeekDaysStartingAt(FirstDayOfWeek.Saturday);
        for (DayOfWeek day : days_starting_sunday) {
            mappingBeforeSunday.put(day, daysBefore(day, days_starting_sunday));
            mappingAfterSunday.put(day, daysAfter(day, days_starting_sunday));
        }
        for (DayOfWeek day : days_starting_monday) {
            mappingBeforeMonday.put(day, daysBefore(day, days_starting_monday));
            mappingAfterMonday.put(day, daysAfter(day, days_starting_monday));
        }
        for (DayOfWeek day : days_starting_saturday) {
            mappingBeforeSaturday.put(day, daysBefore(day, days_starting_saturday));
            mappingAfterSaturday.put(day, daysAfter(day, days_starting_saturday));
        }
        // Only the Sunday, Monday and Saturday week starts get tables, so daysBeforeOn and
        // daysAfterOn expect one of these three values.
        daysBeforeByStart.put(FirstDayOfWeek.Sunday, mappingBeforeSunday);
        daysAfterByStart.put(FirstDayOfWeek.Sunday, mappingAfterSunday);
        daysBeforeByStart.put(FirstDayOfWeek.Monday, mappingBeforeMonday);
        daysAfterByStart.put(FirstDayOfWeek.Monday, mappingAfterMonday);
        daysBeforeByStart.put(FirstDayOfWeek.Saturday, mappingBeforeSaturday);
        daysAfterByStart.put(FirstDayOfWeek.Saturday, mappingAfterSaturday);
    }

    /**
     * 得到传入参数 DayOfWeek day 在传入参数 days 之间的 之前 的全部 DayOfWeek
     */
    private static List<DayOfWeek> daysBefore(DayOfWeek day, List<DayOfWeek> days) {
        // The result is a subList view of days, not a new list; the first day of the list gets an
        // empty list.
        int indexOfDay = days.indexOf(day);
        return days.subList(0, indexOfDay);
    }

    /**
     * 得到传入参数 DayOfWeek day 在传入参数 days 之间的 之后 的全部 DayOfWeek
     */
    private static List<DayOfWeek> daysAfter(DayOfWeek day, List<DayOfWeek> days) {
        // Adding one skips the day itself, so the last day of the list gets an empty list, e.g.
        // SUNDAY in a Monday-start week.
        int indexOfDay = days.indexOf(day) + 1;
        return days.subList(indexOfDay, days.size());
    }

    /**
     * Filled on the first call to getDefaultRingtoneUri and kept for the life of the process, so
     * the resource lookup runs only once.
     */
    private static String cachedDefaultRingtone = null;

    /**
     * Resets every reminder field of the note's PlainNote, the active and last-fired timestamps
     * included, to the no-reminder state; only the note object changes, and no alarm is cancelled
     * here.
     */
    public static void clearReminder(Note note) {
        PlainNote plainNote = note.getPlainNote();
        plainNote.setReminderType(Reminder.Type.None);
        plainNote.setReminderRepeat(Repeat.None);
        plainNote.setReminderTimestamp(0L);
        plainNote.setReminderEndTimestamp(0L);
        plainNote.setReminderActiveTimestamp(0L);
        plainNote.setReminderLastTimestamp(0L);
        plainNote.setReminderRepeatFrequency(0);
        plainNote.setReminderDayOfWeekBitwise(DayOfWeekBitwise.NIL_DAY_OF_WEEK_BITWISE);
    }

    /**
     * Copies the user-editable reminder settings onto the note; the active and last timestamps are
     * left untouched, the active one being set later by computeNextReminder or the scheduling
     * methods.
     */
    public static void applyReminder(Note note, Reminder reminder) {
        PlainNote plainNote = note.getPlainNote();
        plainNote.setReminderType(reminder.getType());
        plainNote.setReminderRepeat(reminder.getRepeat());
        plainNote.setReminderTimestamp(reminder.getTimestamp());
        plainNote.setReminderEndTimestamp(reminder.getEndTimestamp());
        plainNote.setReminderRepeatFrequency(reminder.getRepeatFrequency());
        plainNote.setReminderDayOfWeekBitwise(reminder.getDayOfWeekBitwise());
    }

    /**
     * Decides whether a reminder can still fire at or after currentTimeMillis. A reminder past its
     * end is rejected even if its start is still ahead; a start at or after now is due for any
     * repeat kind; once the start has passed only repeating kinds stay due, e.g. a NotRepeat
     * reminder at 10:00 checked at 10:05 gives false, a Daily one true.
     */
    public static boolean isReminderDue(Reminder.Type type, Repeat repeat, long reminderTimestamp, long reminderEndTimestamp, long currentTimeMillis) {
        if (type == Reminder.Type.None) {
            return false;
        }
        if (isPastEnd(reminderTimestamp, reminderEndTimestamp, currentTimeMillis)) {
            return false;
        }

        if (currentTimeMillis <= reminderTimestamp) {
            return true;
        }

        return repeat != Repeat.NotRepeat;
    }

    /**
     * The clock is floored to the minute, so a reminder set for 10:05:00 still counts as due at
     * 10:05:40.
     */
    public static boolean isReminderDueNow(Reminder reminder) {
        return isReminderDue(
                reminder.getType(),
                reminder.getRepeat(),
                reminder.getTimestamp(),
                reminder.getEndTimestamp(),
                floorToMinute(System.currentTimeMillis()));
    }

    /**
     * Works out the note's next trigger against the minute-floored clock and the user's
     * first-day-of-week setting without writing anything back to the note, unlike
     * computeNextReminder.
     */
    public static long computeNextReminderNow(Note note) {
        PlainNote plainNote = note.getPlainNote();
        return computeNextTrigger(
                plainNote.getReminderType(),
                plainNote.getReminderRepeat(),
                plainNote.getReminderRepeatFrequency(),
                plainNote.getReminderDayOfWeekBitwise(),
                plainNote.getReminderTimestamp(),
                plainNote.getReminderEndTimestamp(),
                floorToMinute(System.currentTimeMillis()),
                WeNoteOptions.INSTANCE.getFirstDayOfWeek());
    }

    /**
     * 计算提醒的下一次触发时间；提醒无需再触发或下一次触发晚于截止时间时返回 0
     *
     * @param type         提醒的类型
     * @param repeat       提醒的重复类型
     * @param frequency    提醒的重复频率
     * @param daysOfWeek   按周重复，需要重复的天的策略（标识）
     * @param timestampPn  提醒的起始时间
     * @param endTimestamp 提醒重复截止时间
     * @param currentTime  当前时间
     * @param firstDayKind 一周的第一天是哪天；从不同的起始点出发，可以得到的下次提醒可能是不同的
     * @return 下一次触发时间，没有则为 0
     */
    public static long computeNextTrigger(Reminder.Type type, Repeat repeat, int frequency,
                                          DayOfWeekBitwise daysOfWeek, long timestampPn, long endTimestamp,
                                          long currentTime, FirstDayOfWeek firstDayKind) {
        // Preconditions checked through AppUtils.requireTrue: type and repeat are both None or
        // both set; a set type needs a positive start; frequency is 0 exactly for None and
        // NotRepeat and positive otherwise; daysOfWeek is non-null, with NIL_DAY_OF_WEEK_BITWISE
        // meaning no selected days.
        AppUtils.requireTrue(type != null);
        AppUtils.requireTrue(repeat != null);
        AppUtils.requireTrue(type == Reminder.Type.None && repeat == Repeat.None
                || type != Reminder.Type.None && repeat != Repeat.None);
        AppUtils.requireTrue(type == Reminder.Type.None && timestampPn == 0
                || type != Reminder.Type.None && timestampPn > 0);
        AppUtils.requireTrue(isNoRepeat(repeat) && frequency == 0 || !isNoRepeat(repeat) && frequency > 0);
        AppUtils.requireTrue(daysOfWeek != null);

        // Drops no-reminder, ended and already-passed one-time reminders, so everything below has
        // either a start still ahead or a repeating rule.
        if (!isReminderDue(type, repeat, timestampPn, endTimestamp, currentTime)) {
            return 0;
        }

        // A start still ahead is itself the next trigger for every kind except Weekly, whose start
        // day may not be one of the selected weekdays.
        if (timestampPn >= currentTime && repeat != Repeat.Weekly) {
            return timestampPn;
        }

        final ZoneId zoneId = ReminderTimeZone.getZone();
        ZonedDateTime zpn = Instant.ofEpochMilli(timestampPn).atZone(zoneId); // 提醒起始时间的时间戳转换成为 ZonedDateTime 结构
        // A future weekly start fires at the start itself only when no weekdays are selected or
        // its weekday is selected; otherwise it falls through to the search, where aligned_start
        // equals zpn and the first selected day after the start is found.
        if (timestampPn >= currentTime) { // 本分支里面，必然是每周重复提醒（包括隔几周）

            AppUtils.requireTrue(repeat == Repeat.Weekly);
            if (daysOfWeek.equals(DayOfWeekBitwise.NIL_DAY_OF_WEEK_BITWISE)) {
                return timestampPn;
            } else if (daysOfWeek.isOn(zpn.getDayOfWeek())) {
                return timestampPn;
            }

        }

        ZonedDateTime zcn = Instant.ofEpochMilli(currentTime).atZone(zoneId); // 当前时间的时间戳转换成为 ZonedDateTime 结构

        ZonedDateTime nextTrigger = null;
        if (repeat == Repeat.Daily) {
            // advanceAligned gives the first start plus k times frequency days that is not before
            // now, e.g. start 09:00 on day 0, now 12:00 on day 5, frequency 2: five whole days
            // round up to 6, giving day 6 at 09:00.
            nextTrigger = advanceAligned(zpn, zcn, ChronoUnit.DAYS, frequency);
        } else if (repeat == Repeat.Weekly) {
            // With no selected weekdays the reminder repeats on the start's own weekday every
            // frequency weeks, aligned the same way as the daily case.
            if (daysOfWeek.equals(DayOfWeekBitwise.NIL_DAY_OF_WEEK_BITWISE)) {
                // 未指定星期几时，按整周对齐
                nextTrigger = advanceAligned(zpn, zcn, ChronoUnit.WEEKS, frequency);
            } else {
                // advanceByWeeks moves the start by a multiple of frequency weeks but may still
                // land before now; the scans below cover that. E.g. Monday week start, start
                // Monday 09:00, now the Wednesday 16 days later at 12:00, frequency 1: two whole
                // weeks give the Monday 14 days later, still before now.
                ZonedDateTime aligned_start = advanceByWeeks(zpn, zcn, frequency);
                DayOfWeek startingWeekday = aligned_start.getDayOfWeek();
                // 周循环的每轮，要完整地走过 startWeekday 从 前 到 后 的 完整回溯 / 循环
                while (true) {
                    // The aligned day counts only if its weekday is selected and it is not before
                    // now; an earlier selected day of the same week found by the backward walk
                    // replaces it.
                    if (daysOfWeek.isOn(startingWeekday) && !aligned_start.isBefore(zcn)) {
                        nextTrigger = aligned_start;
                    } else {
                        nextTrigger = null;
                    }
                    // 回溯起点周，从最近的一天向前，保留最早的有效候补
                    List<DayOfWeek> daysBeforeStart = daysBeforeOn(startingWeekday, daysOfWeek, firstDayKind);
                    // Walks backward from the nearest earlier selected day; each valid one
                    // overwrites nextTrigger, so the earliest day still at or after both start and
                    // now wins, and the first invalid one ends the walk because every day further
                    // back is earlier still.
                    for (int index = daysBeforeStart.size() - 1; index >= 0; index--) {
                        DayOfWeek day = daysBeforeStart.get(index);
                        AppUtils.requireTrue(day != startingWeekday);
                        ZonedDateTime next = aligned_start.with(TemporalAdjusters.previous(day));
                        if (next.isBefore(zpn) || next.isBefore(zcn)) {
                            // 候补时间早于起始时间或当前时间
                            break;
                        }
                        nextTrigger = next;
                    }
                    // The forward scan runs only when nothing in the week up to the aligned day
                    // qualified, and takes the first later selected day not before start or now.
                    // Continuing the trace with WEDNESDAY and FRIDAY selected: Monday is not
                    // selected, Wednesday 09:00 is before now, so Friday 09:00 of that week is
                    // returned.
                    if (nextTrigger == null) {
                        // 回溯之后，前进
                        for (DayOfWeek day : daysAfterOn(startingWeekday, daysOfWeek, firstDayKind)) {
                            AppUtils.requireTrue(day != startingWeekday);
                            ZonedDateTime next = aligned_start.with(TemporalAdjusters.next(day));
                            if (next.isBefore(zpn) || next.isBefore(zcn)) {
                                // 候补时间早于起始时间或当前时间
                                continue;
                            }
                            nextTrigger = next;
                            break;
                        }
                    }
                    // No day of this week qualified, so the search jumps a whole repeat period and
                    // tries the next active week.
                    if (nextTrigger == null) {
                        aligned_start = aligned_start.plusWeeks(frequency); // 整周的累加
                    } else {
                        break; // 寻得下一触发时间，中断循环
                    }
                }
            }
        } else if (repeat == Repeat.Monthly) { // 依此类推
            // Monthly and yearly add the steps once to the original start; plusMonths and
            // plusYears clamp to the last valid day, e.g. a start on the 31st advanced to a 30-day
            // month lands on the 30th.
            nextTrigger = advanceAligned(zpn, zcn, ChronoUnit.MONTHS, frequency);
        } else if (repeat == Repeat.Yearly) {
            nextTrigger = advanceAligned(zpn, zcn, ChronoUnit.YEARS, frequency);
        } else {
            // NotRepeat and None never get here, since they return earlier or are filtered by
            // isReminderDue; this check flags any other repeat value.
            AppUtils.requireTrue(false);
        }
        long nt2 = (nextTrigger == null) ? 0 : toEpochMillis(nextTrigger); // next trigger to epoch
        // An end of 0 means no end; otherwise a trigger after the end yields 0, the same value
        // that means no further trigger.
        if (endTimestamp == 0) {
            return nt2;
        } else {
            return (nt2 <= endTimestamp) ? nt2 : 0;
        }
    }

    /**
     * Computes the next trigger against currentTimeMillis and records it as the note's active
     * timestamp; returns 0 when nothing is left or when the result fails isNotBefore.
     */
    public static long computeNextReminder(Note note, long currentTimeMillis) {
        PlainNote pn = note.getPlainNote();
        long nextReminder = computeNextOccurrence(
                pn.getReminderType(),
                pn.getReminderRepeat(),
                pn.getReminderRepeatFrequency(),
                pn.getReminderDayOfWeekBitwise(),
                pn.getReminderTimestamp(),
                pn.getReminderEndTimestamp(),
                currentTimeMillis,
                0);
        AppUtils.requireTrue(nextReminder >= 0);
        // A 0 result also lands here, since timeUntil of 0 against a real clock value is negative.
        if (!isNotBefore(nextReminder, currentTimeMillis)) {
            // nextReminder 不在 currentMillis 之后，那么选择不计算
            return 0;
        } else {
            // Only a real trigger is written, so a 0 result leaves the stored active timestamp as
            // it was.
            if (nextReminder > 0) {
                pn.setReminderActiveTimestamp(nextReminder);
            }
            return nextReminder;
        }
    }

    /**
     * minuteTimeOffset shifts the clock before flooring, e.g. at 10:05:30 an offset of 60000
     * computes against 10:06, so an occurrence at 10:05 is skipped.
     */
    private static long computeNextOccurrence(Reminder.Type type, Repeat repeat, int frequency,
                                              DayOfWeekBitwise daysOfWeek, long timestampPreviousOccurrence,
                                              long endTimestamp, long currentTimeMillis, long minuteTimeOffset) {
        long nextReminder = computeNextTrigger(type, repeat, frequency, daysOfWeek, timestampPreviousOccurrence,
                endTimestamp, floorToMinute(currentTimeMillis + minuteTimeOffset), WeNoteOptions.INSTANCE.getFirstDayOfWeek());
        AppUtils.requireTrue(nextReminder >= 0);
        return nextReminder;
    }

    /**
     * Schedules the following occurrence after one has fired; returns the time installed, or 0
     * when nothing was scheduled.
     */
    static long scheduleNextOccurrence(Note note, Reminder.Type type, Repeat repeat, int frequency,
                                       DayOfWeekBitwise daysOfWeek, long timestampPreviousOccurrence,
                                       long endTimestamp, long lastReminderTimestamp, long currentTimeMillis, long minuteTimeOffset) {
        long nextTime = computeNextOccurrence(type, repeat, frequency, daysOfWeek, timestampPreviousOccurrence,
                endTimestamp, currentTimeMillis, minuteTimeOffset);
        AppUtils.requireTrue(nextTime >= 0);
        if (nextTime == 0) {
            return 0;
        }
        // A next time at or before the last fired time would repeat a reminder already shown, so
        // nothing is scheduled.
        if (lastReminderTimestamp >= nextTime) {
            return 0;
        }
        if (!isNotBefore(nextTime, currentTimeMillis)) {
            return 0;
        }
        // The note's old alarm is cancelled first, and the new active timestamp is set on
        // note.copy() rather than on the caller's note.
        cancelAlarm(note.getPlainNote().getId());
        Note copy = note.copy();
        copy.getPlainNote().setReminderActiveTimestamp(nextTime);
        installSystemAlarm(copy);
        return nextTime;

    }

    public static void scheduleNoteReminder(Note note) {
        // Only stored notes may be scheduled, since the alarm is keyed by the note's id.
        if (!AppUtils.isNotePersisted(note)) {
            AppUtils.requireTrue(false);
        }
        long currentTimeMillis = System.currentTimeMillis();
        // computeNextReminder also stores the result as the note's active timestamp before the
        // alarm is set.
        long nextTrigger = computeNextReminder(note, currentTimeMillis);
        scheduleNoteAt(note, nextTrigger, currentTimeMillis);
    }

    /**
     * Installs an alarm for the note at metaTime, or only removes its alarm when metaTime is 0 or
     * negative or lies in an earlier minute than currentTimeMillis.
     */
    public static void scheduleNoteAt(Note note, long metaTime, long currentTimeMillis) {

        PlainNote plainNote = note.getPlainNote();

        plainNote.getUuid();
        // Cancelling before the checks means a cleared or expired reminder also loses any alarm
        // installed earlier.
        cancelAlarm(plainNote.getId());

        if (metaTime <= 0) {
            return;
        }
        if (!isNotBefore(metaTime, currentTimeMillis)) {
            return;
        }

        Note copy = note.copy();
        copy.getPlainNote().setReminderActiveTimestamp(metaTime);
        installSystemAlarm(copy);

    }

    /**
     * Returns the millis left until triggerTime, 0 when the trigger lies earlier in the same
     * minute as referenceTime, and -1 when it is in an earlier minute. E.g. reference 10:05:30:
     * trigger 10:06:00 gives 30000, 10:05:00 gives 0, 10:04:59 gives -1. The grace matches
     * computeNextTrigger, which works against a minute-floored clock.
     */
    private static long timeUntil(long triggerTime, long referenceTime) {
        long diff = triggerTime - referenceTime;
        if (diff >= 0) {
            return diff;
        }
        long floorReferenceTime = floorToMinute(referenceTime);
        long diff2 = triggerTime - floorReferenceTime;
        if (diff2 >= 0) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Drops seconds and millis by integer division, e.g. 125999 becomes 120000; for negative input
     * the division truncates toward zero.
     */
    public static long floorToMinute(long time) {
        return time / 1000 / 60 * 1000 * 60;
    }

    /**
     * Same result as floorToMinute, using one divisor.
     */
    public static long floorToMinuteMillis(long time) {
        return time / 60000L * 60000L;
    }

    /**
     * Steps one hour while the local hour is before 23, then one minute, else not at all: 22:30
     * gives 23:30, 23:10 gives 23:11, and 23:59 returns millis unchanged.
     */
    public static long nextMinuteBoundary(long millis) {
        final ZoneId zoneId = ReminderTimeZone.getZone();
        ZonedDateTime zdt = Instant.ofEpochMilli(millis).atZone(zoneId);
        if (zdt.getHour() < 23) {
            return toEpochMillis(zdt.plusHours(1L));
        } else if (zdt.getMinute() < 59) {
            return toEpochMillis(zdt.plusMinutes(1L));
        } else {
            return millis;
        }
    }


    /**
     * Serialises the note, active timestamp included, into the intent, so AlarmBroadcastReceiver
     * gets the note as it stood when scheduled.
     */
    private static void installSystemAlarm(Note note) {
        Application app = WeNoteApplication.getInstance();

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(app, AlarmBroadcastReceiver.class);
        intent.putExtra("INTENT_EXTRA_NOTE_JSON", AppUtils.noteToJson(note));
        // The request code is the note id cast to int; FLAG_CANCEL_CURRENT drops any earlier
        // pending intent with that code so the new extras are used, and cancelAlarm rebuilds the
        // same intent to match it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                app,
                (int) note.getPlainNote().getId(),
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        // A SecurityException from exact scheduling is logged and reported, and an inexact alarm
        // is set instead so the reminder still fires.
        try {
            // RTC_WAKEUP with allow-while-idle fires at the active timestamp even while the device
            // is idle.
            AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP,
                    note.getPlainNote().getReminderActiveTimestamp(), pendingIntent);
            AppUtils.logEvent("installSystemReminder", "success", null);
        } catch (SecurityException e) {
            Log.e("Utils", "", e);
            AppUtils.logEvent("installSystemReminder", "fatal", e.getMessage());
            AlarmManagerCompat.setAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP,
                    note.getPlainNote().getReminderActiveTimestamp(), pendingIntent);
        }
    }

    /**
     * Builds an intent with the same receiver class and request code as installSystemAlarm;
     * PendingIntent matching ignores extras, so this finds the note's alarm without its JSON.
     */
    public static void cancelAlarm(long id) {
        Application app = WeNoteApplication.getInstance();

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(app, AlarmBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                app,
                (int) id,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pendingIntent);
    }

    /**
     * Simple means a repeating or one-time reminder on default settings: no selected weekdays, no
     * end time, and frequency 0 for NotRepeat or 1 for other repeats; Repeat.None is never simple.
     */
    public static boolean isSimpleReminder(Reminder reminder) {
        Repeat repeat = reminder.getRepeat();
        AppUtils.requireTrue(repeat != null);
        if (repeat == Repeat.None) {
            return false;
        } else {
            int expectedFrequency = (repeat == Repeat.NotRepeat ? 0 : 1);
            return reminder.getDayOfWeekBitwise().equals(DayOfWeekBitwise.NIL_DAY_OF_WEEK_BITWISE)
                    && reminder.getEndTimestamp() == 0
                    && reminder.getRepeatFrequency() == expectedFrequency;
        }
    }


    /**
     * Builds localised text from the repeat phrase, then the selected weekdays, then the end date,
     * each appended from its own string template.
     */
    public static String describeRepeat(Reminder reminder) {
        Context context = WeNoteApplication.getInstance();
        StringBuilder desc = new StringBuilder();

        Repeat repeat = reminder.getRepeat();
        int repeatFrequency = reminder.getRepeatFrequency();
        DayOfWeekBitwise dayOfWeekBitwise = reminder.getDayOfWeekBitwise();
        long endTimestamp = reminder.getEndTimestamp();

        if (repeat == Repeat.NotRepeat) {
            AppUtils.requireTrue(repeatFrequency == 0);
            return context.getString(R.string.does_not_repeat);
        }

        // Frequency 1 uses the plain repeat name; other values fill the count into the repeat's
        // template.
        if (repeatFrequency == 1) {
            desc.append(context.getString(repeat.stringResourceId));
        } else {
            desc.append(context.getString(repeat.templateStringResourceId, repeatFrequency));
        }

        if (!dayOfWeekBitwise.equals(DayOfWeekBitwise.NIL_DAY_OF_WEEK_BITWISE)) {
            // Days are listed in week order for the user's first-day setting, so the same
            // selection reads in a different order with a Sunday or Monday start.
            List<DayOfWeek> daysSelected = selectedDaysInWeek(dayOfWeekBitwise,
                    WeNoteOptions.INSTANCE.getFirstDayOfWeek());
            List<String> daysString = new ArrayList<>();
            for (DayOfWeek day : daysSelected) {
                String dayName = getDayName(day);
                int len = dayName.length();
                // Capitalises only the first character of the localised name using the default
                // locale's rules; an empty name is added as it is.
                if (len > 0) {
                    String firstLetter = dayName.substring(0, 1)
                            .toUpperCase();
                    if (len > 1) {
                        dayName = firstLetter + dayName.substring(1);
                    } else {
                        dayName = firstLetter;
                    }
                }
                daysString.add(dayName);
            }
            // Names are joined with the localised comma resource and placed into the on-day
            // template.
            desc.append(context.getString(R.string.on_day_of_week_template,
                    joinWithSeparator(daysString,
                            context.getString(R.string.comma))));
        }

        // An end of 0 means no end, so the until phrase is added only for a positive end time.
        if (endTimestamp > 0) {
            desc.append(context.getString(R.string.until_template,
                    AppUtils.formatRelativeDate(endTimestamp, false, false, true)));
        }

        return desc.toString();
    }

    /**
     * Puts the separator between items with none trailing, e.g. Mon, Wed and Fri with ", " give
     * "Mon, Wed, Fri"; an empty list gives an empty string and one item gives that item alone.
     */
    private static String joinWithSeparator(List<String> parts, String separator) {
        StringBuilder joined = new StringBuilder();
        int lastIndex = parts.size() - 1;
        for (int i = 0; i < lastIndex; i++) {
            joined.append(parts.get(i))
                    .append(separator);
        }

        if (lastIndex >= 0) {
            joined.append(parts.get(lastIndex));
        }
        return joined.toString();
    }

    /**
     * Replaces the stored reminder sound with the app default when isValidRingtone rejects it.
     */
    public static void ensureDefaultRingtone() {
        if (!isValidRingtone(WeNoteOptions.getReminderSound())) {
            WeNoteOptions.setReminderSound(getDefaultRingtoneUri());
        }
    }

    /**
     * Returns the raw-resource URI of the first name in the extraRingtones array, computed once
     * and then served from cachedDefaultRingtone.
     */
    public static String getDefaultRingtoneUri() {
        if (cachedDefaultRingtone != null) {
            return cachedDefaultRingtone;
        }

        ContextWrapper app = WeNoteApplication.getInstance();
        String[] ringtoneResources = app.getResources().getStringArray(R.array.extraRingtones);
        // The array must hold at least one name, since its first entry is the default.
        AppUtils.requireTrue(ringtoneResources.length >= 1);
        String defaultRingtone = ringtoneResources[0];

        cachedDefaultRingtone = ReminderSoundPreferenceDialogFragment
                .getRawResourceUri(app, defaultRingtone).toString();
        return cachedDefaultRingtone;
    }

    /**
     * Cancels by the fixed app tag plus id; the platform only matches a notification posted with
     * that same tag and id.
     */
    public static void cancelNotification(int notificationId) {
        Application app = WeNoteApplication.getInstance();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel("com.meltevia.wenote", notificationId);
    }

    /**
     * Returns the channel id used for reminder notifications and, on API 26 and above, first
     * registers that channel with high importance, lights and vibration.
     */
    public static String getDefaultNotificationChannelId() {
        // Notification channels are only created on API 26 and above

        String defaultChannelId = getAppId();
        if (Build.VERSION.SDK_INT < 26) {
            return defaultChannelId;
        }

        Application app = WeNoteApplication.getInstance();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        String name = app.getString(R.string.default_notification_channel_name);
        String description = app.getString(R.string.default_notification_channel_description);
        NotificationChannel mChannel = new NotificationChannel(defaultChannelId, name,
                NotificationManager.IMPORTANCE_HIGH);
        mChannel.setDescription(description);
        mChannel.enableLights(true);
        mChannel.enableVibration(true);
        // Runs on every call; the platform accepts creating a channel whose id already exists.
        manager.createNotificationChannel(mChannel);

        return defaultChannelId;
    }

    private static String getAppId() {
        return "com.meltevia.wenote";
    }

    /**
     * Cancelling by tag before enqueueing keeps repeated calls from stacking several daily
     * RepeatedReminderSchedulerWorker requests.
     */
    public static void enqueueRepeatedScheduler() {
        cancelRepeatedScheduler();

        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(RepeatedReminderSchedulerWorker.class,
                1, TimeUnit.DAYS)
                .addTag("com.meltevia.wenote.reminder.RepeatedReminderSchedulerWorker")
                .build();
        WorkManager.getInstance().enqueue(workRequest);
    }


    /**
     * Removes all work carrying the tag used by enqueueRepeatedScheduler.
     */
    public static void cancelRepeatedScheduler() {
        WorkManager.getInstance()
                .cancelAllWorkByTag("com.meltevia.wenote.reminder.RepeatedReminderSchedulerWorker");
    }


    /**
     * Accepts the empty string and the default URI without a lookup; any other value must appear
     * in the notification ringtone list, and a URI that RingtoneManager rejects counts as invalid.
     */
    public static boolean isValidRingtone(String ringtone) {
        if ("".equals(ringtone)) {
            return true;
        }

        if (getDefaultRingtoneUri().equals(ringtone)) {
            return true;
        }

        RingtoneManager manager = new RingtoneManager(WeNoteApplication.getInstance());
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        Uri ringtoneUri = Uri.parse(ringtone);

        try {
            return manager.getRingtonePosition(ringtoneUri) != -1;
        } catch (IllegalArgumentException e) {
            AppUtils.logEvent("Utils", "isValidNotificationRingtoneFatal", e.getMessage());
            return false;
        }
    }


    /**
     * Compares local dates in the reminder time zone, so two instants on one UTC day can differ
     * here.
     */
    public static boolean isSameDay(long metaTimeUtcMillisA, long metaTimeUtcMillisB) {
        ZonedDateTime zdtA = toZonedDateTime(metaTimeUtcMillisA);
        ZonedDateTime zdtB = toZonedDateTime(metaTimeUtcMillisB);
        return zdtA.getYear() == zdtB.getYear()
                && zdtA.getMonthValue() == zdtB.getMonthValue()
                && zdtA.getDayOfMonth() == zdtB.getDayOfMonth();
    }

    /**
     * calA 是否为 calB 的后一天
     */
    public static boolean isNextDay(Calendar calA, Calendar calB) {
        // Works on a fresh Calendar in the default zone so calB is not changed; adding one DATE
        // rolls over month and year ends, e.g. the last day of a year gives the first day of the
        // next.
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(calB.getTimeInMillis());
        instance.add(Calendar.DATE, 1);
        return calA.get(Calendar.YEAR) == instance.get(Calendar.YEAR) &&
                calA.get(Calendar.MONTH) == instance.get(Calendar.MONTH) &&
                calA.get(Calendar.DATE) == instance.get(Calendar.DATE);
    }

    /**
     * Compares year, month and date, each calendar in its own zone; time of day is ignored.
     */
    public static boolean isSameCalendarDay(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DATE) == cal2.get(Calendar.DATE);
    }

    /**
     * Changes c in place to midnight of its current date.
     */
    public static void clearTimeOfDay(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /**
     * True for both the no-reminder and the one-time kinds, the two that require a frequency of 0.
     */
    public static boolean isNoRepeat(Repeat repeat) {
        return repeat == Repeat.None || repeat == Repeat.NotRepeat;
    }

    /**
     * Returns 0 when the list is not sorted by reminder or the note has no reminder; otherwise the
     * next reminder time, and computeNextReminder also updates the note's active timestamp.
     */
    public static long getSortTimestamp(Note note, long currentTimeMillis, SortInfo sortInfo) {
        if (isIncludedInReminderSort(note, sortInfo)) {
            return 0;
        } else {
            return computeNextReminder(note, currentTimeMillis);
        }
    }

    /**
     * True for every note when the sort is not by reminder; under reminder sort only for notes
     * without a reminder.
     */
    public static boolean isIncludedInReminderSort(Note note, SortInfo sortInfo) {
        if (sortInfo != SortInfo.Reminder) {
            return true;
        }
        PlainNote plainNote = note.getPlainNote();
        return plainNote.getReminderType() == Reminder.Type.None;
    }

    /**
     * All seven DayOfWeek values have an entry in weekdayStringIds, so the lookup always finds a
     * resource.
     */
    public static String getDayName(DayOfWeek day) {
        return WeNoteApplication.getInstance().getString(weekdayStringIds.get(day));
    }

    /**
     * Returns selected days in week order from firstDayKind, e.g. MONDAY and SUNDAY selected give
     * [MONDAY, SUNDAY] with a Monday start and [SUNDAY, MONDAY] with a Sunday start.
     */
    private static List<DayOfWeek> selectedDaysInWeek(DayOfWeekBitwise dayOfWeekBitwise,
                                                FirstDayOfWeek firstDayKind) {
        List<DayOfWeek> selectedDays = new ArrayList<>();
        for (DayOfWeek day : getWeekDaysStartingAt(firstDayKind)) {
            if (dayOfWeekBitwise.isOn(day)) {
                selectedDays.add(day);
            }
        }
        return selectedDays;
    }


    /**
     * Lists the note's occurrences from startMonth to endMonth of year using the user's first-day
     * setting.
     */
    public static List<Long> listOccurrencesForNote(PlainNote plainNote, int year, int startMonth, int endMonth) {
        return listOccurrences(
                plainNote.getReminderTimestamp(),
                plainNote.getReminderEndTimestamp(),
                plainNote.getReminderRepeat(),
                plainNote.getReminderRepeatFrequency(),
                plainNote.getReminderDayOfWeekBitwise(),
                year, startMonth, endMonth,
                WeNoteOptions.INSTANCE.getFirstDayOfWeek());
    }


    /**
     * Returns the start-of-day millis of each occurrence in the month range, in time order. Start
     * and end are cut to local dates, so comparisons are by date: an occurrence on the range's
     * last day counts even though end is that day's midnight, and a set repeat end narrows the
     * range.
     */
    public static List<Long> listOccurrences(long metaTime, long endTimestamp, Repeat repeat, int repeatFrequency,
                                             DayOfWeekBitwise dayOfWeekBitwise, int year, int startMonth, int endMonth,
                                             FirstDayOfWeek firstDayOfWeek) {
        AppUtils.requireTrue(repeat != null);
        AppUtils.requireTrue(isNoRepeat(repeat) && repeatFrequency == 0
                || !isNoRepeat(repeat) && repeatFrequency > 0);
        AppUtils.requireTrue(dayOfWeekBitwise != null);


        final List<Long> occurrences = new ArrayList<>();
        final ZoneId zoneId = ReminderTimeZone.getZone();
        // begin is midnight of the first day of startMonth and end midnight of the last day of
        // endMonth; months are 1-based, as LocalDate.of expects.
        final ZonedDateTime begin = LocalDate.of(year, startMonth, 1)
                .atStartOfDay(zoneId);
        final ChronoZonedDateTime end = LocalDate.of(year, endMonth, 1)
                .with(TemporalAdjusters.lastDayOfMonth())
                .atStartOfDay(zoneId);

        ChronoZonedDateTime endWithRepeatEnd = end;

        if (endTimestamp > 0) { // takes the earlier date of (repeat end, end month's last day)
            ChronoZonedDateTime repeatEndDate = toZonedDate(endTimestamp);
            if (repeatEndDate.isBefore(endWithRepeatEnd)) {
                endWithRepeatEnd = repeatEndDate;
            }
        }

        // triggerDate is the start's local date at midnight, so every occurrence added below is a
        // midnight value too.
        ZonedDateTime triggerDate = toZonedDate(metaTime);
        if (repeat == Repeat.NotRepeat) {
            if (triggerDate.isBefore(begin) || triggerDate.isAfter(endWithRepeatEnd)) {
                return new ArrayList<>();
            }
            occurrences.add(toEpochMillis(triggerDate));
            return occurrences;
        }

        if (repeat == Repeat.Daily) {
            // Daily steps begin at the first occurrence on or after begin, found by
            // advanceAligned, then add repeatFrequency days until past the range.
            ZonedDateTime nextTrigger = advanceAligned(triggerDate, begin, ChronoUnit.DAYS, repeatFrequency);
            while (!nextTrigger.isAfter(endWithRepeatEnd)) {
                occurrences.add(toEpochMillis(nextTrigger));
                nextTrigger = nextTrigger.plusDays(repeatFrequency);
            }
        } else if (repeat == Repeat.Weekly) {
            if (dayOfWeekBitwise.equals(DayOfWeekBitwise.NIL_DAY_OF_WEEK_BITWISE)) {
                // run weekly on the same day of week
                ZonedDateTime nextTrigger = advanceAligned(triggerDate, begin, ChronoUnit.WEEKS, repeatFrequency);
                while (!nextTrigger.isAfter(endWithRepeatEnd)) {
                    occurrences.add(toEpochMillis(nextTrigger));
                    nextTrigger = nextTrigger.plusWeeks(repeatFrequency);
                }
            } else {
                // Not a week's first day but the start date moved forward by whole repeat periods,
                // possibly still before begin; each loop pass covers one active week around it.
                ZonedDateTime currentWeekFirstDay = advanceByWeeks(triggerDate, begin, repeatFrequency);
                DayOfWeek weekdayStart = currentWeekFirstDay.getDayOfWeek();
                // Both lists depend only on the start's weekday, which never changes because the
                // loop advances by whole weeks, so they are built once.
                List<DayOfWeek> daysBeforeList = daysBeforeOn(weekdayStart, dayOfWeekBitwise, firstDayOfWeek);
                List<DayOfWeek> daysAfterList = daysAfterOn(weekdayStart, dayOfWeekBitwise, firstDayOfWeek);
                while (true) {

                    // 从最近的一天向前回溯，结果插入到本周已有结果之前以保持时间顺序
                    int position = occurrences.size();
                    // E.g. Sunday start, start day WEDNESDAY, MONDAY and TUESDAY selected: TUESDAY
                    // is inserted at position, then MONDAY at the same position ahead of it.
                    for (int index = daysBeforeList.size() - 1; index >= 0; index--) {
                        DayOfWeek day = daysBeforeList.get(index);
                        AppUtils.requireTrue(day != weekdayStart);
                        ZonedDateTime candidate = currentWeekFirstDay.with(TemporalAdjusters.previous(day));
                        if (candidate.isBefore(triggerDate) || candidate.isBefore(begin)) {
                            break;
                        }
                        if (!candidate.isAfter(endWithRepeatEnd)) {
                            occurrences.add(position, toEpochMillis(candidate));
                        }
                    }

                    // Checked after the backward scan because earlier days of the last week can
                    // still fall inside the range when the start day itself lies beyond it.
                    if (currentWeekFirstDay.isAfter(endWithRepeatEnd)) {
                        break;
                    }

                    // The start day needs no triggerDate check since it is never earlier than the
                    // start.
                    if (dayOfWeekBitwise.isOn(weekdayStart) && !currentWeekFirstDay.isBefore(begin)) {
                        occurrences.add(toEpochMillis(currentWeekFirstDay));
                    }
                    // Later days come in time order, so the first one past the range ends the scan
                    // while those before begin or the start are only skipped.
                    for (DayOfWeek day : daysAfterList) {
                        AppUtils.requireTrue(day != weekdayStart);
                        ZonedDateTime candidate = currentWeekFirstDay.with(TemporalAdjusters.next(day));
                        if (candidate.isBefore(triggerDate) || candidate.isBefore(begin)) {
                            continue;
                        }
                        if (candidate.isAfter(endWithRepeatEnd)) {
                            break;
                        }
                        occurrences.add(toEpochMillis(candidate));
                    }

                    currentWeekFirstDay = currentWeekFirstDay.plusWeeks(repeatFrequency);
                }
            }
        } else if (repeat == Repeat.Monthly) {
            // Each occurrence is computed from triggerDate with a growing offset rather than by
            // chaining, so a start on the 31st returns to the 31st in long months instead of
            // staying on an earlier clamped day.
            long monthOffset = countIntervalSteps(triggerDate, begin, ChronoUnit.MONTHS, repeatFrequency);
            ZonedDateTime nextTrigger = monthOffset > 0 ? triggerDate.plusMonths(monthOffset) : triggerDate;
            while (!nextTrigger.isAfter(endWithRepeatEnd)) {
                occurrences.add(toEpochMillis(nextTrigger));
                monthOffset += repeatFrequency;
                nextTrigger = triggerDate.plusMonths(monthOffset);
            }
        } else if (repeat == Repeat.Yearly) {
            // Same offset approach by years, so a start on a leap day returns to it in later leap
            // years.
            long yearOffset = countIntervalSteps(triggerDate, begin, ChronoUnit.YEARS, repeatFrequency);
            ZonedDateTime nextTrigger = yearOffset > 0 ? triggerDate.plusYears(yearOffset) : triggerDate;
            while (!nextTrigger.isAfter(endWithRepeatEnd)) {
                occurrences.add(toEpochMillis(nextTrigger));
                yearOffset += repeatFrequency;
                nextTrigger = triggerDate.plusYears(yearOffset);
            }
        } else {
            // Reached for Repeat.None, which passes the checks above with frequency 0.
            AppUtils.requireTrue(false);
        }

        return occurrences;
    }

    /**
     * Moves zonedStart forward by the whole weeks from alignWeeks; a start not before zonedEnd is
     * returned unchanged.
     */
    public static ZonedDateTime advanceByWeeks(ZonedDateTime zonedStart, ZonedDateTime zonedEnd, int repeatFrequency) {
        AppUtils.requireTrue(repeatFrequency >= 1);
        long frequencies = alignWeeks(zonedStart, zonedEnd, repeatFrequency);
        return frequencies > 0 ? zonedStart.plus(frequencies, ChronoUnit.WEEKS) : zonedStart;
    }

    /**
     * Counts whole weeks from start to end, floored by ChronoUnit.WEEKS.between, rounded up to a
     * multiple of repeatFrequency; e.g. 16 days give 2 weeks, staying 2 with frequency 2 and
     * becoming 3 with frequency 3. Unlike countIntervalSteps, nothing checks that start plus the
     * result reaches end.
     */
    public static long alignWeeks(ZonedDateTime zonedStart, ZonedDateTime zonedEnd, int repeatFrequency) {
        AppUtils.requireTrue(repeatFrequency >= 1);
        long frequencies = 0;
        if (zonedStart.isBefore(zonedEnd)) {
            frequencies = ChronoUnit.WEEKS.between(zonedStart, zonedEnd);
            AppUtils.requireTrue(frequencies >= 0);
            frequencies = (int) Math.ceil(frequencies / (double) repeatFrequency) * repeatFrequency;
        }
        return frequencies;
    }

    /**
     * Returns the smallest multiple of intervalQuantity that brings metaTime to or past milestone,
     * or 0 when metaTime already is. The rounded floor count can fall short: start 09:00 day 0,
     * milestone 12:00 day 5, interval 1 gives 5, but day 5 09:00 is early, so the loop raises it
     * to 6.
     */
    public static long countIntervalSteps(ZonedDateTime metaTime, ZonedDateTime milestone, ChronoUnit unit, int intervalQuantity) {
        AppUtils.requireTrue(intervalQuantity >= 1);

        if (!metaTime.isBefore(milestone)) {
            return 0;
        }

        long steps = unit.between(metaTime, milestone);
        AppUtils.requireTrue(steps >= 0);
        steps = (int) Math.ceil(steps / (double) intervalQuantity) * intervalQuantity;

        ChronoZonedDateTime hypothesis = metaTime.plus(steps, unit);
        while (hypothesis.isBefore(milestone)) {
            steps += intervalQuantity;
            hypothesis = metaTime.plus(steps, unit);
        }
        AppUtils.requireTrue(!hypothesis.isBefore(milestone));

        return steps;
    }

    /**
     * Returns the first aligned point not before milestone, or metaDate itself when no steps are
     * needed.
     */
    public static ZonedDateTime advanceAligned(ZonedDateTime metaDate, ZonedDateTime milestone, ChronoUnit unit, int intervalQuantity) {
        AppUtils.requireTrue(intervalQuantity >= 1);
        long steps = countIntervalSteps(metaDate, milestone, unit, intervalQuantity);
        return (steps > 0) ? metaDate.plus(steps, unit) : metaDate;
    }

    /**
     * Midnight at the start of the instant's local day in the reminder zone.
     */
    public static ZonedDateTime toZonedDate(long epochMillis) {
        ZoneId zoneId = ReminderTimeZone.getZone();
        ZonedDateTime zdt = Instant.ofEpochMilli(epochMillis).atZone(zoneId);
        zdt = zdt.toLocalDate()
                .atStartOfDay(zoneId);
        return zdt;
    }

    public static ZonedDateTime toZonedDateTime(long epochMillis) {
        ZoneId zoneId = ReminderTimeZone.getZone();
        return Instant.ofEpochMilli(epochMillis).atZone(zoneId);
    }

    public static long toEpochMillis(ZonedDateTime zdt) {
        return zdt.toInstant()
                .toEpochMilli();
    }

    /**
     * An end of 0 means no end; otherwise the reminder is over once now is strictly after the end
     * or its start lies after the end, e.g. end 10:00 with now 10:00 is not yet past.
     */
    public static boolean isPastEnd(long timestampStart, long timestampEnd, long currentTimeUtcMillis) {
        if (timestampEnd > 0) {
            if (currentTimeUtcMillis > timestampEnd) {
                return true;
            }
            if (timestampStart > timestampEnd) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when triggerTime is ahead of referenceTime or lies earlier in the same minute, as
     * timeUntil defines it.
     */
    public static boolean isNotBefore(long triggerTime, long referenceTime) {
        long until = timeUntil(triggerTime, referenceTime);
        return until >= 0;
    }

    /**
     * Same check as isReminderDueNow, read from the note's stored fields.
     */
    public static boolean isReminderPending(Note note) {
        PlainNote plainNote = note.getPlainNote();
        return isReminderDue(
                plainNote.getReminderType(),
                plainNote.getReminderRepeat(),
                plainNote.getReminderTimestamp(),
                plainNote.getReminderEndTimestamp(),
                floorToMinute(System.currentTimeMillis()));
    }

    /**
     * Takes the local date from the first value and the local time of day from the second, both in
     * the reminder zone, e.g. a date value at day X 00:00 and a time value at 14:30 on another day
     * give day X 14:30; atZone moves a time inside a daylight-saving gap forward.
     */
    public static long combineDateAndTime(long customDateMillisUTC, long customTimeMillisUTC) {
        ZoneId zoneId = ReminderTimeZone.getZone();
        LocalTime lt = Instant.ofEpochMilli(customTimeMillisUTC).atZone(zoneId).toLocalTime();
        LocalDate ld = Instant.ofEpochMilli(customDateMillisUTC).atZone(zoneId).toLocalDate();
        return toEpochMillis(ld.atTime(lt).atZone(zoneId));
    }


    /**
     * Filters the precomputed days before currentDay to the selected ones in week order, e.g.
     * Sunday start, WEDNESDAY current, SUNDAY, MONDAY and FRIDAY selected give [SUNDAY, MONDAY].
     */
    public static List<DayOfWeek> daysBeforeOn(DayOfWeek currentDay, DayOfWeekBitwise dayOfWeekBitwise,
                                         FirstDayOfWeek firstDayKind) {
        List<DayOfWeek> listDaysOfWeek = new ArrayList<>();
        List<DayOfWeek> daysBefore = daysBeforeByStart.get(firstDayKind).get(currentDay);
        for (DayOfWeek dayOfWeek : daysBefore) {
            if (dayOfWeekBitwise.isOn(dayOfWeek)) {
                listDaysOfWeek.add(dayOfWeek);
            }
        }
        return listDaysOfWeek;
    }

    /**
     * Same filter over the days after startDay; the example above gives [FRIDAY].
     */
    public static List<DayOfWeek> daysAfterOn(DayOfWeek startDay, DayOfWeekBitwise dayOfWeekBitwise,
                                        FirstDayOfWeek firstDayKind) {
        List<DayOfWeek> days_after = new ArrayList<>();
        List<DayOfWeek> daysAfter = daysAfterByStart.get(firstDayKind).get(startDay);
        for (DayOfWeek dayOfWeek : daysAfter) {
            if (dayOfWeekBitwise.isOn(dayOfWeek)) {
                days_after.add(dayOfWeek);
            }
        }
        return days_after;
    }


    /**
     * The weekday a FirstDayOfWeek setting stands for.
     */
    private static DayOfWeek toDayOfWeek(FirstDayOfWeek firstDayKind) {
        // Any value other than Monday and Saturday maps to SUNDAY.
        switch (firstDayKind) {
            case Monday:
                return DayOfWeek.MONDAY;
            case Saturday:
                return DayOfWeek.SATURDAY;
            default:
                return DayOfWeek.SUNDAY;
        }
    }

    /**
     * Rotates the Sunday-first list to begin at the chosen day and wraps around, e.g. Saturday
     * gives SATURDAY, SUNDAY, MONDAY through FRIDAY, always seven days in a new list.
     */
    public static List<DayOfWeek> getWeekDaysStartingAt(FirstDayOfWeek firstDayKind) {
        List<DayOfWeek> allWeekdays = Arrays.asList(DayOfWeek.SUNDAY, DayOfWeek.MONDAY,
                DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY,
                DayOfWeek.FRIDAY, DayOfWeek.SATURDAY);

        int indexStart = allWeekdays.indexOf(toDayOfWeek(firstDayKind));
        List<DayOfWeek> listDaysOfWeek = new ArrayList<>();
        int indexOfDay = indexStart;
        do {
            listDaysOfWeek.add(allWeekdays.get(indexOfDay));
            indexOfDay = (indexOfDay + 1) % allWeekdays.size();
        } while (indexOfDay != indexStart);

        return listDaysOfWeek;
    }

}
