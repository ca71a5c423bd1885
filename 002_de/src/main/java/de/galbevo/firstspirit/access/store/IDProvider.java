package de.galbevo.firstspirit.access.store;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.HideDeprecationWarning;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.storage.Contrast;
import de.galbevo.firstspirit.storage.HistoryProvider;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.Type;

import java.util.EnumSet;
import java.util.Set;

/**
 * The common interface of {@link StoreElement}s which has a persistent id.
 */
public interface IDProvider extends StoreElement, HistoryProvider {

  /** Release status: the element is released and unchanged since. */
  int RELEASED = 0;

  /** Release status: the element is changed but not yet released. */
  int CHANGED = 1;

  /** Release status: the element has never been released. */
  int NEVER_RELEASED = 3;

  /**
   * Returns the unique ID of this IDProvider
   * Implementors: Be aware that this value should not be set as a system property to ensure that the given ID never changes.
   * @return unique ID of this IDProvider
   */
  @ApiDoc(comment = "Returns the unique ID of this IDProvider",  since = "4.0.90")
  public long getId();

  /**
   * Gets the long id of this element if it has one.
   * @return long id if this store elements has one, otherwise it returns null
   */
  @ApiDoc(comment = "", since = "3.1")
  public Long getLongID();

  /**
   * Revision that last modified this element.
   * In revisions returned by {@link #getInRevision(de.galbevo.firstspirit.storage.Revision)} this will return that reference revision.
   * @return The last revision that has changed this element or null if not supported
   */
  @ApiDoc(comment = "", since = "4.0")
  public Revision getRevision();

  /**
   * The last release revision that has been refreshed by this element.
   * Returns the just creates release revision when released locally or the linked
   * release revision of a release in our local release store or null in case of a linked revision that was not released yet.
   * In revisions returned by {@link #getInRevision(de.galbevo.firstspirit.storage.Revision)} this will return that reference revision,
   * otherwise it will reliably return the release last refreshed for this element.
   * @return The last release revision that has been refreshed by this element or null if not supported
   */
  @ApiDoc(comment = "", since = "4.0")
  public Revision getReleaseRevision();

  /**
   * Get this element in the state of the given revision.
   *
   * @param revision The revision to use as a source to get the state of this store element from (if existing).
   * @return The element in the state of the given revision, or null of it does not exist in that revision.
   * @see #getRevision()
   */
  @ApiDoc(comment = "Get this element in the state of the given revision.", since = "4.0.52")
  public IDProvider getInRevision(Revision revision);

  /**
   * Returns the unique identifier of this IDProvider if it has a unique identifier otherwise
   * throws an UnsupportedOperationException!
   * @return unique id of this IDProvider
   */
  @ApiDoc(comment = "Returns the unique identifier of this IDProvider if it has a unique identifier otherwise " +
      "throws an UnsupportedOperationException!", since = "4.0")
  public String getUid();

  /**
   * Sets the unique identifier. Must <b>NOT</b> be used except you exactly know what you are doing!<br>
   * Node that you cannot overwrite a existing unique identifier with this method.
   * @param uid The new unique identifier to set.
   */
  @ApiDoc(comment = "Sets the unique identifier.", since = "4.0")
  public void setUid(String uid);

  /**
   * Returns the unique identifier type of this IDProvider if it has a unique identifier otherwise
   * throws an UnsupportedOperationException.
   * @return unique identifier type of this IDProvider
   */
  @ApiDoc(comment = "Returns the unique identifier type of this IDProvider if it has a unique identifier otherwise " +
      "throws an UnsupportedOperationException!", since = "4.0")
  public UidType getUidType();

  /**
   * Returns true if this IDProvider has a unique identifier like e.g. medias, false otherwise.
   * @return true if this IDProvider has an unique id, otherwise false
   */
  @ApiDoc(comment = "Returns true if this IDProvider has a unique identifier like e.g. medias, false otherwise.", since = "4.0")
  public boolean hasUid();

  /**
   * Returns the LanguageInfo node for the given language
   * @param language Node that provides language specific information about this IDProvider like its unique male file name or display name.
   * @return the IDP's LanguageInfo node for the given language.
   */
  @ApiDoc(comment = "Returns the LanguageInfo node for the given language", since = "4.0")
  public LanguageInfo getLanguageInfo(Language language);

  /**
   * Insert child at last position.
   *
   * @param child the child to insert
   * @throws LockException if child element is locked
   * @throws UnsupportedOperationException if moving is not supported for this provider or its child
   * @throws ClassCastException if child could not moved to this node
   * @throws ElementMovedException if an implicitely copied child has been moved to elsewhere meanwhile
   */
  @ApiDoc(comment = "Insert child at last position.", since = "4.0")
  public void moveChild(IDProvider child) throws LockException, ElementMovedException;

