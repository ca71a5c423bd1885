/*
 * Immutable documentation record holding a GOM value's name, description, since-version and
 * deprecation flag. It also offers a one-line text rendering that subclasses build on.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.ApiDoc;

/**
 * Describes an arbitrary GOM value.
 * In the case of an enumeration, this class is used for enumeration values.
 */
public class GomValueDoc {
	private final String _name;
	private final String _description;
	private final boolean _deprecated;
	private final String _since;

	public GomValueDoc(String name, String description, String since, boolean deprecated) {
		_name = name;
		_description = description;
		_deprecated = deprecated;
		_since = since;
	}

	@ApiDoc(comment = "The description of the documented object.", since = "4.0")
	public String getDescription() {
		return _description;
	}

	@ApiDoc(comment = "The name of the documented object.", since = "4.0")
	public String getName() {
		return _name;
	}

	@ApiDoc(comment = "Indicates, whether the documented object is deprecated.", since = "4.0")
	public boolean isDeprecated() {
		return _deprecated;
	}

	@ApiDoc(comment = "The version string reflecting since when the documented object is defined.", since = "4.0")
	public String getSince() {
		return _since;
	}

	@Override
	public String toString() {
		// The format is "name (since[/deprecated]): description", with placeholders for a missing
		// since or description. For example, "FLAT" since "4.0", deprecated and undocumented gives
		// "FLAT (4.0/deprecated): (undocumented)". The name must not be null, because the
		// StringBuilder constructor throws on a null String.
		final StringBuilder builder = new StringBuilder(getName());
		final String since = getSince() == null ? "(unknown)" : getSince();
		final String description = getDescription() == null ? "(undocumented)" : getDescription();
		builder.append(" (").append(since);
		if (isDeprecated()) {
			builder.append('/').append("deprecated");
		}
		builder.append("): ").append(description);
		return builder.toString();
	}
}
