/*
 * Passes each notification from a snippet view to every registered ViewListener, so several
 * listeners can follow one view. Listeners are held as keys of a WeakHashMap, so a listener no
 * longer reachable elsewhere drops out without being removed, and a listener added twice is kept
 * once.
 */
package de.galbevo.firstspirit.ui.common.swing.snippet;

import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;

import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Base implementation for a {@link NotificationHost}.
 *
 */
public class NotificationHostImpl<T> implements NotificationHost<T> {
  private final WeakHashMap<ViewListener<T>, Object> _listeners = new WeakHashMap<>();

  @Override
  public void onSelectionChanged(List<T> selection) {
    Iterator<ViewListener<T>> iter = _listeners.keySet().iterator();
    while (iter.hasNext()) {
      ViewListener<T> listener = iter.next();
      listener.onSelectionChanged(selection);
    }
  }

  @Override
  public void onShowRequested(T formData) {
    Iterator<ViewListener<T>> iter = _listeners.keySet().iterator();
    while (iter.hasNext()) {
      ViewListener<T> listener = iter.next();
      listener.onShowRequested(formData);
    }
  }

  @Override
  public void onContextMenuRequested(final ExecutionContext context, List<T> items) {
    Iterator<ViewListener<T>> iter = _listeners.keySet().iterator();
    while (iter.hasNext()) {
      ViewListener<T> listener = iter.next();
      listener.onContextMenuRequested(context, items);
    }
  }

  /**
   * The stored value is null because only the key set is ever read.
   */
  void addListener(ViewListener<T> listener) {
    _listeners.put(listener, null);
  }
}
