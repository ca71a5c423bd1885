package de.galbevo.firstspirit.search.query.factory;

import de.galbevo.firstspirit.search.query.ElementSelect;
import de.galbevo.firstspirit.search.query.TaskSelect;
import de.galbevo.firstspirit.search.query.UserSelect;
import de.galbevo.firstspirit.search.query.constraint.ElementConstraint;
import de.galbevo.firstspirit.search.query.constraint.TaskConstraint;
import de.galbevo.firstspirit.search.query.constraint.UserConstraint;

/**
 * Holds at most one select. The first call to elements(), users() or tasks() fixes its type for
 * the lifetime of this factory, and later calls of the same kind add constraints to it.
 */
public class SelectFactoryImpl implements SelectFactory {

  /**
   * Stays null until the first select call. Once set it is never replaced, so every caller shares
   * one select instance.
   */
  private VisitableSelect<?, ?> _select;
  private final long _projectId;

  public SelectFactoryImpl(long projectId) {
    _projectId = projectId;
  }

  @Override
  public ElementSelect elements(ElementConstraint... constraints) {
    if (_select == null) {
      final ElementSelectImpl elementSelect = new ElementSelectImpl(constraints);
      _select = elementSelect;
      return elementSelect;
    } else if (_select instanceof ElementSelect) {
      // if a select exists, we simply add the given constraints to it and return the existing select
      ((ElementSelect) _select).add(constraints);
      return (ElementSelect) _select;
    }

    // Reached only when a select of another type already exists, for example users() called after
    // elements().
    throw new UnsupportedOperationException("Select statement type cannot be reset!");
  }

  /**
   * The single-constraint overload wraps its argument in a one-element array. A null constraint
   * therefore becomes an array holding null rather than a null varargs array.
   */
  public ElementSelect elements(ElementConstraint constraint) {
    return elements(new ElementConstraint[]{constraint});
  }

  @Override
  public UserSelect users(UserConstraint... constraints) {
    if (_select == null) {
      final UserSelectImpl userSelect = new UserSelectImpl(constraints);
      _select = userSelect;
      return userSelect;
    } else if (_select instanceof UserSelect) {
      // if a select exists, we simply add the given constraints to it and return the existing select
      ((UserSelect) _select).add(constraints);
      return (UserSelect) _select;
    }

    throw new UnsupportedOperationException("Select statement type cannot be reset!");
  }

  public UserSelect users(UserConstraint constraint) {
    return users(new UserConstraint[]{constraint});
  }

  @Override
  public TaskSelect tasks(TaskConstraint... constraints) {
    if (_select == null) {
      final TaskSelectImpl userSelect = new TaskSelectImpl(constraints);
      _select = userSelect;
      return userSelect;
    } else if (_select instanceof TaskSelect) {
      // if a select exists, we simply add the given constraints to it and return the existing select
      ((TaskSelect) _select).add(constraints);
      return (TaskSelect) _select;
    }

    throw new UnsupportedOperationException("Select statement type cannot be reset!");
  }

  public TaskSelect tasks(TaskConstraint constraint) {
    return tasks(new TaskConstraint[]{constraint});
  }

  /**
   * Returns null if none of elements(), users() or tasks() has been called yet.
   */
  public VisitableSelect<?, ?> getSelect() {
    return _select;
  }

  public long getProjectId() {
    return _projectId;
  }
}
