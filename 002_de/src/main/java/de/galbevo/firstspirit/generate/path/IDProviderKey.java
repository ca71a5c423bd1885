/*
 * Serializable key for a generated URL in the registry. It names its table and key definition,
 * supplies its column values, and can resolve the node it stands for through a user service.
 */
package de.galbevo.firstspirit.generate.path;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.registry.key.CompositeKey;
import de.galbevo.firstspirit.registry.key.CompositeValue;

import java.io.Serializable;

public interface IDProviderKey extends Serializable {

	long getNodeId();

	String getLanguageAbbreviation();

	CompositeValue getKeyValue();

	CompositeKey getKeyDefinition();

	String getDbName();

	Store.Type getStoreType();

	StoreElement getStoreElement(final UserService us);
}
