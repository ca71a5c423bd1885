package de.galbevo.common.base.control.selection;

/**
 * The selections of all stores and, per scope, which store was selected last.
 */
public interface SelectionModel {

  /** The selection last made in the store, or null. */
  <T> Selection<T> getSelection(SelectionStore<T> store);

  /** The store of the last selection in the scope, or null. */
  <T> SelectionStore<T> getSelectedStore(SelectionScope scope);

  /** The selection made last (in any scope), or null. */
  Selection<?> getCurrentSelection();
}
