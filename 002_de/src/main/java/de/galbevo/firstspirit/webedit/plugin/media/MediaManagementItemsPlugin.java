/*
 * Items plugin whose getItems override narrows the returned collection to MediaManagementItem
 * subtypes, adding no other members.
 */
package de.galbevo.firstspirit.webedit.plugin.media;

import de.galbevo.firstspirit.webedit.plugin.WebeditItemsPlugin;

import java.util.Collection;

public interface MediaManagementItemsPlugin extends WebeditItemsPlugin<MediaManagementItem> {
	@Override
	Collection<? extends MediaManagementItem> getItems();
}
