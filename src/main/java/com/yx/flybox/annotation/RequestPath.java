/*
 * Runtime-retained class annotation that ties a type to one RequestPathKey constant, readable
 * through reflection at runtime.
 */
package com.yx.flybox.annotation;

import com.yx.flybox.constant.RequestPathKey;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequestPath {
    RequestPathKey value();
}
