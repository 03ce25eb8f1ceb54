package com.zalvatia.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Calls the method boolean (View) when one of these views is long-clicked; its result is the listener result.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BindLongClick {
    /**
     * The view ids; the method's boolean result is what the long-click listener returns.
     */
    int[] value();
}
