package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Trait indicating that a gadget may be invalidated.
 */
public interface Invalidatable {

	/**
	 * Describes this aspect as a type of type <code>Invalidatable</code>.
	 */
	AspectType<Invalidatable> TYPE = new AspectType<Invalidatable>() {};

	/**
	 * Invalidates this component.
	 */
	void invalidate();
}
