// Stand-in for the andrestful HTTP client library: a small working replacement written from its callers.
package com.andrestful.util;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds "a=1&b=2" form text (UTF-8 URL-encoded) from a Map, a JSONObject or an object's fields.
 */
public final class FormUtil {

    /**
     * Turns a field value into form text; override to change how some types are written.
     */
    public static class Formater {
        public String toString(Object value) {
            return String.valueOf(value);
        }
    }

    private FormUtil() {
    }

    public static String toForm(Object body) throws Exception {
        return toForm(body, new Formater());
    }

    /**
     * A String is returned as it is and null gives "". A Map or JSONObject gives its entries; any
     * other object gives its non-static, non-transient, non-null fields (superclass fields first).
     * Null values in a Map are left out.
     */
    public static String toForm(Object body, Formater formater) throws Exception {
        if (body == null) {
            return "";
        }
        if (body instanceof String) {
            return (String) body;
        }
        StringBuilder form = new StringBuilder();
        if (body instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) body).entrySet()) {
                append(form, String.valueOf(e.getKey()), e.getValue(), formater);
            }
        } else if (body instanceof JSONObject) {
            JSONObject json = (JSONObject) body;
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                append(form, key, json.opt(key), formater);
            }
        } else {
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> c = body.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                chain.add(0, c);
            }
            for (Class<?> c : chain) {
                for (Field field : c.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    append(form, field.getName(), field.get(body), formater);
                }
            }
        }
        return form.toString();
    }

    private static void append(StringBuilder form, String key, Object value, Formater formater) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            return;
        }
        if (form.length() > 0) {
            form.append('&');
        }
        form.append(URLEncoder.encode(key, "UTF-8")).append('=')
                .append(URLEncoder.encode(formater.toString(value), "UTF-8"));
    }
}
