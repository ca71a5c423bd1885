package de.galbevo.firstspirit.server.search;

import de.galbevo.firstspirit.manager.SearchSettings;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * Base class for all facets. A facet counts the occurrences of values for a certain type
 * of search target.<br>
 * Subclasses exist for different data types used in the FirstSpirit project database. Although
 * there mostly is a one-to-one mapping between the data type and the subclass of a facet, the
 * subclassed facet usually provides additional functionality (e.g. date conversion, formatting, etc.).
 * <p>
 * In some cases, the type of a facet can vary and therefore cannot be mapped to one of the subclasses
 * of {@link Facet}. For this purpose the {@link CustomFacet} prototype is available.
 * Certain keyword columns like meta and data columns are mapped to the {@code CustomFacet} type for
 * this reason.<br>
 * To determine the facet object of a result project, use the method {@link SearchResult#getFacet(String)},
 * which in presence of a {@code PROTOTYPE}-instance automatically handles different {@link Facet} types.
 * The returned facet object can then be safely casted to the type specified by the {@code PROTOTYPE}-instance.
 */
public abstract class Facet implements Serializable {
	private static final long serialVersionUID = 7204087147290939254L;

	private final String _name;
	/**
	 * Created lazily on the first add; a TreeMap keeps the values sorted by their string for
	 * getValues.
	 */
	private TreeMap<String, FacetValue> _values;
	private long _projectId;
	private String _projectSymName;

	/**
	 * Creates a new instance of facet with the specified name.
	 *
	 * @param name the facet name.
	 */
	public Facet(final String name) {
		this(name, -1L);
	}

	/**
	 * Creates a new instance of facet with the specified name and project id.
	 *
	 * @param name the facet name.
	 * @param projectId the project id.
	 */
	public Facet(final String name, final long projectId) {
		this(name, projectId, null);
	}

	/**
	 * Creates a new instance of facet with the specified name and project symbolic name.
	 *
	 * @param name the facet name.
	 * @param projectId the project id.
	 * @param projectSymName the project symbolic name.
	 */
	public Facet(final String name, final long projectId, final String projectSymName) {
		_name = name;
		_projectId = projectId;
		_projectSymName = projectSymName;
	}

	/**
	 * Later adds record this project on new values; values already counted keep the project they
	 * were created with.
	 */
	void projectId(final long projectId) {
		_projectId = projectId;
	}

	void projectSymName(final String projectSymName) {
		_projectSymName = projectSymName;
	}

	/**
	 * Returns the name of the facet.
	 *
	 * @return the name of the facet.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Returns the normalized textual representation of the specified facet value. This interfering
	 * method must be overwritten by subclasses to provide different representations depending on
	 * the the data type to be handled.
	 *
	 * @param value the value of the facet in its original representation.
	 * @return the normalized string representation that will be used to group the values.
	 */
	String toFacetValue(final String value) {
		return value;
	}

	/**
	 * Adds a value to the facet. This method throughs if the specified value type is not supported
	 * (supported: to {@link String} and {@link String String[]}).<br>
	 * {@code null} values are accepted in both cases, but are ignored.
	 *
	 * @param value the value of the facet in its original representation.
	 */
	public Object add(final Object value) {
		// A single String goes through add(String) so subclasses can split or widen it; an array
		// is sorted, normalized and deduplicated first, so each distinct value counts once per
		// call.
		if (value instanceof String) {
			return add((String) value);
		} else if (value instanceof String[]) {
			final String[] facetValues = convertToFacetValues((String[]) value);
			for (final String facetValue : facetValues) {
				_internalAdd(facetValue, 1);
			}
			return facetValues;
		} else if (value == null) {
			return value;
		} else {
			throw new IllegalArgumentException("unsupported type " + value.getClass().getName());
		}

	}

	String[] convertToFacetValues(String[] args) {
		// Sorts the caller's array in place. Duplicates are only dropped when equal normalized
		// values end up next to each other.
		Arrays.sort(args);
		final List<String> withoutDuplicates = new ArrayList<String>(args.length);
		String last = null;

		for (String s : args) {
			s = toFacetValue(s);
			if (!s.equals(last)) {
				withoutDuplicates.add(s);
				last = s;
			}
		}

		return withoutDuplicates.toArray(new String[withoutDuplicates.size()]);
	}

	/**
	 * Adds occurrence of the specified facet value to the value list.
	 *
	 * @param value the string representation of the original value.
	 * @return the normalized string representation that will be used to group the values.
	 */
	String add(final String value) {
		return add(toFacetValue(value), 1);
	}

	/**
	 * Adds the normalized value with the given count to the value list.
	 *
	 * @param value A facet value.
	 * @param count the number of occurrences to add.
	 * @return the normalized string representation that is used to group the values.
	 */
	String add(final String value, final int count) {
		// Normalizes the value once more; subclasses that call this after their own normalization
		// rely on toFacetValue returning a normalized value unchanged.
		return _internalAdd(toFacetValue(value), count);
	}

	final String _internalAdd(final String value, final int count) {
		return _internalAdd(value, count, _projectId, _projectSymName);
	}

	/**
	 * A value whose count drops to zero or below is removed. A value first added with a zero or
	 * negative count is still stored.
	 */
	final synchronized String _internalAdd(final String value, final int count, final long projectId, final String projectSymName) {
		if (_values == null) {
			_values = new TreeMap<String, FacetValue>();
		}

		final FacetValue old = _values.get(value);
		if (old != null) {
			final int newCount = old.inc(count);
			if (newCount <= 0) {
				_values.remove(value);
			}
			// Returns the stored value string, not the argument.
			return old.getValue();
		} else {
			_values.put(value, new FacetValue(value, count, projectId, projectSymName));
			return value;
		}
	}

	/**
	 * Returns the sorted list of facet values found for this facet.
	 *
	 * @return the sorted list of facet values found for this facet.
	 */
	public synchronized Iterable<FacetValue> getValues() {
		// Gives an unmodifiable view, not a copy; iterating it needs the lock on this facet or
		// other adds may change it meanwhile.
		if (_values == null) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableCollection(_values.values());
	}

	@Override
	public int hashCode() {
		return 0x26b09e19 ^ _name.hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		// Two facets are equal only when they have the same class and the same name; counts are
		// ignored.
		return o == this || o != null && o.getClass() == this.getClass() && this._name.equals(((Facet) o)._name);
	}

	/**
	 * Synchronized so the value map is not changed while it is written.
	 */
	private synchronized void writeObject(final ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	/**
	 * Joins the counter from the passed facet to this instance of facet.
	 *
	 * @param f Another facet.
	 */
	public void join(final Facet f) {
		// Keeps the project of each joined value. Joining a facet into itself changes the map it
		// is iterating over.
		for (final FacetValue v : f.getValues()) {
			_internalAdd(v.getValue(), v.getCount(), v.getProjectId(), v.getProjectSymName());
		}
	}

	abstract Facet createInstance(String name, SearchSettings settings);
}
