package de.galbevo.firstspirit.store.access.pagestore;

import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
import de.galbevo.firstspirit.access.store.pagestore.PageStoreRoot;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.server.reference.AbstractEntry;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.StoreElementCache;

import java.util.Map;

/**
 * The Implementation-Class of the PageStoreRoot-interface.
 *
 * @see PageStoreRoot
 */
public final class PageStoreRootImpl extends DefaultStoreRoot implements PageStoreRoot
{
  //----------------------------------------------------------------------------
  // Constructor
  //----------------------------------------------------------------------------

  /**
   * Constructor for the PageStoreRoot Objekt. It is used by the factory.
   *
   * @param userService the UserService-Instance (handled by inheritance)
   * @param cache       the store element cache
   * @param attributes  attributes
   * @param isRelease   determines if the Instance is in Release-mode or not
   * @see de.galbevo.firstspirit.store.access.DefaultStoreRoot#DefaultStoreRoot(UserService, StoreElementCache, Map,
   * boolean)
   */
  PageStoreRootImpl(final UserService userService, final StoreElementCache cache, final Map<String, String> attributes,
                    final boolean isRelease)
  {
    super(userService, cache, attributes, isRelease);
  }

  //----------------------------------------------------------------------------
  // Methods
  //----------------------------------------------------------------------------

  /**
   * The tag for the Store
   *
   * @return the string "PAGESTORE"
   */
  @Override
  public String getTagName()
  {
    return "PAGESTORE";
  }

  /**
   * Method to find out the Type
   *
   * @return the store-type
   */
  @Override
  public Store.Type getType()
  {
    return Store.Type.PAGESTORE;
  }

  /**
   * Folder names are unified on the server by default here, whereas createPage defaults to not
   * unifying the uid.
   */
  @Override
  public PageFolder createPageFolder(final String name) throws LockException, ElementDeletedException {
    return createPageFolder(name, true);
  }

  @Override
  public PageFolder createPageFolder(final String uid, final boolean unifyNameOnServer) throws LockException, DuplicateReferenceNameException, ElementDeletedException {
    // No display names are passed for this overload.
    return createPageFolder(uid, null, unifyNameOnServer);
  }

  @Override
  public PageFolder createPageFolder(final String uidSuggestion, final Map<Language, String> lang2DisplayNames,
                                     final boolean unifyIdentifier)
      throws LockException, DuplicateReferenceNameException, ElementDeletedException {
    // check for create access at the pagestore root
    checkAccess(Permission.CAN_APPEND_FOLDER);

    // -1L as the next sibling id is passed here and for every root-level element; its effect is
    // decided by createAndCommit.
    return PageStoreElementFactory.createPageFolder(this, uidSuggestion, unifyIdentifier, lang2DisplayNames, -1L);
  }

  /**
   * Methode to create a new Page in the pagestore root.
   *
   * @param uid          uid
   * @param pageTemplate template for the page
   * @return the created page
   * @throws LockException if the parent element(s) is/are not locked
   */
  @Override
  public Page createPage(final String uid, final Template pageTemplate) throws LockException, ElementDeletedException {
    // By default the uid is not unified, so a duplicate uid is not silently renamed.
    return createPage(uid, pageTemplate, false);
  }

  @Override
  public Page createPage(final String uid, final Template pageTemplate, final boolean unifyUid)
      throws LockException, ElementDeletedException {
    return createPage(uid, pageTemplate, unifyUid, null);
  }

  @Override
  public Page createPage(final String uid, final Template pageTemplate, final boolean unifyUid,
                         final Map<Language, String> lang2DisplayName)
      throws ElementDeletedException, LockException {
    // check for create access at the pagestore root
    checkAccess(Permission.CAN_APPEND_LEAF);

    // The template's read access is checked later inside the factory, after this create check.
    return PageStoreElementFactory.createPage(this, uid, pageTemplate, unifyUid, lang2DisplayName);
  }

  /**
   * Methode getPageById. It returns the Page or null
   * if there is no Page with the given id.
   *
   * @param pageId the ID to find to
   * @return the page with the ID or null if there is no Page with the given ID
   */
  public Page getPageById(final long pageId) {
    final StoreElement page = getStoreElement(pageId);
    // Returns null both for an unknown id and for an id that belongs to a non-page element such as
    // a folder.
    if (page instanceof Page) return (Page) page;
    return null;
  }


  @Override
  public boolean isImportSupported() {
    return true;
  }

  @Override
  public String getUidAttribute() {
    // The attribute name is "uid", while the factory writes the suggested uid into "name".
    return "uid";
  }

  @Override
  public IDProvider.UidType getUidType() {
    // Pages and folders in this store share the folder's uid type.
    return PageFolder.UID_TYPE;
  }

  /**
   * Returns the outgoing references only if meta data is present.
   *
   * @return the outgoing references, or an empty array
   */
  @SuppressWarnings("RefusedBequest")
  @Override
  public final ReferenceEntry[] getOutgoingReferences(final boolean registerReference,
                                                      final Revision revision, final boolean forceReleaseFlag) {
    // Without meta data no references are collected at all, and the shared empty array is returned
    // rather than null.
    if (hasMeta()) {
      return super.getOutgoingReferences(registerReference, revision, forceReleaseFlag);
    } else {
      return AbstractEntry.EMPTY_REFERENCES;
    }
  }
}
