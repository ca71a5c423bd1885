/*
 * Java client plug-in contract whose getItems is narrowed to return JavaClientContextMenuItem
 * instances.
 */
package de.galbevo.firstspirit.client.plugin;

import de.galbevo.firstspirit.client.plugin.contextmenu.JavaClientContextMenuItem;

import java.util.Collection;

public interface JavaClientContextNewMenuItemsPlugin extends JavaClientItemsPlugin<JavaClientContextMenuItem> {

  @Override
  Collection<? extends JavaClientContextMenuItem> getItems();
}
