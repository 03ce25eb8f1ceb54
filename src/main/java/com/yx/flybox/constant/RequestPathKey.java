/*
 * Pairs each key name with a relative server endpoint path, separating the general,
 * instant-messaging and upload endpoints.
 */
package com.yx.flybox.constant;

/**
 * 网络路径Key
 */
public enum RequestPathKey {
    defaul("andrest.path", "api/android.ashx"),
    im_api("andrest.path.im", "im-api/android.ashx"),
    upload("andrest.path.upload", "api/android-r.ashx");

    public final String key;
    public final String value;

    RequestPathKey(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
