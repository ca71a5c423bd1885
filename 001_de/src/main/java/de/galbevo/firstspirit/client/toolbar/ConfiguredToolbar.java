/*
 * Provides a Swing toolbar that cannot be detached, shows button borders on rollover, and reports
 * a fixed preferred height while keeping the width Swing computes. Nested helpers build state
 * icons for toolbar buttons. A factory picks a background pair by button type and keeps the
 * normal, pressed and rollover images, falling back to the normal image where pressed or rollover
 * is null. Each icon it creates paints its background and then lays the button image over it at an
 * offset computed from the widths, one pixel lower when pressed.
 */
package de.galbevo.firstspirit.client.toolbar;

import de.galbevo.common.base.Logging;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.icons.OverlayIcon;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JToolBar;
import javax.swing.UIManager;

/**
 * Non-floatable rollover toolbar with a fixed preferred height.
 */
public class ConfiguredToolbar extends JToolBar {

  public ConfiguredToolbar() {

    setFloatable(false);
    // Only a one pixel empty strip at the bottom, so buttons sit flush with the top and sides.
    setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
    putClientProperty("JToolBar.isRollover", Boolean.TRUE);
    // UIManager.put changes a shared look-and-feel default, so every construction sets it for all
    // popup menus in the application, not just this toolbar: the click that closes a popup is
    // consumed instead of reaching the component beneath.
    UIManager.put("PopupMenu.consumeEventOnClose", Boolean.TRUE);
  }

  @Override
  public Dimension getPreferredSize() {
    final Dimension size = super.getPreferredSize();
    // The height is forced to 39 whatever the buttons need; only the width comes from the layout.
    size.height = 39;
    return size;
  }

  enum ToolbarButtonType {
    NORMAL_BUTTON,
    MORE_BUTTON
  }

  static class ToolbarButtonIconFactory {
    private final ToolbarButtonType _buttonType;

    private final Icon _rollOverIcon;
    private final Icon _backgroundIcon;
    private final Icon _hoverBackgroundIcon;

    private final Icon _normalIcon;
    private final Icon _pressedIcon;

    /**
     * normalIcon must not be null because its size is read at once; pressedIconArg and
     * rollOverIcon may be null.
     */
    ToolbarButtonIconFactory(final ToolbarButtonType buttonType, final Icon normalIcon, final Icon pressedIconArg, final Icon rollOverIcon) {
      _buttonType = buttonType;
      _rollOverIcon = rollOverIcon;
      final Icon pressedIcon = pressedIconArg != null ? pressedIconArg : normalIcon;

      // A size mismatch between the normal and pressed images only logs a warning; construction
      // goes on with both images.
      if ((normalIcon.getIconWidth() != pressedIcon.getIconWidth() || normalIcon.getIconHeight() != pressedIcon.getIconHeight()) && Logging.isWarnEnabled(ToolbarButtonIconFactory.class)) {
        final StringBuilder buf = new StringBuilder(16);
        buf.append("different toolbar icon size - normal(")
                .append(normalIcon)
                .append(": ")
                .append(normalIcon.getIconWidth())
                .append(" x ")
                .append(normalIcon.getIconHeight())
                .append(')')
                .append(" vs. pressed(")
                .append(pressedIcon)
                .append(": ")
                .append(pressedIcon.getIconWidth())
                .append(" x ")
                .append(pressedIcon.getIconHeight())
                .append(')');
        Logging.logWarning(buf.toString(), ToolbarButtonIconFactory.class);
      }

      _normalIcon = normalIcon;
      _pressedIcon = pressedIcon;

      // The default branch throws, so both final background fields are assigned on every path that
      // finishes the constructor.
      switch (buttonType) {
        case MORE_BUTTON:
          _backgroundIcon = IconLibrary.getIcon("toolbar/morebtn-background");
          _hoverBackgroundIcon = IconLibrary.getIcon("toolbar/morebtn-background-hover");
          break;
        case NORMAL_BUTTON:
          _backgroundIcon = IconLibrary.getIcon("toolbar/background");
          _hoverBackgroundIcon = IconLibrary.getIcon("toolbar/background-hover");
          break;
        default:
          throw new IllegalStateException("unexpected button type '" + buttonType + '\'');
      }
    }

    public Icon createNormalIcon() {
      return new ToolbarOverlayIcon(_buttonType, _backgroundIcon, _normalIcon);
    }

    public Icon createRolloverIcon() {
      return new ToolbarOverlayIcon(_buttonType, _hoverBackgroundIcon, _rollOverIcon != null ? _rollOverIcon : _normalIcon);
    }

    /**
     * Pressed uses the hover background with the overlay shifted one pixel down through the
     * pressed flag.
     */
    public Icon createPressedIcon() {
      return new ToolbarOverlayIcon(_buttonType, _hoverBackgroundIcon, _pressedIcon, true);
    }

    public Icon createDisabledIcon() {
      // A greyed image is derived from the normal image on every call; nothing is cached.
      return new ToolbarOverlayIcon(_buttonType, _backgroundIcon, new ImageIcon(ImageUtil.createDisabledImage(ImageUtil.iconToImage(_normalIcon))));
    }

    /**
     * A null selectedOverlay falls back to the pressed image, drawn like the pressed state.
     */
    public Icon createSelectedIcon(final Icon selectedOverlay) {
      return new ToolbarOverlayIcon(_buttonType, _hoverBackgroundIcon, selectedOverlay != null ? selectedOverlay : _pressedIcon, true);
    }
  }

  private static class ToolbarOverlayIcon extends OverlayIcon {
    private int _xOffset, _yOffset;

    /**
     * Example: background 40 wide, overlay 24 wide gives widthDiff 16, so the overlay sits at x 8;
     * a MORE_BUTTON uses the whole 16 and is right-aligned. The vertical offset always starts at
     * 7.
     */
    private ToolbarOverlayIcon(final ToolbarButtonType buttonType, final Icon background, final Icon overlay) {
      super(background, overlay);
      final int widthDiff = background.getIconWidth() - overlay.getIconWidth();
      _xOffset = widthDiff / 2;
      _yOffset = 7;
      if (buttonType == ToolbarButtonType.MORE_BUTTON) {
        _xOffset = widthDiff;
      }
    }

    private ToolbarOverlayIcon(final ToolbarButtonType buttonType, final Icon background, final Icon overlay, final boolean pressed) {
      this(buttonType, background, overlay);
      if (pressed) {
        _yOffset++;
      }
    }

    @Override
    public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
      // super received background then overlay; this draws _icons[0] at the given origin and
      // _icons[1] moved by the stored offsets.
      _icons[0].paintIcon(c, g, x, y);
      _icons[1].paintIcon(c, g, x + _xOffset, y + _yOffset);
    }
  }
}
