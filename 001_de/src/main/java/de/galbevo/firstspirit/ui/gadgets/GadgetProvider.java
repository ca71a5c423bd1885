package de.galbevo.firstspirit.ui.gadgets;

import de.galbevo.common.base.ui.Gadget;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;

/**
 * Provides a <code>Gadget</code> for a specific gom element.
 * <p>
 * Supplied instances of this interface are used by gadgets acting as a aggregation of other gadgets to determine which gadget
 * should be operated for a specific sub gom element.
 *
 * @param <G> the specific type of this gadget provider
 */
public interface GadgetProvider<G extends Gadget> {


	/**
	 * Finds and returns the appropriate gadget for the specified gom element.
	 *
	 * @param gom the gom element to get the gadget for
	 * @return the gadget for the gom element
	 */
	G getGadget(GomElement gom);
}
