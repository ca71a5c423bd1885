package de.galbevo.firstspirit.access.store.contentstore;

import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.StoreElementFolder;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;

import java.util.Map;

/**
 * The ContentFolder
 *
 * @see ContentStoreRoot
 */
public interface ContentFolder extends IDProvider, StoreElementFolder {


    /**
     * Returns the name.
     *
     * @return the name.
     */
    @Override
    String getName();

    /**
     * Set the display name of the Folder
     *
     * @param name new name of the Folder
     */
    void setName(String name);


    /**
     * Adds a content element for the given table template.
     */
    Content2 addContent(TableTemplate template, String usegroupId) throws LockException, ElementDeletedException;


    /**
     * Creates a content element for the given table template.
     */
    Content2 createContent(TableTemplate template, String usegroupId, Map<Language, String> names, boolean expert)
        throws LockException, ElementDeletedException, DuplicateReferenceNameException;

    /**
     * Creates a content folder with the given name.
     */
    ContentFolder createContentFolder(String name) throws LockException, ElementDeletedException;

    /**
     * Creates a content folder with the given name.
     */
    ContentFolder createContentFolder(String name, boolean usegroup) throws LockException, ElementDeletedException;

    /**
     * Creates a content folder with the given name and localized names.
     */
    ContentFolder createContentFolder(String name, Map<Language, String> localizedNames, boolean usegroup) throws LockException, ElementDeletedException;
}
