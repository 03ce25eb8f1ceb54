package com.zalvatia.util.java;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the methods on the current call stack.
 * <p>
 * Levels count from the method that calls AfStackTrace: level 0 is that method, 1 its caller, and
 * so on. Frames are resolved by declaring class and method name; among same-named overloads the
 * ones carrying the requested annotation are preferred.
 */
public final class AfStackTrace {

    private static final Method[] NONE = new Method[0];
    /**
     * Keyed by class name and method name, and never emptied. Empty results are cached too, so a
     * class that failed to load is not looked up again.
     */
    private static final Map<String, Method[]> CACHE = new ConcurrentHashMap<>();

    private AfStackTrace() {
    }

    /**
     * The annotation on the method at the given level, or null.
     */
    public static <A extends Annotation> A getCurrentMethodAnnotation(Class<A> annotation, int level) {
        // Overloads are tried in sorted order. The first one carrying the annotation wins, even if
        // another overload is the one running.
        for (Method method : candidates(frame(level))) {
            A found = method.getAnnotation(annotation);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The annotation on the class that declares the method at the given level (or on one of its
     * enclosing classes, for nested and anonymous classes), or null.
     */
    public static <A extends Annotation> A getCurrentMethodClassAnnotation(Class<A> annotation, int level) {
        // Annotations on an outer class are not inherited by nested or anonymous classes, so the
        // walk goes outward until one is found.
        for (Class<?> c = frameClass(frame(level)); c != null; c = c.getEnclosingClass()) {
            A found = c.getAnnotation(annotation);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The method at the given level (the first of same-named overloads), or null.
     */
    public static Method getCurrentMethod(int level) {
        Method[] methods = candidates(frame(level));
        // With overloads, this is the one with the fewest parameters, not necessarily the one
        // running.
        return methods.length == 0 ? null : methods[0];
    }

    /**
     * The frame at the level counted from the first frame outside this class.
     */
    private static StackTraceElement frame(int level) {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        String self = AfStackTrace.class.getName();
        int index = 0;
        // Skips every leading frame of this class, so the depth of internal calls never shifts the
        // level numbering.
        while (index < stack.length && self.equals(stack[index].getClassName())) {
            index++;
        }
        index += level;
        // A negative level, or one deeper than the stack, gives null instead of throwing.
        return (level < 0 || index >= stack.length) ? null : stack[index];
    }

    private static Class<?> frameClass(StackTraceElement element) {
        if (element == null) {
            return null;
        }
        try {
            // Passing false skips static initialisers, since only annotations and methods are
            // read. The context loader is the fallback for classes this loader cannot see.
            return Class.forName(element.getClassName(), false, AfStackTrace.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                return loader == null ? null : Class.forName(element.getClassName(), false, loader);
            } catch (ClassNotFoundException | LinkageError e2) {
                return null;
            }
        }
    }

    /**
     * The non-synthetic methods of the frame's class with the frame's name, in a stable order
     * (parameter count, then signature text). Constructors and initialisers give none.
     */
    private static Method[] candidates(StackTraceElement element) {
        if (element == null) {
            return NONE;
        }
        String key = element.getClassName() + "#" + element.getMethodName();
        Method[] cached = CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        Class<?> clazz = frameClass(element);
        Method[] result = NONE;
        // Names starting with "<" are constructors and static initialisers, which
        // getDeclaredMethods does not return.
        if (clazz != null && !element.getMethodName().startsWith("<")) {
            List<Method> list = new ArrayList<>();
            for (Method method : clazz.getDeclaredMethods()) {
                // Compiler-generated bridge and synthetic copies share the name and are left out.
                if (!method.isSynthetic() && !method.isBridge() && method.getName().equals(element.getMethodName())) {
                    list.add(method);
                }
            }
            // getDeclaredMethods has no defined order. Sorting makes the first candidate the same
            // on every run.
            Collections.sort(list, new Comparator<Method>() {
                @Override
                public int compare(Method a, Method b) {
                    int d = a.getParameterTypes().length - b.getParameterTypes().length;
                    return d != 0 ? d : a.toString().compareTo(b.toString());
                }
            });
            result = list.toArray(new Method[list.size()]);
        }
        // Two threads may build the same key at once. Both arrays hold the same methods, so
        // whichever is stored serves.
        CACHE.put(key, result);
        return result;
    }
}
