package de.galbevo.common.base.control.selection;

/**
 * A place within a {@link SelectionScope} holding one selection of elements of type T.
 *
 * @param <T> type of the selected element
 */
public class SelectionStore<T> {

  /**
   * A store belongs to exactly one scope, fixed at construction.
   */
  private final SelectionScope _scope;
  private final String _name;

  public SelectionStore(final SelectionScope scope, final String name) {
    _scope = scope;
    _name = name;
  }

  public SelectionScope getScope() {
    return _scope;
  }

  public String getName() {
    return _name;
  }

  @Override
  public String toString() {
    // Gives "scope/store", e.g. "nav/tree".
    return _scope + "/" + _name;
  }
}
