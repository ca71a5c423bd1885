/*
 * Describes a reference constraint: a direction fixed at construction and a target set by on,
 * onNothing or onAnything, each of which replaces all three target fields and returns this same
 * instance for chaining. visit hands the object to the matching ElementConstraintVisitor overload.
 */
package de.galbevo.firstspirit.search.query.constraint;

import de.galbevo.firstspirit.base.store.StoreType;
import de.galbevo.firstspirit.search.query.Direction;

@SuppressWarnings("RedundantIfStatement")
public class ReferenceConstraint implements CommonStoreConstraint, StoreElementConstraint, VisitableElementConstraint {

	private static final long serialVersionUID = 1L;

	private final Direction _direction;

	private StoreType _type;
	private Long _id;
	private boolean _onNothing;

	/**
	 * Constructor.
	 *
	 * @param direction The direction of the references.
	 */
	public ReferenceConstraint(final Direction direction) {
		_direction = direction;
	}

	private void on(final StoreType type, final Long id, final boolean onNothing) {
		_type = type;
		_id = id;
		_onNothing = onNothing;
	}

	@Override
	public ReferenceConstraint on(final StoreType type, final long id) {
		on(type, id, false);
		return this;
	}

	@Override
	public ReferenceConstraint onNothing() {
		on(null, null, true);
		return this;
	}

	@Override
	public ReferenceConstraint onAnything() {
		on(null, null, false);
		return this;
	}

	public Direction getDirection() {
		return _direction;
	}

	public StoreType getType() {
		return _type;
	}

	public Long getId() {
		return _id;
	}

	public boolean isOnNothing() {
		return _onNothing;
	}

	/**
	 * Anything means no type, no id and no nothing flag, which is also the state of a fresh
	 * instance before any target call.
	 */
	public boolean isOnAnything() {
		return _type == null && _id == null && !isOnNothing();
	}

	@Override
	public void visit(final ElementConstraintVisitor visitor) {
		visitor.visit(this);
	}
}
