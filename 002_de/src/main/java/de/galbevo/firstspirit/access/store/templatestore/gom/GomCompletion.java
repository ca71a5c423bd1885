package de.galbevo.firstspirit.access.store.templatestore.gom;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used on methods to indicate the suggester providing suggestions for attribute values.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GomCompletion
{
  /**
   * @return class representing suggestions on attribute value
   */
  Class<? extends GomSuggester> value();
}
