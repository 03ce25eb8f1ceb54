/*
 * Intent subclass whose put and get accept any value: native extra types where Intent has an
 * overload, JSON text through AfJsoner otherwise. get first returns a stored value already of the
 * requested boxed class, then parses text or re-encodes other values through JSON, so values put
 * either way can be read by the same call. The typed getters fall back to their default when the
 * extra is absent or of an unusable type.
 */
package com.zalvatia.feature;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

/**
 * An Intent whose extras take any value: text, primitives and their wrappers go in as native
 * extras (other apps read them with getIntExtra and the like), anything else as JSON text.
 */
public class AfIntent extends Intent {

    public AfIntent() {
    }

    public AfIntent(String action) {
        super(action);
    }

    public AfIntent(Context context, Class<?> clazz) {
        super(context, clazz);
    }

    /** A copy of intent (null gives an empty one). */
    public AfIntent(Intent intent) {
        // A null source is replaced by an empty Intent, so the copy starts with no action, data or
        // extras.
        super(intent == null ? new Intent() : intent);
    }

    public AfIntent put(String key, Object value) {
        if (value == null) {
            // A null value removes the key rather than storing a null extra.
            removeExtra(key);
        } else if (value instanceof String) {
            putExtra(key, (String) value);
        } else if (value instanceof Integer) {
            // Each boxed value is unboxed so that the matching native putExtra overload is chosen;
            // an Integer 5 is then read by getIntExtra as 5.
            putExtra(key, (int) (Integer) value);
        } else if (value instanceof Boolean) {
            putExtra(key, (boolean) (Boolean) value);
        } else if (value instanceof Long) {
            putExtra(key, (long) (Long) value);
        } else if (value instanceof Double) {
            putExtra(key, (double) (Double) value);
        } else if (value instanceof Float) {
            putExtra(key, (float) (Float) value);
        } else if (value instanceof Short) {
            putExtra(key, (short) (Short) value);
        } else if (value instanceof Byte) {
            putExtra(key, (byte) (Byte) value);
        } else if (value instanceof Character) {
            putExtra(key, (char) (Character) value);
        } else {
            // Everything else, including Dates, lists and beans, is stored as a JSON string.
            putExtra(key, AfJsoner.toJson(value));
        }
        return this;
    }

    /** Puts a list (as a JSON array). */
    public AfIntent putList(String key, List<?> list) {
        if (list == null) {
            removeExtra(key);
        } else {
            putExtra(key, AfJsoner.toJson(list));
        }
        return this;
    }

    private Object extra(String key) {
        Bundle extras = getExtras();
        // getExtras returns null when no extra has been set, which counts as absent.
        return extras == null ? null : extras.get(key);
    }

    /** The extra as clazz: native values as they are, JSON text parsed; null when absent. */
    public <T> T get(String key, Class<T> clazz) {
        Object value = extra(key);
        if (value == null) {
            return null;
        }
        // Boxing lets a primitive class match the wrapper held in the Bundle, e.g. get(key,
        // int.class) returns the Integer stored by put(key, 5).
        Class<?> boxed = box(clazz);
        if (boxed.isInstance(value)) {
            @SuppressWarnings("unchecked")
            T result = (T) value;
            return result;
        }
        if (clazz == String.class) {
            // Any stored value is turned into text with String.valueOf, e.g. an int extra 5 gives
            // "5".
            return clazz.cast(String.valueOf(value));
        }
        // Text that is not the requested type is parsed as JSON into it, e.g. "12" requested as
        // Long gives 12L.
        if (value instanceof String) {
            @SuppressWarnings("unchecked")
            T result = (T) AfJsoner.fromJson((String) value, boxed);
            return result;
        }
        @SuppressWarnings("unchecked")
        T result = (T) AfJsoner.fromJson(AfJsoner.toJson(value), boxed);
        return result;
    }

    /** The extra as a mutable list of clazz (a JSON array or a native list); null when absent. */
    public <T> List<T> getList(String key, Class<T> clazz) {
        Object value = extra(key);
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            // A string extra is parsed as a JSON array; fromJsons gives an empty list for empty
            // text.
            return AfJsoner.fromJsons((String) value, clazz);
        }
        // A native list or array extra is written to JSON first, so its elements come back as
        // clazz.
        return AfJsoner.fromJsons(AfJsoner.toJson(value), clazz);
    }

    public String getString(String key, String def) {
        Object value = extra(key);
        return value == null ? def : String.valueOf(value);
    }

    public boolean getBoolean(String key, boolean def) {
        Object value = extra(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Only a Boolean or a String counts; parseBoolean reads "true" in any case as true and
        // every other text as false.
        return value instanceof String ? Boolean.parseBoolean((String) value) : def;
    }

    public int getInt(String key, int def) {
        Object value = extra(key);
        if (value instanceof Number) {
            // Any Number is narrowed with intValue, so a long 3000000000 wraps to a negative int
            // rather than falling back to def.
            return ((Number) value).intValue();
        }
        try {
            // Text is trimmed before parsing, so " 42 " gives 42; unparsable text or a value of
            // any other type gives def.
            return value instanceof String ? Integer.parseInt(((String) value).trim()) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Maps a primitive class to its wrapper for the isInstance test in get; void.class is
     * primitive but has no case and is returned as it is.
     */
    private static Class<?> box(Class<?> clazz) {
        if (!clazz.isPrimitive()) {
            return clazz;
        } else if (clazz == int.class) {
            return Integer.class;
        } else if (clazz == boolean.class) {
            return Boolean.class;
        } else if (clazz == long.class) {
            return Long.class;
        } else if (clazz == double.class) {
            return Double.class;
        } else if (clazz == float.class) {
            return Float.class;
        } else if (clazz == short.class) {
            return Short.class;
        } else if (clazz == byte.class) {
            return Byte.class;
        } else if (clazz == char.class) {
            return Character.class;
        }
        return clazz;
    }
}
