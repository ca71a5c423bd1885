package de.galbevo.firstspirit.access.store.templatestore.gom;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for providing a list of enumerated contracts. 
 * 
 * @see GomVariantContractor
 */

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GomVariants {
	/**
	 * The enum class whose static variants() method supplies the variants.
	 */
	Class<? extends GomVariantContractor> value();
}
