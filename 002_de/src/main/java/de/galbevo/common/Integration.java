package de.galbevo.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * This is a marker annotation to mark interfaces, types, or methods only for the purpose
 * of showing internal integration details with generated Doc.
 * </p>
 */
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.SOURCE)
@Repeatable(Integrations.class)
public @interface Integration {

  // Required text. Several of these on one element are wrapped by the compiler into an
  // Integrations container.
  String comment();
}
