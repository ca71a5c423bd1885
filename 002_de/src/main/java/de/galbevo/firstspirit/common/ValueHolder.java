package de.galbevo.firstspirit.common;

/**
 * ValueHolder implements a simple object wrapper with a display name.
 *
 * @param <T>
 */
public final class ValueHolder<T> {
	String _name;
	T _content;

	/**
	 * Creates a new ValueHolder.
	 *
	 * @param name display name, returned by {@link #toString()}
	 * @param o    object to wrap around
	 */
	public ValueHolder(String name, T o) {
		_name = name;
		_content = o;

		if (_name == null) {
			// A null name becomes empty so toString never returns null.
			_name = "";
		}
	}

	/** @return true if both Objects are equal */
	public boolean equals(Object a, Object b) {
		if (a == null) {
			return (b == null);
		}
		return (a.equals(b));
	}

	/**
	 * {@inheritDoc}
	 */
	public int hashCode() {
		if (_content == null) {
			// A fixed hash for null content keeps it consistent with equals on null content.
			return 4711;
		}
		return _content.hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object obj) {
		if (obj == null) {
			// A holder with null content counts as equal to null, which breaks the usual equals
			// contract.
			return (_content == null);
		}

		// An exact class check, and only the content is compared. The display name plays no part
		// in equality.
		return ((obj.getClass() == ValueHolder.class) && (this == obj || equals(_content, ((ValueHolder) obj)._content)));
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		return _name;
	}

	/**
	 * retrieves current value (Object) of this Value Holder Object
	 *
	 * @return Object maintained in this ValueHolder
	 */
	public T get() {
		return _content;
	}
}
