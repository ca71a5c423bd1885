/*
 * A site-store folder element (tag SITENODE) whose child folders, page references and document
 * groups are built by SiteStoreElementFactory, while page groups and per-language FolderLangSpec
 * children are added to it directly. Its form data and stored data go through DataProviderHelper,
 * and its start-node handling goes through SiteStoreFolderHelper. Graphical navigation pictures
 * for four display states are kept as "media:"-prefixed uid attributes. The Media objects resolved
 * from them are cached in a map that the setter updates, the getter fills lazily and
 * clearCachedAttributes empties. getReferences reports those pictures, and export writes the
 * element into the entry's info map, while import leaves the zip content untouched.
 */
package de.galbevo.firstspirit.store.access.sitestore;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.LicenseException;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.Data;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.ReferenceType;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.globalstore.URLProperties;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.sitestore.FolderLangSpec;
import de.galbevo.firstspirit.access.store.sitestore.PageGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreVariableFormData;
import de.galbevo.firstspirit.access.store.sitestore.StartNode;
import de.galbevo.firstspirit.forms.FormData;
import de.galbevo.firstspirit.server.reference.NameReferenceEntry;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DataProviderHelper;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.MutableDataContainer;
import de.galbevo.firstspirit.store.access.SiteStoreFolderHelper;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;
import de.galbevo.firstspirit.store.access.nexport.ExportUtil;
import de.galbevo.firstspirit.store.access.templatestore.SnippetSupport;
import de.galbevo.firstspirit.store.snippets.BasicIDProviderSnippetProvider;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Implementation of the {@link de.galbevo.firstspirit.access.store.sitestore.PageRefFolder} interface.
 *
 */
public final class PageRefFolderImpl extends DefaultStoreElement implements PageRefFolder, ZipExportHook, MutableDataContainer, SnippetSupport {

  /**
   * Key of the attribute that holds the folder's uid; getUidAttribute returns the same literal,
   * and the factory puts the uid under this key when creating a folder.
   */
  public static final String ATTRIBUTE_NAME = "name";

  public static final String ATTRIBUTE_IS_START_MENU = "isstartmenu";
  public static final String ATTRIBUTE_START_MENU = "startmenueid";
  public static final String ATTRIBUTE_START_PAGE = "startpageid";
  public static final String ATTRIBUTE_START_NODE = "startnodeid";

  /**
   * One attribute per graphical navigation state, chosen by getGraphicalNavigationAttributeName:
   * state 0 is the plain ref, 1 the highlight ref, 2 the selected ref and 3 highlight-selected.
   */
  public static final String ATTRIBUTE_MEDIA_REF = "mediumref";
  public static final String ATTRIBUTE_MEDIA_SELECTED_REF = "mediumselectedref";
  public static final String ATTRIBUTE_MEDIA_HIGHLIGHT_REF = "mediumhighlightref";
  public static final String ATTRIBUTE_MEDIA_HIGHLIGHT_SELECTED_REF = "mediumhighlightselectedref";

  /**
   * Map from attribute name to cached Media Object.
   */
  private final Map<String, Media> _graphicNavigationMedias;

  private static final Class<PageRefFolderImpl> LOGGER = PageRefFolderImpl.class;

  PageRefFolderImpl(Store store, StoreElement parent, final Map<String, String> attributes) {
    super(store, (DefaultStoreElement) parent, attributes);

    // The position is not kept as a stored attribute; getPosition derives it from the order of
    // sibling folders instead.
    removeAttribute("position");

    // Starts empty; entries appear only when a picture is set or first resolved by
    // getGraphicalNavigationMedia.
    _graphicNavigationMedias = new HashMap<>();
  }

  @Override
  public String getTagName() {
    // Matches the tag name the factory passes to create() when it builds a folder.
    return "SITENODE";
  }

 /* ============================================================================================ */

  @Override
  public PageRefFolder createPageRefFolder(String name) throws LockException, ElementDeletedException {
    // Each shorter overload adds a default (no server-side unifying, no display names, no next
    // sibling) and passes on until the four-argument version reaches the factory.
    return createPageRefFolder(name, false);
  }

