/*
 * Items plugin whose getItems override narrows the returned collection to WebeditToolbarItem
 * subtypes, adding no other members.
 */
package de.galbevo.firstspirit.webedit.plugin;

import de.galbevo.firstspirit.webedit.plugin.toolbar.WebeditToolbarItem;

import java.util.Collection;

public interface WebeditToolbarActionsItemsPlugin extends WebeditItemsPlugin<WebeditToolbarItem> {

	@Override
	Collection<? extends WebeditToolbarItem> getItems();

}
