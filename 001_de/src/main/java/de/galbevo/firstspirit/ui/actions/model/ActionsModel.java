/*
 * Read-only lookup of item descriptors by id, by id plus item type, or by descriptor class.
 */
package de.galbevo.firstspirit.ui.actions.model;

import de.galbevo.firstspirit.ui.actions.Item;

import java.util.Collection;

public interface ActionsModel {
    <T extends Item> Descriptor<T> getDescriptor(String id, Class<T> type);

    Collection<Descriptor<? extends Item>> getDescriptors();

    <T extends Descriptor<? extends Item>> Collection<T> getDescriptors(Class<T> clazz);
}
