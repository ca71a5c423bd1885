package de.galbevo.common.base.control.selection;

/**
 * The element selected in a {@link SelectionStore}.
 *
 * @param <T> type of the selected element
 */
public class Selection<T> {

  /**
   * Stores have no equals or hashCode of their own, so two stores are the same only if they are
   * the same instance.
   */
  private final SelectionStore<T> _store;
  /**
   * May be null; SelectionEvents.select(SelectionStore) builds a selection with no element.
   */
  private final T _element;

  public Selection(final SelectionStore<T> store, final T element) {
    _store = store;
    _element = element;
  }

  public SelectionStore<T> getStore() {
    return _store;
  }

  public T getElement() {
    return _element;
  }

  @Override
  public String toString() {
    // Gives "scope/store: element", e.g. "nav/tree: null" for a store-only selection.
    return _store + ": " + _element;
  }
}
