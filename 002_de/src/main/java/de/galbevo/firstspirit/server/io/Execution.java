package de.galbevo.firstspirit.server.io;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates a desired execution behavior for manager calls.
 *
 * If no execution strategy is indicated,
 * the {@linkplain ExecutionStrategy#DEFAULT_STRATEGY}
 * is used.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Execution {

    /**
     * Indicates the desired execution strategy.
     */
    ExecutionStrategy value();

}
