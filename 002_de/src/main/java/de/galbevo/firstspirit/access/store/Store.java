package de.galbevo.firstspirit.access.store;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.storage.Revision;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Store is the root interface for each store. Different types of stores supports different types
 * of {@link StoreElement}s:
 *
 * <table summary="Overview over store types and their elements">
 * <thead>
 * <tr>
 *   <th>Store type</th>
 *   <th>Elements</th>
 * </tr>
 * </thead>
 * <tbody>
 * <tr>
 *   <td>{@link de.galbevo.firstspirit.access.store.sitestore.SiteStore SiteStore}</td>
 *   <td>
 *     {@link de.galbevo.firstspirit.access.store.sitestore.Page Page},
 *     {@link de.galbevo.firstspirit.access.store.sitestore.PageRef PageRef},
 *     {@link de.galbevo.firstspirit.access.store.sitestore.PageRefFolder PageRefFolder}
 *   </td>
 * </tr>
 * <tr>
 *   <td>{@link de.galbevo.firstspirit.access.store.pagestore.PageStore PageStore}</td>
 *   <td>
 *     {@link de.galbevo.firstspirit.access.store.pagestore.PageFolder PageFolder},
 *     {@link de.galbevo.firstspirit.access.store.pagestore.AuthPageFolder AuthPageFolder}
 *   </td>
 * </tr>
 * <tr>
 *   <td>{@link de.galbevo.firstspirit.access.store.contentstore.ContentStore ContentStore}</td>
 *   <td>
 *     {@link de.galbevo.firstspirit.access.store.contentstore.Section Section},
 *     {@link de.galbevo.firstspirit.access.store.contentstore.ContentStoreFolder ContentStoreFolder}
 *   </td>
 * </tr>
 * <tr>
 *   <td>{@link de.galbevo.firstspirit.access.store.mediastore.MediaStore MediaStore}</td>
 *   <td>
 *     {@link de.galbevo.firstspirit.access.store.mediastore.MediaFolder MediaFolder},
 *     {@link de.galbevo.firstspirit.access.store.mediastore.Picture Picture},
 *     {@link de.galbevo.firstspirit.access.store.mediastore.Video Video}
 *    </td>
 * </tr>
 * <tr>
 *   <td>{@link de.galbevo.firstspirit.access.store.templatestore.TemplateStore TemplateStore}</td>
 *   <td>
 *     {@link de.galbevo.firstspirit.access.store.templatestore.Template Template},
 *     {@link de.galbevo.firstspirit.access.store.templatestore.Element Element},
 *     {@link de.galbevo.firstspirit.access.store.templatestore.FileFolder FileFolder},
 *     {@link de.galbevo.firstspirit.access.store.templatestore.File File},
 *     {@link de.galbevo.firstspirit.access.store.templatestore.StyleGuide StyleGuide},
 *     {@link de.galbevo.firstspirit.access.store.templatestore.LinkExchange LinkExchange},
 *     {@link de.galbevo.firstspirit.access.store.templatestore.Group Group},
 *     {@link de.galbevo.firstspirit.access.store.templatestore.Data Data},
 *     {@link de.galbevo.firstspirit.access.store.templatestore.Schema Schema},
 *     {@link de.galbevo.firstspirit.access.store.templatestore.ScriptFolder ScriptFolder},
 *     {@link de.galbevo.firstspirit.access.store.templatestore.Script Script}
 *   </td>
 * </tr>
 * <tr>
 *   <td>GlobalStore</td>
 *   <td>
 *     {@link de.galbevo.firstspirit.access.store.EmailFolder EmailFolder},
 *     {@link de.galbevo.firstspirit.access.store.Email Email},
 *     {@link de.galbevo.firstspirit.access.store.ProjectUserFolder ProjectUserFolder},
 *     {@link de.galbevo.firstspirit.access.store.ProjectGroupFolder ProjectGroupFolder},
 *     {@link de.galbevo.firstspirit.access.store.ServerSettingsFolder ServerSettingsFolder},
 *     {@link de.galbevo.firstspirit.access.store.CustomDataFolder CustomDataFolder},
 *     {@link de.galbevo.firstspirit.access.store.ServerSettings ServerSettings},
 *     {@link de.galbevo.firstspirit.access.store.ServerURL ServerURL},
 *     {@link de.galbevo.firstspirit.access.store.IdGenerator IdGenerator}
 *   </td>
 * </tr>
 * </tbody>
 * </table>
 *
 * @see de.galbevo.firstspirit.access.store.sitestore.SiteStore
 */
public interface Store extends IDProvider, StoreElementFolder {

