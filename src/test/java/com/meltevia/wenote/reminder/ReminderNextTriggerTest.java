/*
 * Checks ReminderUtils.computeNextTrigger for a date-time reminder with frequency 1 and Monday as
 * first day of week, across daily, weekly, monthly and ended repeats.
 */
package com.meltevia.wenote.reminder;

import static org.junit.Assert.assertEquals;

import com.meltevia.wenote.calendar.FirstDayOfWeek;
import com.meltevia.wenote.model.DayOfWeekBitwise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.threeten.bp.DayOfWeek;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZoneId;

/**
 * The next trigger of a repeating reminder: daily, weekly on chosen days, monthly, and none once
 * the repeat has ended.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderNextTriggerTest {

    /**
     * Epoch millis for a whole hour in the system default zone, so expected and computed values
     * agree whatever zone the test runs in.
     */
    private static long at(int year, int month, int day, int hour) {
        return LocalDateTime.of(year, month, day, hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Fixes the type, frequency 1 and first day; callers pass an end of 0 for a repeat with no
     * end.
     */
    private static long next(Repeat repeat, DayOfWeekBitwise days, long start, long end, long now) {
        return ReminderUtils.computeNextTrigger(Reminder.Type.DateTime, repeat, 1, days, start, end, now,
                FirstDayOfWeek.Monday);
    }

    @Test
    public void nextTriggerFollowsTheRepeat() {
        // Monday 2 March 2026, 9:00; now is Tuesday 3 March, 12:00.
        long start = at(2026, 3, 2, 9);
        long now = at(2026, 3, 3, 12);
        DayOfWeekBitwise none = DayOfWeekBitwise.NIL_DAY_OF_WEEK_BITWISE;

        // Daily from Monday 9:00, with now at Tuesday 12:00, passes Tuesday 9:00 and lands on
        // Wednesday 4 March. Weekly on Monday and Thursday gives Thursday 5 March, and monthly
        // gives 2 April at 9:00.
        assertEquals(at(2026, 3, 4, 9), next(Repeat.Daily, none, start, 0, now));
        DayOfWeekBitwise mondayAndThursday = none.on(DayOfWeek.MONDAY).on(DayOfWeek.THURSDAY);
        assertEquals(at(2026, 3, 5, 9), next(Repeat.Weekly, mondayAndThursday, start, 0, now));
        assertEquals(at(2026, 4, 2, 9), next(Repeat.Monthly, none, start, 0, now));
        // An end at Monday 23:00 lies before now, so the result 0 means no next trigger.
        assertEquals("the repeat ended yesterday", 0, next(Repeat.Daily, none, start, at(2026, 3, 2, 23), now));
    }
}
