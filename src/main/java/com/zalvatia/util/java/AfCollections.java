/*
 * Emptiness checks that treat a null collection as empty, so isNotEmpty(null) is false.
 */
package com.zalvatia.util.java;

import java.util.Collection;

/**
 * Null-safe checks on collections.
 */
public final class AfCollections {

    private AfCollections() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
