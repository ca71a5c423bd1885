package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.common.base.ui.Gadget;
import de.galbevo.firstspirit.ui.gadgets.GadgetProvider;

/**
 * Provides integration mechanism for aggregation gadgets.
 * <p>
 * Enables the supply of a <code>GadgetProvider</code> needed to access specialists to be documented as part of the gadget
 * aggregate.
 *
 * @param <G> the specific type of a gadget provider
 *
 * @see GadgetProvider
 */
public interface GadgetAggregate<G extends Gadget> {

	/**
	 * Gives this gadget access to a <code>GadgetProvider</code> to extract other gadgets associated with specific sub gom elements.
	 *
	 * @param provider provides gadgets for specific sub gom elements
	 */
	void setComponentProvider(GadgetProvider<G> provider);
}
