package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;

/**
 * Provides access to the root of the format templates.
 */
public interface FormatTemplates extends FormatTemplateContainer, RootFolder {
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
     * {@inheritDoc}
     */
    @Override
    FormatTemplate getFormatTemplate(String name);

    /**
     * Creates a new format template folder.
     *
     * @param name the name of the format template folder
     * @return a format template folder
     * @throws de.galbevo.firstspirit.access.store.LockException           if the new format template folder could not be locked
     * @throws de.galbevo.firstspirit.access.store.ElementDeletedException if the receiver is deleted
     */
    FormatTemplateFolder createFormatTemplateFolder(String name) throws LockException, ElementDeletedException;
}
