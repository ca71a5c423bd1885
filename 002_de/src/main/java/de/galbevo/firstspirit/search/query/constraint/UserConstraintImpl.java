package de.galbevo.firstspirit.search.query.constraint;

import de.galbevo.firstspirit.search.query.property.UserProperty;

/**
 * One class serves both users and groups; kind tells how to read the ID.
 */
public class UserConstraintImpl implements UserConstraint, GroupConstraint, VisitableUserConstraint {

	private static final long serialVersionUID = 1L;

	private final long _id;
	private final Kind _kind;
	private final UserProperty[] _properties;

	/**
	 * Tells whether the ID names a user or a group.
	 */
	public enum Kind {
		USER, GROUP
	}

	/**
	 * Constructor.
	 *
	 * @param id the user or group ID
	 * @param kind whether the ID denotes a user or a group
	 * @param properties the properties
	 */
	public UserConstraintImpl(final long id, final Kind kind, final UserProperty... properties) {
		_id = id;
		_kind = kind;
		// Stored without a copy, so the caller's array remains shared until the getter copies it.
		_properties = properties;
	}

	public long getId() {
		return _id;
	}

	public Kind getKind() {
		return _kind;
	}

	public UserProperty[] getProperties() {
		// Returns a copy, so callers cannot change the stored array; a null array would fail here.
		return _properties.clone();
	}

	@Override
	public void visit(final UserConstraintVisitor visitor) {
		visitor.visit(this);
	}
}
