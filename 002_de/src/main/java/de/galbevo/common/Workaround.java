package de.galbevo.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class, method, ...
 * as being workaround for a given task in ts.
 */
@Target({ElementType.METHOD, ElementType.TYPE, ElementType.FIELD, ElementType.CONSTRUCTOR, ElementType.LOCAL_VARIABLE, ElementType.PARAMETER})
@Retention(RetentionPolicy.SOURCE)
public @interface Workaround {

	/**
	 * ID of a task in TS.
	 */
	int tsId();

	/**
	 * A short description of the workaround.
	 */
	String notes();

}
