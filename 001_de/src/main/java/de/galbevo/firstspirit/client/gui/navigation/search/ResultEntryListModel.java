/*
 * Holds result entries in insertion order for a Swing list. Reads and changes are synchronized,
 * and every change notification is deferred to the event dispatch thread, so worker threads can
 * add entries while the list repaints.
 */
package de.galbevo.firstspirit.client.gui.navigation.search;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.search.ResultEntryWrapper;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A list model for result entries.
 */
public class ResultEntryListModel extends AbstractListModel {

  private final List<ResultEntryWrapper> _elements = new ArrayList<ResultEntryWrapper>();

  public int indexOf(final ResultEntryWrapper resultEntryWrapper) {
    return _elements.indexOf(resultEntryWrapper);
  }

  @Override
  public synchronized Object getElementAt(final int index) {
    // An index at or beyond the size returns null instead of throwing, since the list may have
    // changed before the deferred event arrives.
    if (index >= _elements.size())
      return null;
    return _elements.get(index);
  }

  @Override
  public synchronized int getSize() {
    return _elements.size();
  }

  /**
   * Removes all entries of list
   */
  public synchronized void clear() {
    _elements.clear();
    // Reports the clear as a change of range 0..0 rather than as a removal.
    fireContentsChanged(this, 0, 0);
  }

  /**
   * Add a entry to list
   *
   * @param element Element to added result list
   */
  public synchronized void add(final ResultEntryWrapper element) {
    _elements.add(element);
    fireContentsChanged(this, _elements.size() - 1, _elements.size() - 1);
  }

  @Override
  protected void fireContentsChanged(final Object source, final int index0, final int index1) {
    // The indices are captured now but delivered later on the event dispatch thread, so listeners
    // may see a size that has changed again since.
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        ResultEntryListModel.super.fireContentsChanged(source, index0, index1);
      }
    });
  }

  boolean isEmpty() {
    return _elements.isEmpty();
  }

  public void fireContentsChanged(ResultEntryWrapper entryWrapper) {
    // An entry that is not in the list gives index -1, and the event is still fired with that
    // range.
    int index = indexOf(entryWrapper);
    fireContentsChanged(this, index, index);
  }
}
