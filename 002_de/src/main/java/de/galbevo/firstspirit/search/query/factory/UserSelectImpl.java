/*
 * Holds the user constraints of one query in an element list and hands them to visitors.
 * visitSelect dispatches the whole select, and visitConstraints walks its constraints in the order
 * they are stored.
 */
package de.galbevo.firstspirit.search.query.factory;

import de.galbevo.firstspirit.search.query.SelectVisitor;
import de.galbevo.firstspirit.search.query.UserSelect;
import de.galbevo.firstspirit.search.query.common.TypedElements;
import de.galbevo.firstspirit.search.query.constraint.UserConstraint;
import de.galbevo.firstspirit.search.query.constraint.UserConstraintVisitor;
import de.galbevo.firstspirit.search.query.constraint.VisitableUserConstraint;

/**
 * Simple implementation of a user select.
 */
public class UserSelectImpl extends TypedElements<UserConstraint> implements VisitableSelect<UserConstraint, UserConstraintVisitor>, UserSelect {

  private static final long serialVersionUID = 0L;

  public UserSelectImpl(final UserConstraint... constraints) {
    super();
    //noinspection unchecked
    add(constraints);
  }

  @Override
  public void visitSelect(final SelectVisitor visitor) {
    // Passing this lets the visitor's overload for the user select type be chosen.
    visitor.visit(this);
  }

  @Override
  public void visitConstraints(final UserConstraintVisitor visitor) {
    // Each stored constraint must also implement VisitableUserConstraint, or the cast throws
    // ClassCastException.
    for(UserConstraint constraint : getElements()) {
      ((VisitableUserConstraint) constraint).visit(visitor);
    }
  }
}