  /**
   * Enum containing the different types of stores in FirstSpirit.
   *
   * @see Store
   */
  enum Type {
    /**
     * This store contains pages that can be matched to URLs.
     *
     * @see de.galbevo.firstspirit.access.store.sitestore.SiteStore
     */
    PAGESTORE(true),

    /**
     * This store contains the page's typed content.
     */
    CONTENTSTORE(false),

    /**
     * This store contains the media (images and documents) that can be used in pages' content.
     *
     * @see de.galbevo.firstspirit.access.store.mediastore.MediaStore
     */
    MEDIASTORE(true),

    /**
     * This store contains the structure and metadata of the page tree.
     *
     * @see de.galbevo.firstspirit.access.store.sitestore.SiteStore
     */
    SITESTORE(true),

    /**
     * This store contains FirstSpirit templates to define the appearance of content in the HTML output, as well as the elements
     * that can be used in contents. Unlike other stores, where a page store matches to a site store and each site store has its
     * own content store etc., one template store together with one global store is used for <em>all</em> such store pairs.
     */
    TEMPLATESTORE(false),

    /**
     * This store contains general project data such as System Settings, a list of users and groups and custom configuration data.
     */
    GLOBALSTORE(true);

    /**
     * Uses Locale.ENGLISH so the result does not depend on the JVM's default locale. Some locales
     * case-map letters like 'I' differently, which would break hasName and the round trip through
     * forName. Example: PAGESTORE gives "pagestore".
     */
    private final String _name = toString().toLowerCase(Locale.ENGLISH);
    /**
     * Fixed per constant by its constructor argument. PAGESTORE, MEDIASTORE, SITESTORE and
     * GLOBALSTORE pass true; CONTENTSTORE and TEMPLATESTORE pass false.
     */
    private final boolean _release;

    /**
     * Store type enums are created by {@link #forName(String)}/{@link #valueOf(String)} only.
     *
     * @param supportsRelease if the store supports a release
     */
    Type(boolean supportsRelease) {
      _release = supportsRelease;
    }

    /**
     * Always the lower-case enum name, such as "sitestore". It is the inverse of forName.
     */
    public String getName() {
      return _name;
    }

    /**
     * Exact, case-sensitive comparison with the lower-case name. "pagestore" matches PAGESTORE,
     * but "PageStore" or "PAGESTORE" do not. A null argument gives false.
     */
    public boolean hasName(String name) {
      return _name.equals(name);
    }

    /**
     * Check if the given store type supports a release.
     *
     * @return <code>true</code> if the current store type supports a release;
     * <code>false</code> otherwise.
     */
    public boolean isReleaseSupported() {
      // Reports the flag fixed at construction; it never changes at runtime.
      return _release;
    }

    /**
     * Get the according {@link Type} for the given name.
     *
     * @param name the name of the store type
     * @return the corresponding store type
     * @throws IllegalArgumentException in case the store name does not match the enum name
     */
    public static Type forName(final String name) {
      // Upper-cases with the English locale before valueOf, so "pagestore", "PageStore" and
      // "PAGESTORE" all give PAGESTORE. An unknown name throws IllegalArgumentException, and a
      // null name fails with NullPointerException from toUpperCase.
      return valueOf(name.toUpperCase(Locale.ENGLISH));
    }

    /**
     * The first letter of the constant name, e.g. 'M' for MEDIASTORE. Every constant must start
     * with a different letter, or forTypeChar could not map a char back to one type.
     */
    public char getTypeChar() {
      return name().charAt(0);
    }

    /**
     * Inverse of getTypeChar. Each case must match the first letter of a constant. A new constant
     * needs its own case here with a letter not already used.
     */
    public static Type forTypeChar(char typeChar) {
      switch (typeChar) {
        case 'P':  return PAGESTORE;
        case 'C':  return CONTENTSTORE;
        case 'M':  return MEDIASTORE;
        case 'S':  return SITESTORE;
        case 'T':  return TEMPLATESTORE;
        case 'G':  return GLOBALSTORE;
        // Only upper-case letters match; 'p' or any other char throws instead of returning null.
        default:
          throw new IllegalArgumentException("no store type found matching store type char '"+typeChar+'\'');
      }
    }
  }

  /**
   * Returns the type of this store.
   *
   * @return store type
   */
  Store.Type getType();

  /**
   * Adds the given <code>StoreListener</code> instance as a
   * listener of this store. If this listener
   * has already been added it will be added again and probably
   * called twice for each store-event.
   *
   * @param listener to add
   */
  void addStoreListener(StoreListener listener);

  /**
   * Removes the given <code>StoreListener</code> instance as a listener of this
   * store. If it has not been added the method has no effect.
   *
   * @param listener to remove
   */
  void removeStoreListener(StoreListener listener);

