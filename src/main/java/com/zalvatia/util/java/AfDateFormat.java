package com.zalvatia.util.java;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A SimpleDateFormat that may be shared between threads (format and parse are synchronised),
 * plus helpers for the formats the app shows.
 */
public class AfDateFormat extends SimpleDateFormat {

    /** "yyyy-MM-dd HH:mm:ss", the format the server reads and writes. */
    public static final AfDateFormat FULL = new AfDateFormat("yyyy-MM-dd HH:mm:ss");

    public AfDateFormat(String pattern) {
        // A fixed locale keeps digits and names the same whatever the device language.
        super(pattern, Locale.CHINA);
    }

    /**
     * Format and parse are both locked because SimpleDateFormat keeps an internal Calendar that
     * concurrent calls would corrupt.
     */
    @Override
    public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
        return super.format(date, toAppendTo, pos);
    }

    @Override
    public synchronized Date parse(String text, ParsePosition pos) {
        return super.parse(text, pos);
    }

    /**
     * Formats a date with the given pattern; a null date gives "".
     */
    public static String format(String pattern, Date date) {
        if (date == null) {
            return "";
        }
        // A new instance per call, so this helper needs no lock. A bad pattern throws on each
        // call.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /**
     * A chat time: "HH:mm" today, "昨天 HH:mm" yesterday, "MM-dd HH:mm" this year, else
     * "yyyy-MM-dd". A null date gives "".
     */
    public static String formatTime(Date date) {
        if (date == null) {
            return "";
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar yesterday = Calendar.getInstance();
        // DAY_OF_YEAR rolls the year back, so on 1 January "yesterday" is 31 December of the
        // previous year.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(now, then)) {
            return format("HH:mm", date);
        } else if (sameDay(yesterday, then)) {
            return format("昨天 HH:mm", date);
        } else if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            return format("MM-dd HH:mm", date);
        }
        return format("yyyy-MM-dd", date);
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        // Both fields are needed: the same day of year in different years must not match.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
