package com.meltevia.wenote;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Time of day on a 12-hour clock. One instance per thread, because SimpleDateFormat is not thread-safe.
 */
final class TimeFormatFactory extends ThreadLocal<SimpleDateFormat> {

    @Override
    protected SimpleDateFormat initialValue() {
        return new SimpleDateFormat("h:mm a", Locale.getDefault());
    }

}
