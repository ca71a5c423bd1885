package de.galbevo.firstspirit.client.gui.tabbing;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

/**
 * A {@link TabButtonPlugin tab-button plug-in} that displays a pin overlay icon and a context menu entry to pin or release the button's tab.
 * <p>
 * A pinned tab can be identified by the {@link #PROPERTY_KEY} set to <code>Boolean.TRUE</code> for the tab's context (use
 * {@link TabContext#getProperty(String)} to access this value).
 *
 */
public class PinTabPlugin extends AbstractTabButtonPlugin implements TabMenuPlugin {

  /**
   * The property set in pinned tabs.
   */
  public static final String PROPERTY_KEY = "PIN_PROPERTY";

  private final TabContext _context;
  private final TabModelReader _model;

  /**
   * Creates a plug-in that displays a pin overlay icon for its tab and provides a context menu to pin the associated tab.
   *
   * @param context the tab context
   * @param model   the tab model reader
   */
  public PinTabPlugin(final TabContext context, final TabModelReader model) {
    _context = context;
    _model = model;
  }

  public TabContext getContext() {
    return _context;
  }

  /**
   * Returns the tab model reader.
   *
   * @return tab model reader
   */
  public TabModelReader getModelReader() {
    return _model;
  }

  private boolean isPinned() {
    // Only Boolean.TRUE marks a pinned tab; an absent property means unpinned.
    return Boolean.TRUE.equals(getContext().getProperty(PROPERTY_KEY));
  }

  @Override
  public List<JMenuItem> getMenuItems() {
    // The label reflects the state at menu creation: "release" for a pinned tab, "pin" otherwise.
    final String menuLabel = isPinned() ? getResourceBundle().getString("fs-resource.fs.client.gui.tabbing.PinTabPlugin_Release") : getResourceBundle().getString("fs-resource.fs.client.gui.tabbing.PinTabPlugin_Pin");
    final JMenuItem pin = new JMenuItem(menuLabel, IconLibrary.pinTab);
    final AbstractAction action = new AbstractAction() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // Toggles by reading the state at click time, so a change made after the menu opened is
        // still inverted correctly.
        _context.setProperty(PROPERTY_KEY, !isPinned());
      }
    };
    pin.addActionListener(action);
    return Collections.singletonList(pin);
  }

  @Override
  public void paint(final JMenuItem m, final Graphics g, final int x, final int y) {

  }

  private static ResourceBundle getResourceBundle() {
    return LookUp.getNotNull(ResourceBundle.class);
  }

  @Override
  public Dimension getSize() {
    return new Dimension(IconLibrary.tabPinned.getIconWidth(), IconLibrary.tabPinned.getIconHeight());
  }

  @Override
  public Rectangle getBounds(final TabButton b) {
    // Anchored to the right edge: the icon's right side ends 20 pixels before the button's width;
    // unselected buttons shift it down 7 pixels.
    return new Rectangle(b.getWidth() - IconLibrary.tabPinned.getIconWidth() - 20, b.isSelected() ? 0 : 7, getSize().width, getSize().height);
  }

  @Override
  public String getToolTipText() {
    // Null suppresses the tool-tip for unpinned tabs.
    return isPinned() ? getResourceBundle().getString("fs-resource.fs.client.gui.tabbing.PinTabPlugin_TooltipPinned") : null;
  }

  @Override
  public void paint(final TabButton b, final Graphics g, final int x, final int y) {
    // The pin is drawn only while pinned, though size and bounds are reserved either way.
    if(isPinned()) {
      g.drawImage(IconLibrary.tabPinned.getImage(), x, y, null);
    }
  }


}
