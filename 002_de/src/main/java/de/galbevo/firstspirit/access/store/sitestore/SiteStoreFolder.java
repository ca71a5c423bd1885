package de.galbevo.firstspirit.access.store.sitestore;

import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.LicenseException;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.pagestore.DataProvider;
import de.galbevo.firstspirit.access.store.pagestore.Page;

import java.util.Map;

/**
 * Provides access to the nodes contained in a folder structure.
 *
 * @see de.galbevo.firstspirit.access.store.sitestore.SiteStore#getRoot()
 * @see StoreElement#getParent()
 * @see StoreElement#getSubType()
 * @see de.galbevo.firstspirit.access.project.Project#getSiteStore()
 * @see de.galbevo.firstspirit.access.store.sitestore.PageRefFolder
 */
public interface SiteStoreFolder extends StartNode, DataProvider {
    /**
     * As an interface field this is implicitly public, static and final. It names the UID type
     * used for site store folders. SiteStoreRoot does not redeclare it, so SiteStoreRoot.UID_TYPE
     * resolves to this same SITESTORE_FOLDER value. Lookups by uid that pass this constant
     * therefore search the folder namespace and not the namespace of another site store type.
     */
    IDProvider.UidType UID_TYPE = IDProvider.UidType.SITESTORE_FOLDER;

    /**
     * Returns the parent folder.
     * <p>
     * Note: For the root folder, {@code null} is returned, which differs from {@link StoreElement#getParent()}.
     *
     * @return the parent folder, or {@code null} if the receiver is the root folder
     */
    SiteStoreFolder getParentFolder();

    /**
     * This redeclares the folder check from the inherited interfaces without a default body, so
     * every implementation of SiteStoreFolder, including SiteStoreRoot, has to supply it. Callers
     * that hold a StartNode or a DataProvider can use it to tell a folder apart from the other
     * node kinds that share those supertypes. Such callers include getParentFolder, getStartNode
     * and findStartNode, which walk upward through mixed node types.
     */
    @Override
    boolean isFolder();

    /**
     * Returns the parent start node.
     * <p>
     * Note: For the start node, {@code null} is returned, which differs from {@link StoreElement#getParent()}.
     *
     * @return the parent start node, or {@code null} if the receiver is a start node
     */
    StartNode getStartNode();

    /**
     * Changes the receiver's parent start node.
     *
     * @param startNode the new parent start node
     */
    void setStartNode(StartNode startNode);

    /**
     * Returns the first ancestor of the receiver which is a global start node.
     *
     * @return the first ancestor start node, or {@code null} if none
     */
    StartNode findStartNode();

    /**
     * Creates a new folder.
     *
     * @param name  the name of the new folder
     * @return the new created folder
     * @throws LockException           if the new folder could not be locked
     * @throws ElementDeletedException if the receiver is deleted
     */
    PageRefFolder createPageRefFolder(String name) throws LockException, ElementDeletedException;

    /**
     * Creates a new folder.
     *
     * @param name   the name of the new folder
     * @param locked default lock state of new folder
     * @return the new created folder
     * @throws LockException                when new folder cannot be locked
     * @throws DuplicateReferenceNameException when given name already exists in this folder
     * @throws ElementDeletedException      if the receiver is deleted
     */
    PageRefFolder createPageRefFolder(String name, boolean locked) throws LockException,
            DuplicateReferenceNameException, ElementDeletedException;

    /**
     * Creates a new folder.
     *
     * @param name         the name of the new folder
     * @param displayNames a map with the localized display names of the new folder
     * @param locked       default lock state of new folder
     * @return the new created folder
     * @throws LockException                when new folder cannot be locked
     * @throws DuplicateReferenceNameException when given name already exists in this folder
     * @throws ElementDeletedException      if the receiver is deleted
     */
    PageRefFolder createPageRefFolder(String name, Map<Language, String> displayNames, boolean locked) throws LockException,
            DuplicateReferenceNameException, ElementDeletedException;

    /**
     * Creates a new folder.
     *
     * @param name         the name of the new folder
     * @param displayNames a map with the localized display names of the new folder
     * @param locked       default lock state of new folder
     * @param idProvider  the element, which provides the id for the new reffolder
     * @return the new created folder
     * @throws LockException                when new folder cannot be locked
     * @throws DuplicateReferenceNameException when given name already exists in this folder
     * @throws ElementDeletedException      if the receiver is deleted
     */
    PageRefFolder createPageRefFolder(String name, Map<Language, String> displayNames, boolean locked, IDProvider idProvider) throws LockException,
            DuplicateReferenceNameException, ElementDeletedException;

    /**
     * Creates a new page reference.
     *
     * @param name the name of the new page reference
     * @param page the page to add to the page reference
     * @return the new created page reference
     * @throws DuplicateReferenceNameException when given name already exists in this folder
     * @throws LockException                when new page reference cannot be locked
     * @throws ElementDeletedException      if the receiver is deleted
     */
    PageRef createPageRef(String name, Page page) throws DuplicateReferenceNameException,
            LockException, ElementDeletedException;

    /**
     * Creates a new page reference.
     *
     * @param name   the name of the new page reference
     * @param page   the page to add to the page reference
     * @param system specifies, if the new page reference may be deleted by the editor user
     * @return the new created page reference
     * @throws LockException           when new page reference cannot be locked
     * @throws ElementDeletedException if the receiver is deleted
     */
    PageRef createPageRef(String name, Page page, boolean system) throws LockException, ElementDeletedException;

    /**
     * Creates a new page reference.
     *
     * @param name         the name of the new page reference
     * @param page         the page to add to the page reference
     * @param displayNames a map with the localized display names of the new page reference
     * @param system       specifies, if the new page reference may be deleted by the editor user
     * @return the new created page reference
     * @throws LockException           when new page reference cannot be locked
     * @throws ElementDeletedException if the receiver is deleted
     */
    PageRef createPageRef(String name, Page page, Map<Language, String> displayNames, boolean system) throws LockException, ElementDeletedException;

    /**
     * Creates a new DocumentGroup
     *
     * @param name   the name of the new DocumentGroup
     * @param system specifies, if the new DocumentGroup may be deleted by the editor user
     * @return the new created DocumentGroup
     * @throws LockException                when new DocumentGroup cannot be locked
     * @throws DuplicateReferenceNameException when given name already exists in this folder
     * @throws LicenseException             if the feature is not licensed on the server
     * @throws ElementDeletedException      if the receiver is deleted
     */
    DocumentGroup createDocumentGroup(String name, boolean system) throws LockException, DuplicateReferenceNameException, LicenseException, ElementDeletedException;

    /**
     * Returns the form values.
     *
     * @return the form data
     */
    @Override
    SiteStoreVariableFormData getFormData();

    /**
     * Returns all page groups.
     *
     * @return all page groups
     */
    PageGroup[] getPageGroups();

    /**
     * Creates a new page group.
     *
     * @param name the name of the new page group
     * @return the created page group
     */
    PageGroup createPageGroup(String name);

    /**
     * Deletes a page group.
     *
     * @param pageGroup the pageGroup to delete
     */
    void deletePageGroup(PageGroup pageGroup);

    /**
     * Get the stored url.
     *
     * @param lang the language
     * @param ts   the templateset
     * @return the stored url, null if no url is stored
     */
    String getStoredUrl(Language lang, TemplateSet ts);
}
