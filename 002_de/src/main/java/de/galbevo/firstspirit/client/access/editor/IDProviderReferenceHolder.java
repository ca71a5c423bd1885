package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * Represents a reference to a store element, not to be confused with an editor
 * reference.
 */
public interface IDProviderReferenceHolder extends ReferenceHolder {
	/**
	 * @return the referenced element; should only be called if {@link #exists()} is true.
	 *
	 * @throws IllegalStateException  If the referenced element is not available.
	 */
	IDProvider getElement() throws IllegalStateException;

	/**
	 * @return the ID (remote) of the element this value instance references.
	 */
	String getRemote();

	/**
	 * @return checks if the element this value references exists.
	 */
	boolean exists();
}
