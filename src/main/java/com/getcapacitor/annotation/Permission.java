/*
 * Entry of CapacitorPlugin.permissions; Plugin matches alias exactly and requests all of strings
 * together.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A named group of Android permissions a plugin may request. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias() default "";

    String[] strings() default {};
}
