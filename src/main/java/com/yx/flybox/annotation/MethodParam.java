/*
 * Runtime-retained method annotation carrying an array of strings, possibly empty, for reflection
 * to read.
 */
package com.yx.flybox.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodParam {
	String[] value();
}
