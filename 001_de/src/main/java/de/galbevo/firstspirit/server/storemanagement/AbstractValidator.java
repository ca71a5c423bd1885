package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.firstspirit.store.access.StoreElementDTO;

/**
 * This abstract class can be used instead of the native Validator interface, to exclude the implementation of all methods. The implementation
 * of the abstract methods has to be implented in derived classes. This class provides some handy methods for implementing a derived Validator
 * <ul>
 * <li>{@link #getStore()} returns a reference to the store that will be validated</li>
 * </ul>
 */
public abstract class AbstractValidator implements Validator
{
	/**
	 * Set only by init; until init runs, getStore returns null, so subclasses must not touch the
	 * store earlier.
	 */
	private StoreImpl _store;

	/**
	 * Called once before any callback is used; a later call replaces the store reference for all
	 * following callbacks.
	 */
	@Override
	public void init(StoreImpl store)
	{
		_store = store;
	}

	/**
	 * Package-private, so only validators in this package can reach the store; it returns the
	 * exact instance passed to init.
	 */
	StoreImpl getStore()
	{
		return _store;
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The Abstract Class implements this method empty, since not every validator is interested in these kind of informations.
	 */
	@Override
	public void beforeUpdate(final StoreElementDTO oldElement, final StoreElementDTO changedElement, final long revisionId)
	{
		// empty implementation, since no validator is interested in all methods at all time
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The Abstract Class implements this method empty, since not every validator is interested in these kind of informations.
	 */
	@Override
	public void updateFailed(final StoreElementDTO oldElement, final StoreElementDTO changedElement, final long revisionId)
	{
		// empty implementation, since no validator is interested in all methods at all time
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The Abstract Class implements this method empty, since not every validator is interested in these kind of informations.
	 */
	@Override
	public void afterUpdate(final StoreElementDTO oldElement, final StoreElementDTO changedElement)
	{
		// empty implementation, since no validator is interested in all methods at all time
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The Abstract Class implements this method empty, since not every validator is interested in these kind of informations.
	 */
	@Override
	public void beforeRestore(final StoreElementDTO parent, final StoreElementDTO changedElement, final long revisionId)
	{
		// empty implementation, since no validator is interested in all methods at all time
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The Abstract Class implements this method empty, since not every validator is interested in these kind of informations.
	 */
	@Override
	public void afterRestore(final StoreElementDTO parent, final StoreElementDTO changedElement, final long revisionId)
	{
		// empty implementation, since no validator is interested in all methods at all time
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The Abstract Class implements this method empty, since not every validator is interested in these kind of informations.
	 */
	@Override
	public void afterRevert(final StoreElementDTO restoredElement, final long revisionId)
	{
		// empty implementation, since no validator is interested in all methods at all time
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The Abstract Class implements this method empty, since not every validator is interested in these kind of informations.
	 */
	@Override
	public void beforeDelete(final StoreElementDTO element, final boolean deleteRoot)
	{
		// empty implementation, since no validator is interested in all methods at all time
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The Abstract Class implements this method empty, since not every validator is interested in these kind of informations.
	 */
	@Override
	public void afterDelete(final StoreElementDTO parent, final StoreElementDTO element, final long deleteRevisionId, final boolean deleteRoot,
	                        final boolean couldBeReachableInRelease)
	{
		// empty implementation, since no validator is interested in all methods at all time
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The Abstract Class implements this method empty, since not every validator is interested in these kind of informations.
	 */
	@Override
	public void beforeInsert(final StoreElementDTO parent, final StoreElementDTO newChild, final long revisionId)
	{
		// empty implementation, since no validator is interested in all methods at all time
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The Abstract Class implements this method empty, since not every validator is interested in these kind of informations.
	 */
	@Override
	public void insertFailed(final StoreElementDTO newChild, final long revisionId)
	{
		// empty implementation, since no validator is interested in all methods at all time
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The Abstract Class implements this method empty, since not every validator is interested in these kind of informations.
	 */
	@Override
	public void afterInsert(final StoreElementDTO parent, final StoreElementDTO newChild, final long revisionId)
	{
		// empty implementation, since no validator is interested in all methods at all time
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The Abstract Class implements this method empty, since not every validator is interested in these kind of informations.
	 */
	@Override
	public void beforeMove(final StoreElementDTO oldParent, final StoreElementDTO newParent, final StoreElementDTO moveElement)
	{
		// empty implementation, since no validator is interested in all methods at all time
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The Abstract Class implements this method empty, since not every validator is interested in these kind of informations.
	 */
	@Override
	public void afterMove(final StoreElementDTO oldParent, final StoreElementDTO newParent, final StoreElementDTO moveElement,
	                      final long revisionId)
	{
		// empty implementation, since no validator is interested in all methods at all time
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The Abstract Class implements this method empty, since not every validator is interested in these kind of informations.
	 */
	@Override
	public void checkInternalState() throws IllegalStateException
	{
		// empty implementation
	}
}
