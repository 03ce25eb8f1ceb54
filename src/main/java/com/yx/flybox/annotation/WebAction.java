/*
 * Runtime-retained method annotation carrying one required int value, readable through reflection
 * at runtime.
 */
package com.yx.flybox.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WebAction {
    int value();
}
