package de.galbevo.common;

import com.google.common.annotations.GwtCompatible;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation used to mark a method to be executed synchronously.
 * 
 * Additionally an implementation can define a timeout for the execution.
 * 
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@GwtCompatible
public @interface Synchronous {

  /**
   * Timeout value in milli seconds.
   * 
   * @return the given timeout or a default value
   */
  long timeout() default 2000L;
}
