package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

import java.awt.Color;

/**
 * Give access to styling information.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public interface Styling {
	/**
	 * {@link AspectType} for this {@link Styling}.
	 */
	AspectType<Styling> TYPE = new AspectType<Styling>() {
	};

	// Color used for the border of the view.
	Color getBorderColor();
}
