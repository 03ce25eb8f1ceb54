package com.zalvatia.model;

/**
 * One picture of an album: its URL (http, or a local file path) and a caption.
 */
public class Photo {

    public String Url;
    public String Describe;

    public Photo() {
    }

    /**
     * Both values are stored as given, null included.
     */
    public Photo(String url, String describe) {
        this.Url = url;
        this.Describe = describe;
    }
}
