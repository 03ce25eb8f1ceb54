/*
 * Runtime-retained method annotation with one string value that defaults to "$OPEN" when it is
 * omitted.
 */
package com.yx.flybox.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OpenMethod {
	String value() default "$OPEN";
}
