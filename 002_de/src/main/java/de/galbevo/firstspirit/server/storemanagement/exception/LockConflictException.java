/*
 * Unchecked exception for a lock conflict on a store element, holding the element id and store
 * type alongside the message.
 */
package de.galbevo.firstspirit.server.storemanagement.exception;

import de.galbevo.common.UncheckedException;
import de.galbevo.firstspirit.access.store.Store;

/**
 * Exception-Type indicating a lock conflict on a store element.
 */
public class LockConflictException extends UncheckedException {

	private static final long serialVersionUID = 1;

	final long _id;
	final Store.Type _storeType;

	public LockConflictException(String message, long id, Store.Type storeType) {
		super(message);
		this._id = id;
		this._storeType = storeType;
	}

	/**
	 * The cause variant lets a lower-level failure behind the conflict be passed along with it.
	 */
	public LockConflictException(String message, long id, Store.Type storeType, Throwable cause) {
		super(message, cause);
		this._id = id;
		this._storeType = storeType;
	}
}
