package de.galbevo.firstspirit.client.plugin;

import de.galbevo.firstspirit.client.plugin.toolbar.JavaClientToolbarItem;

import java.util.Collection;

/**
 * A {@link ConfigurableJavaClientEditorialToolbarItemsPlugin ConfigurableJavaClientEditorialToolbarItemsPlugin} decorates a {@link de.galbevo.firstspirit.client.plugin.JavaClientEditorialToolbarItemsPlugin JavaClientEditorialToolbarItemsPlugin} in order to use a customized version of this plugin.
 */
public class ConfigurableJavaClientEditorialToolbarItemsPlugin extends AbstractConfigurablePlugin<JavaClientEditorialToolbarItemsPlugin> implements JavaClientEditorialToolbarItemsPlugin {

  /**
   * The delegate named by the "plugin" property must implement
   * JavaClientEditorialToolbarItemsPlugin or loading fails.
   */
  public ConfigurableJavaClientEditorialToolbarItemsPlugin() {
    super(JavaClientEditorialToolbarItemsPlugin.class);
  }

  /**
   * Returns a collection containing the items to be added to this toolbar.
   *
   * @return the delegate's items
   */
  @Override
  public Collection<? extends JavaClientToolbarItem> getItems() {
    // Loads the delegate here if setUp has not yet done so.
    return getDelegate().getItems();
  }
}
