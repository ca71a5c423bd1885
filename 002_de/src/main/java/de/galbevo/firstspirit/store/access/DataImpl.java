package de.galbevo.firstspirit.store.access;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.reference.AbstractReference;
import de.galbevo.firstspirit.access.editor.reference.Reference;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.DataValue;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Monoglot;
import de.galbevo.firstspirit.access.store.MultiPageParams;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomUtil;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.access.editor.EditorValueFactory;
import de.galbevo.firstspirit.client.access.editor.EditorValues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

/**
 * The default implementation of the {@link Data} interface.
 */
public class DataImpl implements Data {
	public static final String TEMPLATE_CONTENT_TAG_NAME = "TEMPLATECONTENT";

	private final Map<String, DataValue> _values;
	private final SpecialistsBroker _broker;
	private final GomEditorProvider _gomProvider;
	private final boolean _isRelease;
	private IDProvider _owner;
	private volatile List<String> _names;
	private boolean _metaMode;
	private boolean _defaultMode;
	private Monoglot _monoglot;

	public DataImpl(final GomEditorProvider gomProvider, final boolean isRelease) {
		this(null, gomProvider, isRelease);
	}

	public DataImpl(final IDProvider owner, final GomEditorProvider gomProvider, final boolean isRelease) {
		this(null, owner, gomProvider, isRelease);
	}
	/**
	 * Creates a new Data object based on a GOM definition (form/layer).
	 *
	 * @param broker      GOM knowledge
	 * @param owner       owner of this data object
	 * @param gomProvider The GOM definition the data is based on (might be {@code null}).
	 * @param isRelease   {@code true}, if the data object belongs to the release state.
	 */
	public DataImpl(final SpecialistsBroker broker, final IDProvider owner, final GomEditorProvider gomProvider, final boolean isRelease) {
		_owner = owner;
		_gomProvider = gomProvider;
		// The map is sized to the form's editor count, or 3 when there is no form. It is a
		// concurrent map, so the same name maps to at most one value.
		_values = new ConcurrentHashMap<String, DataValue>(_gomProvider != null ? _gomProvider.size() : 3, 0.75f, /*concurrencyLevel*/1);
		_isRelease = isRelease;
		_metaMode = false;
		_defaultMode = false;
		_broker = broker;
	}

	@Override
	public String toXml() {
		final StringBuilder result = new StringBuilder();

		final Iterator<DataValue> values = iterator();
		result.append('<').append(TEMPLATE_CONTENT_TAG_NAME).append('>');
		while (values.hasNext()) {
			final DataValue value = values.next();
			result.append(value.toXml());
		}

		result.append("</").append(TEMPLATE_CONTENT_TAG_NAME).append('>');

		return result.toString();
	}

	@Override
	public String toString() {
		return toXml();
	}

	/**
	 * Returns the owner.
	 *
	 * @return owner
	 */
	public IDProvider getOwner() { return _owner; }

	/**
	 * Sets the owner.
	 *
	 * @param owner owner
	 */
	public void setOwner(final IDProvider owner) { _owner = owner; }

	@Override
	public GomEditorProvider getGomProvider() { return _gomProvider; }

	/**
	 * Returns the variable names as defined in GOM edit in this data object.
	 * The result is unmodifiable.
	 *
	 * @return unmodifiable variable names
	 */
	@Override
	public List<String> getVariableNames() {
		return Collections.unmodifiableList(_variableNames());
	}

	/**
	 * This uses double-checked locking on the volatile _names field. The list is built lazily,
	 * either from the form's editor names or, without a form, from the names currently held.
	 */
	private List<String> _variableNames() {
		List<String> result = _names;
		if (result == null) {
			synchronized (this) {
				result = _names;
				if (result == null) {
					if (_gomProvider != null) {
						result = new CopyOnWriteArrayList<String>(_gomProvider.appendEditorNames(null));
					} else {
						Map<String, DataValue> values = getValues();
						result = values != null ? new CopyOnWriteArrayList<String>(values.keySet()) : new CopyOnWriteArrayList<String>();
					}
					_names = result;
				}
			}
		}
		return result;
	}

