package de.galbevo.firstspirit.ui.gadgets;

import com.google.common.annotations.GwtCompatible;

/**
 * Utilities for detecting hybrid properties. These are properties which are used to provide additional features to a gadget.
 *
 */
@GwtCompatible
public enum GadgetProperty {

	/**
	 * Name of the <tt>LENGTH</tt> property.
	 *
	 * @see List#size() The length of a list is the number of items in the list.
	 */
	LENGTH,

	/**
	 * Name of the <tt>SIZE</tt> property.
	 *
	 * @see Collection#size()  The size of collection is the number of items in the collection.
	 */
	SIZE,

	/**
	 * Name of the <tt>ENTRY</tt> property.
	 *
	 * @see List#get(int)
	 * @see Collection#iterator() Thereby already begins with an iterating for each value.
	 */
	ENTRY,

	/**
	 * Name of the <tt>ENTRIES</tt> property.
	 *
	 * @see Collection#iterator() The value of a list is a iterating object for each item in the collection.
	 */
	ENTRIES,

	/**
	 * Name of the <tt>SELECT</tt> property.
	 *
	 * @see List#indexOf(Object)
	 */
	SELECT,

	/**
	 * Name of the <tt>DESELECT</tt> property.
	 *
	 * @see List#add(Object)
	 * @see List#remove(int)
	 */
	DESELECT;

	/**
	 * Test whether this constant represents the received name.
	 *
	 * @param testName
	 *            name to test
	 * @return true if name equals the name of this constant, ignoring case
	 */
	public boolean hasName(final String testName) {
		// Case is ignored, so "length" and "LENGTH" both match LENGTH.
		return name().equalsIgnoreCase(testName);
	}

	/**
	 * Extract the property name for a query from a qualified name.
	 *
	 * @param qualifiedName name to extract from
	 * @return property name or null if not identified as a query
	 */
	public static String forQuery(final String qualifiedName) {
		// For example "query.size" gives "size", and "query." alone gives null because nothing
		// follows the prefix.
		if (qualifiedName != null && qualifiedName.startsWith("query.")) {
			final String property = qualifiedName.substring("query.".length());
			return property.length() != 0 ? property: null;
		} else {
			return null;
		}
	}

}
