/* Stands in for Capacitor's Android runtime, which is not served as a Maven artifact. */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names a plug-in class, the name by which the page calls it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    /**
     * This stub gives name no default, so every use must set it; Capacitor's annotation has one.
     */
    String name();
}
