package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.ApiDoc;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;

/**
 * TargetReference.
 * The TargetReference stores the information about a selected element.
 */

public interface TargetReference {

  /** Tests if this TargetReference has no element set. */
  @ApiDoc(comment = "Tests if this TargetReference currently has no element set.", since = "4.2")
  boolean isEmpty();

  /** Get the language of the selected reference. */
  @ApiDoc(comment = "Get the language of the selected reference.", since = "4.2")
  Language getLanguage();

  /** Get the kind of store like PageStore, MediaStore, etc. */
  @ApiDoc(comment = "Get the kind of Store.Type for the selected item.", since = "4.2")
  Store.Type getStoreType();

  /** The Uid of the selected element. */
  @ApiDoc(comment = "Retrieve the referenced element's unique id.", since = "4.2")
  String getUid();

  /** Set the UID of the selected element. */
  @ApiDoc(comment = "Set the Uid of the referenced element.", since = "4.2")
  void setUid(String uid);

  /** Get the UidType of the selected element. */
  @ApiDoc(comment = "Get the IDProvider.UidType of the given element.", since = "4.2")
  IDProvider.UidType getUidType();

  /**
   * The UID type, together with the UID, identifies the element to load.
   */
  @ApiDoc(comment = "Set the IDProvider.UidType of the referenced element.", since = "4.2")
  void setUidType(IDProvider.UidType uidType);

  /** Get the referenced element itself. */
  @ApiDoc(comment = "Get the reference of the element currently set in this TargetReference.", since = "4.2")
  IDProvider get();

  /** The method sets the reference itself.
   * @param reference the element to store
   */
  @ApiDoc(comment = "Set a new element reference of type IDProvider and infer settings for UID and UidType.", since = "4.2")
  void set(IDProvider reference);

  /**
   * The method resets the reference and the remote project name.
   * @param reference the element to store
   * @param remote the remote project sym-name
   */
  @ApiDoc(comment = "Reset the reference and the remote information and infer settings for UID and UidType.", since = "4.2.202")
  void resetTo(IDProvider reference, String remote);

  /** Return the remote project name set in the configuration. */
  @ApiDoc(comment = "Return the symbolic remote project name set in the local remote project configuration.", since = "4.2")
  String getRemoteSymName();

  /** Sets the symbolic name of the remote project.
   * @param remoteSymName the sym-name of the remote project
   */
  @ApiDoc(comment = "If the set element is a remote project reference, this method set the symbolic remote project name definied in the local project configuration.", since = "4.2")
  void setRemoteSymName(String remoteSymName);

  /** Get the referenced Section. */
  @ApiDoc(comment = "Get the referenced section.", since = "4.2")
  Section<?> getSection();

  /** Set the referenced Section. */
  @ApiDoc(comment = "Set the section to be referenced.", since = "4.2")
  void setSection(Section<?> section);

  /** Loads a section of the given referenced Page by providing the name of the section.
   * @param page the referenced page
   * @param sectionName the name of the section to get
   * @return the Section
   */
  @ApiDoc(comment = "Load a section of the given referenced page identified by its section name.", since = "4.2")
  Section<?> loadSection(Page page, String sectionName);

  /** Set a contained Section name for the intended reference. */
  @ApiDoc(comment = "Use this to set the section.", since = "4.2")
  void setSectionName(String sectionName);

  /**
   * Null when no section is targeted.
   */
  @ApiDoc(comment = "Return the name of the Section if the referenced element is of type Section.", since = "4.2")
  String getSectionName();

  /** Get the referenced PageRef, or null if the referenced element is no PageRef. */
  @ApiDoc(comment = "Returns a set page reference or null if referenced element is not type of PageRef.", since = "4.2")
  PageRef getPageRef();

  /**
   * Null when no element is set or the element is of another type.
   */
  @ApiDoc(comment = "Returns a set page or null if referenced element is not type of Page.", since = "4.2")
  Page getPage();

  /**
   * Null when no element is set or the element is of another type.
   */
  @ApiDoc(comment = "Returns a set medium if any or null if reference is not a type of Media.", since = "4.2")
  Media getMedia();

  /**
   * Null when no element is set or the element is of another type.
   */
  @ApiDoc(comment = "Returns a Content2 reference or null if reference is not a type of Content2.", since = "4.2")
  Content2 getContent();

  /**
   * Null when no element is set or the element is of another type.
   */
  @ApiDoc(comment = "Returns a DocumentGroup reference or null if the referenced instance is not a DocumentGroup.", since = "4.2.17")
  DocumentGroup getDocumentGroup();

  /**
   * Static factories for TargetReference instances; this class cannot be instantiated.
   */
  public static class TargetReferences {

    /**
     * Throwing here also blocks reflective instantiation.
     */
    private TargetReferences() {
      throw new UnsupportedOperationException();
    }

    /**
     * Creates an empty reference with no language.
     */
    public static TargetReference newInstance() {
      return new TargetReferenceImpl(null);
    }

    public static TargetReference newInstance(final Language language) {
      return new TargetReferenceImpl(language);
    }

    /**
     * Only identifiers are stored. No element is attached, so get() returns null, but isEmpty() is
     * false once a UID is given.
     */
    public static TargetReference newInstance(final Language language, final String uid, final IDProvider.UidType uidType,
                                              final String remoteSymName) {
      return new TargetReferenceImpl(language, uid, uidType, remoteSymName);
    }

    /**
     * UID and UID type are taken from the reference; a null reference leaves them null.
     */
    public static TargetReference newInstance(final Language language, final IDProvider reference, final String remoteSymName) {
      return new TargetReferenceImpl(language, reference, remoteSymName);
    }
  }
}
