package com.zalvatia.exception;

/**
 * An error whose message is meant to be shown to the user as it is.
 */
public class AfToastException extends RuntimeException {

    /**
     * Unchecked, so it can pass through code that declares no exceptions.
     */
    public AfToastException(String message) {
        super(message);
    }

    public AfToastException(String message, Throwable cause) {
        super(message, cause);
    }
}
