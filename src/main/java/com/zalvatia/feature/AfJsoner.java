package com.zalvatia.feature;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * JSON conversion (Gson) for copies, caches and intent extras.
 * <p>
 * Transient fields are left out, as Gson does by default. Dates are written as milliseconds and
 * read from milliseconds or "yyyy-MM-dd HH:mm:ss[.SSS]". An object of an anonymous or local class
 * is written as its nearest named superclass (Gson alone would write it as null).
 */
public final class AfJsoner {

    /**
     * One shared instance; Gson is thread-safe once built.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateAdapter())
            .create();

    private AfJsoner() {
    }

    public static Gson getGson() {
        return GSON;
    }

    public static String toJson(Object src) {
        if (src == null) {
            // Null gives the JSON literal "null", which fromJson reads back as null.
            return "null";
        }
        // Written as the named class so anonymous subclasses keep their fields.
        return GSON.toJson(src, namedClass(src.getClass()));
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    /**
     * Reads a JSON array as a mutable list; null or empty text gives an empty list.
     */
    public static <T> List<T> fromJsons(String json, Class<T> clazz) {
        List<T> list = null;
        // Text "null" also makes Gson return null, which ends as an empty list.
        if (json != null && json.length() > 0) {
            list = GSON.fromJson(json, TypeToken.getParameterized(List.class, clazz).getType());
        }
        // Copied so the result is always an ArrayList the caller may change.
        return list == null ? new ArrayList<T>() : new ArrayList<T>(list);
    }

    /**
     * A deep copy through JSON; also converts between classes sharing field names. Null gives null.
     */
    public static <T> T clone(Object src, Class<T> clazz) {
        if (src == null) {
            return null;
        }
        // Goes through a tree, so no intermediate text is built.
        return GSON.fromJson(GSON.toJsonTree(src, namedClass(src.getClass())), clazz);
    }

    /**
     * Clones each element into the given class; null gives an empty list.
     */
    public static <T> List<T> cloneList(List<?> src, Class<T> clazz) {
        List<T> list = new ArrayList<>();
        if (src != null) {
            for (Object item : src) {
                list.add(clone(item, clazz));
            }
        }
        return list;
    }

    private static Class<?> namedClass(Class<?> clazz) {
        // A local or anonymous class always has a superclass, Object at worst, so the loop ends at
        // a named class.
        while ((clazz.isAnonymousClass() || clazz.isLocalClass()) && clazz.getSuperclass() != null) {
            clazz = clazz.getSuperclass();
        }
        return clazz;
    }

    private static class DateAdapter extends TypeAdapter<Date> {
        /**
         * Longest pattern first: parse accepts a matching prefix, so "yyyy-MM-dd" tried first
         * would drop the time.
         */
        private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value.getTime());
            }
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // nextString also accepts a number token, so plain milliseconds numbers are read here
            // too.
            String text = in.nextString().trim();
            if (text.isEmpty()) {
                // Empty text reads as no date.
                return null;
            }
            // Digits with an optional minus are milliseconds.
            if (text.matches("-?\\d+")) {
                return new Date(Long.parseLong(text));
            }
            for (String pattern : PATTERNS) {
                try {
                    // A new formatter per attempt, since SimpleDateFormat is not thread-safe;
                    // parsing uses the default time zone.
                    return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(text);
                } catch (ParseException ignored) {
                    // try the next pattern
                }
            }
            throw new JsonParseException("unparseable date: " + text);
        }
    }
}
