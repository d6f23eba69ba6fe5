package com.meltevia.wenote;

import java.util.Calendar;

/**
 * One Calendar per thread, because Calendar is not thread-safe.
 */
final class CalendarThreadLocal extends ThreadLocal<Calendar> {

    @Override
    protected Calendar initialValue() {
        return Calendar.getInstance();
    }

}
