package com.meltevia.wenote;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date within the current year, without time. One instance per thread, because SimpleDateFormat is not thread-safe.
 */
final class DateFormatFactory extends ThreadLocal<SimpleDateFormat> {

    @Override
    protected SimpleDateFormat initialValue() {
        return new SimpleDateFormat("MMM d", Locale.getDefault());
    }

}