	/**
	 * Adds a new DataValue to this data.
	 *
	 * @param value DataValue to be added to this data.
	 *
	 * @throws NullPointerException     if {@code null} is given as argument or if the name of the DataValue is {@code null}.
	 * @throws IllegalArgumentException if the name is invalid, when no GomValues are specified in this data.
	 */
	public void add(final DataValue value) {
		if (value == null) { throw new NullPointerException("Cannot add NULL as data value!"); }
		final String name = value.getName();
		if (name == null) { throw new NullPointerException("NULL is not allowed as variable name"); }

		// Without a form, new names are appended to the cached list, so the order of the list is
		// the order in which values were added.
		final List<String> variableNames = _variableNames();
		if (!variableNames.contains(name))
		{
			if (_gomProvider == null)
			{
				variableNames.add(name);
			}
			else
			{
				// With a form, a valid name that is missing from the list only clears the cache,
				// so the list is rebuilt from the form on next use.
				if (_gomProvider.findEditor(name) != null) {
					_names = null;
				} else {
					throw new IllegalArgumentException("'" + name + "' is no valid variable name!");
				}
			}
		}
		// This replaces any value already stored under the same name.
		_values.put(name, value);
	}

	@Override
	public DataValue createDataValue(final String name) throws IllegalArgumentException {
		return create(name, null, _broker);
	}

	@Override
	public DataValue create(final String name, final UserService userService, final Element value) throws IllegalArgumentException {
		return create(name, value, userService == null ? null : UserServiceDelegatingSpecialistsBroker.from(userService));
	}

	/**
	 * Adds a new DataValue to this data. The data value is initialized using the given XML.<br/>
	 * The given XML is not validated and considered to be correct.
	 *
	 * @param name  name of the value to create
	 * @param value XML data for this data value
	 *
	 * @return Returns the new data value instance.
	 */
	public DataValue create(final String name, final Element value) throws IllegalArgumentException {
		return create(name, value, _broker);
	}

	/**
	 * Adds a new DataValue to this data. The data value is initialized using the given XML.<br/>
	 * The given XML is not validated and considered to be correct.
	 *
	 * @param name   name of the value to create
	 * @param value  XML data for this data value
	 * @param broker the broker or {@code null}.
	 *
	 * @return Returns the new data value instance.
	 */
	public DataValue create(final String name, final Element value, final SpecialistsBroker broker) throws IllegalArgumentException {
		final GomFormElement formElement;
		// Without a form, every name is accepted and gets a site-store form element.
		if (_gomProvider == null) {
			formElement = GomUtil.createSiteStoreFormElement();
		} else {
			formElement = _gomProvider.findEditor(name);
			if (formElement == null) {
				throw new IllegalArgumentException("'" + name + "' is no valid variable name!");
			}
		}

		final DataValueImpl dataValue = new DataValueImpl(this, formElement, name);
		// With a null broker, the value is added without an editor.
		if (broker != null) {
			dataValue.setEditor(EditorValueFactory.create(broker, formElement, dataValue, value));
		}
		add(dataValue);
		return dataValue;
	}

	/**
	 * Removes the specified {@link DataValue} from this object.
	 *
	 * @param o DataValue to be removed
	 *
	 * @return {@code true} if the specified value was removed or {@code false} otherwise
	 *
	 * @throws NullPointerException if {@code null} is given as argument.
	 */
	@Override
	public boolean remove(final DataValue o) {
		if (o == null) { throw new NullPointerException("Cannot remove a NULL data value!"); }

		// Only the map entry is removed. The name stays in the variable list, so iteration simply
		// skips the missing value.
		return null != getValues().remove(o.getName());
	}

	/**
	 * Returns the DataValue instance that is mapped to the given name.
	 * In case GomEdit has been used for editing this Data object, the DataValue
	 * name has to be a valid variable name defined in GomEdit.
	 *
	 * @param name the name of the DataValue to return or {@code null},
	 *
	 * @return the DataValue mapped to the given name or {@code null} if there is no such DataValue
	 */
	@Override
	public DataValue get(final String name) {
		if (name == null) {
			return null;
		}

		return _values.get(name);
	}

	@Override
	public DataValue get(final int index) throws IndexOutOfBoundsException {
		// Position comes from the variable name list, so the index can fail even when the name has
		// no value, which then yields null.
		return get(getVariableNames().get(index));
	}

	@Override
	public int indexOf(final String name) {
		return getVariableNames().indexOf(name);
	}

	@Override
	public Iterator<DataValue> iterator() {
		return new Iterator<DataValue>() {
			DataValue _dataValue;
			int _index;

			{
				advance();
			}

			@Override
			public boolean hasNext() {
				return _dataValue != null;
			}

			@Override
			public DataValue next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}

				final DataValue result = _dataValue;
				advance();
				return result;
			}

