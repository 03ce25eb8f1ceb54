// Stand-in for the andrestful HTTP client library: a small working replacement written from its callers.
package com.andrestful.config;

/**
 * Where and how requests are sent, and how enveloped replies are read.
 * <p>
 * With jsonframework set, a reply is an object whose field {@link #status} must equal
 * {@link #status_ok} (compared ignoring case), whose field {@link #message} holds the error text,
 * and whose field {@link #result} holds the data.
 */
public class Config {

    public static enum AcceptedMediaType {
        form, json
    }

    /** Replies are enveloped (see the class comment). */
    public boolean jsonframework;
    public String status;
    public String status_ok;
    public String message;
    public String result;

    public int readTimeout = 20 * 1000;
    public int connectionTimeout = 3 * 1000;

    /** Host and port for relative paths. */
    public String ip;
    public String port = "80";
    /** Charset of request bodies and query values. */
    public String charset = "utf-8";
    /** Optional path segment put before relative paths; empty for none. */
    public String version = "";

    /** How an object body is sent: form fields or JSON. */
    public AcceptedMediaType requestMediaType = AcceptedMediaType.form;
    public AcceptedMediaType responseMediaType = AcceptedMediaType.json;
}
