/*
 * Media-store folder element that names itself by its uid and passes the creation of subfolders
 * and media to MediaStoreElementFactory, with itself as the parent. The shorter createMediaFolder
 * and createMedia overloads fill in default arguments and end in the fullest overload, which is
 * the only one that calls the factory. Outgoing references are reported only when the folder has
 * meta data, and stored URLs are resolved through the first URLProperties child of the global
 * store.
 */
package de.galbevo.firstspirit.store.access.mediastore;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.ReferenceType;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.globalstore.URLProperties;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.server.reference.AbstractEntry;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.io.ZipExportFileEntry;
import de.galbevo.firstspirit.store.access.io.ZipExportHook;
import de.galbevo.firstspirit.store.access.templatestore.SnippetSupport;
import de.galbevo.firstspirit.store.snippets.BasicIDProviderSnippetProvider;
import de.galbevo.firstspirit.store.snippets.SnippetProvider;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
* Container element of the media store that may contain media elements. This type of element may be used to group
 * media.
 */
public class MediaFolderImpl extends DefaultStoreElement implements MediaFolder, PackagePoolItem, ZipExportHook, SnippetSupport {

	public MediaFolderImpl(Store store, StoreElement parent, Map<String, String> attributes) {
		// The parent is cast to DefaultStoreElement, so a non-null parent of any other type fails
		// here with a ClassCastException.
		super(store, (DefaultStoreElement) parent, attributes);
	}

	@Override
	public String getTagName() {
		return "MEDIANODE";
	}

	@Override
	public String getName() {
		// The name is the uid itself, so any change to the uid also changes what getName returns.
		return getUid();
	}

	@Override
	public IDProvider.UidType getUidType() {
		return UID_TYPE;
	}

	@Override
	public String getUidAttribute() {
		// The uid is kept in the element attribute "name", not in a separate uid attribute.
		return "name";
	}

	@Override
	public boolean hasUid() {
		return true;
	}

	/**
	 * Creates a new media folder as a child of this media folder item with the given <code>uid</code>. The media folder will
	 * act as the parent for the created media folder. The name attribute of the new media folder will always be
	 * unique.
	 *
	 * @return the new media folder as a child of this media folder
	 */
	@Override
	public MediaFolder createMediaFolder(final String uid) throws LockException, ElementDeletedException {
		// Folders default to letting the server make the uid unique, whereas createMedia defaults
		// to false.
		return createMediaFolder(uid, true);
	}

	@Override
	public MediaFolder createMediaFolder(final String uid, boolean unifyIdentifierOnServer) throws LockException, DuplicateReferenceNameException, ElementDeletedException {
		// A null display-name map is passed on, so the new folder starts with no language-specific
		// display names.
		return createMediaFolder(uid, null, unifyIdentifierOnServer);
	}

	@Override
	public MediaFolder createMediaFolder(final String uid, final Map<Language, String> lang2DisplayName, boolean unifyIdentifierOnServer) throws LockException, DuplicateReferenceNameException, ElementDeletedException {
		return MediaStoreElementFactory.createMediaFolder(this, uid, lang2DisplayName, unifyIdentifierOnServer);
	}

	@Override
	public Media createMedia(final String name, final String fileName, final int type, final boolean languageDependent) throws LockException, ElementDeletedException {
		// Names are not unified on the server by default, so the caller must supply a uid that is
		// not already taken.
		return createMedia(name, fileName, type, languageDependent, false);
	}

	@Override
	public Media createMedia(final String name, final String fileName, final int type, final boolean languageDependant, final boolean unifyNamesOnServer) throws LockException, ElementDeletedException {
		return createMedia(name, fileName, type, languageDependant, null, unifyNamesOnServer);
	}

	@Override
	public Media createMedia(final String uidSuggesion, final String fileName, final int type, final boolean languageDependant, final Map<Language, String> lang2DisplayName, final boolean unifyNamesOnServer) throws LockException, DuplicateReferenceNameException, ElementDeletedException {
		// All media-creation overloads end here; the factory receives this folder as the parent of
		// the new media.
		return MediaStoreElementFactory.createMedia(this, uidSuggesion, fileName, type, languageDependant, lang2DisplayName, unifyNamesOnServer);
	}

	@Override
	public boolean isImportSupported() {
		return true;
	}

	@Override
	public boolean isExportSupported() {
		return true;
	}

	@Override
	public String getReferenceName() {
		// The reference name is the MEDIAFOLDER type prefix followed directly by the uid, with no
		// separator added here.
		return ReferenceType.MEDIAFOLDER.prefix() + getUid();
	}

	@Override
	public void exportData(final ZipExportFileEntry entry, final ZipOutputStream zipOut) throws IOException {
	}

	@Override
	public void importData(final ZipExportFileEntry entry, final ZipFile zipFile) throws IOException {
	}

	@Override
	public void afterImport(ZipExportFileEntry entry, ZipFile zipFile) throws IOException {
	}

	@Override
	public final ReferenceEntry[] getOutgoingReferences(boolean release, Revision revision, boolean forceReleaseFlag) {
		// Without meta data the folder has nothing to reference, so the shared empty array is
		// returned instead of running the inherited lookup.
		if(hasMeta()) {
			return super.getOutgoingReferences(release, revision, forceReleaseFlag);
		} else {
			return AbstractEntry.EMPTY_REFERENCES;
		}
	}

	/**
	 * Returns the absolute media folder URL for a given language.
	 * @param language the language
	 * @return the URL of this media folder for the given language
	 */
	@Override
	public String getStoredUrl(final Language language) {
		// Reads the global store without the two boolean options and takes its first URLProperties
		// child; if getFirst yields null, requireNonNull throws a NullPointerException before any
		// URL is built.
		final URLProperties urlProperties = Objects.requireNonNull(
			getUserService().getStore(Store.Type.GLOBALSTORE, false, false).getChildren(URLProperties.class).getFirst()
		);

		return urlProperties.getStoredUrl(this, language);
	}

	@Override
	protected SnippetProvider createSnippetProvider(final BaseContext context) {
		// The snippet provider is bound to this folder and to the given context.
		return new BasicIDProviderSnippetProvider<>(this, context);
	}

}
