package de.galbevo.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to define a buffer size for IO-operations.
 *
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface IOBuffer {

  /**
   * The size of the buffer.
   * @return The buffer size.
   */
  int size();
}
