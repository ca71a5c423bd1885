/*
 * Base for registry keys that identify a node by its numeric id, while subclasses decide which
 * store that id belongs to.
 */
package de.galbevo.firstspirit.generate.path;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;

public abstract class AbstractIDProviderKey implements IDProviderKey {

	private static final long serialVersionUID = -3071196068402166115L;

	final long _nodeId;

	public AbstractIDProviderKey(final long nodeId) {
		_nodeId = nodeId;
	}

	@Override
	public final long getNodeId() {
		return _nodeId;
	}

	@Override
	public abstract Store.Type getStoreType();

	@Override
	public StoreElement getStoreElement(final UserService us) {
		// A null result here is what RegistryUrlFactory.isFree treats as a deleted node.
		final Store store = us.getStore(getStoreType(), false);
		final StoreElement result = store.getStoreElement(_nodeId);
		return result;
	}
}