  @Override
  public PageRefFolder createPageRefFolder(String uid, boolean unifyNameOnServer)
      throws LockException, ElementDeletedException {
    return createPageRefFolder(uid, null, unifyNameOnServer);
  }

  @Override
  public PageRefFolder createPageRefFolder(String uid, Map<Language, String> lang2DisplayName, boolean unifyNameOnServer)
      throws LockException, ElementDeletedException {
    return createPageRefFolder(uid, lang2DisplayName, unifyNameOnServer, null);
  }

  @Override
  public PageRefFolder createPageRefFolder(String uid, Map<Language, String> lang2DisplayName, boolean unifyNameOnServer, IDProvider nextSibling)
      throws LockException, DuplicateReferenceNameException, ElementDeletedException {
    // The factory ignores nextSibling unless it is a child of this folder, and then appends the
    // new folder at the end.
    return SiteStoreElementFactory.createPageRefFolder(this, uid, lang2DisplayName, unifyNameOnServer, nextSibling);
  }

 /* ============================================================================================ */

  @Override
  public PageRef createPageRef(String name, Page page) throws LockException, ElementDeletedException {
    // Same overload chain as for folders, ending in the factory with no display names and no
    // server-side unifying.
    return createPageRef(name, page, false);
  }

  @Override
  public PageRef createPageRef(String name, Page page, boolean unifyNamesOnServer)
      throws LockException, ElementDeletedException {
    return createPageRef(name, page, null, unifyNamesOnServer);
  }

  @Override
  public PageRef createPageRef(String uid, Page page, Map<Language, String> lang2DisplayName, boolean unifyNameOnServer)
      throws LockException, ElementDeletedException {
    // The factory first checks that the caller can see the page, then stores the page's id in the
    // new reference's "pageref" attribute.
    return SiteStoreElementFactory.createPageRef(this, uid, page, lang2DisplayName, unifyNameOnServer);
  }

 /* ============================================================================================ */

  @Override
  public DocumentGroupImpl createDocumentGroup(String uid, boolean unifyNameOnServer)
      throws LockException, DuplicateReferenceNameException, LicenseException, ElementDeletedException {
    // The factory throws LicenseException when the server's license does not allow document
    // groups.
    return createDocumentGroup(uid, unifyNameOnServer, null);
  }

  public DocumentGroupImpl createDocumentGroup(String uid, boolean unifyNameOnServer, Map<Language, String> lang2DisplayName)
      throws LockException, DuplicateReferenceNameException, LicenseException, ElementDeletedException {
    return SiteStoreElementFactory.createDocumentGroup(this, uid, unifyNameOnServer, lang2DisplayName);
  }

/* ============================================================================================ */

  @Override
  public String getName() {
    // The name and the uid are the same value, read from the "name" attribute.
    return getUid();
  }

  @Override
  public String getUidAttribute() {
    return "name";
  }

  @Override
  public UidType getUidType() {
    return UID_TYPE;
  }

  @Override
  public boolean hasUid() {
    return true;
  }

/* ============================================================================================ */

  @Override
  public Type getDataXmlStorageType() {
    return Types.DATA_XML;
  }

  @Override
  public Data getData() {
    // The stored form uses the DATA_XML storage type returned by getDataXmlStorageType.
    return DataProviderHelper.getData(this);
  }

  @Override
  public void setData(Data data) {
    DataProviderHelper.setData(this, data);
  }

  @Override
  public void setDataXml(String dataXml) {
    DataProviderHelper.setDataXml(this, dataXml);
  }

  @Override
  public void clearCachedData() {
    DataProviderHelper.clearCachedData(this);
  }

/* ============================================================================================ */

  @Override
  public SiteStoreVariableFormData getFormData() {
    // A new wrapper is built on every call around the current getData(), so changes to it are only
    // stored through setFormData.
    return new SiteStoreVariableFormDataImpl(getData(), getUserService());
  }

  @Override
  public void setFormData(FormData formData) {
    DataProviderHelper.setFormData(this, formData);
  }

/* ============================================================================================ */

  @Override
  public void setStartNode(StartNode startNode) {
    SiteStoreFolderHelper.setStartNode(this, startNode);
  }

  @Override
  public boolean isStartNode() {
    return SiteStoreFolderHelper.isStartNode(this);
  }

