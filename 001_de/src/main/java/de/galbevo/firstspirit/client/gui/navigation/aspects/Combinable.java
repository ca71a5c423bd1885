package de.galbevo.firstspirit.client.gui.navigation.aspects;

import de.galbevo.firstspirit.aspects.AspectType;
import de.galbevo.firstspirit.client.gui.navigation.NavigationCardConfiguration;

/**
 * A {@link Combinable} can act as the target for move-operations via DnD.
 */
public interface Combinable {

	/**
	 * {@link de.galbevo.firstspirit.aspects.AspectType AspectType} for this aspect.
	 */
	AspectType<Combinable> TYPE = new AspectType<Combinable>() {
	};

	/**
	 * Callback to perform the actual move inside the card.
	 *
	 * @param movedCardConfiguration the configuration that is to be moved into this card.
	 * @param anchorConfiguration    the configuration that indicates the location of the move. This method should
	 *                               move the given {@code movedCardConfiguration} as near to the anchor as possible.
	 * @param insertBefore           defines whether to move the element before or after the anchor element.
	 *                               <code>true</code> means that the element should be moved before the anchor element.
	 *                               <code>false</code> means that the element should be moved after the anchor element.
	 */
	void move(final NavigationCardConfiguration movedCardConfiguration, final NavigationCardConfiguration anchorConfiguration, final boolean insertBefore);

}
