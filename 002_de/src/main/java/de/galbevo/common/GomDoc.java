package de.galbevo.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * This is a marker annotation to mark interfaces, types, or methods only for the purpose
 * of showing the class usage with generated Doc.
 * </p>
 */
@Target({ElementType.METHOD, ElementType.TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface GomDoc {
  // Neither member has a default, so every annotated type, method or field must supply both.
  String description();
  String since();
}
