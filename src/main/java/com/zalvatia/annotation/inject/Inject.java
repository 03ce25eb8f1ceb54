package com.zalvatia.annotation.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Fills the field by its type: AfPrivateCaches, Resources, or a class built with a (Context) or no-arg constructor.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Inject {
    /** Name of the private cache when the field is an AfPrivateCaches; unused otherwise. */
    String value() default "";
}
