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
 * A {@link TabButtonPlugin tab-button plug-in} that displays a synchronized overlay icon and
 * a synchronize context menu entry for the button's tab.
 * <p>
 * Whether a tab is synchronized depends
 * on the existence of the {@link #PROPERTY_KEY} set to <code>Boolean.TRUE</code> in the tab's context
 * (use {@link TabContext#getProperty(String)} to access this value)
 *
 */
public class SyncTabPlugin extends AbstractTabButtonPlugin implements TabMenuPlugin {

  /**
   * The property set to synchronized tabs.
   */
  public static final String PROPERTY_KEY = "SYNC_PROPERTY";

  private final TabContext _context;
  private final TabModelReader _model;

  /**
   * Creates a synchronized button for the given tab context.
   *
   * @param context the tab context that is associated to the button
   * @param model   the model reader
   */
  public SyncTabPlugin(final TabContext context, final TabModelReader model) {
    _context = context;
    _model = model;
  }

  public TabContext getContext() {
    return _context;
  }

  /**
   * Returns the tab model.
   *
   * @return model reader
   */
  public TabModelReader getModelReader() {
    return _model;
  }

  /**
   * Checks if the tab is synchronized.
   *
   * @return true if synchronized
   */
  private boolean isSynced() {
    // Only Boolean.TRUE counts as synchronized; a missing or other value means not synchronized.
    return Boolean.TRUE.equals(getContext().getProperty(PROPERTY_KEY));
  }

  @Override
  public List<JMenuItem> getMenuItems() {
    // The label is chosen when the menu is built: "disable" for a synced tab, "enable" otherwise.
    final String menuLabel = isSynced() ? getResourceBundle().getString("fs-resource.fs.client.gui.tabbing.SyncTabPlugin_DisableSync") : getResourceBundle().getString("fs-resource.fs.client.gui.tabbing.SyncTabPlugin_EnableSync");
    final JMenuItem syncMenu = new JMenuItem(menuLabel, IconLibrary.tabSynchronized);
    final AbstractAction action = new AbstractAction() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // The state is read again on click, so the toggle inverts the current value, not the one
        // seen at menu creation.
        _context.setProperty(PROPERTY_KEY, !isSynced());
      }
    };
    syncMenu.addActionListener(action);
    return Collections.singletonList(syncMenu);
  }

  private static ResourceBundle getResourceBundle() {
    return LookUp.getNotNull(ResourceBundle.class);
  }

  @Override
  public Dimension getSize() {
    return new Dimension(IconLibrary.tabSynchronized.getIconWidth(), IconLibrary.tabSynchronized.getIconHeight());
  }

  @Override
  public Rectangle getBounds(final TabButton b) {
    // Centres the icon vertically, adds the tab style's shift, then 4 pixels more for a selected
    // button or 2 otherwise; e.g. height 24, icon 16, shift 0, selected gives y = 8.
    final int y = (b.getHeight() - getSize().height) / 2 + 
    			  b.getTabStyle().getPluginVerticalShift(b.isSelected()) + 
    			  (b.isSelected() ? 4 : 2);

    // The x of -1 places the icon one pixel left of the button's left edge.
    return new Rectangle(-1, y, getSize().width, getSize().height);
  }

  @Override
  public String getToolTipText() {
    // Null suppresses the tool-tip for tabs that are not synchronized.
    return isSynced() ? getResourceBundle().getString("fs-resource.fs.client.gui.tabbing.SyncTabPlugin_TooltipSyncEnabled") : null;
  }

  @Override
  public void paint(final TabButton b, final Graphics g, final int x, final int y) {
    if(isSynced()) {
      g.drawImage(IconLibrary.tabSynchronized.getImage(), x, y, null);
    }
  }

  @Override
  public void paint(final JMenuItem m, final Graphics g, final int x, final int y) {}

}
