package de.galbevo.common.base.control.selection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Selection model held in maps; changed through {@link #setSelection} and {@link #clearSelection}.
 */
public class DefaultSelectionModel implements SelectionModel {

  /**
   * The two maps and _current are only used under the instance lock, because every method is
   * synchronized.
   */
  private final Map<SelectionStore<?>, Selection<?>> _selections = new HashMap<>();
  private final Map<SelectionScope, SelectionStore<?>> _selectedStores = new HashMap<>();
  private Selection<?> _current;

  @Override
  @SuppressWarnings("unchecked")
  public synchronized <T> Selection<T> getSelection(final SelectionStore<T> store) {
    return (Selection<T>) _selections.get(store);
  }

  @Override
  @SuppressWarnings("unchecked")
  public synchronized <T> SelectionStore<T> getSelectedStore(final SelectionScope scope) {
    return (SelectionStore<T>) _selectedStores.get(scope);
  }

  @Override
  public synchronized Selection<?> getCurrentSelection() {
    return _current;
  }

  /** Makes the selection the one of its store and its store the selected one of the scope. */
  public synchronized void setSelection(final Selection<?> selection) {
    final SelectionStore<?> store = selection.getStore();
    _selections.put(store, selection);
    // A new selection replaces the selected store of its scope, while the old store keeps its
    // selection in _selections.
    _selectedStores.put(store.getScope(), store);
    _current = selection;
  }

  /** Forgets the selections of the scope (of all scopes for null). */
  public synchronized void clearSelection(final SelectionScope scope) {
    // Removing through the iterator is needed to delete entries while going through the key set.
    for (final Iterator<SelectionStore<?>> it = _selections.keySet().iterator(); it.hasNext(); ) {
      final SelectionStore<?> store = it.next();
      if (scope == null || scope.equals(store.getScope())) {
        it.remove();
      }
    }
    if (scope == null) {
      _selectedStores.clear();
    } else {
      _selectedStores.remove(scope);
    }
    // The current selection is dropped only if its store belongs to the cleared scope, or if all
    // scopes are cleared.
    if (_current != null && (scope == null || scope.equals(_current.getStore().getScope()))) {
      _current = null;
    }
  }
}
