package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

import java.awt.Rectangle;

/**
 * Provides information about the bounds of the providing component.
 */
public interface BoundsProviding {

	/**
	 * Describes this aspect as a type of type <code>BoundsProviding</code>.
	 */
	AspectType<BoundsProviding> TYPE = new AspectType<BoundsProviding>() {};

	/**
	 * Determines the bounds, the providing component computes for generating the drag
	 * image or drawing the outline of a dragged component.
	 *
	 * @return the bounds
	 */
	Rectangle getBounds();
}
