/*
 * Runtime-retained annotation for classes holding one required int value, readable by reflection
 * at runtime.
 */
package com.yx.flybox.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BindScorllView {
	int value();
}
