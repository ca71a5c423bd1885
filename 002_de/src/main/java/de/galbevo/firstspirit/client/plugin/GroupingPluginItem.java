/*
 * Item that returns its child items of type T for a given context.
 */
package de.galbevo.firstspirit.client.plugin;

import de.galbevo.firstspirit.access.BaseContext;

import java.util.List;

public interface GroupingPluginItem<C extends BaseContext, T extends Item<C>> {
  List<? extends T> getSubItems(C context);
}
