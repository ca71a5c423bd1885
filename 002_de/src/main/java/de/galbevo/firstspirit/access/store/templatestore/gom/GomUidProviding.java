package de.galbevo.firstspirit.access.store.templatestore.gom;

/**
 * Indicates that this {@code GomElement} implements the {@link #getUid()} method.
 */
public interface GomUidProviding {

	/**
	 * Returns the UID of this {@code GomElement}.
	 *
	 * @return the UID of this {@code GomElement} or {@code null} if this object does not have a
	 *         UID or this object does not support UID's at all.
	 */
	String getUid();
}
