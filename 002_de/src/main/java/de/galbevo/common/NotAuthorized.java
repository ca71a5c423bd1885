/*
 * A marker for methods with no members. It is kept at run time, so reflection can find it.
 */
package de.galbevo.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Without a retention of RUNTIME, reflective checks would never see this marker.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NotAuthorized {
}