  /**
   * Insert child at index position.
   *
   * @param child the child to insert
   * @param index the index to insert child
   * @throws IndexOutOfBoundsException if {@code index} is not available for this provider
   * @throws LockException if child element is locked
   * @throws UnsupportedOperationException if moving is not supported for this provider or its child
   * @throws ClassCastException if child could not moved to this node
   * @throws ElementMovedException if an implicitely copied child has been moved elsewhere meanwhile
   */
  @ApiDoc(comment = "Insert child at index position.", since = "4.0")
  public void moveChild(IDProvider child, int index) throws LockException, ElementMovedException;

  /**
   * Gets the display name for the given language.
   * @param language the language for which to get the display name
   * @return the display name or null if not present
   * @see #setDisplayName(Language, String)
   */
  @ApiDoc(comment = "Return the display name (label) for the specified language - if no language specific label is defined for this language the value for the master language is returned.", since = "4.0.13")
  public String getDisplayName(Language language);

  /**
   * Sets a new display name. If the provided language is null, the display name of the master language will change.
   * @param language the language whose dislay name should be set. If language == null, the display name of the master language will be changed
   * @param name the new display name
   * @see #getDisplayName(Language)
   */
  @ApiDoc(comment = "Sets the display name (label) for the specified language.", since = "5.1.205")
  public void setDisplayName(Language language, String name);

  /**
   * Indicates wether this element supports release or not.
   *
   * @return boolean whether this element supports release or not.
   */
  @ApiDoc(comment = "Indicates wether this element supports release or not.", since = "4.1.9")
  public boolean isReleaseSupported();

  /**
   * Returns the release state of this storeelement (CHANGED or RELEASED or NEVER_RELEASED).
   * <p>
   * {@link #NEVER_RELEASED} will be returned if this element has never been released. <br/>
   * {@link #RELEASED} will be returned if this element is not changed since it was last released - artifacts of this element in the release revision are up to date. <br/>
   * {@link #CHANGED} will be returned if this element is changed but not yet released.
   * </p>
   *
   * @return the current release state of this storeelement.
   */
  @ApiDoc(comment = "Returns the release state of this storeelement (CHANGED or RELEASED or NEVER_RELEASED)", since = "4.0.13")
  public int getReleaseStatus();

  /**
   * Returns true if this element is currently released (not changed).
   *
   * @return true if this element is released.
   */
  @ApiDoc(comment = "Returns true if this element is currently released (not changed).", since = "5.0.414")
  public boolean isReleased();

  /**
   * Returns the last user who released this node or null if this node has never been released.
   * Use {@link #getReleaseStatus()} to decide whether it is currently released.
   * @return the last user who released this node or null if this node has never been released.
   */
  @ApiDoc(comment = "The last user who released this node or null if this node has never been released.", since = "4.1.9")
  public User getReleasedBy();

  /**
   * Checks if this storeelement exists in the release representation of the belonging store.
   *
   * @return true if the storeelement exists in release store, false otherwise
   */
  @ApiDoc(comment = "Checks if this storeelement exists in the release representation of the belonging store.", since = "4.1.9")
  public boolean isInReleaseStore();

  /**
   * Releases this element and all of its childrens.
   * </p>
   * Node that this method will only release elements which are changed or never released. It will never release deleted elements,
   * e.g. to release parents of this elements.
   * @see #release(boolean)
   */
  @ApiDoc(comment = "Release this node and all childs.", since = "4.1.9")
  public void release();

  /**
   * Releases this element and optionally all of its childrens.
   * <p>
   * As far as possible, the elements will be released dependent, i.e. the referenced elements will also be released.
   * </p><p>
   * Note that this method will only release elements which are CHANGED or NEVER_RELEASED. It will never release DELETED elements,
   * e.g. to release parents of this elements.
   * </p>
    * @param recursive {@code true} if all children should be released
   * @see #release()
   */
  @ApiDoc(comment = "Release this node and optionally all childs", since = "4.0")
  public void release(boolean recursive);

  /**
   * Return parent IDProvider which is null for deleted elements or store-roots.
   * @return Parent IDProvider (is null for deleted Elements or store-roots)
   */
  @Override
  @ApiDoc(comment = "Return parent IDProvider which is null for deleted elements or store-roots.", since = "4.0.17")
  public IDProvider getParent();

