/*
 * Supplies a list of tab button plugins from an implementing type.
 */
package de.galbevo.firstspirit.client.gui.applications;

import de.galbevo.firstspirit.client.gui.tabbing.TabButtonPlugin;

import java.util.List;

public interface ButtonPluginsProvider {

	List<TabButtonPlugin> getButtonPlugins();

}
