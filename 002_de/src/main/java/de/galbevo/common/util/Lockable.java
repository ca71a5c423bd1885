package de.galbevo.common.util;

/**
 * Eigenschaft Objekt(e) sperren zu können
 */
public interface Lockable {
	/**
	 * Acquires the lock; each acquire is meant to be paired with release().
	 */
	void acquire();

	void release();
}
