/*
 * Java client plug-in contract for editorial toolbar items; getItems is narrowed to
 * JavaClientToolbarItem.
 */
package de.galbevo.firstspirit.client.plugin;

import de.galbevo.firstspirit.client.plugin.toolbar.JavaClientToolbarItem;

import java.util.Collection;

public interface JavaClientEditorialToolbarItemsPlugin extends JavaClientItemsPlugin<JavaClientToolbarItem> {
  
  @Override
  Collection<? extends JavaClientToolbarItem> getItems();
  
}
