package de.galbevo.common;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * This is a marker annotation to mark interfaces, types, or methods only
 * for internal use.
 * </p>
 *
 * <p>
 * APIs marked using this annotation are not intended for an interface for external application
 * development and are not declared stable for use outside of this product.
 * </p>
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.SOURCE)
public @interface ForUseOnly {
}
