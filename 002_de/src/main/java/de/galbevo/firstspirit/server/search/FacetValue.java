package de.galbevo.firstspirit.server.search;

import java.io.Serializable;

/**
 * Project value consisting of the value and the number of occurrences.
 */
public final class FacetValue implements Serializable, Comparable<FacetValue> {
	private static final long serialVersionUID = 6982852890620849539L;

	private final String _value;
	/**
	 * Changeable only through inc, which Facet calls while holding its lock.
	 */
	private int _count;

	private final long _projectId;
	private final String _projectSymName;

	/**
	 * Creates a new instance with the specified value and count.
	 *
	 * @param value the value string.
	 * @param count the count of occurrences.
	 */
	public FacetValue(final String value, final int count) {
		this(value, count, -1L, null);
	}

	/**
	 * Creates a new instance with the specified value, count and symbolic name and project id.
	 *
	 * @param value      the value string.
	 * @param count      the count of occurrences.
	 * @param projectId  the project id.
	 * @param projectSymName The symbolic name.
	 */
	public FacetValue(final String value, final int count, final long projectId, final String projectSymName) {
		_value = value;
		_count = count;
		_projectSymName = projectSymName;
		_projectId = projectId;
	}

	/**
	 * Order and equality go by the value string alone, matching the TreeMap key in Facet.
	 */
	@Override
	public int compareTo(final FacetValue o) {
		return _value.compareTo(o._value);
	}

	/**
	 * Gets the projectId passed by constructor or {@code -1L} if there ist none.
	 *
	 * @return The project id.
	 */
	public long getProjectId() {
		return _projectId;
	}

	/**
	 * Gets the symbolic name passed by constructor or {@code null} if there is none.
	 *
	 * @return The symbolic name.
	 */
	public String getProjectSymName() {
		return _projectSymName;
	}

	/**
	 * Returns the value associated with this project entry.
	 *
	 * @return the value associated with this project entry.
	 */
	public String getValue() {
		return _value;
	}

	/**
	 * Returns the frequency of this value.
	 *
	 * @return the frequency of this value.
	 */
	public int getCount() {
		return _count;
	}

	/**
	 * Returns the new count; Facet removes the entry when it is zero or below. The sum may
	 * overflow int.
	 */
	int inc(final int count) {
		return _count += count;
	}

	@Override
	public int hashCode() {
		return 0xd2c222aa ^ _value.hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		return o == this || o != null && o.getClass() == this.getClass() && this._value.equals(((FacetValue) o)._value);
	}

	@Override
	public String toString() {
		return "FacetValue{" +
				"_value='" + _value + '\'' +
				", _count=" + _count +
				", _projectId=" + _projectId +
				", _projectSymName='" + _projectSymName + '\'' +
				'}';
	}
}
