package de.galbevo.firstspirit.generate.values;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.agency.DataSnippet;
import de.galbevo.firstspirit.client.access.editor.lists.Index;
import de.galbevo.firstspirit.client.access.editor.lists.IndexAccessor;
import de.galbevo.firstspirit.client.plugin.dataaccess.DataAccessSession;
import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.FormDataProviding;
import de.galbevo.firstspirit.forms.FormData;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class IndexConverter implements ValueConverter<Index> {

	@Override
	public Class<Index> getValueType() {
		return Index.class;
	}

	@Override
	public Object convert(final Index index, final Context context) {
		return _convert(index, context);
	}

	private <T> Object _convert(final Index index, final Context context) {
		final IndexAccessorImpl<T> delegate = new IndexAccessorImpl<>(index, context);

		// Check whether data providers use the legacy formdata API and will provide "indirect" access
		// to the underlying data, if yes, we'll offer code based on deprecated generator API:
		DataAccessSession<T> session = delegate.getSession();
		FormDataProviding<T> formDataProviding = session.getAspect(FormDataProviding.TYPE);

		// Only sources with FormDataProviding get the Iterable variant; others receive the plain
		// accessor.
		return formDataProviding == null ? delegate : new IterableAccessor<>(delegate);
	}

	/**
	 * Legacy class that is used in case a data provider uses the whole Forms API infrastructure.
	 *
	 * This class will also provide an "iterator" method that can be used for such is-a relationships and
	 * that has a defined dependency on the Forms API, this iterator will log a warning in this case.
	 */
	private static class IterableAccessor<T> implements IndexAccessor, Iterable<FormData> {

		private final IndexAccessorImpl<T> _delegate;

		private IterableAccessor(final IndexAccessorImpl<T> delegate) {
			_delegate = delegate;
		}

		@Override
		public List<T> getValues() {
			return _delegate.getValues();
		}

		@Override
		public List<DataSnippet> getSnippets() {
			return _delegate.getSnippets();
		}

		@Override
		public boolean isEmpty() {
			return _delegate.isEmpty();
		}

		@Override
		public List<String> getIdentifiers() {
			return _delegate.getIdentifiers();
		}

		// Iterates the form data of the entries, using a fresh session.
		@Override
		public Iterator<FormData> iterator() {
			// Uses a separate session from the cached one, and logs a deprecation warning on each
			// call.
			return createFormDataIterator(_delegate.createSession());
		}

		private Iterator<FormData> createFormDataIterator(DataAccessSession<T> session) {
			Logging.logWarning("use of deprecated value generation method for an index editor", Index.class);
			return new FormDataIterator(session);
		}

		private class FormDataIterator implements Iterator<FormData> {
			private final Iterator<T> _iterator;
			private final FormDataProviding<T> _formDataProviding;

			FormDataIterator(final DataAccessSession<T> session) {
				// Fails fast if the session lacks the aspect, since every element needs conversion
				// through it.
				_formDataProviding = Objects.requireNonNull(session.getAspect(FormDataProviding.TYPE));
				// Applies the same access check as getValues; on denial the iterator is empty.
				_iterator = _delegate.getValues(session).iterator();
			}

			@Override
			public boolean hasNext() {
				return _iterator.hasNext();
			}

			@Override
			public FormData next() {
				T element = _iterator.next();
				return _formDataProviding.getFormData(element);
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		}
	}
}
