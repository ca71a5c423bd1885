/*
 * Immutable pair of an attribute name and a sort direction, built only through the static factory
 * on because the constructor is private.
 */
package de.galbevo.firstspirit.ui.views.swing.contentstore.table;

public class AdditionalOrderAttribute {

	public enum Direction {
		ASCENDING,
		DESCENDING,
		INHERIT,
		INVERSE
	}

	private final String _name;
	private final Direction _direction;

	private AdditionalOrderAttribute(String name, Direction direction) {
		_name = name;
		_direction = direction;
	}

	/**
	 * No null checks; name and direction are stored exactly as given.
	 */
	public static AdditionalOrderAttribute on(String attribute, Direction direction) {
		return new AdditionalOrderAttribute(attribute, direction);
	}

	public String getName() {
		return _name;
	}

	public Direction getDirection() {
		return _direction;
	}
}
