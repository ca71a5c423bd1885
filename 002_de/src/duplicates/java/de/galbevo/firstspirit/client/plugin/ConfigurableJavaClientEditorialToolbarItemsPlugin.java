/*
 * Editorial toolbar plug-in whose items come from a delegate named in its configuration; the base
 * class loads that delegate the first time getItems is called.
 */
package de.galbevo.firstspirit.client.plugin;

import de.galbevo.firstspirit.client.plugin.toolbar.JavaClientToolbarItem;

import java.util.Collection;

public class ConfigurableJavaClientEditorialToolbarItemsPlugin extends AbstractConfigurablePlugin<JavaClientEditorialToolbarItemsPlugin> implements JavaClientEditorialToolbarItemsPlugin {

  public ConfigurableJavaClientEditorialToolbarItemsPlugin() {
    super(JavaClientEditorialToolbarItemsPlugin.class);
  }

  @Override
  public Collection<? extends JavaClientToolbarItem> getItems() {
    return getDelegate().getItems();
  }
}
