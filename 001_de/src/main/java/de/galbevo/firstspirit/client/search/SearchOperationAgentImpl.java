package de.galbevo.firstspirit.client.search;

import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.firstspirit.access.search.ResultEntryWrapper;
import de.galbevo.firstspirit.agency.OperationAgent;
import de.galbevo.firstspirit.agency.OperationType;
import de.galbevo.firstspirit.agency.SearchOperationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.dialog.search.SearchStoreElementsOperation;
import de.galbevo.firstspirit.client.dialog.search.SearchStoreElementsOperationImpl;

/**
 * Default implementation for {@link SearchOperationAgent}.
 */
public enum SearchOperationAgentImpl implements SearchOperationAgent {

	/**
	 * Singleton; setBroker must be called before local operations are created, because they
	 * capture the current broker.
	 */
	INSTANCE;

	private volatile SpecialistsBroker _broker;
	private final ConcurrentHashSet<NSearchStoreElementsOperation.SearchProgressListener> _listeners;
	private String _lastPattern;

	SearchOperationAgentImpl() {
		_listeners = new ConcurrentHashSet<NSearchStoreElementsOperation.SearchProgressListener>();
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * Listeners will be removed only by calling {@link #removeProgressListener(NSearchStoreElementsOperation.SearchProgressListener)},
	 * listener keeps a hard reference.
	 *
	 * @param listener the listener that is iterated
	 */
	@Override
	public void addProgressListener(final NSearchStoreElementsOperation.SearchProgressListener listener) {
		_listeners.add(listener);
	}

	/**
	 * {@inheritDoc}
	 * <p/>
	 * The listener is wrapped and removed again once the search has finished.
	 *
	 * @param listener the listener to be wrapped
	 * @throws NullPointerException if the parameter is null
	 */
	@Override
	public void addWeakProgressListener(final NSearchStoreElementsOperation.SearchProgressListener listener) {
		// Each call adds a new wrapper, so removeProgressListener with the original listener
		// cannot find it; the wrapper removes itself on finish.
		_listeners.add(new WeakSearchProgressListener(this, listener));
	}

	@Override
	public void removeProgressListener(final NSearchStoreElementsOperation.SearchProgressListener listener) {
		_listeners.remove(listener);
	}

	@Override
	public <P> P getOperation(final OperationType<P> type) {
		// The two search operation types are built locally without checking the broker; any other
		// type needs a broker.
		if (NSearchStoreElementsOperation.TYPE.equals(type)) {
			// The operation copies the listener set, so listeners added later only reach
			// operations created afterwards.
			return type.cast(new NSearchStoreElementsOperationImpl(_broker, _listeners));
		} else if (SearchStoreElementsOperation.TYPE.equals(type)) {
			return type.cast(new SearchStoreElementsOperationImpl(_broker));
		}

		if (_broker == null) {
			throw new NullPointerException("Expected not null SpecialistsBroker");
		}

		// All other operation types are delegated to the broker's OperationAgent.
		final OperationAgent operationAgent = _broker.requireSpecialist(OperationAgent.TYPE);
		return operationAgent.getOperation(type);
	}

	public void setBroker(final SpecialistsBroker broker) {
		if (broker == null) {
			throw new NullPointerException("Expected not null SpecialistsBroker");
		}
		_broker = broker;
	}

	public void setLastPattern(final String lastPattern) {
		_lastPattern = lastPattern;
	}

	/**
	 * Returns the stored pattern of the last search operation.
	 *
	 * @return the last search pattern, or null if none has been set
	 */
	public String getLastPattern() {
		return _lastPattern;
	}

	/**
	 * Weak implementation of {@link NSearchStoreElementsOperation.SearchProgressListener}.
	 * Removes the listener after {@link #onSearchFinished()} was called.
	 */
	private static class WeakSearchProgressListener implements NSearchStoreElementsOperation.SearchProgressListener {

		private NSearchStoreElementsOperation.SearchProgressListener _delegate;
		private final SearchOperationAgent _agent;

		public WeakSearchProgressListener(final SearchOperationAgent agent, final NSearchStoreElementsOperation.SearchProgressListener listener) {
			if (listener == null) {
				throw new NullPointerException("Expected not null SearchProgressListener");
			}
			_agent = agent;
			_delegate = listener;
		}

		@Override
		public void onSearchStarted(final String pattern) {
			final NSearchStoreElementsOperation.SearchProgressListener delegate = _delegate;
			if (delegate != null) {
				delegate.onSearchStarted(pattern);
			}
		}

		@Override
		public void onProgress(final SearchProgress searchProgress) {
			final NSearchStoreElementsOperation.SearchProgressListener delegate = _delegate;
			if (delegate != null) {
				delegate.onProgress(searchProgress);
			}
		}

		@Override
		public void onResult(final ResultEntryWrapper resultEntry) {
			final NSearchStoreElementsOperation.SearchProgressListener delegate = _delegate;
			if (delegate != null) {
				delegate.onResult(resultEntry);
			}
		}

		@Override
		public void onSearchFinished() {
			// already finished and detached
			if (_delegate == null) {
				return;
			}
			_delegate.onSearchFinished();
			// remove listener reference on finish.
			_agent.removeProgressListener(this);
			_delegate = null;
		}

		@Override
		public void onSearchError(final String message) {
			// Errors arriving after the finish are dropped.
			if (_delegate == null) {
				return;
			}
			_delegate.onSearchError(message);
		}
	}
}
