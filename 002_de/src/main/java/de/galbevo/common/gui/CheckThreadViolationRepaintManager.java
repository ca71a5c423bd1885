package de.galbevo.common.gui;

import de.galbevo.common.base.Logging;

import java.lang.ref.WeakReference;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * Repaint manager reporting Swing components that are changed outside the event dispatch thread
 * (switched on by {@link EventDispatchThreadHelper#checkEDTViolation()}).
 */
public class CheckThreadViolationRepaintManager extends RepaintManager {

  /**
   * Weak, so the warned component can still be garbage collected.
   */
  private WeakReference<JComponent> _lastComponent;

  /** Makes a new instance the current repaint manager. */
  public static void install() {
    RepaintManager.setCurrentManager(new CheckThreadViolationRepaintManager());
  }

  @Override
  public synchronized void addInvalidComponent(final JComponent component) {
    checkThreadViolation(component);
    super.addInvalidComponent(component);
  }

  @Override
  public void addDirtyRegion(final JComponent component, final int x, final int y, final int w, final int h) {
    checkThreadViolation(component);
    super.addDirtyRegion(component, x, y, w, h);
  }

  private void checkThreadViolation(final JComponent component) {
    // Calls on the EDT are allowed, and so are calls for components not yet showing, which may be
    // built on any thread.
    if (SwingUtilities.isEventDispatchThread() || !component.isShowing()) {
      return;
    }
    boolean repaint = false;
    boolean fromSwing = false;
    // The frames run from the current call to its callers; a javax.swing frame after a repaint
    // frame means Swing called repaint.
    for (final StackTraceElement element : Thread.currentThread().getStackTrace()) {
      if ("repaint".equals(element.getMethodName())) {
        repaint = true;
        // Reset for each repaint frame found, so only Swing callers of the outermost repaint
        // count.
        fromSwing = false;
      } else if (repaint && element.getClassName().startsWith("javax.swing.")) {
        fromSwing = true;
      }
    }
    // repaint() may be called from any thread, unless Swing itself called it
    if (repaint && !fromSwing) {
      return;
    }
    // Warns only once in a row for the same component.
    if (_lastComponent != null && component == _lastComponent.get()) {
      return;
    }
    _lastComponent = new WeakReference<JComponent>(component);
    Logging.logWarning("EDT violation: " + component.getClass().getName(), new Exception("called from " + Thread.currentThread().getName()), CheckThreadViolationRepaintManager.class);
  }
}
