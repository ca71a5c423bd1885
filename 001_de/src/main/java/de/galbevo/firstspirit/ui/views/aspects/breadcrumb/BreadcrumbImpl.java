/*
 * Builds a Swing breadcrumb bar whose items are inserted at the front of a container, each
 * separated from its right neighbour by a small strut that paints an arrow. Plain items have a
 * toggle arrow that opens a navigation popup, and a label where a single left click opens that
 * popup after the multi-click interval while a double or non-left click activates. Styled items
 * are one coloured button that only activates. An item's mark colour is painted by the item, by
 * the strut to its left and, for the rightmost item, by the container's trailing area, so setting
 * it repaints the parent.
 */
package de.galbevo.firstspirit.ui.views.aspects.breadcrumb;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.imaging.ImageUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.OpaquePanel;
import de.galbevo.firstspirit.ui.common.popup.PopupImpl;
import de.galbevo.firstspirit.ui.common.swing.ExecutionContextImpl;
import de.galbevo.firstspirit.ui.views.swing.Borders;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.ScheduledFuture;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class BreadcrumbImpl extends JPanel implements Breadcrumb {
  /**
   * Holds items and struts; index 0 is always the most recently added component.
   */
  private final JPanel _container;

  /**
   * A null background leaves the container at its default colour; addItem and addStyledItem read
   * the colour back through getBackground, so styled items get a colour either way.
   */
  public BreadcrumbImpl(final Color background) {
    super(new BorderLayout(0, 0));
    _container = new BreadcrumbItemContainer();
    if (background != null) {
      _container.setBackground(background);
      _container.setOpaque(true);
    }
    add(_container, BorderLayout.CENTER);
  }

  /**
   * Only removes components; it calls neither revalidate nor repaint.
   */
  public void clear() {
    _container.removeAll();
  }

  @Override
  public void addItem(final Item.Model model) {
    // setTool runs before the item is in the container, so the model can set icon and text first;
    // the label is added lazily on the first setIcon or setText.
    final ItemImpl item = new ItemImpl(model);
    model.setTool(item);
    // If something is already present, a strut is inserted at 0 and then the item at 0, giving
    // item, strut, previous first. Example: adding C to [B, strut, A] yields [C, strut, B, strut,
    // A].
    final Component[] components = _container.getComponents();
    if (components.length > 0) {
      final Component component = components[0];
      // The strut takes the background only when its right neighbour is styled, and never draws
      // the coloured arrow because the new item on its left is plain.
      _container.add(new HorizontalStrut(component, _container.getBackground(), component instanceof StyledItem, false), 0);
    }
    _container.add(item, 0);
  }

  @Override
  public void addStyledItem(final Item.Model model) {
    final StyledItem item = new StyledItem(model, _container.getBackground());
    model.setTool(item);

    final Component[] components = _container.getComponents();
    if (components.length > 0) {
      final Component component = components[0];
      // Next to a new styled item the strut always takes the background; the coloured arrow is
      // drawn only when the right neighbour is styled too.
      final HorizontalStrut horizontalStrut = new HorizontalStrut(component, _container.getBackground(), true, component instanceof StyledItem);
      _container.add(horizontalStrut, 0);
    }

    _container.add(item, 0);
  }

  /**
   * Separator of 6 by 28 pixels between an item and its right neighbour _item; it paints the
   * arrows and that neighbour's mark.
   */
  private static class HorizontalStrut extends OpaquePanel {
    private static final Dimension SIZE = new Dimension(6, 28);

    private final Component _item;
    private final Color     _defaultBackground;
    private final Color     _background;
    private final boolean   _drawColoredArrow;

    HorizontalStrut(final Component item, final Color background, final boolean styled, boolean drawColoredArrow) {
      _item = item;
      // Captured before setBackground, so the outer arrow and border line keep the panel's
      // original colour even on a coloured strut.
      _defaultBackground = getBackground();
      if (styled) {
        setBackground(background);
      }
      _background = background;
      _drawColoredArrow = drawColoredArrow;
    }

    @Override
    public Dimension getPreferredSize() {
      return SIZE;
    }

    @Override
    protected void paintComponent(final Graphics g) {
      super.paintComponent(g);

      final Graphics2D g2 = (Graphics2D) g;
      final Color color = g2.getColor();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

      // arrow
      g2.setColor(_defaultBackground);
      // Example: at height 28, y is 14, so the outer triangle spans (1,9), (6,14), (1,19) and the
      // coloured one spans (0,10), (4,14), (0,18).
      final int y = getHeight() / 2;
      g2.fillPolygon(
              new int[]{1, 6, 1},
              new int[]{y - 5, y, y + 5}, 3
      );

      // border
      g2.drawLine(0, 0, 0, getHeight() - 1);

      // main arrow
      if (_drawColoredArrow) {
        // Painted after the outer arrow, so the smaller coloured triangle lies on top of it.
        g2.setColor(_background);
        g2.fillPolygon(
                new int[]{0, 4, 0},
                new int[]{y - 4, y, y + 4}, 3
        );
      }

      // The right neighbour's mark is painted here as well, passing offset 1 and width 5, so a
      // marked item's colour reaches across the separator.
      if (_item instanceof MarkableItem) {
        final Color mark = ((MarkableItem) _item).getBorderColor();
        if (mark != null) Borders.paint(mark, g, 1, 5);
      }

      // Restores the colour the Graphics had on entry.
      g2.setColor(color);
    }
  }

  /**
   * Lets struts and the container read any item's mark colour without knowing which item class it
   * is.
   */
  private interface MarkableItem extends Item {
    Color getBorderColor();
  }

  /**
   * Plain item: a toggle arrow and a lazily added label, both with hover borders; it listens to
   * its own popup to keep hover shown while the popup is open.
   */
  private static class ItemImpl extends JPanel implements MarkableItem, PopupMenuListener {
    private static final Border BORDER       = BorderFactory.createEmptyBorder(1, 1, 1, 1);
    private static final Border HOVER_BORDER = BorderFactory.createMatteBorder(1, 1, 1, 1, UIManager.getColor("activeCaptionBorder"));
    private static final Border LABEL_BORDER = BorderFactory.createEmptyBorder(1, 1, 1, 5);
    /**
     * The hover variant trades one pixel of right padding for the matte line, so the right inset
     * stays 5 and the text does not shift.
     */
    private static final Border LABEL_HOVER_BORDER = BorderFactory.createCompoundBorder(HOVER_BORDER, BorderFactory.createEmptyBorder(0, 0, 0, 4));

    private final BreadcrumbItemArrowButton _arrow;
    private final BreadcrumbItemButton      _label;

    /**
     * Cleared while the navigation popup is open, so a mouse exit does not drop the hover border.
     */
    private boolean _hoverListenerEnabled = true;

    private PopupImpl _popup;

    /**
     * Pending delayed navigation from a label click; non-null means one is scheduled.
     */
    private ScheduledFuture<?> _future;
    private Color              _borderColor;

    private Icon _icon;
    private Icon _overlayIcon;

    ItemImpl(final Model model) {
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
      setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
      setOpaque(true);

      // Button (Pfeil)
      _arrow = new BreadcrumbItemArrowButton(BORDER, HOVER_BORDER);
      // Navigation runs only when the item is enabled and the click left the toggle selected.
      _arrow.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent e) {
          if (isEnabled()) {
            if (_arrow.isSelected()) onNavigation(model);
          }
        }
      });
      add(_arrow);

      // Label mit Text
      _label = new BreadcrumbItemButton(LABEL_BORDER, LABEL_HOVER_BORDER);
      _label.setName("tabBreadcrumbLabel");

      // Hover
      final MouseAdapter hoverMouseListener = new MouseAdapter() {
        @Override
        public void mouseEntered(final MouseEvent e) {
          if (_hoverListenerEnabled) setHoverEnabled(true);
        }

        @Override
        public void mouseExited(final MouseEvent e) {
          if (_hoverListenerEnabled) setHoverEnabled(false);
        }
      };
      addMouseListener(hoverMouseListener);
      _arrow.addMouseListener(hoverMouseListener);
      _label.addMouseListener(hoverMouseListener);

      // activation
      final LabelMouseHandler labelMouseHandler = new LabelMouseHandler(model);
      _label.addMouseListener(labelMouseHandler);
      _label.addMouseMotionListener(labelMouseHandler);

      // A single left click only schedules navigation; a second click within the multi-click
      // interval cancels it in mouseClicked and activates instead.
      _label.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent e) {
          scheduleOnNavigation(model);
        }
      });
    }

    /**
     * Hover is never shown on a disabled item, whatever the mouse does.
     */
    private void setHoverEnabled(final boolean enabled) {
      _arrow.setHoverEnabled(enabled && isEnabled());
      _label.setHoverEnabled(enabled && isEnabled());
    }

    @Override
    public void setIcon(final Icon icon) {
      _icon = icon;
      updateIcon();
    }

    @Override
    public void setOverlayIcon(final Icon icon) {
      _overlayIcon = icon;
      updateIcon();
    }

    /**
     * With both icons set the cached combined overlay is used; otherwise whichever one is
     * non-null, or null if neither is.
     */
    private void updateIcon() {
      final Icon icon = _icon;
      final Icon overlayIcon = _overlayIcon;
      final Icon newIcon;
      if (icon != null && overlayIcon != null) {
        newIcon = IconLibrary.getCachedOverlay(icon,overlayIcon);
      } else if (icon != null) {
        newIcon = icon;
      } else {
        newIcon = overlayIcon;
      }
      _label.setIcon(newIcon);
      // The label, with a 1 pixel gap before it, is added on the first icon or text; the parent
      // check keeps later calls from adding it again.
      if (_label.getParent() == null) {
        add(Box.createHorizontalStrut(1));
        add(_label);
      }
    }

    @Override
    public void setText(final String text) {
      _label.setText(text);
      if (_label.getParent() == null) {
        add(Box.createHorizontalStrut(1));
        add(_label);
      }
    }

    @Override
    public void setForeground(final Color color) {
      super.setForeground(color);
      // JPanel's constructor installs look-and-feel colours through setForeground before _label is
      // assigned, hence the null check.
      if (_label != null) {
        _label.setForeground(color);
      }
    }

    @Override
    public void setEnabled(final boolean enabled) {
      super.setEnabled(enabled);
      // Enables both parts; setNavigationEnabled below switches only the arrow, leaving the
      // label's activation usable.
      _arrow.setEnabled(enabled);
      _label.setEnabled(enabled);
    }

    @Override
    public void setNavigationEnabled(final boolean enabled) {
      _arrow.setEnabled(enabled);
    }

    @Override
    public Color getBorderColor() {
      return _borderColor;
    }

    @Override
    public void setBorderColor(final Color color) {
      this._borderColor = color;
      final Container parent = getParent();
      // Because the strut and the container also paint this mark, the parent is repainted when
      // there is one.
      if (parent != null) {
        parent.repaint();
      } else {
        repaint();
      }
    }

    @Override
    public Dimension getMinimumSize() {
      // Covers the arrow, this panel's insets and the label icon but not the text. The 1 pixel
      // empty border adds 2 to the width, and 28 is the arrow's 26 plus that border top and
      // bottom.
      final Dimension size = new Dimension(_arrow.getMinimumSize().width + getInsets().left + getInsets().right, 28);
      final Icon icon = _label.getIcon();
      if (icon != null) size.width += icon.getIconWidth();
      return size;
    }

    @Override
    public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
      // While the popup is shown, hover is forced on and the hover listener is muted, so the item
      // stays highlighted.
      _hoverListenerEnabled = false;
      setHoverEnabled(true);
    }

    @Override
    public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
      // Restores hover handling, unhooks from the popup and deselects the toggle, so the next
      // arrow click selects and opens again.
      _hoverListenerEnabled = true;
      setHoverEnabled(false);
      if (_popup != null) {
        _popup.removePopupMenuListener(this);
      }
      _popup = null;
      _arrow.setSelected(false);
    }

    /**
     * Same cleanup as when the popup becomes invisible.
     */
    @Override
    public void popupMenuCanceled(final PopupMenuEvent e) {
      _hoverListenerEnabled = true;
      setHoverEnabled(false);
      if (_popup != null) {
        _popup.removePopupMenuListener(this);
      }
      _popup = null;
      _arrow.setSelected(false);
    }

    private void scheduleOnNavigation(final Model model) {
      // Only one delayed navigation is pending at a time; further actions before it fires are
      // ignored.
      if (_future == null) {
        _future = GuiUtil.schedule(new Runnable() {
          @Override
          public void run() {
            // Cleared before navigating, so a later click can schedule again.
            _future = null;
            onNavigation(model);
          }
        }, GuiUtil.getMultiClickInterval());
      }
    }

    private void cancelOnNavigationFuture() {
      // Clearing the field after cancelling lets the next click schedule anew.
      if (_future != null) _future.cancel(true);
      _future = null;
    }

    private void onNavigation(final Model model) {
      // Deferred to the event dispatch thread because it changes Swing state and is also reached
      // from the scheduled task.
      EventDispatchThreadHelper.invokeLater(new Runnable() {
        @Override
        public void run() {
          _arrow.setSelected(true);
          // The popup is anchored to the arrow, offset by its width and height plus one pixel, and
          // handed to the model to fill.
          _popup = new PopupImpl(_arrow, (_arrow.getWidth() + 1), (_arrow.getHeight() + 1), 2, 1);
          _popup.addPopupMenuListener(ItemImpl.this);
          model.onNavigation(_popup);
        }
      });
    }

    private void onActivation(final Model model, final MouseEvent e) {
      // The context is anchored at the label's bottom-left corner and carries the triggering
      // event.
      final ExecutionContextImpl ctx = new ExecutionContextImpl(_label, 0, _label.getHeight(), 2, 1, e);
      model.onActivation(ctx);
      setHoverEnabled(false);
    }

    @Override
    protected void paintChildren(final Graphics g) {
      // Painted after the children, so the mark lies over the arrow and label.
      super.paintChildren(g);
      final Color mark = _borderColor;
      if (mark != null) {
        Borders.paint(mark, g, 0, getWidth());
      }
    }

    private class LabelMouseHandler extends MouseAdapter {
      private final Model _model;

      LabelMouseHandler(final Model model) {
        _model = model;
      }

      /**
       * Forwards to mouseReleased because whether an event is the popup trigger depends on the
       * platform: some report it on press, others on release.
       */
      @Override
      public void mousePressed(final MouseEvent e) {
        setHoverEnabled(true);
        mouseReleased(e);
      }

      @Override
      public void mouseReleased(final MouseEvent e) {
        setHoverEnabled(true);
        if (isEnabled()) {
          // Only a single-click popup trigger activates here.
          if (e.isPopupTrigger() && e.getClickCount() == 1) {
            onActivation(_model, e);
          }
        }
      }

      @Override
      public void mouseClicked(final MouseEvent e) {
        setHoverEnabled(true);
        if (isEnabled()) {
          // Any non-left click, or a left click whose count is not one, cancels pending navigation
          // and activates; a single left click is left to the action listener.
          if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() != 1) {
            cancelOnNavigationFuture();
            onActivation(_model, e);
          }
        }
      }

      @Override
      public void mouseExited(final MouseEvent e) {
        // Leaving the label drops a navigation that has not fired yet.
        cancelOnNavigationFuture();
      }
    }
  }

  /**
   * Coloured item: one flat button with no arrow and no hover handling; it offers only activation
   * and shows its image icon in gray.
   */
  private static class StyledItem extends JPanel implements MarkableItem {
    private final JButton _button;
    private Color   _borderColor;

    private Icon    _icon;
    private Icon    _overlayIcon;

    StyledItem(final Model model, final Color background) {
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
      _button = new JButton();
      _button.setFocusable(true);
      _button.setFocusPainted(true);
      _button.setBorderPainted(true);
      _button.setContentAreaFilled(false);
      _button.setRequestFocusEnabled(false);
      _button.setHorizontalAlignment(JButton.LEFT);
      _button.setIconTextGap(2);
      _button.setName("tabBreadcrumbLabel");
      _button.setMargin(new Insets(0, 0, 0, 2));
      add(_button);

      if (background != null) {
        setBackground(background);
        setOpaque(true);
        final Color foreground = calculateForeground(background);
        setForeground(foreground);
      }

      _button.addMouseListener(new MouseHandler(model));
    }

    /**
     * Weighted luminance from 0 to 255; above 127 gives black text. Example: yellow (255,255,0)
     * gives 54.2 + 182.4 = 236.6, so black; blue (0,0,255) gives 18.4, so white.
     */
    private static Color calculateForeground(Color color) {
      double Y = 0.2126 * color.getRed() + 0.7152 * color.getGreen() + 0.0722 * color.getBlue();
      return Y > 127 ? Color.BLACK : Color.WHITE;
    }

    @Override
    public void setIcon(final Icon icon) {
      _icon = icon;
      updateIcon();
    }

    @Override
    public void setOverlayIcon(Icon icon) {
      _overlayIcon = icon;
      updateIcon();
    }

    private void updateIcon() {
      Icon icon = _icon;
      // Only ImageIcon instances are turned gray; other Icon types are used as they are.
      if (icon instanceof ImageIcon) {
        Image grayImage = ImageUtil.createGrayImage(((ImageIcon)icon).getImage(), 100);
        icon = new ImageIcon(grayImage);
      }
      Icon overlayIcon = _overlayIcon;
      final Icon newIcon;
      if (icon != null && overlayIcon != null) {
        newIcon = IconLibrary.getCachedOverlay(icon, overlayIcon);
      } else if (icon != null) {
        newIcon = icon;
      } else {
        newIcon = overlayIcon;
      }
      _button.setIcon(newIcon);
    }

    @Override
    public void setText(final String text) {
      _button.setText(text);
    }

    /**
     * Routes the colour to the button only, not to the panel; the null check covers the
     * look-and-feel call made during JPanel construction.
     */
    @Override
    public void setForeground(final Color color) {
      if (_button != null) {
        _button.setForeground(color);
      }
    }

    @Override
    public void setEnabled(final boolean enabled) {
      super.setEnabled(enabled);
      _button.setEnabled(enabled);
    }

    /**
     * No-op, since a styled item has no arrow to switch.
     */
    @Override
    public void setNavigationEnabled(final boolean enabled) {
    }

    @Override
    public Color getBorderColor() {
      return _borderColor;
    }

    @Override
    public void setBorderColor(final Color color) {
      this._borderColor = color;
      final Container parent = getParent();
      if (parent != null) {
        parent.repaint();
      } else {
        repaint();
      }
    }

    /**
     * Height pinned to 28 to match the struts and plain items.
     */
    @Override
    public Dimension getPreferredSize() {
      final Dimension size = super.getPreferredSize();
      size.height = 28;
      return size;
    }

    /**
     * Unlike ItemImpl, the mark is painted before the children, so the button is drawn over it.
     */
    @Override
    protected void paintComponent(final Graphics g) {
      super.paintComponent(g);
      final Color mark = _borderColor;
      if (mark != null) {
        Borders.paint(mark, g, 0, getWidth());
      }
    }

    private class MouseHandler extends MouseAdapter {
      private final Model _model;

      MouseHandler(final Model model) {
        _model = model;
      }

      /**
       * Forwarded for the same platform-dependent popup-trigger reason as in ItemImpl.
       */
      @Override
      public void mousePressed(final MouseEvent e) {
        mouseReleased(e);
      }

      @Override
      public void mouseReleased(final MouseEvent e) {
        if (StyledItem.this.isEnabled()) {
          if (e.isPopupTrigger() && e.getClickCount() == 1) {
            onActivation(_model, e);
          }
        }
      }

      @Override
      public void mouseClicked(final MouseEvent e) {
        // A single left click does nothing on a styled item; only non-left or multi-clicks
        // activate.
        if (isEnabled()) {
          if (!SwingUtilities.isLeftMouseButton(e) || e.getClickCount() != 1) {
            onActivation(_model, e);
          }
        }
      }

      private void onActivation(final Model model, final MouseEvent e) {
        // Anchored at the button's bottom-left corner, like the label context in ItemImpl.
        final ExecutionContextImpl ctx = new ExecutionContextImpl(_button, 0, _button.getHeight(), 2, 1, e);
        model.onActivation(ctx);
      }
    }
  }

  /**
   * Container that fills its width beyond the last component with that component's mark.
   */
  private static class BreadcrumbItemContainer extends JPanel {
    BreadcrumbItemContainer() {
      super(new BreadcrumbLayout());
    }

    @Override
    protected void paintComponent(final Graphics g) {
      super.paintComponent(g);
      final Component[] components = getComponents();
      // The last component is the first item added, since every add inserts at index 0. Example:
      // width 400 and last bounds ending at 310 give x 310 and width 90.
      if (components.length > 0) {
        final Component component = components[components.length - 1];
        if (component instanceof MarkableItem) {
          final Color mark = ((MarkableItem) component).getBorderColor();
          if (mark != null) {
            final int x = (int) component.getBounds().getMaxX();
            final int width = getWidth() - x;
            Borders.paint(mark, g, x, width);
          }
        }
      }
    }
  }
}
