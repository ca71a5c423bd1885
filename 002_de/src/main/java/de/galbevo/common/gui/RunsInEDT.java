package de.galbevo.common.gui;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that must run in the event dispatch thread; a proxy made by
 * {@link RunsInEDTProxyFactory} moves calls of it there.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface RunsInEDT {

  /** How a call from another thread is handed to the event dispatch thread. */
  enum ExecutionMode {
    /** Queue the call and return at once. */
    FIRE,
    /** Run the call and wait for its result. */
    WAIT
  }

  // WAIT by default, so callers get return values and exceptions; the proxy honours FIRE only on
  // void methods.
  ExecutionMode value() default ExecutionMode.WAIT;
}
