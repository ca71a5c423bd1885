package de.galbevo.firstspirit.client.gui.navigation.aspects;

import de.galbevo.firstspirit.aspects.AspectType;

/**
 * If an {@link de.galbevo.firstspirit.client.gui.navigation.NavigationCardConfiguration NavigationCardConfiguration}
 * implements this aspect, the registration methods inside {@link de.galbevo.firstspirit.client.gui.navigation.NavigationCardUtil NavigationCardUtil}
 * should behave as if they had received a {@code null} card instead of the actual card. Navigation widgets also
 * should not provide any tab for cards that implement this aspect.
 */
public interface Disabled {

	/**
	 * {@link de.galbevo.firstspirit.aspects.AspectType AspectType} for this aspect.
	 */
	AspectType<Disabled> TYPE = new AspectType<Disabled>() {
	};

}
