package com.dornemex.bos.qing.common.framework.server.annotation.longtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method that may run long, so the host runs it where it can be cancelled.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LongTimeServiceMethodAnnotation {
}
