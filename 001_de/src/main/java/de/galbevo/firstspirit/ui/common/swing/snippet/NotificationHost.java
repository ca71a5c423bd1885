package de.galbevo.firstspirit.ui.common.swing.snippet;

import de.galbevo.firstspirit.ui.common.swing.ExecutionContext;

import java.util.List;

/**
 * Interface for the host of a snippet view.
 * The view will generate updates and its host has to decide what to do with it
 */
public interface NotificationHost<T> {

  /**
   * Is notified when the snippet selection changed.
   *
   * @param selection
   */
  void onSelectionChanged(List<T> selection);

  /**
   * Is notified when showing a snippet was requested.
   *
   * @param element
   */
  void onShowRequested(T element);

  /**
   * Is notified when a context menu was requested for a snippet.
   *
   * @param context
   * @param selection
   */
  void onContextMenuRequested(ExecutionContext context, List<T> selection);
}
