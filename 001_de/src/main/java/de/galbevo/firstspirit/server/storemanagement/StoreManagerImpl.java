package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.AbstractManager;

/**
 * The server's store manager. Abstract: the store operations (element trees, release, delete, move,
 * copy, locks) are not written yet; the server side parts refer to it as {@link ServerStoreManager}.
 */
public abstract class StoreManagerImpl extends AbstractManager implements ServerStoreManager {

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Class<?> getManagerInterface() {
		return StoreManager.class;
	}
}
