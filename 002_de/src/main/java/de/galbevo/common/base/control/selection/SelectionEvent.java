package de.galbevo.common.base.control.selection;

import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.DefaultActionEvent;

/**
 * Action event carrying a {@link Selection}.
 *
 * @param <T> type of the selected element
 */
public class SelectionEvent<T> extends DefaultActionEvent {

  public SelectionEvent(final ActionEventType type, final Selection<T> selection) {
    // The selection becomes the event data that getSelection reads back.
    super(type, selection);
  }

  @SuppressWarnings("unchecked")
  public Selection<T> getSelection() {
    // The cast is unchecked and holds only while the data is the selection passed to the
    // constructor.
    return (Selection<T>) getData();
  }
}
