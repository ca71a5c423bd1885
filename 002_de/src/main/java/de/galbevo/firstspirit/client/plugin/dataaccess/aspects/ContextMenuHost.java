package de.galbevo.firstspirit.client.plugin.dataaccess.aspects;

import java.util.Set;

/**
 * Interface that gives access to the current selection of elements where a context menu item will be applied.
 * Also provides the application state that will be considered to process the action.
 *
 */
public interface ContextMenuHost<D>
{
  /**
   * The selected elements for the current context.
   *
   * @return all currently selected elements
   */
  Set<D> getElements();

  /**
   * Informs whether the current application state affiliates to the release store.
   *
   * @return {@code true} when the release is opened, otherwise {@code false}
   */
  boolean isRelease();

  /**
   * Shall be called by the action when the selection is modified.
   */
  void onElementChange();
}
