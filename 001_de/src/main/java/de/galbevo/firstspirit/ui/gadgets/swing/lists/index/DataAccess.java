package de.galbevo.firstspirit.ui.gadgets.swing.lists.index;

import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataValidating;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.SessionAspectType;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>Data access helper class for lazy access, caching, data setting and session invalidation.</p>
 * <p><b>Note:</b> It is a state aware helper. Cached data can be cleared by means of the {@link #invalidate()} method call.</p>
 */
public class DataAccess<D> {

	private final DataAccessSession<D> _session;

	/**
	 * Keyed by identifier; an empty Optional records a lookup that failed, so it is not retried
	 * until invalidate or setData.
	 */
	private final Map<String, Optional<D>> _data;

	DataAccess(final DataAccessSession<D> session) {
		_session = session;
		// A concurrent map, so lookups and cache writes may come from several threads without
		// extra locking; it also rejects null values, hence the Optional wrapper.
		_data = new ConcurrentHashMap<>();
	}

	/**
	 * Gets the session this helper operates.
	 */
	public DataAccessSession<D> getSession() {
		return _session;
	}

	/**
	 * Requests an aspect from the session this helper operates.
	 * @return The requested aspect or null if not present.
	 */
	public <A> A requestAspect(final SessionAspectType<A> aspect) {
		return _session.getAspect(aspect);
	}

	/**
	 * Requires an aspect from the session this helper operates.
	 * @return The required aspect.
	 * @throws NullPointerException if aspect is not present.
	 */
	public <A> A requireAspect(final SessionAspectType<A> aspect) {
		return Objects.requireNonNull(requestAspect(aspect), "Required "+aspect+" not available");
	}

	/**
	 * Caches and returns data retrieved from the session.
	 */
	public D getData(final Serializable identifier) throws NoSuchElementException {
		if (identifier == null) {
			throw new NoSuchElementException("Expected not null identifier for session='" + _session.getClass().getName());
		}
		// check cache...
		final String stringIdentifier = (String) identifier;
		// A null session result and a NoSuchElementException from the session both end as a cached
		// empty entry, and both lead to the throw below.
		if (!_data.containsKey(stringIdentifier)) {
			try {
				final D sessionData = _session.getData(stringIdentifier);
				if (sessionData == null) {
					throw new NoSuchElementException("Session data for identifier='" + stringIdentifier + "' is null for session='" + _session.getClass().getName() );
				} else {
					final Optional<D> data = Optional.of(sessionData);
					_data.put(stringIdentifier, data);
				}
			} catch (final NoSuchElementException e) {
				// ... and cache an empty entry if that fails
				_data.put(stringIdentifier, Optional.empty());
			}
		}
		// Throws with the bare identifier when the cached entry is empty, including on every later
		// call for the same identifier.
		return _data.getOrDefault(stringIdentifier, Optional.empty())
				.orElseThrow(() -> new NoSuchElementException(stringIdentifier));
	}

	/**
	 * Sets the cached data for an identifier, or removes it if data is null.
	 */
	public void setData(final Serializable identifier, final D data) {
		final String stringIdentifier = (String) identifier;
		if (data != null) {
			_data.put(stringIdentifier, Optional.of(data));
		} else {
			// Removing rather than caching empty means the next getData asks the session again.
			_data.remove(stringIdentifier);
		}
	}

	/**
	 * Clears all cached data of the underlying session.
	 */
	public void invalidate() {
		_data.clear();
	}

	/**
	 * Finds identifiers which are probably broken.
	 * @param identifiers Identifiers to test.
	 * @return Set of broken identifiers found.
	 */
	Set<String> findInvalidData(final Set<String> identifiers) {
		// Without a DataValidating aspect each identifier is loaded through getData, which also
		// fills the cache for all of them.
		final DataValidating validating = _session.getAspect(DataValidating.TYPE);
		final Set<String> brokenDataIdentifiers = new HashSet<>();
		if (validating == null) {
			for (final String identifier : identifiers) {
				try {
					getData(identifier);
				} catch (final NoSuchElementException e) {
					brokenDataIdentifiers.add(identifier);
				}
			}
		} else {
			// With the aspect, only identifiers reported through addError count as broken, and the
			// cache is left untouched.
			validating.appendIssues(new BrokenDataCollector(brokenDataIdentifiers), identifiers);
		}
		return brokenDataIdentifiers;
	}

	private static class BrokenDataCollector implements DataValidating.IssuesCollector {

		public final Set<String> identifiers;

		private BrokenDataCollector(final Set<String> brokenDataIdentifiers) {
			this.identifiers = brokenDataIdentifiers;
		}

		@Override
		public void addError(final String identifier) {
			identifiers.add(identifier);
		}

	}
}
