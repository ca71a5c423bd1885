package de.galbevo.firstspirit.client.plugin;

import de.galbevo.firstspirit.client.plugin.toolbar.JavaClientToolbarItem;

import java.util.Collection;

/**
 * This plug-in adds a set of items to the application toolbar.
 */
public interface JavaClientApplicationToolbarItemsPlugin extends JavaClientItemsPlugin<JavaClientToolbarItem> {

  /**
   * Returns a collection containing the items to be added to this toolbar.
   *
   * @return may be an empty collection but never null
   */
  Collection<? extends JavaClientToolbarItem> getItems();
}
