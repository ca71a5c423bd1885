/*
 * Supplies the packages navigation card: an icon that depends on selection, a title read from the
 * host's resource bundle, and a navigation panel built on first request. The GuiHost given to the
 * constructor is used both for the title and to create the panel.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.packages;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.navigation.AbstractNavigationCardConfiguration;

import javax.swing.Icon;
import javax.swing.JComponent;

public class PackagesNavigationCardConfiguration extends AbstractNavigationCardConfiguration {

  /**
   * Stays null until getComponent() first runs; after that the same panel is reused.
   */
  private JComponent _component;
  private final GuiHost _host;

  public PackagesNavigationCardConfiguration(final GuiHost host) {
    _host = host;
  }

  /*
   * (non-Javadoc)
   * @see de.galbevo.firstspirit.client.gui.navigation.AbstractNavigationCardConfiguration#getIcon(boolean)
   */
  @Override
  public Icon getIcon(final boolean selected) {
    // Returns the active icon while the card is selected and the plain icon otherwise.
    return selected ? IconLibrary.navigationCardPackagesActive : IconLibrary.navigationCardPackages;
  }

  /*
   * (non-Javadoc)
   * @see de.galbevo.firstspirit.client.gui.navigation.AbstractNavigationCardConfiguration#getText()
   */
  @Override
  public String getText() {
    return _host.getResourceBundle().getString("fs-resource.fs.client.multisite.corporatecontent.Label");
  }

  /*
   * (non-Javadoc)
   * @see de.galbevo.firstspirit.client.gui.navigation.AbstractNavigationCardConfiguration#getComponent()
   */
  @Override
  public JComponent getComponent() {
    // Lazy creation: the first call builds the panel with the looked-up ActionProcessor, and later
    // calls return the cached instance.
    if (_component == null) {
      _component = new PPoolNavigationPanel(LookUp.getNotNull(ActionProcessor.class), _host);
    }
    return _component;
  }
}
