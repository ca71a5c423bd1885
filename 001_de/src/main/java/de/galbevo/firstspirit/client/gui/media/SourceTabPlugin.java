/*
 * Decorates a media tab with the element the media was opened from. Its tab button paints that
 * element's icon near the right edge, with a tooltip naming it. Its tab menu offers one item that
 * submits a workspace sync action for that element to the action processor. Icon, tooltip and menu
 * title are resolved once in the constructor, with the element's label as the argument of two
 * resource strings.
 */
package de.galbevo.firstspirit.client.gui.media;

import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.tabbing.TabButton;
import de.galbevo.firstspirit.client.gui.tabbing.TabButtonPlugin;
import de.galbevo.firstspirit.client.gui.tabbing.TabMenuPlugin;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

/**
 * Tab plugin assigned to media tabs.
 */
class SourceTabPlugin implements TabButtonPlugin, TabMenuPlugin {
  private final ImageIcon _icon;
  private final String _menuItemTitle;
  private final ActionProcessor _processor;
  private final IDProvider _source;
  private final String _tooltip;

  SourceTabPlugin(GuiHost host, ActionProcessor processor, IDProvider source) {
    _processor = processor;
    _source = source;
    _icon = StoreElementIcons.getIcon(source);
    final String elementLabel = host.getGuiStoreElement(source).getLabel();
    _tooltip = host.getResourceBundle().getString(
      "fs-resource.fs.client.MediaApplicationHandler_SourceElementTooltip", elementLabel);
    _menuItemTitle = host.getResourceBundle().getString(
      "fs-resource.fs.client.MediaApplicationHandler_ShowElement", elementLabel);
  }

  public Dimension getSize() {
    return new Dimension(_icon.getIconWidth(), _icon.getIconHeight());
  }

  public Rectangle getBounds(final TabButton b) {
    // The icon sits 20 pixels plus its own width left of the button's right edge, and unselected
    // buttons shift it 7 pixels down; e.g. a 16-pixel icon on a 120-pixel button starts at x 84.
    return new Rectangle(b.getWidth() - _icon.getIconWidth() - 20, b.isSelected() ? 0 : 7, getSize().width,
      getSize().height);
  }

  public String getToolTipText() {
    return _tooltip;
  }

  public void paint(final TabButton b, final Graphics g, final int x, final int y) {
    g.drawImage(_icon.getImage(), x, y, null);
  }

  public void paint(final JMenuItem m, final Graphics g, final int x, final int y) {
  }

  public boolean isActiveWhenInBackground() {
    return false;
  }

  public List<JMenuItem> getMenuItems() {
    // A new menu item and action are built on each call, so no item is shared between menus.
    final JMenuItem menuItem = new JMenuItem();
    menuItem.setAction(new AbstractAction(_menuItemTitle, _icon) {
      private static final long serialVersionUID = 8622885920050442845L;

      public void actionPerformed(final ActionEvent e) {
        _processor.process(MediaApplicationHandler.syncWorkspace(_source));
      }
    });
    return Collections.singletonList(menuItem);
  }
}
