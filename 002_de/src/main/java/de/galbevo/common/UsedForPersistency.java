/*
 * Marks types with an optional note. SOURCE retention drops it at compile time, so reflection
 * never sees it.
 */
package de.galbevo.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.SOURCE)
public @interface UsedForPersistency {
    /**
     * Free text, empty when not given.
     */
    String notes() default "";
}
