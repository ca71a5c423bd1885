package de.galbevo.common.base.control.selection;

/**
 * A range in which one store at a time is selected, e.g. the navigation or a context menu.
 */
public class SelectionScope {

  /**
   * Scopes are compared by identity, so two scopes with the same name stay different.
   */
  private final String _name;

  public SelectionScope(final String name) {
    _name = name;
  }

  public String getName() {
    return _name;
  }

  @Override
  public String toString() {
    return _name;
  }
}
