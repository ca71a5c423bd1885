package de.galbevo.common.gui;

import de.galbevo.common.base.Logging;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * {@code FsPanel} is a thread safe version of {@link javax.swing.JPanel}.
 * <p>
 * updateUI() and invalidate() are delegated to the EDT, adding components is performed on the EDT.
 * <p>
 * Added panels are made non-focusable.
 */
public class FsPanel extends JPanel {

  public FsPanel(final LayoutManager layout, final boolean isDoubleBuffered) {
    super(layout, isDoubleBuffered);
  }

  public FsPanel(final LayoutManager layout) {
    super(layout);
  }

  /**
   * Falls back to a plain JPanel with the same layout and buffering if constructing the FsPanel
   * throws, so callers always get a usable panel; the fallback loses the EDT delegation.
   */
  public static JPanel create(LayoutManager layout, boolean isDoubleBuffered) {
    try {
      return new FsPanel(layout, isDoubleBuffered);
    } catch (Exception e) {
      Logging.logError("thread-safe FsPanel construction failed. Constructing a new JPanel.", e, FsPanel.class);
      return new JPanel(layout, isDoubleBuffered);
    }
  }

  public static JPanel create(LayoutManager layout) {
    return create(layout, true);
  }

  public static JPanel create(boolean isDoubleBuffered) {
    return create(new FlowLayout(), isDoubleBuffered);
  }

  public static JPanel create() {
    return create(true);
  }

  @Override
  public void updateUI() {
    // Queued rather than run at once, so the UI update happens later on the EDT even when called
    // from another thread, including during JPanel construction.
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        FsPanel.super.updateUI();
      }
    });
  }

  @Override
  public void invalidate() {
    // The invalidation is deferred to the EDT, so code that reads layout state right after
    // invalidate() may still see the old validity.
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        FsPanel.super.invalidate();
      }
    });
  }

  @Override
  protected void addImpl(final Component comp, final Object constraints, final int index) {

    // Blocks the calling thread until the add has finished on the EDT, so the component is in the
    // panel when add() returns.
    EventDispatchThreadHelper.invokeAndWait((EventDispatchThreadHelper.Operation) new EventDispatchThreadHelper.OperationAdapter() {
      @Override
      public void run() {
        FsPanel.super.addImpl(comp, constraints, index);

        // added panels should be non-focusable, otherwise Swing focus
        // traversion will get stuck if one passes through these.
        if (comp instanceof JPanel) {
          // Only JPanel children are changed; other components keep their focusability.
          if (comp.isFocusable()) {
            comp.setFocusable(false);
          }
        }
      }
    });
  }
}
