package com.zalvatia.helper.java;

import java.util.Date;

/**
 * A length of time in milliseconds.
 */
public class AfTimeSpan {

    private final long milliseconds;

    public AfTimeSpan(long milliseconds) {
        this.milliseconds = milliseconds;
    }

    /**
     * The span from begin to end (negative when end is earlier).
     */
    public static AfTimeSpan FromDate(Date begin, Date end) {
        return new AfTimeSpan(end.getTime() - begin.getTime());
    }

    public static AfTimeSpan FromMilliseconds(long milliseconds) {
        return new AfTimeSpan(milliseconds);
    }

    public static AfTimeSpan FromMinutes(long minutes) {
        return new AfTimeSpan(minutes * 60L * 1000L);
    }

    public static AfTimeSpan FromHours(long hours) {
        return new AfTimeSpan(hours * 60L * 60L * 1000L);
    }

    public static AfTimeSpan FromDays(long days) {
        return new AfTimeSpan(days * 24L * 60L * 60L * 1000L);
    }

    public long getTotalMilliseconds() {
        return milliseconds;
    }

    public boolean GreaterThan(AfTimeSpan other) {
        return milliseconds > other.milliseconds;
    }
}
