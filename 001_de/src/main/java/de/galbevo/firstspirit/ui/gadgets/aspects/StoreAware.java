package de.galbevo.firstspirit.ui.gadgets.aspects;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.aspects.AspectType;

/**
 * An aspect of the mediator providing the store type it is associated with.
 *
 * @see StoreEventListening
 */
public interface StoreAware {

	/**
	 * Aspect type of trait <code>StoreAware</code>
	 */
	AspectType<StoreAware> TYPE = new AspectType<StoreAware>() {};

	/**
	 * Returns the associated store type of this mediator.
	 *
	 * @return the associated store type
	 */
	Store.Type getStoreType();
}
