/*
 * Root element of the media store, which reports the MEDIASTORE tag, store type and uid settings
 * to the generic store code. Every overload of createMediaFolder and createMedia fills in defaults
 * and passes down to the fullest overload, which hands the work to MediaStoreElementFactory. Media
 * are looked up either by uid among leaf elements or by numeric id across the store. Outgoing
 * references are reported only when the root has meta data, and its URL is resolved through the
 * URLProperties element of the global store.
 */
package de.galbevo.firstspirit.store.access.mediastore;

import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.globalstore.URLProperties;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.server.reference.AbstractEntry;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.StoreElementCache;

import java.util.Map;
import java.util.Objects;

/**
 * Implementation of the {@link de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot} interface.
 */
public final class MediaStoreRootImpl extends DefaultStoreRoot implements MediaStoreRoot {

  /**
   * Package-private so that the media store handler's root factory can create it from the
   * context's user service, element cache and release flag.
   */
  MediaStoreRootImpl(UserService userService, StoreElementCache elementCache, Map<String, String> attributes, boolean release) {
    super(userService, elementCache, attributes, release);
  }

  @Override
  public String getTagName() {
    // Same string as the key under which MediaStoreHandler registers the root factory.
    return "MEDIASTORE";
  }

  @Override
  public Store.Type getType() {
    return Store.Type.MEDIASTORE;
  }

  @Override
  public String getUidAttribute() {
    return "uid";
  }

  @Override
  public IDProvider.UidType getUidType() {
    // The root itself uses the folder uid type, while media are looked up in the leaf uid space
    // below.
    return IDProvider.UidType.MEDIASTORE_FOLDER;
  }

  @Override
  public MediaFolder createMediaFolder(String name) throws LockException, ElementDeletedException {
    // Shorthand chain: createMediaFolder("x") ends up as createMediaFolder("x", null, false),
    // meaning no display names and no server-side uid unification.
    return createMediaFolder(name, false);
  }

  @Override
  public MediaFolder createMediaFolder(String uid, boolean unifyIdentifierOnServer) throws LockException, DuplicateReferenceNameException,
                                                                                          ElementDeletedException {
    return createMediaFolder(uid, null, unifyIdentifierOnServer);
  }

  @Override
  public MediaFolder createMediaFolder(String uid, Map<Language, String> lang2DisplayName, boolean unifyIdentifierOnServer)
          throws LockException, DuplicateReferenceNameException, ElementDeletedException {
    // Only folder overload that does work; the others reach it with default arguments.
    return MediaStoreElementFactory.createMediaFolder(this, uid, lang2DisplayName, unifyIdentifierOnServer);
  }

  @Override
  public Media createMedia(String name, String filename, int type, boolean languageDependent) throws LockException, ElementDeletedException {
    // Same chain as for folders: unify defaults to false and display names to null before the
    // factory is called.
    return createMedia(name, filename, type, languageDependent, false);
  }

  @Override
  public Media createMedia(String name, String filename, int type, boolean languageDependant, boolean unifyNamesOnServer)
          throws LockException, ElementDeletedException {
    return createMedia(name, filename, type, languageDependant, null, unifyNamesOnServer);
  }

  @Override
  public Media createMedia(String uidSuggesion, String fileName, int type, boolean languageDependant, Map<Language, String> lang2DisplayName,
                           boolean unifyNamesOnServer) throws LockException, DuplicateReferenceNameException, ElementDeletedException {
    return MediaStoreElementFactory.createMedia(this, uidSuggesion, fileName, type, languageDependant, lang2DisplayName, unifyNamesOnServer);
  }

  @Override
  public Media getMediaByUid(String uid) {
    // Searches only the leaf uid space, so a folder sharing the uid is not matched.
    return (Media) getStoreElement(uid, IDProvider.UidType.MEDIASTORE_LEAF);
  }

  public Media getMediaById(long id) {
    // Unlike the uid lookup, this searches by numeric id across the whole store and returns null
    // when the id belongs to a folder or to nothing at all.
    final IDProvider child = getStore().getStoreElement(id);
    if (child instanceof Media) {
      return (Media) child;
    }
    return null;
  }

  @Override
  public boolean isImportSupported() {
    return true;
  }

  @Override
  public final ReferenceEntry[] getOutgoingReferences(boolean release, Revision revision, boolean forceReleaseFlag) {
    // Without meta data the root reports no references and returns the shared empty array instead
    // of building one.
    if (hasMeta()) {
      return super.getOutgoingReferences(release, revision, forceReleaseFlag);
    }
    return AbstractEntry.EMPTY_REFERENCES;
  }

  @Override
  public String getStoredUrl(Language language) {
    // Needs a URLProperties child in the global store; if getFirst yields null, requireNonNull
    // throws a NullPointerException here rather than failing later inside getStoredUrl.
    URLProperties urlProperties = Objects.requireNonNull(getUserService().getStore(Store.Type.GLOBALSTORE, false, false).getChildren(URLProperties.class).getFirst());
    return urlProperties.getStoredUrl(this, language);
  }
}
