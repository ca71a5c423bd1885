/*
 * Iterates over an element's revisions from youngest to oldest. It fetches them lazily in blocks
 * of BLOCK_SIZE from the element's revision provider into a cache that later calls read by index.
 * hasNext triggers loading and next only reads what is already cached, so next must follow a
 * successful hasNext. refresh puts revisions newer than the cached head at the front of the cache
 * and resets the cursor.
 */
package de.galbevo.firstspirit.client.gui.tree.store;

import de.galbevo.common.util.ElementProvider;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.storage.ConfigurableRevisionFilter;
import de.galbevo.firstspirit.storage.Revision;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class StoreElementRevisionIterator implements Iterator<Revision> {
	private static final int BLOCK_SIZE = 20;

	private final ElementProvider<Revision> _element;
	private final List<Revision> _cache;
	private final AtomicBoolean _hasNext = new AtomicBoolean(true);
	/**
	 * Index of the revision last returned by next; it is -1 before the first call and after reset.
	 */
	private final AtomicInteger _lastIndex = new AtomicInteger(-1);

	/**
	 * Last revision of the most recent block, used as the upper bound when fetching the next older
	 * block; it is null until the first load.
	 */
	private Revision _maxRevision;

	public StoreElementRevisionIterator(final IDProvider element) {
		_element = element.asRevisionProvider();
		_cache = new CopyOnWriteArrayList<>();
	}

	@Override
	public boolean hasNext() {
		return ensure(_lastIndex.get() + 1);
	}

	private boolean ensure(final int index) {
		if (index < _cache.size()) return true;

		// Keeps loading until the cache also holds index + 1, so one entry beyond the requested
		// one is present. Example: index 0 on an empty cache loads one block of 20 and stops,
		// since 1 < 20. An empty block stops all further loading.
		while (index + 1 >= _cache.size() && _hasNext.get()) {
			final List<Revision> history = load(_maxRevision, null, BLOCK_SIZE);

			if (history.isEmpty()) {
				_hasNext.set(false);
			} else {
				_maxRevision = history.get(history.size() - 1);
			}

			_cache.addAll(history);
		}

		return index < _cache.size();
	}

	@Override
	public Revision next() {
		if (_lastIndex.get() + 1 >= _cache.size())
			throw new NoSuchElementException();

		return _cache.get(_lastIndex.incrementAndGet());
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("Remove is not supported");
	}

	public Revision getNeighbour(final Revision revision, boolean prior) {
		final int index = _cache.indexOf(revision);

		if (index == -1) throw new NoSuchElementException();

		// prior means older, which is the higher index and may need loading; the younger neighbour
		// is always already cached.
		if (prior && ensure(index + 1)) {
			return _cache.get(index + 1);
		} else if (!prior && index > 0) {
			return _cache.get(index - 1);
		}

		return null;
	}

	private List<Revision> load(final Revision maxRevision, final Revision minRevision, final int max) {
		final ConfigurableRevisionFilter.Builder builder = ConfigurableRevisionFilter.builder();

		if (maxRevision != null) {
			builder.maxRevisionId(maxRevision.getId());
		}

		if (minRevision != null) {
			builder.minRevisionId(minRevision.getId());
		}

		return _element.getElements(maxRevision, minRevision, max, builder.build());
	}
	
	/**
	 * @return Returns the revisions which were loaded.
	 */
	public List<Revision> refresh() {
		reset();

		if (_cache.isEmpty()) {
			return Collections.emptyList();
		}

		final Revision youngestRevision = _cache.get(0);
		final List<Revision> youngerHistory = load(null, youngestRevision, -1);
		_cache.addAll(0, youngerHistory);
		
		return youngerHistory;
	}

	public void reset() {
		_lastIndex.set(-1);
	}
}
