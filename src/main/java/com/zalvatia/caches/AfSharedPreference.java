/*
 * Wraps one private SharedPreferences file for text values; writes go through apply, and reads
 * tolerate entries stored under another type by turning them into text.
 */
package com.zalvatia.caches;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named SharedPreferences file holding text values (AfPrivateCaches stores its entries here).
 */
public class AfSharedPreference {

    private final SharedPreferences mShared;

    public AfSharedPreference(Context context, String fileName) {
        mShared = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public String getString(String key, String def) {
        try {
            return mShared.getString(key, def);
        } catch (ClassCastException e) {
            // getString throws ClassCastException for a non-string entry, such as an int, so the
            // raw map value is read instead and rendered with String.valueOf, e.g. 5 gives "5".
            Object value = mShared.getAll().get(key);
            return value == null ? def : String.valueOf(value);
        }
    }

    public void putString(String key, String value) {
        mShared.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        mShared.edit().remove(key).apply();
    }
}
