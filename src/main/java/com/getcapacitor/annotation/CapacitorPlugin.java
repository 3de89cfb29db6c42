/*
 * Runtime-retained class annotation. PluginHandle reads its name as the plugin id, falling back to
 * the simple class name when it is empty, and Plugin reads its permissions as aliases.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Declares a bridge plugin: its id, permission aliases and activity request codes. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name() default "";

    Permission[] permissions() default {};

    int[] requestCodes() default {};
}
