package de.galbevo.firstspirit.access.store;

import java.io.IOException;

public class ElementNotFoundException extends IOException {
	private static final long serialVersionUID = -8333979256562138641L;

	private final long _id;

	/**
	 * Without a message, getMessage returns null, and only the id identifies the missing element.
	 */
	public ElementNotFoundException(long id) {
		_id = id;
	}

	public ElementNotFoundException(long id, String message) {
		super(message);
		_id = id;
	}

	/**
	 * @return the id of the Element
	 */
  @Deprecated
  public long getID() {
		return _id;
	}

	/**
	 * @return the id of the Element
	 */
	public long getId() {
		// Returns the same field as the deprecated getID.
		return _id;
	}
}
