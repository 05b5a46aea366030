/*
 * Wraps DateUtils.formatDateTime with three fixed flag sets (date, date with time, and month with
 * year) behind one process-wide instance. The first call to getInstance fixes the context used for
 * every later call in the process.
 */
package com.sylalor.colornote;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * Formats dates of notes in the user's locale and 12/24-hour setting.
 */
public class DateFormatHelper {
    private static DateFormatHelper instance;

    private final Context context;

    private DateFormatHelper(Context context) {
        this.context = context;
    }

    public static synchronized DateFormatHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept rather than the caller's, so the static field never
            // holds on to an Activity that was passed in.
            instance = new DateFormatHelper(context.getApplicationContext());
        }
        return instance;
    }

    public String formatDate(long millis) {
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    public String formatDateTime(long millis) {
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    /** Month and year, as a calendar title. */
    public String formatMonth(long millis) {
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
    }
}
