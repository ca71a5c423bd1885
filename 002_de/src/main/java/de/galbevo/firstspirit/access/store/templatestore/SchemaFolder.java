package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.StoreElement;

/**
 * Represents a folder for schema objects within the template store.
 */
public interface SchemaFolder extends SchemaContainer, PackagePoolItem, TemplateStoreElement, StoreElement
{
    /**
     * Renames the folder to the given name.
     *
     * @param name New name for the folder
     */
    void setName( final String name );

    /**
     * Returns the names of all layers of this {@link SchemaFolder SchemaFolder}.
     *
     * @return the layer names
     */
    @Override
    String[] getLayerNames();
}