  /**
   * Returns true if this store supports releases.
   *
   * @return true if this store supports publishing
   */
  boolean isRelease();

  /**
   * Returns a list of <code>DeletedElementsInfo</code> objects for all
   * deleted children of this element.
   *
   * @return all deleted children of this element
   * @see #getDeletedChilds(long, int)
   * @see #getDeletedChildren()
   * @deprecated replaced by {@link #getDeletedChildren()}
   */
  @Deprecated
  List<DeletedElementsInfo> getDeletedChilds();

  /**
   * Returns a list of <code>DeletedElementsInfo</code> objects for all deleted children of this element.
   * @return all deleted children of this element
   * @see #getDeletedChildren(long, int)
   */
  List<DeletedElementsInfo> getDeletedChildren();

  /**
   * Returns a list of <code>DeletedElementsInfo</code> objects for all
   * deleted children of the given parent element.
   * If an element has been deleted its id is also changed now.
   * This can be any id higher than the last id in the server.
   * The search for deleted elements can be restricted to deletions
   * with id higher than a given minId. Additionally
   * the maximum number of entries in the result list can be restricted
   * by maxCount.
   *
   * @param minID    minimum element id for deleted elements
   * @param maxCount maximum elements to be returned
   * @return list of deleted elements
   * @see #getDeletedChilds()
   * @see #getDeletedChildren()
   * @deprecated replaced by {@link #getDeletedChildren(long, int)}
   */
  @Deprecated
  List<DeletedElementsInfo> getDeletedChilds(long minID, final int maxCount);

  /**
   * Returns a list of <code>DeletedElementsInfo</code> objects for all deleted children of the given parent element.
   * If an element has been deleted its id is also changed now.
   * This can be any id higher than the last id in the server.
   * The search for deleted elements can be restricted to deletions
   * with id higher than a given minId. Additionally
   * the maximum number of entries in the result list can be restricted
   * by maxCount.
   * @param minID    minimum element id for deleted elements
   * @param maxCount maximum elements to be returned
   * @return list of deleted elements
   * @see #getDeletedChilds(long, int)
   */
  List<DeletedElementsInfo> getDeletedChildren(final long minID, final int maxCount);

  /**
   * Restores an element from the elementinfo objectreference. <pre>parent</pre>specifies
   * a new parent for the restored element. Otherwise it is restored with the old
   * parent information. If the parent node has also been deleted it has to be restored
   * first.
   *
   * @param elementInfo a valid elementinfo objectreference
   * @param parent      the IDProvider of the new parent (maybe null)
   * @return restored node
   */
  StoreElement restore(ElementInfo elementInfo, IDProvider parent) throws LockException;

  /**
   * Always returns <code>true</code> for a store.
   *
   * @return <code>true</code> for a store
   */
  @Override
  boolean isFolder();

  /**
   * Returns the storeelement for the given id if it can be found in this root-store.
   *
   * @param id storeelement id
   * @return the corresponding storeelement or <code>null</code>
   */
  IDProvider getStoreElement(long id);

  /**
   * Boxed overload of the long lookup; callers holding a Long pick this one without unboxing.
   */
  IDProvider getStoreElement(Long id);

  /**
   * Returns all storeelements for the given ids which can be found in this root-store.
   *
   * @param ids storeelement id
   * @return the corresponding storeelements
   */
  List<? extends IDProvider> getElements(Collection<Long> ids);

  /**
   * Returns the storeelement for the given uid of the given {@link UidType} if it can be found
   * in this root-store.
   *
   * @param uid     storeelement uid
   * @param uidType storeelement uid type
   * @return the corresponding storeelement or <code>null</code>
   */
  IDProvider getStoreElement(String uid, UidType uidType);

  /**
   * Returns the storeelement for the given uid of the given store uid extension
   * if it can be found in this root-store. For example to access the corresponding page of pageref in
   * a different language than the current one on the page.
   *
   * @param uid     storeelement uid
   * @param storeUidExtension uid extension of a store (usually a language)
   * @return the corresponding storeelement or <code>null</code>
   */
  IDProvider getStoreElement(String uid, String storeUidExtension);

  /**
   * Returns the project of the store.
   *
   * @return Logical project of this store
   */
  @Override
  Project getProject();

  /**
   * Returns a reference to the {@link de.galbevo.firstspirit.access.UserService} which handled the
   * user information during the life cycle of this store.
   *
   * @return the {@link UserService}
   */
  UserService getUserService();

  /**
   * Returns true, if the store is opened in read only mode.
   *
   * @return true, if the store is opened in read only mode.
   */
  boolean isReadOnly();

  /**
   * Returns the newest revision of the store.
   *
   * @return newest revision this store has seen
   */
  Revision getMaxRevision();
}
