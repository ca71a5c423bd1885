/*
 * Wraps a view in a borderless, translucent scroll pane that scrolls only vertically, and gives
 * both scroll bars the launcher's custom bar UI, built from the shared event manager.
 */
package de.galbevo.firstspirit.launcher.ui.panels;

import de.galbevo.firstspirit.launcher.event.EventManager;
import de.galbevo.firstspirit.launcher.ui.scrollbar.MainFrameScrollBarUI;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

import org.jetbrains.annotations.NotNull;

/**
 * Scroll pane for the content of the main frame.
 */
public class ScrollingContentPane extends JScrollPane {
  private static final long serialVersionUID = 1L;

  private final EventManager _eventManager;

  public ScrollingContentPane(@NotNull final EventManager eventManager, @NotNull final JComponent view) {
    super(view);

    _eventManager = eventManager;

    UIUtils.setTranslucent(this);
    setBorder(BorderFactory.createEmptyBorder());
    // The viewport is made translucent as well, so the parent background shows through behind the
    // view.
    UIUtils.setTranslucent(getViewport());
    initializeScrollBars();
  }

  private void initializeScrollBars() {
    setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    // The horizontal bar is styled too, even though its policy keeps it hidden.
    setupScrollBar(getHorizontalScrollBar());
    setupScrollBar(getVerticalScrollBar());
  }

  private void setupScrollBar(@NotNull JScrollBar scrollBar) {
    UIUtils.setTranslucent(scrollBar);
    // Moves the view 15 pixels for each unit step.
    scrollBar.setUnitIncrement(15);
    scrollBar.setUI(new MainFrameScrollBarUI(_eventManager));
    // Clears any child components left on the bar after the custom UI is installed.
    scrollBar.removeAll();
  }
}
