/*
 * Puts a close icon on a tab button and a close menu on the tab: a single left click or the first
 * menu item closes this plugin's TabContext, and the second menu item closes every other tab whose
 * configuration is not static. The icon changes with the button's selection and with the hover
 * state set by the mouse callbacks, and the menu texts depend on whether the tab sits in the
 * editorial area.
 */
package de.galbevo.firstspirit.client.gui.tabbing;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class CloseTabPlugin extends AbstractTabButtonPlugin implements TabMenuPlugin, ClickArea, HoverEffect {

  private final TabContext _context;
  private final TabModelReader _modelReader;
  private final boolean _editorialArea;
  private boolean _mouseOver;
  private Dimension _size;

  public CloseTabPlugin(TabContext context, TabModelReader modelReader, boolean editorialArea) {
    super();
    _context = context;
    _modelReader = modelReader;
    _editorialArea = editorialArea;

    // The size is taken once from the inactive, non-hover icon and not updated later.
    final ImageIcon icon = getIcon(false);
    _size = new Dimension(icon.getIconWidth(), icon.getIconHeight());
  }

  TabContext getContext() {
    return _context;
  }

  TabModelReader getModelReader() {
    return _modelReader;
  }

  public Dimension getSize() {
    return _size;
  }


  public String getToolTipText() {
    return LookUp.getNotNull(ResourceBundle.class).getString(_editorialArea ? "fs-resource.fs.client.gui.tabbing.CloseTabPlugin_CloseTab" : "fs-resource.fs.client.gui.tabbing.CloseTabPlugin_CloseApplicationTab");
  }

  public void onClick(final MouseEvent e) {
    // Only a single left click closes; double clicks and other buttons are ignored.
    if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
      close();
    }
  }

  @Override
  public void onMouseEntered(final MouseEvent e) {
    // Only read by getIcon, so the change shows on the next paint.
    _mouseOver = true;
  }

  @Override
  public void onMouseExited(final MouseEvent e) {
    _mouseOver = false;
  }

  /**
   * Both the click and the first menu item go through here, so subclasses can change closing in
   * one place.
   */
  protected void close() {
    getContext().close();
  }

  public void paint(final TabButton b, final Graphics g, final int x, final int y) {
    if (b.isSelected()) {
      // Drawn one pixel below the given y.
      g.drawImage(getIcon(true).getImage(), x, y + 1, null);
    } else {
      g.drawImage(getIcon(false).getImage(), x, y + 1, null);
    }
  }

  private ImageIcon getIcon(boolean isSelected) {
    if (isSelected)
      return _mouseOver ? IconLibrary.tabCloseActiveHover : IconLibrary.tabCloseActive;
    else
      return _mouseOver ? IconLibrary.tabCloseInactiveHover : IconLibrary.tabCloseInactive;
  }

  /**
   * Nothing is painted into menu items.
   */
  public void paint(JMenuItem jMenuItem, Graphics graphics, int x, int y) {
  }

  /**
   * Unlike the default, the close button stays active for background tabs.
   */
  public boolean isActiveWhenInBackground() {
    return true;
  }

  public List<JMenuItem> getMenuItems() {
    // Ein Eintrag zum Schließen des aktuellen Tabs
    final JMenuItem closeTab = new JMenuItem(LookUp.getNotNull(ResourceBundle.class).getString(_editorialArea ?
                                                                                                 "fs-resource.fs.client.gui.tabbing.CloseTabPlugin_CloseTab" :
                                                                                                 "fs-resource.fs.client.gui.tabbing.CloseTabPlugin_CloseApplicationTab"));
    final AbstractAction action = new AbstractAction() {
      public void actionPerformed(final ActionEvent e) {
        close();
      }
    };

    if (_editorialArea) {
      // The shortcut is only copied from the host's CLOSE_TAB_ACTION for the editorial area; the
      // item itself still runs this plugin's close.
      final Action closeTabAction = LookUp.getNotNull(GuiHost.class).getActionManager().getAction("CLOSE_TAB_ACTION");
      if (closeTabAction != null) {
        closeTab.setAccelerator((KeyStroke) closeTabAction.getValue(Action.ACCELERATOR_KEY));
      }
    }
    closeTab.addActionListener(action);
    // Enabled whenever the model holds any tab.
    closeTab.setEnabled(getModelReader().getSize() > 0);

    // Ein Eintrag zum Schließen aller anderen Tabs
    final JMenuItem closeOtherTabs = new JMenuItem(
          LookUp.getNotNull(ResourceBundle.class).getString(_editorialArea ? "fs-resource.fs.client.gui.tabbing.CloseTabPlugin_CloseOther" : "fs-resource.fs.client.gui.tabbing.CloseTabPlugin_CloseOtherApplicationTabs"));
    final AbstractAction closeOtherTabsAction = new AbstractAction() {
      public void actionPerformed(final ActionEvent e) {
        getModelReader().traverse(TabConfiguration.class, new TabModelReader.TabContextEvaluator<TabConfiguration>() {
          public boolean evaluate(TabContext context, TabConfiguration tabConfiguration) {
            // Closes every tab except this plugin's own and static ones; returning true continues
            // the traversal.
            if (!context.equals(CloseTabPlugin.this.getContext())) {
              if (!tabConfiguration.isStatic()) {
                context.close();
              }
            }
            return true;
          }
        });
      }
    };
    closeOtherTabs.addActionListener(closeOtherTabsAction);
    // Starts disabled and is enabled by the traversal below if another non-static tab exists.
    closeOtherTabs.setEnabled(false);

    getModelReader().traverse(TabConfiguration.class, new TabModelReader.TabContextEvaluator<TabConfiguration>() {
      public boolean evaluate(TabContext elem, TabConfiguration tabConfiguration) {
        if (!elem.equals(CloseTabPlugin.this.getContext())) {
          if (!tabConfiguration.isStatic()) {
            closeOtherTabs.setEnabled(true);
            // The first such tab is enough, so false stops the traversal.
            return false;
          }
        }
        return true;
      }
    });

    return Arrays.asList(closeTab, closeOtherTabs);
  }

}
