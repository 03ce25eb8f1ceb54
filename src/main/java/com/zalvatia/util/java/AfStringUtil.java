package com.zalvatia.util.java;

/**
 * Null-safe string checks.
 */
public final class AfStringUtil {

    private AfStringUtil() {
    }

    public static boolean isEmpty(CharSequence text) {
        // Null and "" count as empty; whitespace does not.
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /**
     * Equal when both are null or both hold the same text.
     */
    public static boolean equals(String a, String b) {
        // Null equals only null. Otherwise the comparison is String.equals, which is
        // case-sensitive.
        return a == null ? b == null : a.equals(b);
    }
}
