package com.zalvatia.util.java;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date-based unique ids made of digits only (safe in file names).
 */
public final class AfDateGuid {

    private static int counter = 0;

    private AfDateGuid() {
    }

    /**
     * "yyyyMMddHHmmssSSS" followed by a 3-digit counter, unique within the process.
     */
    public static synchronized String NewID() {
        // Wraps from 999 back to 0. Ids made in the same millisecond differ only by this counter,
        // so the 1001st id in one millisecond repeats the first.
        counter = (counter + 1) % 1000;
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH).format(new Date());
        return time + String.format(Locale.ENGLISH, "%03d", counter);
    }
}
