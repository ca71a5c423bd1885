/*
 * A page-store folder, stored under the tag PAGENODE, that creates child folders and pages and
 * takes part in zip export and import without any data of its own. Every folder-creation overload
 * ends in the four-argument createPageFolder, which checks CAN_APPEND_FOLDER. Every page-creation
 * overload ends in the four-argument createPage, which checks CAN_APPEND_LEAF. Both then hand the
 * work to PageStoreElementFactory with this folder as the parent. Outgoing references are
 * collected only when the folder carries meta data.
 */
package de.galbevo.firstspirit.store.access.pagestore;

import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.PageFolder;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.server.reference.AbstractEntry;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;

import java.io.IOException;
import java.util.Map;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Implementation of the interface {@link PageFolder}.
 */
public class PageFolderImpl extends PageStoreElement implements PageFolder, PackagePoolItem, ZipExportHook {

  PageFolderImpl(final Store store, final StoreElement parent, final Map<String, String> attributes) {
    // The parent is cast to DefaultStoreElement, so a StoreElement of any other type fails here
    // with a ClassCastException.
    super(store, (DefaultStoreElement) parent, attributes);
  }

  @Override
  public String getTagName() {
    return "PAGENODE";
  }

  @Override
  public PageFolder createPageFolder(final String name) throws LockException, ElementDeletedException {
    // The name is unified on the server by default, unlike createPage(String, Template), which
    // passes false.
    return createPageFolder(name, true);
  }

  @Override
  public PageFolder createPageFolder(final String uid, final boolean unifyNameOnServer) throws LockException, DuplicateReferenceNameException, ElementDeletedException {
    // No display names are passed, and the call continues through the three-argument overload to
    // nextSiblingId -1.
    return createPageFolder(uid, null, unifyNameOnServer);
  }

  public PageFolder createPageFolder(final String uidSuggestion, final Map<Language, String> lang2DisplayNames, final boolean unifyIdentifier, long nextSiblingId) throws LockException, DuplicateReferenceNameException, ElementDeletedException {
    // The permission is checked before the factory is reached, so the factory only runs for a
    // caller who passes this check.
    checkAccess(Permission.CAN_APPEND_FOLDER);
    return PageStoreElementFactory.createPageFolder(this, uidSuggestion, unifyIdentifier, lang2DisplayNames, nextSiblingId);
  }

  @Override
  public PageFolder createPageFolder(final String uidSuggestion, final Map<Language, String> lang2DisplayNames, final boolean unifyIdentifier) throws LockException, DuplicateReferenceNameException, ElementDeletedException {
    // Every folder-creation path except a direct call to the four-argument method uses
    // nextSiblingId -1.
    return createPageFolder(uidSuggestion, lang2DisplayNames, unifyIdentifier, -1);
  }

  @Override
  public Page createPage(final String name, final Template pageTemplate) throws LockException, ElementDeletedException {
    // unifyUid defaults to false here, which is the opposite of the default in
    // createPageFolder(String).
    return createPage(name, pageTemplate, false);
  }

  @Override
  public Page createPage(final String uid, final Template pageTemplate, final boolean unifyUid) throws LockException, ElementDeletedException {
    return createPage(uid, pageTemplate, unifyUid, null);
  }

  @Override
  public Page createPage(final String uid, final Template pageTemplate, final boolean unifyUid, final Map<Language, String> lang2DisplayName) throws LockException, ElementDeletedException {
    // Page creation needs the leaf permission, while folder creation needs the folder permission.
    checkAccess(Permission.CAN_APPEND_LEAF);
    return PageStoreElementFactory.createPage(this, uid, pageTemplate, unifyUid, lang2DisplayName);
  }

  @Override
  public String getName() {
    return getUid();
  }

  @Override
  public String getUidAttribute() {
    // Names the element attribute that holds this folder's uid.
    return "name";
  }

  @Override
  public IDProvider.UidType getUidType() {
    return IDProvider.UidType.PAGESTORE;
  }

  @Override
  public boolean hasUid() {
    return true;
  }

  @Override
  public boolean isExportSupported() {
    // Export and import are reported as supported even though exportData, importData and
    // afterImport are empty, so the folder travels in an export as an entry with no payload.
    return true;
  }

  @Override
  public boolean isImportSupported() {
    return true;
  }

  @Override
  public void exportData(final ZipExportFileEntry entry, final ZipOutputStream zipOut) throws IOException {
    // nothing to export for the folder itself
  }

  @Override
  public void importData(final ZipExportFileEntry entry, final ZipFile zipFile) throws IOException {
    // nothing to import for the folder itself
  }

  @Override
  public void afterImport(final ZipExportFileEntry entry, final ZipFile zipFile) throws IOException {
    // nothing to do after import
  }

  /**
   * The method is final, so a subclass cannot skip the meta-data condition.
   */
  @Override
  public final ReferenceEntry[] getOutgoingReferences(boolean release, final Revision revision, final boolean forceReleaseFlag) {
    // folders without meta data have no outgoing references
    if (hasMeta()) {
      return super.getOutgoingReferences(release, revision, forceReleaseFlag);
    }
    // The shared empty array is returned instead of null, so callers can iterate over the result
    // without a null check.
    return AbstractEntry.EMPTY_REFERENCES;
  }

}
