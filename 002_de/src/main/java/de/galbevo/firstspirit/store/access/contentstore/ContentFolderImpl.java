/*
 * A content-store folder that stores its name in the "name" attribute and creates child content
 * nodes and subfolders. Creation goes through ContentStoreElementFactory after the
 * CAN_APPEND_FOLDER check. Folders sort ahead of content nodes, and outgoing references are
 * reported only when the folder has meta data.
 */
package de.galbevo.firstspirit.store.access.contentstore;

import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.ContentFolder;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.server.reference.AbstractEntry;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.util.Map;

public class ContentFolderImpl extends DefaultStoreElement implements ContentFolder, PackagePoolItem {

	ContentFolderImpl(final Store store, final StoreElement parent, final Map<String, String> attributes) {
		super(store, (DefaultStoreElement) parent, attributes);
	}

	@Override
	public String getTagName() {
		return "CONTENTFOLDER";
	}

   @Override
	public void setName(final String name) {
		setAttribute("name", name);
	}

	@Override
	public String getName() {
		return getAttribute("name");
	}

	/**
	 * Delegates with no display names and without server-side uid unification.
	 */
	@Override
	public Content2 addContent(final TableTemplate template, final String name) throws LockException, ElementDeletedException {
		return createContent(template, name, null, false);
	}

	@Override
	public Content2 createContent(final TableTemplate tableTemplate, final String uidSuggestion, final Map<Language, String> language2displayNameMapping, final boolean unifyUidOnServer) throws LockException, ElementDeletedException, DuplicateReferenceNameException {
		checkAccess(Permission.CAN_APPEND_FOLDER);
		return ContentStoreElementFactory.createContent2(this, tableTemplate, uidSuggestion, language2displayNameMapping, unifyUidOnServer);
		
	}

	@Override
	public ContentFolder createContentFolder(final String uidSuggestion) throws LockException, ElementDeletedException {
		// Defaults to unifying the uid, unlike addContent, which passes false.
		return createContentFolder(uidSuggestion, null, true);
	}
	@Override
	public ContentFolder createContentFolder(final String uidSuggestion, final boolean unifyUid) throws LockException, ElementDeletedException {
		return createContentFolder(uidSuggestion, null, unifyUid);
		
	}

	@Override
	public ContentFolder createContentFolder(final String uid, final Map<Language, String> lang2DisplayName, final boolean unifyUid) throws LockException,
				ElementDeletedException {
		checkAccess(Permission.CAN_APPEND_FOLDER);
		return ContentStoreElementFactory.createContentFolder(this, uid, lang2DisplayName, unifyUid);
	}

	@Override
	public int compareTo(final StoreElement o) {
		// Folders sort before content nodes; this mirrors Content2Impl.compareTo so that both
		// comparison directions agree.
		if (o instanceof Content2Impl) {
			return -1;
		}
		return super.compareTo(o);
	}

	@Override
	public final ReferenceEntry[] getOutgoingReferences(final boolean release, final Revision revision, final boolean forceReleaseFlag) {
		// A folder without meta data reports the shared empty reference array instead of calling
		// the base lookup.
		if (hasMeta()) {
			return super.getOutgoingReferences(release, revision, forceReleaseFlag);
		}
		else {
			return AbstractEntry.EMPTY_REFERENCES;
		}

	}
}