  /**
   * Contrast the element with another one.
   * @param other The other object to contrast this element with.
   * @return A set of (asynchronous) contrast descriptors that detail the relation of a given addition to the other generation.
   */
  @ApiDoc(comment = "Contrast the element with another one.", since = "4.0.52")
  public Set<Contrast> contrastWith(IDProvider other);

  /**
   * Reverts this store element to the given FSRevision.
   *
   * @param revision The revision to use a source to restore the state of this store element.
   * @param withChilds To revert child elements if any.
   * @param revertTypes Which part of this IDProvider to revert (like meta data or permissions to revert or not).
   * @throws LockException If the store element (or some of its childs is locked).
   */
  @ApiDoc(comment = "Reverts this store element to the given FSRevision.", since = "4.0.44")
  public void revert(Revision revision, boolean withChilds, EnumSet<RevertType> revertTypes) throws LockException;

  /**
   * Returns the Meta Data Information of this element or a clean one if there is none.
   * @return Meta Data Information of this element or an empty one if there is none.
   */
  @Deprecated
  @HideDeprecationWarning(since = "4.2.453")
  public Data getMeta();

  /**
   * Sets the given Data as Meta Data for this element. Overrides the existing Meta Data Information.
   * @param meta The new Meta Data Information to set.
   */
  @Deprecated
  public void setMeta(Data meta);

  /**
   * Indicates that any meta data is set for this element.
   *
   * @return {@code true} if this element has any meta data, otherwise {@code false}.
   */
  @ApiDoc(comment = "Indicates that any meta data is set for this element.", since = "4.0.120")
  public boolean hasMeta();

  /**
   * Returns the formdata container of this element or <b>null</b> if there is no meta data template defined for project.
   *
   * @return the meta formdata
   * @see #setMetaFormData(de.galbevo.firstspirit.forms.FormData)
   */
  @ApiDoc(comment = "Returns the formdata container of this element or null if there is no meta data template defined for project.", since = "4.2.450")
  public FormData getMetaFormData();

  /**
   * Sets the given formdata container of this element.
   * This will be ignored if no meta data template is defined for this project. If it is {@code null}, the current meta data will be removed.
   *
   * @param metaData the metadata to set
   * @see #hasMeta()
   * @see #getMetaFormData()
   */
  @ApiDoc(comment = "Sets the given formdata container of this element. Removes meta data if null is provided.", since = "4.2.450")
  public void setMetaFormData(FormData metaData);

  /**
   * Defines which changes might have caused dependent releases.
   */
  public static enum DependentReleaseType {
    /** No dependent release happened. */
    NO_DEPENDENT_RELEASE,
    /** Dependent release happened, new elements only. */
    DEPENDENT_RELEASE_NEW_ONLY,
    /** Dependent release happened, new and changed elements. */
    DEPENDENT_RELEASE_NEW_AND_CHANGED;
  }

	/**
	 * Type of the UID handled by the StoreElement.
	 */
	public static enum UidType {
		/**
		 * Each constant pairs a storage Type from de.galbevo.storage, not Store.Type, with the
		 * store it belongs to. Several constants share one store type: CONTENTSTORE has two,
		 * SITESTORE and MEDIASTORE each have a leaf and a folder kind, and TEMPLATESTORE has six.
		 * A store type therefore does not identify a single UidType.
		 */
		CONTENTSTORE_DATA(Types.CONTENT_STORE_DATA_UI, Store.Type.CONTENTSTORE),
		CONTENTSTORE(Types.CONTENT_STORE_UI, Store.Type.CONTENTSTORE),
		PAGESTORE(Types.PAGE_STORE_UI, Store.Type.PAGESTORE),
		SITESTORE_LEAF(Types.SITE_STORE_LEAF_UI, Store.Type.SITESTORE),
    SITESTORE_FOLDER(Types.SITE_STORE_FOLDER_UI, Store.Type.SITESTORE),
    MEDIASTORE_LEAF(Types.MEDIA_STORE_LEAF_UI, Store.Type.MEDIASTORE),
    MEDIASTORE_FOLDER(Types.MEDIA_STORE_FOLDER_UI, Store.Type.MEDIASTORE),
    TEMPLATESTORE(Types.TEMPLATE_STORE_UI, Store.Type.TEMPLATESTORE),
    TEMPLATESTORE_SCHEMA(Types.SCHEMA_UI, Store.Type.TEMPLATESTORE),
    TEMPLATESTORE_LINKTEMPLATE(Types.LINKTEMPLATE_UI, Store.Type.TEMPLATESTORE),
    TEMPLATESTORE_FORMATTEMPLATE(Types.FORMATTEMPLATE_UI, Store.Type.TEMPLATESTORE),
    TEMPLATESTORE_TABLEFORMATTEMPLATE(Types.TABLEFORMATTEMPLATE_UI, Store.Type.TEMPLATESTORE),
    TEMPLATESTORE_STYLETEMPLATE(Types.STYLETEMPLATE_UI, Store.Type.TEMPLATESTORE),
    /**
     * forStoreType iterates values(), so a constant added to this list is picked up there without
     * further changes.
     */
    GLOBALSTORE(Types.GLOBAL_STORE_UI, Store.Type.GLOBALSTORE);

