/*
 * Supplies the tab menu plugins a component contributes.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.firstspirit.client.gui.tabbing.TabMenuPlugin;

import java.util.List;

public interface MenuPluginsProvider
{
  List<TabMenuPlugin> getMenuPlugins();
}
