package de.galbevo.or.query;

import java.io.Serializable;

/**
 * Wraps information about which associated data should be fetched and whether it should be loaded lazily.
 */
public class FetchMode implements Serializable {

	/**
	 * @serialVersionUID
	 */
	private static final long serialVersionUID = 0L;

	/**
	 * This separator is used both to build nested paths and for prefix matching in contains.
	 */
	public static final String SEPARATOR = ".";

	/** name of the associated data */
	private final String _name;

	/** <code>true</code> if the fetch mode should be load lazy */
	private final boolean _lazy;

	/**
	 * Creates a new fetch mode, defining that the association should be fetched using indicated way.
	 * For complex data "." (dot) has to be used as seperator of the referenced entities.
	 *
	 * @param name Specifies the path of the associated data that should be loaded. Which may correspond to a domain
	 *             object attribute or a relation path, aka. create.meta.createuser.
	 * @param lazy if <code>true</code> the data is fetched lazy.
	 */
	public FetchMode(final String name, final boolean lazy) {
		_name = name;
		_lazy = lazy;
	}

	/**
	 * Returns the path of the associated data.
	 * For complex data "." (dot) is used as seperator of the referenced entities.
	 *
	 * @return name
	 */
	public String getAttribute() {
		return _name;
	}

	/**
	 * Checks whether or not the fetch mode contains or starts with the given name of associated data.
	 *
	 * @param name            the name to look for
	 * @param currentEntityId path of the parent attribute prepended to the name (may be <code>null</code>)
	 * @return <code>true</code> if the fetchmode contains the search string
	 */
	public boolean contains(final String name, final String currentEntityId) {
		String attribute = name;
		if (currentEntityId != null) {
			// The parent path is prefixed, e.g. entity "create" and name "meta" give
			// "create.meta".
			attribute = currentEntityId + SEPARATOR + attribute;
		}

		// Matches the exact path or a descendant only: "create.meta.createuser" contains
		// "create.meta" but not "create.me". A null _name throws here.
		return _name.equals(attribute) || _name.startsWith(attribute + SEPARATOR);
	}

	/**
	 * @return <code>true</code> if the fetch mode should be load lazy
	 */
	public boolean isLazyLoad() {
		return _lazy;
	}

	@Override
	public boolean equals(final Object value) {
		// Equality and hash use only the name, so two modes differing only in lazy flag are equal.
		return this == value ||
				(value != null &&
						value.getClass().equals(getClass()) &&
						_name.equals(((FetchMode) value).getAttribute()));
	}

	@Override
	public int hashCode() {
		return _name.hashCode();
	}

	@Override
	public String toString() {
		return _name + ": " + _lazy;
	}
}
