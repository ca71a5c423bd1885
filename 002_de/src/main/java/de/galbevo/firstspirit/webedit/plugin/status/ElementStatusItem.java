package de.galbevo.firstspirit.webedit.plugin.status;

import de.galbevo.firstspirit.client.plugin.Item;

/**
 * An item is responsible \- from an item groups point of view \- for connecting to the Webedit user interface and
 * activates itself in the user interface by selecting an item group. A specific {@link ElementStatusItem} always belong
 * to an Item "group".
 */
public interface ElementStatusItem extends Item<ElementStatusContext> {
}