    /**
     * Both fields are assigned only in the constructor and never changed afterwards, so each
     * constant's pairing stays fixed.
     */
    private Type _type;
    private Store.Type _storeType;

    /**
     * Every constant must supply both a storage type and a store type; there is no default for
     * either.
     */
    private UidType(Type type, Store.Type storeType) {
      _type = type;
      _storeType = storeType;
    }

    /**
     * forStoreType groups the constants by this value.
     */
    public Store.Type getStoreType() {
      return _storeType;
    }

    /**
     * Returns the storage Type, which is a different type from the Store.Type returned by
     * getStoreType.
     */
    public Type getType() {
      return _type;
    }

    /**
     * Returns the UID types for the given store type.
     *
     * @param storeType The Store.Type to get the UID types for
     * @return An {@code EnumSet<UidType>} with the types matching the given store type or an empty set if nothing matches
     */
    public static EnumSet<UidType> forStoreType(final Store.Type storeType) {
      // A new mutable set is created on each call, so callers may modify the result without
      // affecting later calls.
      final EnumSet<UidType> uidTypes = EnumSet.noneOf(UidType.class);
      // values() yields the constants in declaration order, and EnumSet iterates in that same
      // order. For example, Store.Type.SITESTORE yields {SITESTORE_LEAF, SITESTORE_FOLDER}, and
      // PAGESTORE yields only {PAGESTORE}.
      for(final UidType uidType : UidType.values()) {
        // storeType is dereferenced here, so a null argument throws NullPointerException rather
        // than returning an empty set. A store type that no constant names yields the empty set.
        if(storeType.equals(uidType.getStoreType())) {
          uidTypes.add(uidType);
        }
      }
      return uidTypes;
    }
  }

  /**
   * Types of information which can be reverted.
   */
  public static enum RevertType {
    /**
     * The children content.
     */
    CHILD_LIST {
      // CHILD_LIST is the only constant whose storage type depends on the store; each listed store
      // has its own children type.
      @Override
      public Type getStorageType(Store.Type storeType) {
        Type type = null;
        // Switching on a null enum throws NullPointerException before any case is reached.
        switch (storeType) {
          case PAGESTORE: type = Types.PAGE_STORE_NODE_CHILDS; break;
          case CONTENTSTORE: type = Types.CONTENT_STORE_NODE_CHILDS; break;
          case MEDIASTORE: type = Types.MEDIA_STORE_NODE_CHILDS; break;
          case SITESTORE: type = Types.SITE_STORE_NODE_CHILDS; break;
          case TEMPLATESTORE: type = Types.TEMPLATE_STORE_NODE_CHILDS; break;
          case GLOBALSTORE: type = Types.GLOBAL_STORE_NODE_CHILDS; break;
          default:
            // Only the six store types listed above are mapped. Any other Store.Type throws here,
            // with the type named in the message, so a new store needs a case before its child
            // lists can be reverted.
            throw new IllegalArgumentException("unhandled store type '" + storeType + "'");
        }
        return type;
      }
    },
    /**
     * Meta data definitions.
     */
    META_DATA {
      @Override
      public Type getStorageType(Store.Type storeType) {
        // The storeType argument is ignored, because meta data uses the same storage type in every
        // store.
        return Types.META_XML;
      }
    },
    /**
     * Node permissions.
     */
    PERMISSIONS {
      // getStorageType is abstract, so every RevertType constant needs its own body, or the enum
      // does not compile.
      @Override
      public Type getStorageType(Store.Type storeType) {
        // Permissions have no storage Type, so this constant returns null for every store type.
        // Callers of getStorageType must handle null for it.
        return null;
      }
    };

    /**
     * Returns the {@link de.galbevo.firstspirit.store.access.Types Types} for this part of the IDProvider, or {@code null} if it is not
     * {@link Type Typed}.
     *
     * @param storeType the current store type
     * @return a {@link de.galbevo.firstspirit.store.access.Types Types}
     */
    public abstract Type getStorageType(Store.Type storeType);
  }



}
