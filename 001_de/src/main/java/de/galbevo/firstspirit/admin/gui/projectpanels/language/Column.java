/*
 * Lists the language table's columns in display order, each ordinal being the column index, with
 * its cell class and whether users may edit it; get turns an index back into a column and throws
 * IllegalArgumentException for anything outside 0 to count()-1, e.g. 6.
 */
package de.galbevo.firstspirit.admin.gui.projectpanels.language;

public enum Column {
	NAME(String.class, false),
	LANG(String.class, false),
	GENERATE(Boolean.class, true),
	VALIDATE(Boolean.class, true),
	MASTER(Boolean.class, true),
	HTML_ENCODING(String.class, true);


	private final Class<?> _type;
	private final boolean _editable;

	Column(final Class<?> type, final boolean editable) {
		_type = type;
		_editable = editable;
	}

	public Class<?> getType() {
		return _type;
	}

	public boolean isEditable() {
		return _editable;
	}

	public static int count() {
		return values().length;
	}

	public static Column get(final int ordinal) {
		if (0 <= ordinal && ordinal < count()) {
			return values()[ordinal];
		} else {
			throw new IllegalArgumentException("no such column '" + ordinal + '\'');
		}
	}
}
