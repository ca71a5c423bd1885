package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Trait that may be operated for row gadgets, hidden in a tree.
 * <p>
 * Various things can be implemented in order to make a specific the badge operatable. If a specific gadget should be
 * operated in a tree context though, this trait is necessary. Note, that it is totally safe to implement this trait even
 * for gadgets, which will be presented in a normal row.
 */
public interface HiddenOperatable {

	/**
	 * Describes this aspect as a type of type <code>HiddenOperatable</code>.
	 */
	AspectType<HiddenOperatable> TYPE = new AspectType<HiddenOperatable>() {};
}
