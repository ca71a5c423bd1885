package de.galbevo.firstspirit.ui.views.aspects;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.aspects.AspectType;

/**
 * This interface signalizes a Gadget or a View that this aspect implementation does support storing functionality in the given {@link Store.Type}.
 */
public interface StoreAware {
	/**
	 * {@link AspectType} for this {@link StoreAware}.
	 */
	AspectType<StoreAware> TYPE = new AspectType<StoreAware>() {
	};

	/**
	 * Gets the current store type.
	 */
	Store.Type getStoreType();
}
