package com.zalvatia.caches;

import com.zalvatia.application.AfApplication;
import com.zalvatia.application.AfExceptionHandler;
import com.zalvatia.feature.AfJsoner;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Named private caches of the app. Each is a SharedPreferences file of the same name (readable
 * with AfSharedPreference): a String is kept as it is, a Date as its milliseconds, anything else
 * (including lists) as JSON.
 */
public class AfPrivateCaches {

    private static final String DEFAULT_NAME = "AfPrivateCaches";
    /**
     * One instance per name for the life of the process; only touched under getInstance's lock.
     */
    private static final Map<String, AfPrivateCaches> sInstances = new HashMap<>();

    private final String mName;
    private AfSharedPreference mShared;

    private AfPrivateCaches(String name) {
        mName = name;
    }

    public static AfPrivateCaches getInstance() {
        return getInstance(DEFAULT_NAME);
    }

    public static synchronized AfPrivateCaches getInstance(String name) {
        AfPrivateCaches caches = sInstances.get(name);
        if (caches == null) {
            caches = new AfPrivateCaches(name);
            sInstances.put(name, caches);
        }
        return caches;
    }

    /** Opened on first use, since instances are made in static initialisers. */
    private synchronized AfSharedPreference shared() {
        // The method lock makes concurrent first calls open the file only once.
        if (mShared == null) {
            mShared = new AfSharedPreference(AfApplication.getApp(), mName);
        }
        return mShared;
    }

    public String getString(String key, String def) {
        return shared().getString(key, def);
    }

    /** Stores value (null removes the entry). */
    public void put(String key, Object value) {
        if (value == null) {
            shared().remove(key);
        } else if (value instanceof String) {
            shared().putString(key, (String) value);
        } else if (value instanceof Date) {
            // A Date is kept as its milliseconds text, e.g. new Date(1500) is stored as "1500",
            // which get(key, Date.class) parses back.
            shared().putString(key, String.valueOf(((Date) value).getTime()));
        } else {
            shared().putString(key, AfJsoner.toJson(value));
        }
    }

    public void putList(String key, List<?> list) {
        // The list becomes JSON text first, so put stores it through the String branch unchanged.
        put(key, list == null ? null : AfJsoner.toJson(list));
    }

    /** The entry read as clazz, or null when absent or unreadable. */
    public <T> T get(String key, Class<T> clazz) {
        String text = shared().getString(key, null);
        if (text == null) {
            return null;
        }
        try {
            if (clazz == String.class) {
                // String gives the raw text, so an entry stored as JSON comes back as its JSON
                // text.
                return clazz.cast(text);
            } else if (clazz == Date.class) {
                return clazz.cast(new Date(Long.parseLong(text)));
            }
            return AfJsoner.fromJson(text, clazz);
        } catch (Exception e) {
            AfExceptionHandler.handle(e, "AfPrivateCaches.get " + mName + "." + key);
            return null;
        }
    }

    public Date getDate(String key, Date def) {
        Date date = get(key, Date.class);
        return date == null ? def : date;
    }

    /** The entry read as a list of clazz; an empty mutable list when absent or unreadable. */
    public <T> List<T> getList(String key, Class<T> clazz) {
        try {
            // A missing entry gives null text, which fromJsons turns into an empty list.
            return AfJsoner.fromJsons(shared().getString(key, null), clazz);
        } catch (Exception e) {
            AfExceptionHandler.handle(e, "AfPrivateCaches.getList " + mName + "." + key);
            return new ArrayList<>();
        }
    }
}
