/*
 * Runs element queries over the connection taken from the user service and hands out the hits
 * either as lazily polled iterables or as a list ordered by sort index. Each call to an iterable's
 * iterator() starts a fresh query handle. It also records a weak reference to the new iterator,
 * together with that handle, in a shared concurrent queue. The next iterator() call first sweeps
 * that queue and aborts the handles whose iterator has been garbage collected. Both answer and
 * sorted throw IllegalStateException when no connection is present.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.manager.SearchSettings;
import de.galbevo.firstspirit.query.ElementQueryHandle;
import de.galbevo.firstspirit.query.QueryService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

public class QueryAgentImpl implements QueryAgent {

	/**
	 * Shared by all iterables of this agent; entries are added in ElementIterable.iterator() and
	 * removed only by cleanUpIterators once their iterator is unreachable.
	 */
	private final ConcurrentLinkedQueue<ElementIteratorReference> _queryIteratorQueue;
	private final UserService _userService;

	public QueryAgentImpl(final UserService userService) {
		_userService = userService;
		_queryIteratorQueue = new ConcurrentLinkedQueue<ElementIteratorReference>();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Iterable<IDProvider> answer(final String query) {
		final Connection connection = _userService.getConnection();
		if (connection == null) {
			throw new IllegalStateException("Not connected.");
		}
		// Null settings are passed through to queryElements; no query runs until iterator() is
		// called on the returned iterable.
		return new ElementIterable(query, connection, null);
	}

	public Iterable<IDProvider> answer(final String query, final SearchSettings settings) {
		final Connection connection = _userService.getConnection();
		if (connection == null)
			throw new IllegalStateException("Not connected.");
		return new ElementIterable(query, connection, settings);
	}

	public List<IDProvider> sorted(final String query, final SearchSettings settings) {
		final Connection connection = _userService.getConnection();
		if (connection == null)
			throw new IllegalStateException("Not connected.");
		final QueryService queryService = connection.getService(QueryService.class);
		final ElementQueryHandle handle = queryService.queryElements(settings, query);
		List<SortableHits> hits = new ArrayList<SortableHits>();
		// ElementIterator polls the handle until it is finished, so hits after an empty poll are kept.
		for (final ElementIterator iterator = new ElementIterator(handle); iterator.hasNext(); ) {
			final IDProvider hit = iterator.next();
			// The handle's sort index is read right after each hit is taken, pairing each hit with
			// the value the handle reports at that moment.
			hits.add(new SortableHits(hit, handle.getSortIndex()));
		}
		// Collections.sort is stable, so hits with equal index keep arrival order; e.g. indices 2,
		// 0, 2 arriving as A, B, C give B, A, C.
		Collections.sort(hits);
		List<IDProvider> result = new ArrayList<IDProvider>(hits.size());
		for (SortableHits hit : hits) {
			result.add(hit.element);
		}
		return result;
	}

	private void cleanUpIterators() {
		ElementIteratorReference ref;
		// The peek skips creating a queue iterator when nothing is registered.
		if (_queryIteratorQueue.peek() != null) {
			final Iterator<ElementIteratorReference> it = _queryIteratorQueue.iterator();
			while (it.hasNext()) {
				ref = it.next();
				// A null referent means the iterator was garbage collected; its handle is aborted
				// before the entry is dropped.
				if (ref.get() == null) {
					ref.handle.abort();
					it.remove();
				}
			}
		}
	}

	private class ElementIterable implements Iterable<IDProvider> {
		private final String _query;
		private final SearchSettings _settings;
		private final QueryService _queryService;

		ElementIterable(final String query, final Connection connection, final SearchSettings settings) {
			_query = query;
			_settings = settings;
			_queryService = connection.getService(QueryService.class);
		}

		public Iterator<IDProvider> iterator() {
			// Stale entries are swept first, then a new query starts, so every iterator owns its
			// own handle and iterating the same iterable twice runs the query twice.
			cleanUpIterators();

			ElementQueryHandle handle = _queryService.queryElements(_settings, _query);
			ElementIterator elementIterator = new ElementIterator(handle);
			_queryIteratorQueue.offer(new ElementIteratorReference(elementIterator, handle));

			return elementIterator;
		}
	}

	/**
	 * Holds the handle strongly while holding the iterator weakly, so the handle can still be
	 * aborted after the iterator is gone.
	 */
	private static class ElementIteratorReference extends WeakReference<ElementIterator> {
		final ElementQueryHandle handle;

		ElementIteratorReference(final ElementIterator elementIterator, final ElementQueryHandle queryHandle) {
			super(elementIterator);
			handle = queryHandle;
		}
	}

	private static class ElementIterator implements Iterator<IDProvider> {
		private final ElementQueryHandle _handle;
		/**
		 * Buffers one fetched hit between hasNext and next; null means nothing is buffered, so
		 * repeated hasNext calls consume no hits.
		 */
		private final AtomicReference<IDProvider> _next;

		ElementIterator(final ElementQueryHandle handle) {
			_handle = handle;
			_next = new AtomicReference<IDProvider>();
		}

		public boolean hasNext() {
			// fill the next reference, if necessary
			if (_next.get() != null) {
				return true;
			}

			// Keeps polling while getHit returns null and the handle is unfinished; the loop ends
			// only on a hit or once the handle reports finished.
			while (true) {
				final IDProvider hit = _handle.getHit();
				if (hit != null) {
					_next.set(hit);
					return true;
				} else if (_handle.isFinished()) {
					return false;
				}
			}
		}

		public IDProvider next() {
			if (hasNext()) {
				// getAndSet empties the buffer so the following hasNext fetches a new hit.
				return _next.getAndSet(null);
			} else {
				throw new NoSuchElementException("No next element");
			}
		}

		public void remove() {
			throw new UnsupportedOperationException("Remove not supported");
		}
	}

	static final class SortableHits implements Comparable<SortableHits> {

		final IDProvider element;
		final int sortIndex;

		SortableHits(final IDProvider element, final int sortIndex) {
			this.element = element;
			this.sortIndex = sortIndex;
		}
		@Override
		public int compareTo(final SortableHits o) {
			// Orders ascending by index alone; Integer.compare avoids the overflow a subtraction
			// could hit for far-apart values.
			return Integer.compare(sortIndex, o.sortIndex);
		}
	}
}
