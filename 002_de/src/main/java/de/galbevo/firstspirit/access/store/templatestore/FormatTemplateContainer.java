package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElementFolder;

import java.util.Map;

/**
 * Provides access to nodes that contain format template nodes.
 *
 * @see FormatTemplates
 * @see FormatTemplateFolder
 */
public interface FormatTemplateContainer extends IDProvider, StoreElementFolder {
    /**
     * Creates a new format template.
     *
     * @param name         the name of the format template
     * @param displayNames a map with the localized display names of the new format template
     * @param isSystem     specifies, if the format template may be deleted by the editor
     * @return a format template
     * @throws DuplicateReferenceNameException if the name is not unique
     * @throws de.galbevo.firstspirit.access.store.LockException               if the new format template could not be locked
     * @throws de.galbevo.firstspirit.access.store.ElementDeletedException     if the receiver is deleted
     */
    FormatTemplate createFormatTemplate(String name, Map<Language, String> displayNames, boolean isSystem) throws LockException, DuplicateReferenceNameException, ElementDeletedException;

    /**
     * Creates a new format template folder.
     *
     * @param name         the name of the format template folder
     * @param displayNames a map with the localized display names of the new format template folder
     * @return a format template folder
     * @throws de.galbevo.firstspirit.access.store.LockException           if the new format template folder could not be locked
     * @throws de.galbevo.firstspirit.access.store.ElementDeletedException if the receiver is deleted
     */
    FormatTemplateFolder createFormatTemplateFolder(String name, Map<Language, String> displayNames) throws LockException, ElementDeletedException;

    /**
     * Returns the format template with the given name.
     *
     * @param name the name of the format template
     * @return the format template with the given name if found, otherwise <b>null</b>
     */
    FormatTemplate getFormatTemplate(String name);

    /**
     * Creates a new table format template.
     *
     * @param name         the name of the table format template
     * @param isSystem     specifies, if the table format template may be deleted by the editor user
     * @param displayNames a map with the localized display names of the new table format template
     * @return a table format template
     * @throws DuplicateReferenceNameException if the name is not unique
     * @throws de.galbevo.firstspirit.access.store.LockException               if the new table format template could not be locked
     * @throws de.galbevo.firstspirit.access.store.ElementDeletedException     if the receiver is deleted
     */
    TableFormatTemplate createTableFormatTemplate(String name, boolean isSystem, Map<Language, String> displayNames) throws LockException, DuplicateReferenceNameException, ElementDeletedException;

    /**
     * Returns the table format template with the given name.
     *
     * @param name the name of the table format template
     * @return the table format template with the given name if found, otherwise <b>null</b>
     */
    TableFormatTemplate getTableFormatTemplate(String name);

    /**
     * Creates a new style template.
     *
     * @param name         the name of the style template
     * @param isSystem     specifies, if the style template may be deleted by the editor
     * @param displayNames a map with the localized display names of the new style template
     * @return a style template
     * @throws de.galbevo.firstspirit.access.store.LockException               if the new style template could not be locked
     * @throws DuplicateReferenceNameException if the name is not unique
     * @throws de.galbevo.firstspirit.access.store.ElementDeletedException     if the receiver is deleted
     */
    StyleTemplate createStyleTemplate(String name, boolean isSystem, Map<Language, String> displayNames) throws LockException, DuplicateReferenceNameException, ElementDeletedException;

    /**
     * Returns the style template with the given id.
     *
     * @param id a specific id of a style template
     * @return the style template with the given id if found, otherwise <b>null</b>
     */
    StyleTemplate getStyleTemplate(long id);
}
