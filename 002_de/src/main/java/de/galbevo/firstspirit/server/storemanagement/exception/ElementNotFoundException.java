/*
 * Checked exception for a store element that could not be found, optionally recording the project,
 * store type, element id and whether the release or current state was searched. The constructors
 * either fill these from arguments or copy them from another instance.
 */
package de.galbevo.firstspirit.server.storemanagement.exception;

import de.galbevo.firstspirit.access.store.Store;

/**
 * exception-class to mark not found store-elements
 */
public class ElementNotFoundException extends Exception {

	private static final long serialVersionUID = -5761160889235140343L;

	private final long _projectId;
	private final Store.Type _storeType;
	private final long _elementId;
	private final boolean _release;

	/**
	 * With only a message, the ids are set to -1 and the store type to null, so getters cannot
	 * tell which element was meant.
	 */
	public ElementNotFoundException(String message) {
		super(message);
		this._projectId = -1;
		this._elementId = -1;
		this._storeType = null;
		this._release = false;
	}

	public ElementNotFoundException(long projectId, Store.Type storeType, long elementId, boolean release) {
		// Builds the default message, e.g. id 7 in a release search gives "element with id '7' not
		// found in store '<type>' (release)".
		this(projectId, storeType, elementId, release,
			"element with id '" + elementId + "' not found in store '" + storeType + "' (" + (release ? "release" : "current") + ')');
	}

	public ElementNotFoundException(long projectId, Store.Type storeType, long elementId, boolean release, String message) {
		super(message);
		this._projectId = projectId;
		this._storeType = storeType;
		this._elementId = elementId;
		this._release = release;
	}

	public ElementNotFoundException(final ElementNotFoundException o) {
		// Copies the message and the recorded fields but not the cause, so the copy starts with
		// its own stack trace.
		super(o.getMessage());
		this._projectId = o.getProjectId();
		this._storeType = o.getStoreType();
		this._elementId = o.getElementId();
		this._release = o.isRelease();
	}

	public long getProjectId() {
		return this._projectId;
	}

	public Store.Type getStoreType() {
		return this._storeType;
	}

	public boolean isRelease() {
		return this._release;
	}

	public long getElementId() {
		return _elementId;
	}
}
