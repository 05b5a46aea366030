/*
 * Thin wrappers over Calendar.getInstance, so every result follows the default time zone and
 * locale; each call returns a fresh Calendar the caller may change.
 */
package com.sylalor.colornote.util;

import java.util.Calendar;

/**
 * Calendar helpers in the device's time zone.
 */
public final class CalendarUtils {
    private CalendarUtils() {
    }

    public static Calendar now() {
        return Calendar.getInstance();
    }

    public static Calendar getCalendar(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c;
    }

    public static Calendar fromMillis(long millis) {
        return getCalendar(millis);
    }

    /** Sets the time of day to midnight. */
    public static void clearTime(Calendar c) {
        // HOUR_OF_DAY is the 24-hour field, so 15:30 becomes 00:00 of the same date.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    /** Midnight at the start of the day holding {@code millis}. */
    public static long startOfDay(long millis) {
        Calendar c = getCalendar(millis);
        clearTime(c);
        return c.getTimeInMillis();
    }

    public static int getYear(Calendar c) {
        return c.get(Calendar.YEAR);
    }

    /** Zero-based, as Calendar.MONTH. */
    public static int getMonth(Calendar c) {
        return c.get(Calendar.MONTH);
    }

    public static int getDayOfMonth(Calendar c) {
        return c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Alias of getDayOfMonth, just as fromMillis is of getCalendar.
     */
    public static int getDay(Calendar c) {
        return getDayOfMonth(c);
    }
}
