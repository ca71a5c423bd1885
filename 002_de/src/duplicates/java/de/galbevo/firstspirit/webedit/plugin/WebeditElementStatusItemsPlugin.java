/*
 * Items plugin whose getItems override narrows the returned collection to ElementStatusItem
 * subtypes, adding no other members.
 */
package de.galbevo.firstspirit.webedit.plugin;

import de.galbevo.firstspirit.webedit.plugin.status.ElementStatusItem;

import java.util.Collection;

public interface WebeditElementStatusItemsPlugin extends WebeditItemsPlugin<ElementStatusItem> {

	@Override
	Collection<? extends ElementStatusItem> getItems();

}
