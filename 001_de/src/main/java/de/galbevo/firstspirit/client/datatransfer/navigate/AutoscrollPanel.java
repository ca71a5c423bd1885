/*
 * A Swing panel that takes part in drag-and-drop autoscrolling by handing both Autoscroll
 * callbacks to an AutoscrollSupport built for itself. Cursor positions passed to autoscroll are
 * stored by that helper, whose timer does the actual scrolling. A recursive helper walks nested
 * JPanels and collects the drop targets of components whose class implements DropTargetMarker.
 */
package de.galbevo.firstspirit.client.datatransfer.navigate;

import de.galbevo.common.base.Logging;

import java.awt.Component;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DropTargetListener;
import java.util.HashSet;

import javax.swing.JPanel;

/**
 * A JPanel that automatically scrolls it's components.
 *
 */
public class AutoscrollPanel extends JPanel implements Autoscroll {

  private static final Class<?> LOGGER = AutoscrollPanel.class;
  /**
   * Created once in the constructor; it holds the scroll band geometry and the timer.
   */
  private final transient AutoscrollSupport _scrollSupport;
  private HashSet<DropTargetListener> _delegates;

  /**
   * Creates a new <code>AutoscrollPanel</code> instance.
   *
   * @param layout the <code>LayoutManager</code> to use
   */
  public AutoscrollPanel(final LayoutManager layout) {
    super(layout);
    setAutoscrolls(true);
    _delegates = new HashSet<DropTargetListener>();
    // Built after super(layout) because the support reads this panel's visible rectangle straight
    // away; 10-pixel insets make a 10-pixel scroll band on every edge.
    _scrollSupport = new AutoscrollSupport(this, new Insets(10, 10, 10, 10));
  }

  /**
   * Creates a new <code>AutoscrollPanel</code> instance.
   */
  public AutoscrollPanel() {
    // A null layout gives a panel with no layout manager.
    this(null);
  }

  @Override
  public void addNotify() {
    super.addNotify();
  }

  @Override
  public Insets getAutoscrollInsets() {
    return _scrollSupport.getAutoscrollInsets();
  }

  @Override
  public void autoscroll(final Point cursorLocn) {
    // Only records the point and starts the support's timer; scrolling happens on later timer
    // ticks.
    _scrollSupport.autoscroll(cursorLocn);
  }

  @SuppressWarnings("UnusedDeclaration")
  @Deprecated
  public interface DropTargetMarker {
  }

  /**
   * Depth-first walk: a component whose drop target belongs to a DropTargetMarker class
   * contributes that DropTarget; otherwise any JPanel is searched further. The HashSet drops
   * duplicates.
   */
  private void injectInnerDropTargets(final Component[] components) {
    for (Component comp : components) {
      if (comp.getDropTarget() != null) {
        Component component = comp.getDropTarget().getComponent();
        if (DropTargetMarker.class.isAssignableFrom(component.getClass())) {
          DropTargetListener listener = comp.getDropTarget();
          _delegates.add(listener);
          Logging.logDebug("TARGET: " + comp, LOGGER);
        } else if (comp instanceof JPanel) {
          injectInnerDropTargets(((JPanel) comp).getComponents());
        }
      } else if (comp instanceof JPanel) {
        injectInnerDropTargets(((JPanel) comp).getComponents());
      }
    }
  }


}
