package de.galbevo.firstspirit.client.datatransfer.navigate;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.util.Collection;

/**
 * Navigates inside a component of a registered type while something is dragged over it, e.g. opens the
 * tab or expands the tree node under the pointer. Registered with {@link DropTargetNavigator#register}.
 */
public interface Navigatable {

  /**
   * Whether the given component still counts as the one being navigated while the pointer is over
   * the given components (the component under the pointer and its ancestors).
   */
  boolean isNavigating(Component comp, Collection<Component> active);

  /**
   * Navigates at the given point (relative to the component).
   *
   * @param c     the component
   * @param where the point in the component
   * @param prev  the undo returned by the previous call for the same component, or null
   * @return the undo for everything navigated so far, or null
   */
  Runnable navigate(Component c, Point where, Runnable prev);

  /**
   * As {@link #navigate(Component, Point, Runnable)}, knowing the type of the dragged transferable.
   */
  Runnable navigate(Component c, Point where, Runnable previousUndo, Class<? extends Transferable> transferableType);

  /**
   * @return the transferable type this navigator is limited to, or null for any
   */
  Class<? extends Transferable> getTransferableType();

  /**
   * @return the time in milliseconds the pointer has to rest on the component before navigating
   */
  int getNavigationDelay();

  /**
   * @return whether the undo is run when the pointer leaves the component or the drag ends without drop
   */
  boolean hasUndo();
}
