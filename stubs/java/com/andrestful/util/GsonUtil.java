// Stand-in for the andrestful HTTP client library: a small working replacement written from its callers.
package com.andrestful.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The JSON binding used for requests and replies.
 * <p>
 * Object fields are matched to JSON keys by exact name first, then ignoring case. Dates are
 * written as "yyyy-MM-dd HH:mm:ss" and read from that form, with or without milliseconds, or from
 * a number of milliseconds.
 */
public final class GsonUtil {

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateAdapter())
            .registerTypeAdapterFactory(new IgnoreCaseFactory())
            .create();

    private GsonUtil() {
    }

    public static Gson getGson() {
        return GSON;
    }

    public static String toJson(Object object) {
        if (object == null) {
            return "null";
        }
        Class<?> clazz = object.getClass();
        while ((clazz.isAnonymousClass() || clazz.isLocalClass()) && clazz.getSuperclass() != null) {
            clazz = clazz.getSuperclass();
        }
        return GSON.toJson(object, clazz);
    }

    /**
     * Null or blank text gives null; text that is not JSON of the type throws JsonSyntaxException.
     */
    public static <T> T toObject(String json, Class<T> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return GSON.fromJson(json, clazz);
    }

    private static class DateAdapter extends TypeAdapter<Date> {
        private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", DATE_FORMAT, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(value));
            }
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            String text = in.nextString().trim();
            if (text.isEmpty()) {
                return null;
            }
            if (text.matches("-?\\d+")) {
                return new Date(Long.parseLong(text));
            }
            for (String pattern : PATTERNS) {
                try {
                    return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(text);
                } catch (ParseException ignored) {
                    // try the next pattern
                }
            }
            throw new JsonParseException("unparseable date: " + text);
        }
    }

    /**
     * Renames the keys of a JSON object that match a field only when case is ignored, then binds
     * with Gson's own adapter for the class.
     */
    private static class IgnoreCaseFactory implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            Class<? super T> raw = type.getRawType();
            if (!isBean(raw)) {
                return null;
            }
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            final TypeAdapter<JsonElement> elements = gson.getAdapter(JsonElement.class);
            final Set<String> exact = new HashSet<>();
            final Map<String, String> lower = new HashMap<>();
            for (Class<?> c = raw; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) {
                        continue;
                    }
                    SerializedName named = field.getAnnotation(SerializedName.class);
                    String name = named != null ? named.value() : field.getName();
                    exact.add(name);
                    String key = name.toLowerCase(Locale.ROOT);
                    if (!lower.containsKey(key)) {
                        lower.put(key, name);
                    }
                }
            }
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    JsonElement tree = elements.read(in);
                    if (tree != null && tree.isJsonObject()) {
                        JsonObject source = tree.getAsJsonObject();
                        JsonObject renamed = new JsonObject();
                        for (Map.Entry<String, JsonElement> e : source.entrySet()) {
                            String key = e.getKey();
                            if (!exact.contains(key)) {
                                String name = lower.get(key.toLowerCase(Locale.ROOT));
                                if (name != null && !source.has(name) && !renamed.has(name)) {
                                    key = name;
                                }
                            }
                            if (!renamed.has(key)) {
                                renamed.add(key, e.getValue());
                            }
                        }
                        tree = renamed;
                    }
                    return delegate.fromJsonTree(tree);
                }
            };
        }

        private static boolean isBean(Class<?> raw) {
            if (raw.isPrimitive() || raw.isArray() || raw.isEnum() || raw.isInterface()
                    || Modifier.isAbstract(raw.getModifiers())
                    || Collection.class.isAssignableFrom(raw) || Map.class.isAssignableFrom(raw)
                    || JsonElement.class.isAssignableFrom(raw)) {
                return false;
            }
            String name = raw.getName();
            return !(name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.")
                    || name.startsWith("com.google.gson.") || name.startsWith("org.json."));
        }
    }
}
