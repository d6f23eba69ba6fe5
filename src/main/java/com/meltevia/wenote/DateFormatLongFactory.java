package com.meltevia.wenote;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date in another year, without time. One instance per thread, because SimpleDateFormat is not thread-safe.
 */
final class DateFormatLongFactory extends ThreadLocal<SimpleDateFormat> {

    @Override
    protected SimpleDateFormat initialValue() {
        return new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
    }

}
