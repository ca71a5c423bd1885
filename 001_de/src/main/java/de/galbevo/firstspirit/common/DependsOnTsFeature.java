/*
 * Source-only marker naming the TsFeatures constant a piece of code relies on, with an optional
 * note; SOURCE retention drops it at compile time.
 */
package de.galbevo.firstspirit.common;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE, ElementType.FIELD,
         ElementType.CONSTRUCTOR, ElementType.LOCAL_VARIABLE, ElementType.PARAMETER})
@Retention(RetentionPolicy.SOURCE)
@Documented
public @interface DependsOnTsFeature
{
  TsFeatures feature();
  String comment() default "";
}