  @Override
  public StartNode findStartNode() {
    return SiteStoreFolderHelper.findStartNode(this);
  }

  @Override
  public StartNode getStartNode() {
    return SiteStoreFolderHelper.getStartNode(this);
  }

/* ============================================================================================ */

  @Override
  public PageGroup createPageGroup(String name) {
    return SiteStoreElementFactory.createPageGroup(this, name);
  }

  @Override
  public PageGroup[] getPageGroups() {
    final List<PageGroup> pageGroups = getChildren(PageGroup.class).toList();
    // Only children that are PageGroup instances are included, in child order.
    return pageGroups.toArray(new PageGroup[pageGroups.size()]);
  }

  @Override
  public void deletePageGroup(PageGroup pageGroup) {
    removeChild(pageGroup);
  }

/* ============================================================================================ */

  @Override
  public FolderLangSpec getFolderLangSpec(Language language) {
    // Creation is on by default, so this overload returns a new spec rather than null for any
    // project language that has none yet.
    return getFolderLangSpec(language, true);
  }

  /**
   * Returns the corresponding {@link de.galbevo.firstspirit.access.store.sitestore.FolderLangSpec} for the
   * specified {@link de.galbevo.firstspirit.access.Language}.
   * @param language The corresponding {@link de.galbevo.firstspirit.access.Language}
   * @param createOnDemand Creates the {@link FolderLangSpec} if it does not exist
   * @return The corresponding {@link FolderLangSpec} (or <code>null</code>, if it does not exist and
   *         <code>createOnDemand</code> is <code>false</code>).
   */
  public FolderLangSpec getFolderLangSpec(Language language, boolean createOnDemand) {
    // Looks up an existing spec first. Only when creation is requested and none exists does it
    // check that the language belongs to the project, throwing IllegalArgumentException otherwise,
    // and build a new one. A language already present is returned even if it is not a project
    // language.
    FolderLangSpec existingSpec = _getFolderLangSpec(language);
    if (createOnDemand && existingSpec == null) {
      if (!getProject().getLanguages().contains(language)) {
        throw new IllegalArgumentException("invalid language '" + language.getAbbreviation() + '\'');
      }

      // Privileged access is taken for the creation only and is always handed back in the finally
      // block, even when the factory throws.
      requestPrivilegedAccess();
      try {
        // The creation runs while holding this folder's monitor.
        synchronized (this) {
          return SiteStoreElementFactory.createFolderLangSpec(this, language);
        }
      } finally {
        returnPrivilegedAccess();
      }
    } else {
      return existingSpec;
    }
  }

  private FolderLangSpec _getFolderLangSpec(Language language) {
    // Linear scan over the FolderLangSpec children; the first spec whose language equals the
    // argument wins, and null means none was found.
    final Iterator<FolderLangSpec> iterator = iterator(FolderLangSpec.class, false);
    while (iterator.hasNext()) {
      final FolderLangSpec folderLangSpec = iterator.next();
      if (language.equals(folderLangSpec.getLanguage())) {
        return folderLangSpec;
      }
    }
    return null;
  }

/* ============================================================================================ */

  @Override
  public void loadExternalAttributes() {
    DataProviderHelper.load(this);
  }

  @Override
  public void saveExternalAttributes(Revision revision) throws IOException {
    // The superclass attributes are saved before the data, using the same revision.
    super.saveExternalAttributes(revision);
    DataProviderHelper.save(this, revision);
  }

  @Override
  public SiteStoreFolder getParentFolder() {
    // The cast relies on the parent being a site-store folder.
    return (SiteStoreFolder) getParent();
  }

  @Override
  public int getPosition() {
    // Counts only PageRefFolder siblings, so page references do not shift the index. With children
    // [PageRef, FolderA, this], the loop returns 1. It returns -1 if this folder is not found
    // among them.
    int i = 0;
    for (PageRefFolder pageFolder : getParentFolder().getChildren(PageRefFolder.class)) {
      if (pageFolder.equals(this)) {
        return i;
      }
      i++;
    }

    return -1;
  }

/* ============================================================================================ */

