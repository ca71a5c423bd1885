package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.StoreElement;

/**
 * Provides access to a folder of format templates and its subfolders.
 *
 * @see FormatTemplates#createFormatTemplateFolder(String)
 */
public interface FormatTemplateFolder extends FormatTemplateContainer, TemplateStoreElement, PackagePoolItem, StoreElement {
    /**
     * Sets the name of the this folder.
     *
     * @param folderName the new name.
     */
    void setName(String folderName);

    /**
     * Creates a new format template.
     *
     * @param name the name of the format template
     * @return a format template
     * @throws de.galbevo.firstspirit.access.store.LockException           if the new format template could not be locked
     * @throws de.galbevo.firstspirit.access.store.ElementDeletedException if the receiver is deleted
     */
    FormatTemplate createFormatTemplate(String name) throws LockException, ElementDeletedException;

    /**
     * Creates a new subfolder.
     *
     * @param name the name of the format template folder
     * @return a new format template folder
     * @throws de.galbevo.firstspirit.access.store.LockException           if the new format template folder could not be locked
     * @throws de.galbevo.firstspirit.access.store.ElementDeletedException if the receiver is deleted
     */
    FormatTemplateFolder createFormatTemplateFolder(String name) throws LockException, ElementDeletedException;
}
