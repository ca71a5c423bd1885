package de.galbevo.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *
 * Marks a deprecated entity as technically still there and being used internally, but not
 * advertised for the user.
 *
 *
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface HideDeprecationWarning {

  // Required, with no default, so every use must state a value.
  String since();
}