  @Override
  public void setGraphicalNavigationMedia(int state, Media media) {
    // A null media clears both the attribute and its cache entry. Anything that is not a picture
    // is refused with IllegalArgumentException. Otherwise the uid is stored with a prefix, so uid
    // "logo" becomes "media:logo", and the object is cached.
    final String attr = getGraphicalNavigationAttributeName(state);
    if (media == null) {
      removeAttribute(attr);
      _graphicNavigationMedias.remove(attr);
    } else if (media.getType() != Media.PICTURE) {
      // only picture media (type 1) are allowed
      throw new IllegalArgumentException("only media type Media.PICTURE allowed as grapical navigation picture");
    } else {
      // stored with the prefix "media:"
      setAttribute(attr, "media:" + media.getUid());
      _graphicNavigationMedias.put(attr, media);
    }
  }

  @Override
  public Media getGraphicalNavigationMedia(int state) {
    final String attr = getGraphicalNavigationAttributeName(state);
    // A cache hit skips the media store lookup. A missing or empty attribute returns null without
    // caching anything.
    Media media = _graphicNavigationMedias.get(attr);
    if (media == null){
      final String mediaName = getAttribute(attr);
      if ((mediaName != null) && mediaName.length() > 0) {
        // The media store is taken from the same release or current side as this folder's store.
        MediaStoreRoot mediaStore = (MediaStoreRoot) getUserService().getStore(Store.Type.MEDIASTORE, getStore().isRelease());
        // Remove the optional prefix "media:"
        if (mediaName.startsWith("media:")) {
          // 6 is the length of "media:", so "media:logo" is looked up as "logo"; values without
          // the prefix are used unchanged.
          media = mediaStore.getMediaByUid(mediaName.substring(6));
        } else {
          media = mediaStore.getMediaByUid(mediaName);
        }
        // The lookup result is cached even if the store found nothing.
        _graphicNavigationMedias.put(attr, media);
      }
    }

    return media;
  }

  @Override
  public String getGraphicalNavigationMediaUid(int state) {
    // Returns the raw attribute, including any "media:" prefix, and null when no picture is set.
    return getAttribute(getGraphicalNavigationAttributeName(state));
  }

  // states: 0 normal, 1 mouse-over, 2 selected, 3 mouse-over selected
  private String getGraphicalNavigationAttributeName(int state) {
    // Only states 0 to 3 are valid; any other value falls through to the IllegalArgumentException
    // below.
    switch (state) {
      case 0:   return ATTRIBUTE_MEDIA_REF;
      case 1:   return ATTRIBUTE_MEDIA_HIGHLIGHT_REF;
      case 2:   return ATTRIBUTE_MEDIA_SELECTED_REF;
      case 3:   return ATTRIBUTE_MEDIA_HIGHLIGHT_SELECTED_REF;
    }

    throw new IllegalArgumentException("unknown state for grapical navigation '" + state + '\'');
  }

/* ============================================================================================ */

  @Override
  protected void clearCachedAttributes() {
    super.clearCachedAttributes();
    // Without this, cached Media objects could outlive a reload of the attributes they were
    // resolved from.
    _graphicNavigationMedias.clear();
  }

/* ============================================================================================ */

  @Override
  public boolean isImportSupported() {
    return true;
  }

  @Override
  public boolean isExportSupported() {
    return true;
  }

  @Override
  public void exportData(ZipExportFileEntry entry, ZipOutputStream zipOut) {
    // Only the element's attributes go into the entry's info map; nothing is written to the zip
    // stream.
    ExportUtil.exportStoreElement(entry.getInfoMap(), this);
  }


  /**
   * The zip content is not read; imported attributes are remapped through adjustAttributes
   * instead.
   */
  @Override
  public void importData(ZipExportFileEntry entry, ZipFile zipFile) {
    // no-op
  }

  public void adjustAttributes(ImportIdMap idMap, Map<String, String> infoMap, StoreElement parent)
      throws IOException {

    // Delegates remapping of imported ids to SiteStoreFolderHelper with the import id map and the
    // new parent.
    SiteStoreFolderHelper.adjustAttributes(this, idMap, infoMap, parent);
  }

  @Override
  public void afterImport(ZipExportFileEntry entry, ZipFile zipFile) {
    // no-op
  }

/* ============================================================================================ */

