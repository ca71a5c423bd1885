package de.galbevo.firstspirit.client.gui;

import de.galbevo.firstspirit.common.gui.OpaquePanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Allows the creation of status bar contents. Labels, icons, separators and arbitrary components are laid out from left to
 * right, for example:
 *
 * <pre>
 * StatusPanel sp = new StatusPanel();
 * sp.addLabel("Node Name");
 * sp.addSeparator();
 * sp.addLabel("Project Name");
 * </pre>
 */
public class StatusPanel {

  private JPanel _panel;

  public JComponent getComponent() {
    return getPanel();
  }

  private JPanel getPanel() {
    if (_panel == null) {
      _panel = new OpaquePanel() {
        @Override
        public Dimension getMinimumSize() {
          Dimension size = super.getMinimumSize();
          // A minimum width of 1 lets the status row shrink with its container instead of forcing
          // a wider window.
          size.width = 1; // allow the panel to be resized down to arbitrary widths.
          return size;
        }
      };

      _panel.setLayout(new BoxLayout(_panel, BoxLayout.X_AXIS));
      _panel.setName("statusRow");
      // The maximum preferred width lets the row take all the horizontal space it is given. The
      // height is fixed to match the separators.
      _panel.setPreferredSize(new Dimension(Integer.MAX_VALUE, 30));
      // The existing border is kept and 5 pixels of padding are added on the left and right.
      _panel.setBorder(BorderFactory.createCompoundBorder(_panel.getBorder(), BorderFactory.createEmptyBorder(0, 5, 0, 5)));
    }
    return _panel;
  }

  /**
   * Adds a label to the status panel.
   *
   * @param text content of the label.
   */
  public void addLabel(final String text) {
    addLabel(text, null, null, null);
  }

  /**
   * Adds a label to the status panel.
   *
   * @param text  content of the label.
   * @param color foreground color
   */
  public void addLabel(final String text, final Color color) {
    addLabel(text, color, null, null);
  }

  /**
   * Adds a label to the status panel. The listener will be called on mouse click.
   *
   * @param text     content of the label.
   * @param listener the {@link java.awt.event.MouseListener} listener.
   * @param tooltip  tooltip text, may be null
   */
  public void addLabel(final String text, final MouseListener listener, final String tooltip) {
    addLabel(text, null, listener, tooltip);
  }

  /**
   * Adds a label to the status panel. The listener will be called on mouse click.
   *
   * @param text     content of the label
   * @param color    foreground color
   * @param listener the {@link java.awt.event.MouseListener} listener.
   * @param tooltip  tooltip text, may be null
   */
  public void addLabel(final String text, final Color color, final MouseListener listener, final String tooltip) {
    // Only clickable labels are underlined, because createLabel underlines when a listener is
    // given.
    final JLabel label = createLabel(text, color, listener);
    if (tooltip != null) {
      label.setToolTipText(tooltip);
    }
    if (listener != null) {
      label.addMouseListener(listener);
      // The hand cursor is shown only while the pointer is over a clickable label.
      label.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseEntered(final MouseEvent e) {
          label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        @Override
        public void mouseExited(final MouseEvent e) {
          label.setCursor(Cursor.getDefaultCursor());
        }
      });
    }
    getPanel().add(label);
  }

  /**
   * Adds an icon to the status panel.
   *
   * @param icon Icon to be added.
   */
  public void addIcon(final Icon icon) {
    addIcon(icon, null, null);
  }

  /**
   * Adds an icon to the status panel. The listener will be called on mouse click.
   *
   * @param icon     icon
   * @param listener the {@link java.awt.event.MouseListener} listener.
   * @param tooltip  tooltip text, only used together with a listener
   */
  public void addIcon(final Icon icon, final MouseListener listener, final String tooltip) {
    final JLabel label = new JLabel(icon);
    if (listener != null) {
      // For icons, the tooltip is used only together with a listener. A tooltip without a listener
      // is ignored.
      if (tooltip != null) {
        label.setToolTipText(tooltip);
      }
      label.addMouseListener(listener);
      label.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseEntered(final MouseEvent e) {
          label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        @Override
        public void mouseExited(final MouseEvent e) {
          label.setCursor(Cursor.getDefaultCursor());
        }
      });
    }
    getPanel().add(label);
  }

  /**
   * Adds a separator to the status panel. The separator is a line inside the status panel which can be used to separate different elements in the status panel. The height of
   * the separator always fills the whole status panel.
   */
  public void addSeparator() {
    // The struts keep 5 pixels of space on each side of the separator line.
    getPanel().add(Box.createHorizontalStrut(5));
    getPanel().add(new Separator());
    getPanel().add(Box.createHorizontalStrut(5));
  }

  /**
   * Adds an arbitrary component to the status panel.
   *
   * @param component the component to add
   */
  public void add(final Component component) {
    add(component, false);
  }

  /**
   * Adds an arbitrary component to the status panel.
   *
   * @param component the component to add
   * @param fill      whether the component is wrapped so that it takes the remaining space, aligned to the left
   */
  public void add(final Component component, final boolean fill) {
    if (fill) {
      // The wrapper's weight takes up the remaining width, while the component stays left-aligned
      // and stretched horizontally inside it.
      JPanel wrapper = new JPanel(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.weightx = 1.0;
      c.weighty = 1.0;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.HORIZONTAL;
      wrapper.add(component, c);

      getPanel().add(wrapper);
    } else {
      getPanel().add(component);
    }
  }

  /**
   * Removes a component from the status panel and repaints it.
   *
   * @param component the {@link Component}.
   */
  public void remove(Component component) {
    getPanel().remove(component);
    // Repainting makes the removed component disappear at once. clear does not repaint.
    getPanel().repaint();
  }

  /**
   * Removes all components from the status panel. Must be called on the event dispatch thread.
   */
  public void clear() {
    // The check is made before touching the Swing hierarchy, so a call from another thread fails
    // instead of changing the panel.
    if (!EventQueue.isDispatchThread()) {
      throw new IllegalStateException("called outside edt");
    }
    getPanel().removeAll();
  }

  private static UnderlinedLabel createLabel(final String text, final Color color, final MouseListener listener) {
    final UnderlinedLabel label = new UnderlinedLabel(text);
    label.setUnderlined(listener != null);
    if (color != null) {
      label.setForeground(color);
    } else {
      // Without an explicit color, the look and feel's inactive text color is used.
      label.setForeground(UIManager.getColor("textInactiveText"));
    }
    // The font is one point smaller than the label's default.
    label.setFont(label.getFont().deriveFont(label.getFont().getSize() - 1f));
    return label;
  }

  public void addFiller() {
    // Glue in a filling wrapper takes the remaining space, pushing components added later to the
    // right edge.
    add(Box.createVerticalGlue(), true);
  }

  private static class Separator extends OpaquePanel {
    private Separator() {
      setBackground(UIManager.getColor("activeCaptionBorder"));
    }

    @Override
    public Dimension getMinimumSize() {
      // The separator is fixed at 1 by 30 pixels. Minimum, maximum and preferred sizes are all
      // equal, so the layout never stretches it.
      return new Dimension(1, 30);
    }

    @Override
    public Dimension getMaximumSize() {
      return getMinimumSize();
    }

    @Override
    public Dimension getPreferredSize() {
      return getMinimumSize();
    }
  }
}
