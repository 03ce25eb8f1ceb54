// Stand-in for the andrestful HTTP client library: a small working replacement written from its callers.
package com.andrestful.exception;

/**
 * The server answered with a failure; the message is the one the server gave.
 */
public class ServerException extends Exception {

    public ServerException(String message) {
        super(message);
    }
}
