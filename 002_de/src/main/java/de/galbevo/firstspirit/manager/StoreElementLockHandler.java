package de.galbevo.firstspirit.manager;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.server.LockedException;
import de.galbevo.firstspirit.server.WriteLockedException;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;
import de.galbevo.firstspirit.server.storemanagement.exception.RevisionMismatchException;
import de.galbevo.firstspirit.storage.Revision;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Locks and unlocks store elements on behalf of a user. The subtree methods report which ids were
 * affected.
 */
public interface StoreElementLockHandler {
	/**
	 * With optimisticLock set, the given revision is checked and RevisionMismatchException signals
	 * that it is out of date; LockedException and WriteLockedException signal conflicting locks.
	 * lockDeletedElement also allows locking elements that are marked deleted.
	 */
	public void lockElement( final long userId, final Store.Type type, final long storeElementId,
							 final Revision revision, boolean optimisticLock, boolean lockDeletedElement ) throws
			IOException, ElementNotFoundException, RevisionMismatchException, LockedException, WriteLockedException;

	/**
	 * Releases a lock held by the user on a single element.
	 */
	public void unlockElement( final long userId, final Store.Type type,
							   final long elementId ) throws IOException, ElementNotFoundException;

	/**
	 * Int the case of an element tree XXX is unlocked before this call.
	 * If the locking user has the right to lock XXX but not all of its subtree, the process will do the best to lock the subtree.
	 *
	 * @param userId
	 * @param type
	 * @param storeElementId
	 * @param revision
	 * @return a map which key is the element id and value is its owner. If a subtree was not locked, the owner will be the user indicated by
	 * the userId argument
	 * @throws IOException
	 * @throws ElementNotFoundException
	 * @throws RevisionMismatchException
	 * @throws LockedException
	 * @throws WriteLockedException
	 */
	public Map<Long, Long> lockSubTree( final long userId, final Store.Type type, final long storeElementId,
										final Revision revision, boolean optimisticLock, boolean lockDeletedElement ) throws
			IOException, ElementNotFoundException, RevisionMismatchException, LockedException, WriteLockedException;

	/**
	 * @param userId
	 * @param type
	 * @param elementId
	 * @return a List of unlocked ids
	 * @throws IOException
	 * @throws ElementNotFoundException
	 */
	public List<Long> unlockSubTree( final long userId, final Store.Type type,
									 final long elementId ) throws IOException, ElementNotFoundException;
}
