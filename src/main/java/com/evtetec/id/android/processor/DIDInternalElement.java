package com.evtetec.id.android.processor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks SDK API that is internal to com.evtetec.id.android. DIDAnnotationProcessor reads it from
 * other compilation units, so it is kept in the class files, and reports a use from outside the SDK
 * as a warning, or as an error when isError is set.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface DIDInternalElement {
    // When true, DIDAnnotationProcessor reports a use from outside the SDK as a compile error,
    // which fails the build, rather than as a warning.
    boolean isError() default false;
}
