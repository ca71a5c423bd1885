package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * Indicates that this {@code GomElement} implements the {@link #getUidType()} method.
 */
public interface GomUidTypeProviding {

	/**
	 * Returns the {@link de.galbevo.firstspirit.access.store.IDProvider.UidType UidType} of this {@code GomElement}.
	 *
	 * @return the {@link de.galbevo.firstspirit.access.store.IDProvider.UidType UidType} of this {@code GomElement}
	 *         or {@code null} if this object does not have a fixed {@link de.galbevo.firstspirit.access.store.IDProvider.UidType UidType}.
	 */
	IDProvider.UidType getUidType();
}
