package de.galbevo.common;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * This is a marker annotation to mark interfaces, types, or methods only for the purpose
 * of showing the class usage with javadoc.
 * </p>
 */
@Documented
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ApiDoc {
  // Both members have no default, so every use must state a comment and a since value.
  String comment();
  String since();
}
