package de.galbevo.common.base.control.selection;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.DefaultActionEvent;

/**
 * Action event types of selections: select an element, select a store, clear a scope.
 */
public final class SelectionEvents {

  /** Data: the {@link Selection}. */
  public static final ActionEventType SELECT_ELEMENT = new ActionEventType("selectElement");
  /** Data: a {@link Selection} whose store is to be selected. */
  public static final ActionEventType SELECT_STORE = new ActionEventType("selectStore");
  /** Data: the {@link SelectionScope} to clear. */
  public static final ActionEventType CLEAR_SELECTION = new ActionEventType("clearSelection");

  /**
   * Only holds constants and factory methods; never instantiated.
   */
  private SelectionEvents() {
  }

  /** The event selecting the element of the selection. */
  public static <T> SelectionEvent<T> select(final Selection<T> selection) {
    return new SelectionEvent<T>(SELECT_ELEMENT, selection);
  }

  /** The event selecting the store (with the selection it holds, see {@link #SELECT_STORE}). */
  public static <T> SelectionEvent<T> select(final SelectionStore<T> store) {
    // The element is null on purpose: for SELECT_STORE only the store of the selection counts.
    return new SelectionEvent<T>(SELECT_STORE, new Selection<T>(store, null));
  }

  /** The event clearing the selections of the scope. */
  public static ActionEvent clear(final SelectionScope scope) {
    // Plain event rather than a SelectionEvent, since the data is a scope and not a selection.
    return new DefaultActionEvent(CLEAR_SELECTION, scope);
  }
}
