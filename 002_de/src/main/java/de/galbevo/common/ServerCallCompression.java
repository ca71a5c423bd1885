package de.galbevo.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotates a method to determine compression format of data transmission.
 * 
 * 
 */
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface ServerCallCompression {

  /**
   * Enum of compressions to use.
   * 
   * @param NONE
   *          does not use compression.
   * @param CONNECTION
   *          uses compression of connection.
   * @param DEFLATE
   *          deflate data.
   * @param DEFLATE_SPEED
   *          deflate data with maximal speed.
   * @param DEFLATE_BEST
   *          deflate data with best compression.
   */
  enum Compression {
    /**
     * CONNECTION, the default for both result and parameters, leaves compression to the
     * connection; the DEFLATE variants trade speed against size.
     */
    NONE, CONNECTION, DEFLATE, DEFLATE_SPEED, DEFLATE_BEST
  }

  /**
   * @return Compression of result.
   */
  Compression result() default Compression.CONNECTION;

  /**
   * @return Compression of parameters.
   */
  Compression parameters() default Compression.CONNECTION;
}
