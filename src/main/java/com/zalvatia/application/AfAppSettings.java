package com.zalvatia.application;

import com.zalvatia.caches.AfPrivateCaches;

/**
 * App-wide user settings, kept in a private cache.
 */
public class AfAppSettings {

    private static final String KEY_NOTIFY_SOUND = "notify_sound";
    private static AfAppSettings sInstance;

    private final AfPrivateCaches mCaches = AfPrivateCaches.getInstance("AfAppSettings");

    private AfAppSettings() {
    }

    /**
     * Created lazily on first use; synchronized so two threads never build two instances.
     */
    public static synchronized AfAppSettings getInstance() {
        if (sInstance == null) {
            sInstance = new AfAppSettings();
        }
        return sInstance;
    }

    /** Whether notifications make a sound; true until set otherwise. */
    public boolean isNotifySound() {
        Boolean value = mCaches.get(KEY_NOTIFY_SOUND, Boolean.class);
        // A value that was never stored counts as on, so sound is the default.
        return value == null || value;
    }

    public void setNotifySound(boolean notifySound) {
        mCaches.put(KEY_NOTIFY_SOUND, notifySound);
    }
}
