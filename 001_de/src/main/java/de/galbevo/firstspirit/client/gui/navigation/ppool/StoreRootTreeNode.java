package de.galbevo.firstspirit.client.gui.navigation.ppool;

import de.galbevo.firstspirit.access.store.Store;

/**
 * Tree node at the root of a store, exposing the store type.
 */
public interface StoreRootTreeNode extends ContentEntryTreeNode {
	/**
	 * Returns the type of the associated store.
	 *
	 * @return The type of the associated store.
	 */
	Store.Type getType();
}
