/*
 * Swing tree that catches each mouse release over a row and passes the row's last path component
 * to an abstract hook before the default handling runs. If the hook returns false, the default
 * handling is skipped for that event. NullPointerExceptions thrown by the default handling are
 * logged at debug level instead of being passed on.
 */
package de.galbevo.firstspirit.client.gui.navigation.user;

import de.galbevo.common.base.Logging;

import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Tree that lets subclasses intercept mouse releases on a row before
 * swing's default mouse handling; a subclass may stop the default handling.
 */
public abstract class EventProcessingTree extends JTree {
  /**
   * Passed as the logging category class to Logging.
   */
  private static final Class<EventProcessingTree> LOGGER = EventProcessingTree.class;

  public EventProcessingTree() {
    super();
  }

  public EventProcessingTree(final TreeModel newModel) {
    super(newModel);
  }

  public EventProcessingTree(final TreeNode root) {
    super(root);
  }

  public EventProcessingTree(final TreeNode root, final boolean asksAllowsChildren) {
    super(root, asksAllowsChildren);
  }

  public EventProcessingTree(final Hashtable<?, ?> value) {
    super(value);
  }

  public EventProcessingTree(final Object[] value) {
    super(value);
  }

  public EventProcessingTree(final Vector<?> value) {
    super(value);
  }

  /**
   * Ignores the event and calls the plain JTree method; subclasses can override this to take the
   * triggering event into account.
   */
  public void startEditingAtPath(final TreePath path, final MouseEvent event) {
    startEditingAtPath(path);
  }

  @Override
  protected void processMouseEvent(final java.awt.event.MouseEvent e) {
    // Only releases are intercepted; presses, clicks and drags go straight to the default
    // handling.
    if (e.getID() == MouseEvent.MOUSE_RELEASED) {
      final int row = getRowForLocation(e.getX(), e.getY());
      // -1 means the pointer is not over a row, so no hook is called and the default handling
      // runs.
      if (row != -1) {
        final Object object = getPathForRow(row).getLastPathComponent();
        final boolean proceed = processMouseEvent(object, e);
        if (!proceed) {
          return;
        }
      }
    }
    try {
      super.processMouseEvent(e);
    } catch (final NullPointerException npe) {
      // NPEs from the default handling are only logged
      Logging.logDebug("NPE processing mouse event", npe, LOGGER);
    }
  }

  /**
   * The hook returns true to let JTree handle the event as usual, or false to consume it.
   */
  protected abstract boolean processMouseEvent(Object object, java.awt.event.MouseEvent e);
}
