package de.galbevo.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to mark that behavior should be implied, but may be overridden by implementing the same method again.
 * See also {@link Override}.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Implied {

  /**
   * The implied value function, empty by default.
   *
   * @return the implied value function.
   */
  String value() default "";
}
