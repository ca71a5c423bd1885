package de.galbevo.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * This is a marker annotation to mark interfaces, types, or methods only for the purpose
 * of showing internal integration details with generated Doc.
 * </p>
 *
 * <p>
 * This is the repeatable annotation's container. Do not use this directly.
 * </p>
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Integrations {
  /**
   * Holds the repeated Integration annotations and may only be placed on types. It is not meant to
   * be written directly.
   */
  Integration[] value();
}
