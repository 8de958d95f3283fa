package com.dornemex.bos.qing.behavior;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method whose calls are recorded as user behaviour.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BehaviorAssociate {

    /**
     * RUNTIME retention lets the host read this through reflection.
     */
    boolean behavior();
}
