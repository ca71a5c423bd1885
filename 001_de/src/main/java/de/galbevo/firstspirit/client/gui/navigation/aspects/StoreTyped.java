package de.galbevo.firstspirit.client.gui.navigation.aspects;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.aspects.AspectType;

/**
 * The navigation panel provides some default implementation if the {@link de.galbevo.firstspirit.client.gui.navigation.NavigationCardConfiguration NavigationCardConfiguration}
 * implements this aspect. If a configuration does not implement this aspect, it is treated as applicable for {@link de.galbevo.firstspirit.access.store.Store.Type#PREVIEW}.
 */
public interface StoreTyped {

	/**
	 * {@link de.galbevo.firstspirit.aspects.AspectType AspectType} for this aspect.
	 */
	AspectType<StoreTyped> TYPE = new AspectType<StoreTyped>() {
	};

	/**
	 * The return value of this method controls the visibility of the various content elements,
	 * e.g. visibility in preview, editor.
	 *
	 * @return the store type this card is applicable for.
	 */
	Store.Type getStoreType();

}
