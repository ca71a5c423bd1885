package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.access.store.LockException;

/**
 * A lockable is an object that can be marked as changed. It can also be locked in order to specify
 * that one has exclusive access rights to the changed object - e.g. for editing it in a project
 * or in the template edit host.
 *
 */
public interface Lockable {

	/**
	 * Locks this lockable.
	 */
	public void lock() throws ConcurrentChangeException, LockException;

	/**
	 * Unlocks this lockable.
	 */
	public void unlock();

	/**
	 * Returns true if this lockable is locked.
	 */
	public boolean isLocked();

	/**
	 * Save changes made to the item.
	 */
	public void save();

	/**
	 * Return true if item has changed.
	 */
	public boolean isChanged();

	/**
	 * Refreshes the item state if no changes have been made locally.
	 */
	public void refresh();
}