			// This walks the name list and skips names that have no value. The size is re-read on
			// every step, so names added during iteration are still visited.
			private void advance() {
				final int size = getSize();
				_dataValue = null;
				while (_dataValue == null && _index < size) { // skip null values
					_dataValue = get(_index);
					_index++;
				}
			}

			@Override
			public void remove() { throw new UnsupportedOperationException(); }
		};
	}

	@Override
	public int getSize() {
		// This counts variable names, not stored values, so it can exceed the number of values
		// present.
		return getVariableNames().size();
	}

	@Override
	public boolean isMeta() { return _metaMode; }

	public void setMeta(final boolean meta) { _metaMode = meta; }

	@Override
	public boolean isDefault() { return _defaultMode; }

	public void setDefault(final boolean aDefault) { _defaultMode = aDefault; }

	@Override
	public boolean isRelease() { return _isRelease; }

	@Override
	public Reference[] getReferences() {
		if (_gomProvider == null) {
			return AbstractReference.EMPTY_REFERENCE_ARRAY;
		}

		// The list is created only when a reference is found. Failures for a single value are
		// logged and that value is skipped.
		Collection<Reference> result = null;
		for (final DataValue dataValue : getValues().values()) {
			try {
				final List<Reference> references = dataValue.getEditor().findReferences();
				if (!references.isEmpty()) {
					if (result == null) {
						result = new ArrayList<Reference>();
					}
					for (Reference reference : references) {
						result.add(reference);
					}
				}
			} catch (RuntimeException e) {
				final IDProvider owner = getOwner();
				Logging.logWarning("couldn't get references of " + dataValue.getName() + (owner != null ? " (id=" + owner.getId() + "/prj=" + owner.getProject().getId() + ')' : ""), e, DataImpl.class);
			}
		}

		return result != null ? result.toArray(new Reference[result.size()]) : AbstractReference.EMPTY_REFERENCE_ARRAY;
	}

	@Override
	public Reference[] getReferences(final Language language) {
		if (_gomProvider == null) {
			return AbstractReference.EMPTY_REFERENCE_ARRAY;
		}

		final List<Reference> result = new ArrayList<Reference>();
		for (final DataValue dataValue : getValues().values()) {
			try {
				result.addAll(EditorValues.findReferences(dataValue.getEditor(), language));
			} catch (RuntimeException e) {
				final IDProvider owner = getOwner();
				Logging.logWarning("couldn't get references of " + dataValue.getName() + (owner != null ? " (id=" + owner.getId() + "/prj=" + owner.getProject().getId() + ')' : ""), e, DataImpl.class);
			}
		}

		return result.toArray(new Reference[0]);
	}

	@Override
	public boolean isValid() {
		// special case:
		// in case no form is present, no variables have been created, which means there is
		// no 'required' input left. In such case, always assume that the data is valid and also return true
		if (_gomProvider != null) {
			// A required field counts as invalid if its value or editor is missing, or if the
			// editor reports itself invalid.
			for (final GomFormElement form : _gomProvider.forms()) {
				if (!form.allowsEmpty()) {
					final DataValue dataValue = get(form.name());
					if (dataValue == null || dataValue.getEditor() == null || !dataValue.getEditor().isValid()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	@Override
	public boolean hasData() {
		for (final DataValue dataValue : this) {
			if (dataValue.getEditor() != null && dataValue.getEditor().isSet()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public MultiPageParams getMultiPageParams(final Language language) { return null; }

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// Only this object's entries are checked, so values that exist only in the other object
		// are not considered, and the check is not symmetric.
		if (obj instanceof Data) {
			Data other = (Data) obj;
			for (final Map.Entry<String, DataValue> entry : getValues().entrySet()) {
				final DataValue otherValue = other.get(entry.getKey());
				if (!entry.getValue().equals(otherValue)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	protected synchronized Map<String, DataValue> getValues() {
		return _values;
	}

	@Override
	public int hashCode() {
		// The hash uses only the value names, so objects that are equal by value also have equal
		// hashes.
		return HashCodeBuilder.hash(49, getValues().keySet());
	}

	void setMonoglot(final Monoglot monoglot) {
		_monoglot = monoglot;
	}

	@Override
	public Monoglot getMonoglot() { return _monoglot; }
}
