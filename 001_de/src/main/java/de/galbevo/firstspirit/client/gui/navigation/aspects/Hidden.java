package de.galbevo.firstspirit.client.gui.navigation.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * Navigation cards that implement this aspect are not displayed in the navigation.
 */
public interface Hidden {

	/**
	 * {@link de.galbevo.firstspirit.aspects.AspectType AspectType} for this aspect.
	 */
	AspectType<Hidden> TYPE = new AspectType<Hidden>() {
	};

}
