/*
 * Specializes ItemsPlugin without adding members, limiting its element type to any Item subtype
 * whatever its context.
 */
package de.galbevo.firstspirit.webedit.plugin;

import de.galbevo.firstspirit.client.plugin.Item;
import de.galbevo.firstspirit.client.plugin.ItemsPlugin;

public interface WebeditItemsPlugin<T extends Item<?>> extends ItemsPlugin<T> {
}
