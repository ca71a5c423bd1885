package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Trait used to tell a <code>Gadget</code> that it is now considered as a tab.
 */
public interface Tabable {

	/**
	 * Describes this aspect as a type of type <code>Tabable</code>.
	 */
	AspectType<Tabable> TYPE = new AspectType<Tabable>() {};

	/**
	 * Tells a certain <code>Gadget</code> that its visibility is contextual and generated from a top level instance.
	 * <p>
	 * Some <code>Gadget</code>s may adapt their ui contextually if they are organized by a tabbed control or not.
	 */
	void beForTab();

	/**
	 * Tells a <code>Gadget</code> implementing <code>Tabable</code>, that it is now in an height fixed context.
	 * <p>
	 * This may change the visibility or size strategy. (E.g. visualizing substitutions on a form tab
	 * as single button instead of a drop down menu in a row.)
	 */
	void beHeightFixed();
}
