/*
 * Specialist type that maps a store element to its GUI tree node and returns the currently active
 * node.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;

public interface UIStoreAgent {

    SpecialistType<UIStoreAgent> TYPE = new SpecialistType<UIStoreAgent>(null) {};

    GuiStoreElement getUiElement(StoreElement element);
    GuiStoreElement getActiveUiElement();
}
