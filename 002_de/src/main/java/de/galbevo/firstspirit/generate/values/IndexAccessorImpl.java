/*
 * Gives generation code access to the entries chosen in an Index editor value: their identifiers,
 * the records loaded from the editor's data source, and data snippets built from those records. A
 * data access session for the source is created on first need and cached, and the snippet provider
 * comes from that cached session, so values and snippets share one session. getValues(session)
 * lets callers pass another session, such as a fresh one from createSession.
 */
package de.galbevo.firstspirit.generate.values;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.AbstractList;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomIndex;
import de.galbevo.firstspirit.access.store.templatestore.gom.lists.GomIndexSource;
import de.galbevo.firstspirit.agency.DataSnippet;
import de.galbevo.firstspirit.agency.Image;
import de.galbevo.firstspirit.client.access.editor.lists.Index;
import de.galbevo.firstspirit.client.access.editor.lists.IndexAccessor;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSessions;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataSnippetProvider;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.DataAccessControlling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Delegate class for {@see Index}.
 *
 * The delegate class will provide access to the values as specified by the Index' current data configuration.
 */
class IndexAccessorImpl<T> implements IndexAccessor {

	private final Index _index;
	private final ValueConverter.Context _context;
	/**
	 * Both fields are filled lazily by getSession and getDataSnippetProvider and are never reset
	 * afterwards.
	 */
	private DataAccessSession<T> _session;
	private DataSnippetProvider<T> _dataSnippetProvider;

	IndexAccessorImpl(final Index index, final ValueConverter.Context context) {
		_index = index;
		_context = context;
	}

	@Override
	public List<String> getIdentifiers() {
		// Identifiers keep the order in which the index yields its records.
		final ArrayList<String> identifiers = new ArrayList<>();
		for (final Index.Record record : _index) {
			identifiers.add(record.getIdentifier());
		}
		return identifiers;
	}

	@Override
	public List<T> getValues() {
		return getValues(getSession());
	}

	@Override
	public List<DataSnippet> getSnippets() {
		return new DataSnippetWrappingList(getValues());
	}

	@Override
	public boolean isEmpty() {
		return _index.isEmpty();
	}

	List<T> getValues(DataAccessSession<T> session) {
		// If the session offers access control and access is denied in the current base context, a
		// warning is logged and an empty list is returned instead of throwing.
		final DataAccessControlling accessControlling = session.getAspect(DataAccessControlling.TYPE);
		if(accessControlling != null) {
			try {
				accessControlling.requireAccess(_context.getBaseContext());
			} catch (DataAccessControlling.AccessDeniedException e) {
				Logging.logWarning("Accessing data failed: " + e.getMessage(), IndexAccessor.class);
				return Collections.emptyList();
			}
		}
		final List<String> entries = new ArrayList<>(_index.size());
		for (final Index.Record record : _index) {
			entries.add(record.getIdentifier());
		}
		// The session resolves the identifiers into data objects; an index without records passes
		// an empty list.
		return session.getData(entries);
	}

	DataAccessSession<T> getSession() {
		if(_session == null) {
			_session = createSession();
		}
		return _session;
	}

	// Creates a new session for the index' data source on every call:
	DataAccessSession<T> createSession() {
		// The context's form must be a GomIndex or this cast throws ClassCastException; its source
		// name and configuration, plus the release flag, select the data.
		GomIndex form = (GomIndex) _context.getForm();
		GomIndexSource source = form.source();
		boolean release = _context.isRelease();
		return DataAccessSessions.createSession(source.name(), source.configuration(), release, _context.getBaseContext());
	}

	private DataSnippetProvider<T> getDataSnippetProvider() {
		if(_dataSnippetProvider == null) {
			_dataSnippetProvider = getSession().createDataSnippetProvider();
		}
		return _dataSnippetProvider;
	}

	/**
	 * List implementation that wraps data entries with DataSnippet wrappers.
	 */
	private class DataSnippetWrappingList extends AbstractList<DataSnippet> {
		private final List<T> _values;

		DataSnippetWrappingList(final List<T> values) {
			_values = values;
		}

		@Override
		public DataSnippet get(final int index) {
			// A new wrapper is built on each get; it holds only the record and asks the shared
			// provider when a snippet part is requested.
			return new DataSnippetWrapper(_values.get(index));
		}

		@Override
		public int size() {
			return _values.size();
		}
	}

	/**
	 * Wrapper implementation that uses the data access infrastructure to generate
	 * legacy snippets.
	 */
	private class DataSnippetWrapper implements DataSnippet {
		private final T _data;

		DataSnippetWrapper(final T data) {
			_data = data;
		}

		@Override
		public Image<?> getThumbnail() {
			// Thumbnail, header and extract are all produced in the context's language.
			return getDataSnippetProvider().getThumbnail(_data, _context.getLanguage());
		}

		@Override
		public String getHeader() {
			return getDataSnippetProvider().getHeader(_data, _context.getLanguage());
		}

		@Override
		public String getExtract() {
			return getDataSnippetProvider().getExtract(_data, _context.getLanguage());
		}
	}
}
