/*
 * Keeps a horizontal toolbar that shrinks by hiding the components that do not fit, and offers
 * them through a "more" button instead. Every add overload puts components into the inner toolbar,
 * not this panel. On each resize, the toolbar's children are walked left to right while their
 * minimum widths are summed; those past the toolbar width are hidden and the more button is shown.
 * Clicking the button builds a fresh popup that mirrors hidden buttons as menu items and hidden
 * combo boxes as radio submenus, and each entry forwards to its original component.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.util.Objects;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;

public class ListablePanel
  extends JPanel
{
  /**
   * Holds every component added through this panel. super.add is used only for the toolbar itself
   * and for the wrapper around the more button.
   */
  private final JPanel _toolbar;

  public ListablePanel(final LocalizationAgent localizationAgent) {
    setLayout(new BorderLayout(0, 0));

    _toolbar = new JPanel();
    _toolbar.setLayout(new BoxLayout(_toolbar, BoxLayout.X_AXIS));
    _toolbar.setMinimumSize(new Dimension(1, _toolbar.getMinimumSize().height));
    super.add(_toolbar, BorderLayout.CENTER);

    // getMaximumSize returns the preferred size so the button is never stretched.
    final JButton listButton = new JButton(IconLibrary.panelMore) {
      @Override
      public void setEnabled(boolean b) {
        super.setEnabled(b);
      }
      @Override
      public Dimension getMaximumSize() {
        return getPreferredSize();
      }
    };
    listButton.setToolTipText(localizationAgent.getMessage("fs-resource.fs.common.gui.ListablePanel_MoreOptions"));
    listButton.setBorder(null);
    listButton.setMargin(null);
    // The button starts hidden. The resize listener shows it only when at least one toolbar
    // component was hidden.
    listButton.setVisible(false);
    listButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        showList(listButton);
      }
    });

    // The wrapper centres the button vertically, with a 5 px gap on its right.
    JPanel wrapper = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.insets = new Insets(0, 0, 0, 5);
    c.fill = GridBagConstraints.NONE;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.anchor = GridBagConstraints.CENTER;
    wrapper.add(listButton, c);

    super.add(wrapper, BorderLayout.EAST);

    // x is the running total of minimum widths in child order. Once it passes the toolbar width,
    // that child and every later one is hidden, because the total only grows for non-negative
    // widths. Example: toolbar 100 px and minimums 40, 40, 30 give running totals 40, 80, 110, so
    // the third child is hidden.
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        int x = 0;
        final int maxX = _toolbar.getWidth();
        boolean hasInvisibleComponents = false;
        for (Component component : _toolbar.getComponents()) {
          x += component.getMinimumSize().width;
          if (x > maxX) {
            hasInvisibleComponents = true;
            if (component.isVisible()) component.setVisible(false);
          } else {
            if (!component.isVisible()) component.setVisible(true);
          }
        }
        // The button ends up visible exactly when this pass hid at least one component.
        if (listButton.isVisible() && !hasInvisibleComponents) {
          listButton.setVisible(false);
        } else if (!listButton.isVisible() && hasInvisibleComponents) {
          listButton.setVisible(true);
        }
      }
    });
  }

  /**
   * A new menu is built on each click, so it reflects the current visibility and state. The menu's
   * right edge lines up with the button's right edge, just below it. Example: a 20 px button and a
   * 150 px menu give x = -130.
   */
  private void showList(Component invoker) {
    final ListPopupMenu menu = new ListPopupMenu(_toolbar);
    menu.show(invoker,
              invoker.getPreferredSize().width - menu.getPreferredSize().width,
              invoker.getPreferredSize().height);
  }

  /**
   * Each add overload forwards to the toolbar, then validates it so the new component is laid out.
   */
  @Override
  public Component add(Component comp) {
    final Component component = _toolbar.add(comp);
    _toolbar.validate();
    return component;
  }

  @Override
  public void add(Component comp, Object constraints) {
    _toolbar.add(comp, constraints);
    _toolbar.validate();
  }

  @Override
  public void add(Component comp, Object constraints, int index) {
    _toolbar.add(comp, constraints, index);
    _toolbar.validate();
  }

  @Override
  public Component add(Component comp, int index) {
    final Component component = _toolbar.add(comp, index);
    _toolbar.validate();
    return component;
  }

  @Override
  public Component add(String name, Component comp) {
    final Component component = _toolbar.add(name, comp);
    _toolbar.validate();
    return component;
  }

  private static class ListPopupMenu
    extends JPopupMenu
  {
    private JPanel _toolbar;

    public ListPopupMenu(JPanel toolbar) {
      _toolbar = toolbar;

      // Only top-level toolbar children that are not showing are mirrored. For any other
      // container, every nested button and combo box is added whether or not it is visible itself.
      for (final Component component : _toolbar.getComponents()) {
        if (!isShowing(component)) {
          if (component instanceof JButton) {
            add(createMenuItem((JButton)component));
          } else if (component instanceof JComboBox) {
            add(createMenu((JComboBox)component));
          } else {
            searchChildComponents(component);
          }
        }
      }
    }

    private boolean isShowing(Component component) {
      final Rectangle originalBounds = component.getBounds();
      // Checks a 1 px wide strip at the right edge, so a partly clipped component counts as not
      // showing. A hidden component counts as not showing, as the layout may leave it bounds
      // inside the visible area.
      return component.isVisible()
             && _toolbar.getVisibleRect().contains(new Rectangle((int)originalBounds.getMaxX(), originalBounds.y, 1, originalBounds.height));
    }

    /**
     * Searches depth-first. JButton and JComboBox are matched before recursing, so their own child
     * components are never searched. Non-container leaves of other types are skipped.
     */
    private void searchChildComponents(Component component) {
      if (component instanceof Container) {
        final Container container = (Container)component;
        for (final Component childComponent : container.getComponents()) {
          if (childComponent instanceof JButton) {
            add(createMenuItem((JButton)childComponent));
          } else if (childComponent instanceof JComboBox) {
            add(createMenu((JComboBox)childComponent));
          } else {
            searchChildComponents(childComponent);
          }
        }
      }
    }

    /**
     * The label is the button text, or the tooltip when the text is empty. The enabled state is
     * copied once, when the menu is built. Choosing the item calls doClick, so a toggle button
     * really changes state; its current selection is shown through a check box item.
     */
    private static JMenuItem createMenuItem(final JButton button) {
      String text = button.getText();
      if (StringUtil.isEmpty(text)) {
        text = button.getToolTipText();
      }

      final Action action = new AbstractAction(text) {
        private static final long serialVersionUID = -3690525028740693040L;
        public void actionPerformed(ActionEvent e) {
          button.doClick();
        }
      };
      action.setEnabled(button.isEnabled());

      final JMenuItem item;
      final ButtonModel model = button.getModel();
      if (model instanceof JToggleButton.ToggleButtonModel) {
        final JCheckBoxMenuItem checkBoxMenuItem = new JCheckBoxMenuItem();
        checkBoxMenuItem.setSelected(model.isSelected());
        checkBoxMenuItem.setAction(action);
        item = checkBoxMenuItem;
      } else {
        item = new JMenuItem(action);
      }

      if (item.getIcon() == null) {
        setIcon(item, button.getIcon(), IconLibrary.transparent19x19);
      }

      return item;
    }

    /**
     * The submenu is titled with the combo's tooltip, or "JComboBox" when there is none. Each
     * element becomes a radio item in one ButtonGroup. Only an item equal to the combo's selected
     * item starts selected. Choosing an item sets that element on the combo.
     */
    private static JMenu createMenu(final JComboBox box) {
      final ListCellRenderer boxRenderer = box.getRenderer();
      final JList dummyList = new JList();

      String text = box.getToolTipText();
      if (StringUtil.isEmpty(text)) text = "JComboBox";
      final JMenu subMenu = new JMenu(text);
      setIcon(subMenu, null, IconLibrary.transparent19x19);

      final ComboBoxModel boxModel = box.getModel();
      final ButtonGroup group = new ButtonGroup();
      for (int i = 0; i < boxModel.getSize(); i++) {
        final JRadioButtonMenuItem item = new JRadioButtonMenuItem();
        final Object element = boxModel.getElementAt(i);

        item.setSelected(Objects.equal(element, boxModel.getSelectedItem()));

        text = null;
        // The label is taken from the combo's own renderer with a throwaway list, so the menu
        // shows the same text as the combo. If the renderer gives no JLabel or empty text,
        // toString is used. A null element or empty string falls back to a single space.
        final Component rendererComponent = boxRenderer.getListCellRendererComponent(dummyList, element, i, item.isSelected(), false);
        if (rendererComponent instanceof JLabel) {
          text = ((JLabel)rendererComponent).getText();
        }
        if (StringUtil.isEmpty(text)) {
          text = (element != null) ? element.toString() : " ";
          if (StringUtil.isEmpty(text)) text = " ";
        }

        final Action action = new AbstractAction(text) {
          private static final long serialVersionUID = -3690525028740693040L;
          public void actionPerformed(ActionEvent e) {
            box.setSelectedItem(element);
          }
        };
        action.setEnabled(box.isEnabled());
        item.setAction(action);
        group.add(item);
        subMenu.add(item);
      }

      return subMenu;
    }

    /**
     * When both icon and fallback are null, the item is left unchanged.
     */
    private static void setIcon(JMenuItem item, Icon icon, Icon fallback) {
      if (icon != null) {
        item.setIcon(icon);
      } else if (fallback != null) {
        item.setIcon(fallback);
      }
    }
  }
}
