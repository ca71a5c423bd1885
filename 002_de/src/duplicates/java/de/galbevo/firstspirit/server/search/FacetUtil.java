package de.galbevo.firstspirit.server.search;

import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * Helper class to generate values for facet calculation from IDs.
 */
public final class FacetUtil {
	private FacetUtil() {}

	/**
	 * Generates a hex-encoded path value from an {@link IDProvider}.
	 * <p>
	 * For example:
	 * <ul>
	 * <li>{@code <FormElementStore>}: {@code F}</li>
	 * <li>{@code <FormElementStore>/1a}: {@code F/1a}</li>
	 * <li>{@code <FormElementStore>/1a/1}: {@code F/1a/1}</li>
	 * <li>{@code <FormElementStore>/1a/2}: {@code F/1a/2}</li>
	 * <li>{@code <MediaStore>}: {@code M}</li>
	 * <li>{@code <MediaStore>/1}: {@code M/1}</li>
	 * <li>{@code <MediaStore>/2}: {@code M/2}</li>
	 * </ul>
	 *
	 * @param element the element to create the path for
	 * @return a hex-based path string associated with the element
	 */
	public static String getPath(final IDProvider element) {
		final StringBuffer buffer = new StringBuffer();
		getPath(buffer, element);
		return buffer.toString();
	}

	private static void getPath(final StringBuffer buffer, final IDProvider element) {
		// Recurses up to the root; the root adds its store type character and every level below
		// adds its id in hex.
		final IDProvider parent = element.getParent();
		if (parent == null) {
			buffer.append(element.getStore().getType().getTypeChar());
		} else {
			getPath(buffer, parent);
			buffer.append('/').append(Long.toHexString(element.getId()));
		}
	}

	/**
	 * Determines a short type string of a store element, which can be associated to a {@link Facet}.
	 *
	 * @param element the store element to generate a short type string for.
	 * @return the short type string.
	 */
	public static String getType(final IDProvider element) {
		// Uses the runtime class name, so "PageImpl" becomes "Page".
		final String result = element.getClass().getSimpleName();
		return result.endsWith("Impl") ? result.substring(0, result.length() - 4) : result; // strip Impl
	}
}
