/*
 * Lock entry that lets any single store element be locked through the lock manager, registered
 * with lock type STORE_ELEMENT and also carrying the store type the element belongs to.
 */
package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.server.LockEntryImpl;
import de.galbevo.firstspirit.server.LockManager;

/**
 * Made to be able to lock any store element via the lock manager
 */
public class StoreElementLockEntry extends LockEntryImpl {

	private static final long serialVersionUID = 0;

	private final Store.Type _storeType;

	public StoreElementLockEntry(long projectId, long storeElementId, long sessionId, long user, Store.Type storeType) {
		super(projectId, storeElementId, LockManager.LockType.STORE_ELEMENT, sessionId, user);
		this._storeType = storeType;
	}

	public Store.Type getStoreType() {
		return _storeType;
	}

	/**
	 * Delegates entirely to the superclass and adds no comparison of the store type.
	 */
	@Override
	public boolean equals(Object o) {
		return super.equals(o);
	}
}
