package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

/**
 * The behavior/properties of the form/tab currently displayed by the editors.
 *
 * <ul>
 * <li><tt>VISIBLE</tt>: Indicates if fields are visible or hidden.</li>
 * <li><tt>FOCUS</tt>: Indicates which tab should be focused.</li>
 * <li><tt>LABEL</tt> the label for a tab.</li>
 * </ul>
 */
@GwtCompatible
public enum FormProperty {

	/**
	 * All properties currently use the event scope for both reading and writing.
	 */
	VISIBLE(Rule.Scope.EVENT, Rule.Scope.EVENT),
	FOCUS(Rule.Scope.EVENT, Rule.Scope.EVENT),
	LABEL(Rule.Scope.EVENT, Rule.Scope.EVENT);

	public static final String CONTAINER = "#form";

	private final Rule.Scope _read;
	private final Rule.Scope _write;

	FormProperty(final Rule.Scope read, final Rule.Scope write) {
		_read = read;
		_write = write;
	}

	/**
	 * Returns the scope on which this property can be read.
	 *
	 * @return The scope of readability.
	 */
	public Rule.Scope getRead() {
		return _read;
	}

	/**
	 * Returns the scope on which this property can be written.
	 *
	 * @return The scope of writeability.
	 */
	public Rule.Scope getWrite() {
		return _write;
	}

	/**
	 * Case-insensitive lookup, so "visible" and "VISIBLE" both resolve; unknown or null names give
	 * null rather than an exception.
	 */
	@findbugs.SuppressWarnings("DM_CONVERT_CASE")
	public static FormProperty from(final String name) {
		if (name == null) {
			return null;
		}

		for (final FormProperty property : values()) {
			if (property.name().equalsIgnoreCase(name)) {
				return property;
			}
		}
		return null;
	}

	/**
	 * Builds the qualified reference, for example "VISIBLE" becomes "#form.VISIBLE".
	 */
	public static String toReferenceName(final String identifier) {
		return CONTAINER + '.' + identifier;
	}

}
