package de.galbevo.firstspirit.webedit.plugin;

import de.galbevo.firstspirit.webedit.plugin.status.ElementStatusItem;

import java.util.Collection;

/**
 * A special type of WebE status plugin for displaying element status
 */
public interface WebeditElementStatusItemsPlugin extends WebeditItemsPlugin<ElementStatusItem> {

	/**
	 * Returns the element status items to display
	 *
	 * @return A collection of elementstatusitems
	 */
	Collection<? extends ElementStatusItem> getItems();
}
