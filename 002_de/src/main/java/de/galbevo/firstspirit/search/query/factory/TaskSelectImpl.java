/*
 * Holds the task constraints of one query in an element list and hands them to visitors.
 * visitSelect dispatches the whole select, and visitConstraints walks its constraints in the order
 * they are stored.
 */
package de.galbevo.firstspirit.search.query.factory;

import de.galbevo.firstspirit.search.query.SelectVisitor;
import de.galbevo.firstspirit.search.query.TaskSelect;
import de.galbevo.firstspirit.search.query.common.TypedElements;
import de.galbevo.firstspirit.search.query.constraint.TaskConstraint;
import de.galbevo.firstspirit.search.query.constraint.TaskConstraintVisitor;
import de.galbevo.firstspirit.search.query.constraint.VisitableTaskConstraint;

/**
 * Simple implementation of a task select.
 */
public class TaskSelectImpl extends TypedElements<TaskConstraint> implements VisitableSelect<TaskConstraint, TaskConstraintVisitor>, TaskSelect {

  private static final long serialVersionUID = 0L;

  public TaskSelectImpl(final TaskConstraint... constraints) {
    super();
    //noinspection unchecked
    add(constraints);
  }

  @Override
  public void visitSelect(final SelectVisitor visitor) {
    // Passing this lets the visitor's overload for the task select type be chosen.
    visitor.visit(this);
  }

  @Override
  public void visitConstraints(final TaskConstraintVisitor visitor) {
    // Each stored constraint must also implement VisitableTaskConstraint, or the cast throws
    // ClassCastException.
    for(TaskConstraint constraint : getElements()) {
      ((VisitableTaskConstraint) constraint).visit(visitor);
    }
  }
}
