/*
 * Turns a FormDataList into a list view that reads straight from the original and switches to a
 * private ArrayList copy before its first structural change, so edits made through the result do
 * not reach the source list. The producer is taken from the source once and returned as is.
 */
package de.galbevo.firstspirit.generate.values;

import de.galbevo.common.util.AbstractList;
import de.galbevo.firstspirit.access.editor.FormDataProducer;
import de.galbevo.firstspirit.access.editor.fslist.IdProvidingFormData;
import de.galbevo.firstspirit.forms.FormDataList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

class FormDataListConverter implements ValueConverter<FormDataList> {
	@Override
	public Class<FormDataList> getValueType() {
		return FormDataList.class;
	}

	@Override
	public Object convert(FormDataList value, Context context) {
		return new CopyOnModificationList(value, value.getProducer());
	}

	/**
	 * Simple implementation that uses a FormDataList internally, copying the instance as soon as
	 * any list-specific modifications are performed.
	 */
	private static class CopyOnModificationList extends AbstractList<IdProvidingFormData> implements FormDataList {
		private final AtomicReference<List<IdProvidingFormData>> _listReference;
		private final FormDataProducer _producer;

		CopyOnModificationList(List<IdProvidingFormData> list, FormDataProducer producer) {
			_listReference = new AtomicReference<>(list);
			_producer = producer;
		}

		@Override
		public FormDataProducer getProducer() {
			return _producer;
		}

		@Override
		public IdProvidingFormData get(int index) {
			return _listReference.get().get(index);
		}

		@Override
		public synchronized int size() {
			return _listReference.get().size();
		}

		@Override
		public boolean contains(Object o) {
			return _listReference.get().contains(o);
		}

		@Override
		public void add(int index, IdProvidingFormData element) {
			copyIfNeeded();
			_listReference.get().add(index, element);
		}

		@Override
		public IdProvidingFormData set(int index, IdProvidingFormData element) {
			copyIfNeeded();
			return _listReference.get().set(index, element);
		}

		@Override
		public IdProvidingFormData remove(int index) {
			copyIfNeeded();
			return _listReference.get().remove(index);
		}

		@Override
		public boolean remove(Object o) {
			// Checking membership first avoids making a copy when the element is absent and
			// nothing would change.
			if(_listReference.get().contains(o)) {
				copyIfNeeded();
				return _listReference.get().remove(o);
			} else {
				return false;
			}
		}

		@Override
		public synchronized void clear() {
			// Clearing needs no copy, because the source is left untouched and simply replaced by
			// a fresh empty list.
			_listReference.set(new ArrayList<IdProvidingFormData>());
		}

		/**
		 * A copy is made only while the held list is still the source FormDataList; after that the
		 * reference holds an ArrayList, so later writes reuse it. Example: set(0, x) followed by
		 * remove(1) copies once, at the set.
		 */
		private synchronized void copyIfNeeded() {
			final List<IdProvidingFormData> list = _listReference.get();
			if(list instanceof FormDataList) {
				final List<IdProvidingFormData> copy = new ArrayList<>(_listReference.get());
				_listReference.set(copy);
			}
		}
	}
}
