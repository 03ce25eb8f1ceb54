package com.zalvatia.annotation.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fills the field from an intent extra (or fragment arguments, then the host activity intent).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectExtra {
    /** The extra key. */
    String value();

    /** When false, a value that cannot be converted is ignored silently. A missing extra never throws. */
    boolean necessary() default true;
}
