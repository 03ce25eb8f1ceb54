/*
 * Runtime-retained class annotation carrying one required string value, which reflection can read
 * at runtime.
 */
package com.yx.flybox.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ClassName {
    String value();
}