  @Override
  public int compareTo(StoreElement e) {
    // Any two folders of this class compare as equal; all other elements use the superclass
    // ordering.
    if (e instanceof PageRefFolderImpl) {
      return 0;
    }
    return super.compareTo(e);
  }

  @Override
  public Set<ReferenceEntry> getReferences() {
    // Each of the four picture attributes is handled in the same way. If the Media can be
    // resolved, it is added as an object reference. Otherwise a non-empty raw value is added as a
    // name reference built from the stored string, which may still carry the "media:" prefix.
    Set<ReferenceEntry> result = super.getReferences();
    if (hasAttribute(ATTRIBUTE_MEDIA_REF)) {
      Media mediaNormal = getGraphicalNavigationMedia(0);
      if (mediaNormal != null) {
        result.add(new NameReferenceEntry(mediaNormal));
      } else {
        String mediaNormalRef = getAttribute(ATTRIBUTE_MEDIA_REF);
        if (mediaNormalRef != null && mediaNormalRef.length() > 0) {
          result.add(new NameReferenceEntry(getUserService(), mediaNormalRef, getStore().isRelease(), Media.UID_TYPE));
        }
      }
    }
    if (hasAttribute(ATTRIBUTE_MEDIA_HIGHLIGHT_REF)) {
      Media mediaMouseOver = getGraphicalNavigationMedia(1);
      if (mediaMouseOver != null) {
        result.add(new NameReferenceEntry(mediaMouseOver));
      } else {
        String mediaMouseOverRef = getAttribute(ATTRIBUTE_MEDIA_HIGHLIGHT_REF);
        if (mediaMouseOverRef != null && mediaMouseOverRef.length() > 0) {
          result.add(new NameReferenceEntry(getUserService(), mediaMouseOverRef, getStore().isRelease(), Media.UID_TYPE));
        }
      }
    }
    if (hasAttribute(ATTRIBUTE_MEDIA_SELECTED_REF)) {
      Media mediaSelected = getGraphicalNavigationMedia(2);
      if (mediaSelected != null) {
        result.add(new NameReferenceEntry(mediaSelected));
      } else {
        String mediaSelectedRef = getAttribute(ATTRIBUTE_MEDIA_SELECTED_REF);
        if (mediaSelectedRef != null && mediaSelectedRef.length() > 0) {
          result.add(new NameReferenceEntry(getUserService(), mediaSelectedRef, getStore().isRelease(), Media.UID_TYPE));
        }
      }
    }
    if (hasAttribute(ATTRIBUTE_MEDIA_HIGHLIGHT_SELECTED_REF)) {
      Media mediaMouseOverSelected = getGraphicalNavigationMedia(3);
      if (mediaMouseOverSelected != null) {
        result.add(new NameReferenceEntry(mediaMouseOverSelected));
      } else {
        String mediaMouseOverSelectedRef = getAttribute(ATTRIBUTE_MEDIA_HIGHLIGHT_SELECTED_REF);
        if (mediaMouseOverSelectedRef != null && mediaMouseOverSelectedRef.length() > 0) {
          result.add(new NameReferenceEntry(getUserService(), mediaMouseOverSelectedRef, getStore().isRelease(), Media.UID_TYPE));
        }
      }
    }
    return result;
  }

  @Override
  public String getReferenceName() {
    // Prefixes the uid with the page-ref-folder reference type so it can be told apart from other
    // element kinds.
    return ReferenceType.PAGEREFFOLDER.prefix() + getUid();
  }

  @Override
  public String getStoredUrl(final Language language, final TemplateSet targetTemplateSet) {
    // Uses the first URLProperties child of the global store; if there is none, requireNonNull
    // throws NullPointerException.
    final URLProperties urlProperties = Objects.requireNonNull(getUserService()
        .getStore(Store.Type.GLOBALSTORE, false, false)
        .getChildren(URLProperties.class)
        .getFirst());
    return urlProperties.getStoredUrl(this, language, targetTemplateSet);
  }

  @Override
  protected SnippetProvider createSnippetProvider(final BaseContext context) {
    return new BasicIDProviderSnippetProvider<>(this, context);
  }
}
