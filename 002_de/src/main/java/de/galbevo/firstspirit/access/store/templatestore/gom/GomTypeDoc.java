/*
 * Extends the documentation of one GOM value with an optional list of enumerable value docs. It
 * renders as the parent's text followed by those values in braces.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.ApiDoc;

import java.util.List;

/**
 * Documentation for a GOM type extension.
 */
public class GomTypeDoc extends GomValueDoc {
	private final List<GomValueDoc> _values;

	public GomTypeDoc(String name, String description, String since, boolean deprecated, List<GomValueDoc> values) {
		super(name, description, since, deprecated);
		_values = values;
	}

	@ApiDoc(comment = "Get enumerable values for the type. Maybe null.", since = "4.0")
	public List<GomValueDoc> getValues() {
		return _values;
	}

	@Override
	public String toString() {
		// The text starts from the parent's rendering. A null value list appends nothing, while an
		// empty list appends "{}". Two values a and b give "{a, b}", because ", " is written
		// before every entry except the first.
		StringBuilder builder = new StringBuilder(super.toString());
		if (getValues() != null) {
			builder.append("{");
			boolean first = true;
			for (GomValueDoc value : getValues()) {
				if (first) {
					first = false;
				} else {
					builder.append(", ");
				}
				builder.append(value.toString());
			}
			builder.append("}");
		}
		return builder.toString();
	}
}
