/*
 * Plug-in contract for application toolbar items; it narrows getItems to JavaClientToolbarItem.
 */
package de.galbevo.firstspirit.client.plugin;

import de.galbevo.firstspirit.client.plugin.toolbar.JavaClientToolbarItem;

import java.util.Collection;

public interface JavaClientApplicationToolbarItemsPlugin extends JavaClientItemsPlugin<JavaClientToolbarItem> {

  @Override
  Collection<? extends JavaClientToolbarItem> getItems();

}
