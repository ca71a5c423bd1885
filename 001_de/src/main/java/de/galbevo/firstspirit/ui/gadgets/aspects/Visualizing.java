package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * The minimal representation of the properties <code>Gadget</code>s must provide.
 */
public interface Visualizing {

	/**
	 * Describes this aspect as a type of type <code>Visualizing</code>.
	 */
	AspectType<Visualizing> TYPE = new AspectType<Visualizing>() {};


	/**
	 * Triggers the visualization of the current value of this gadget.
	 */
	void visualize();

}
