package com.meltevia.wenote;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Time of day on a 24-hour clock. One instance per thread, because SimpleDateFormat is not thread-safe.
 */
final class Time24FormatFactory extends ThreadLocal<SimpleDateFormat> {

    @Override
    protected SimpleDateFormat initialValue() {
        return new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

}
