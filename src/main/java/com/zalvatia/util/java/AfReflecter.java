package com.zalvatia.util.java;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection helpers over a class and its superclasses.
 */
public final class AfReflecter {

    private AfReflecter() {
    }

    /**
     * The first annotation of the given type found walking from clazz up through its superclasses,
     * up to and including stopAt (or up to Object when stopAt is not in the chain); else null.
     */
    public static <A extends Annotation> A getAnnotation(Class<?> clazz, Class<?> stopAt, Class<A> annotation) {
        // Object itself is never checked. stopAt is checked, and then the walk ends.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            A found = c.getAnnotation(annotation);
            if (found != null) {
                return found;
            }
            if (c == stopAt) {
                break;
            }
        }
        return null;
    }

    /**
     * The declared fields of the class and its superclasses (Object excluded, synthetic fields
     * skipped), superclass fields first.
     */
    public static Field[] getField(Class<?> clazz) {
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            // Inserting at the front puts the topmost superclass first, so its fields come before
            // the subclass's.
            chain.add(0, c);
        }
        List<Field> fields = new ArrayList<>();
        for (Class<?> c : chain) {
            for (Field field : c.getDeclaredFields()) {
                // Skips compiler-made fields, such as an inner class's reference to its outer
                // instance.
                if (!field.isSynthetic()) {
                    fields.add(field);
                }
            }
        }
        return fields.toArray(new Field[fields.size()]);
    }
}
