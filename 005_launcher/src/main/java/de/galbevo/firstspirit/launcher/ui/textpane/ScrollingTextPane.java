/*
 * Wraps a JTextPane in a borderless, translucent scroll pane whose scrollbars use the launcher's
 * scrollbar UI. Font, foreground, opacity and enabled state set on the scroll pane are forwarded
 * to the inner text pane, and the font getters read from it. Only vertical scrolling is offered;
 * text is set and read through the text pane.
 */
package de.galbevo.firstspirit.launcher.ui.textpane;

import de.galbevo.firstspirit.launcher.event.EventManager;
import de.galbevo.firstspirit.launcher.ui.scrollbar.LauncherScrollBarUI;
import de.galbevo.firstspirit.launcher.utils.Colors;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.BorderFactory;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import org.jetbrains.annotations.NotNull;

public class ScrollingTextPane extends JScrollPane {
  private static final long serialVersionUID = 1L;

  /**
   * Stays null while the JScrollPane constructor runs, because field initializers run after
   * super(). Overridden setters called during that phase must therefore check for null.
   */
  private final JTextPane _textPane = new JTextPane();

  public ScrollingTextPane(@NotNull final EventManager eventManager) {
    // The superclass constructor installs look-and-feel defaults, which can call the overridden
    // setters below before _textPane is assigned.
    super();
    setViewportView(getTextPane());

    UIUtils.setTranslucent(this);
    setBorder(BorderFactory.createEmptyBorder());
    UIUtils.setTranslucent(getViewport());

    initializeScrollBars(eventManager);

    getTextPane().setForeground(Colors.SECONDARY_COLOR.getColor());
    getTextPane().setSelectionColor(Colors.CRYSTAL_BLUE.getColor());
    // Set directly on the text pane, so the scroll pane's own font stays the look-and-feel
    // default, while getFont reports this one.
    getTextPane().setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));

    // Registers hover tracking for the text pane on the same event manager that both scrollbar UIs
    // receive.
    UIUtils.createHoverListener(eventManager, getTextPane());
  }

  @Override
  public void setOpaque(final boolean isOpaque) {
    super.setOpaque(isOpaque);
    // Null only during construction; afterwards opacity is mirrored onto the text pane.
    if (getTextPane() != null) {
      getTextPane().setOpaque(isOpaque);
    }
  }

  @NotNull
  public JTextPane getTextPane() {
    return _textPane;
  }

  public void setText(@NotNull final String text) {
    getTextPane().setText(text);
  }

  @NotNull
  public String getText() {
    return getTextPane().getText();
  }


  private void initializeScrollBars(@NotNull final EventManager eventManager) {
    // With horizontal scrolling switched off, the text pane is sized to the viewport width.
    setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    // Styled even though never shown, so both bars behave consistently.
    setupScrollBar(eventManager, getHorizontalScrollBar());
    setupScrollBar(eventManager, getVerticalScrollBar());
  }

  private void setupScrollBar(@NotNull final EventManager eventManager, @NotNull final JScrollBar scrollBar) {
    UIUtils.setTranslucent(scrollBar);
    // Each wheel or arrow step scrolls 15 pixels.
    scrollBar.setUnitIncrement(15);
    scrollBar.setUI(new LauncherScrollBarUI(eventManager));
    // Removes the child components the scrollbar UI added when installed, here the two zero-sized
    // arrow buttons.
    scrollBar.removeAll();
  }

  @Override
  public void setFont(@NotNull final Font font) {
    super.setFont(font);
    if (getTextPane() != null) {
      getTextPane().setFont(font);
    }
  }

  @Override
  public Font getFont() {
    if (getTextPane() != null) {
      return getTextPane().getFont();
    }
    // Used only before the text pane exists.
    return super.getFont();
  }

  @Override
  public FontMetrics getFontMetrics(final Font font) {
    if (getTextPane() != null) {
      return getTextPane().getFontMetrics(font);
    }
    return super.getFontMetrics(font);
  }

  @Override
  public void setForeground(final Color fg) {
    super.setForeground(fg);
    if (getTextPane() != null) {
      getTextPane().setForeground(fg);
    }
  }

  public void setEditable(final boolean editable) {
    getTextPane().setEditable(editable);
  }

  @Override
  public void setEnabled(final boolean enabled) {
    super.setEnabled(enabled);
    if (getTextPane() != null) {
      getTextPane().setEnabled(enabled);
    }
  }
}
