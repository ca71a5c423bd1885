package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Trait indicating that a gadget can be disabled.
 */
public interface Disableable {

	/**
	 * Describes this aspect as a type of type <code>Disableable</code>.
	 */
	AspectType<Disableable> TYPE = new AspectType<Disableable>() {};

	/**
	 * Returns the state, the associating gadget is currently in.
	 *
	 * @return <code>true</code> if the gadget is disabled
	 */
	boolean isDisabled();
}
