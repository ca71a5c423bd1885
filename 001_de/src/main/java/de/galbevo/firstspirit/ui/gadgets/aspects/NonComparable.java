package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Gadget implementations which implement this interface are considered to be not comparable. They can only be edited either in the locale of form data or
 * in each locale, independently of whether the element is actually localized.
 *
 */
public interface NonComparable {

	/**
	 * Aspect type of trait <code>NonComparable</code>
	 */
	AspectType<NonComparable> TYPE = new AspectType<NonComparable>() {};
}
