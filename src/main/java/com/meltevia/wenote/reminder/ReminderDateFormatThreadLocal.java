/*
 * Gives each thread its own SimpleDateFormat for reminder dates, since one instance must not be
 * shared across threads. The pattern is read from a string resource through the app context, once
 * per thread on first use.
 */
package com.meltevia.wenote.reminder;

import android.content.Context;

import com.meltevia.wenote.R;
import com.meltevia.wenote.WeNoteApplication;

import java.text.SimpleDateFormat;

final class ReminderDateFormatThreadLocal extends ThreadLocal<SimpleDateFormat> {

    @Override
    protected SimpleDateFormat initialValue() {
        Context context = WeNoteApplication.getAppContext();
        return new SimpleDateFormat(context.getString(R.string.date_format_for_reminder_date));
    }

}
