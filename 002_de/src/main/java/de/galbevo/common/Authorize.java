package de.galbevo.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker annotation for entity methods whose access has to be authorized. Usage example:
 * <pre>
 * <code>
 *   &#64;{@link Authorize}
 *   public void delete();
 * </code>
 * </pre>
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Authorize {
}
