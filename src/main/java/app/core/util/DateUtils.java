/*
 * Compares calendar days and formats times and dates with the platform's locale-aware formatters;
 * isSameDay uses the default zone, while the formatters take an explicit one.
 */
package app.core.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date tests and the user's short time and medium date formats.
 */
public final class DateUtils {
    private DateUtils() {
    }

    /**
     * True when both dates fall on the same calendar day in the default time zone.
     */
    public static boolean isSameDay(Date a, Date b) {
        // Compares year and day of year, not the gap in milliseconds, so 23:30 and 00:10 the next
        // day are under an hour apart yet give false.
        Calendar ca = Calendar.getInstance();
        ca.setTime(a);
        Calendar cb = Calendar.getInstance();
        cb.setTime(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
                && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(Context context, Date date, TimeZone timeZone) {
        DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        // The zone is set on the formatter so the clock time is shown for timeZone rather than for
        // the device's zone.
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    public static String formatDate(Context context, Date date, TimeZone timeZone) {
        DateFormat format = android.text.format.DateFormat.getMediumDateFormat(context);
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
