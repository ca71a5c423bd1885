/*
 * Represents a folder in the global content area, tagged GLOBALCONTENTNODE, under which further
 * folders and global content pages are created. The createGCAFolder and createGCAPage overloads
 * fill in defaults and funnel into one full overload each. That overload checks the permission to
 * append a folder or a leaf, then delegates to GCAElementFactory with this folder as the parent.
 * The folder's name lives in its name attribute, and outgoing references are gathered only when
 * metadata exists.
 */
package de.galbevo.firstspirit.store.access.globalstore;

import de.galbevo.firstspirit.access.DuplicateReferenceNameException;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.globalstore.GCAFolder;
import de.galbevo.firstspirit.access.store.globalstore.GCAPage;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.server.reference.AbstractEntry;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.io.IOException;
import java.util.Map;

/**
 * This class also serves as the base of GlobalContentAreaImpl, which overrides its naming, uid and
 * export behaviour.
 */
public class GCAFolderImpl extends DefaultStoreElement implements GCAFolder {

	GCAFolderImpl(final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
		super(store, (DefaultStoreElement) parent, attributeMap);
	}

	@Override
	public String getTagName() {
		return "GLOBALCONTENTNODE";
	}

	@Override
	public GCAFolder createGCAFolder(final String name) throws LockException, ElementDeletedException {
		// This one-argument form passes unifyUid as true, whereas createGCAPage(name, template)
		// passes false.
		return createGCAFolder(name, true);
	}

	@Override
	public GCAFolder createGCAFolder(final String uidSuggestion, final boolean unifyUid) throws LockException, DuplicateReferenceNameException, ElementDeletedException {
		return createGCAFolder(uidSuggestion, null, unifyUid);
	}

	@Override
	public GCAFolder createGCAFolder(final String uidSuggestion, final Map<Language, String> lang2DisplayName, final boolean unifyUid) throws ElementDeletedException, LockException, DuplicateReferenceNameException {
		// checkAccess runs first, so if it fails, the factory has not yet created anything.
		checkAccess(Permission.CAN_APPEND_FOLDER);
		return GCAElementFactory.createGCAFolder(this, uidSuggestion, unifyUid, lang2DisplayName);
	}

	@Override
	public GCAPage createGCAPage(final String name, final Template pageTemplate) throws IOException, LockException, ElementDeletedException {
		// Sets unifyUid to false; the next overload then passes a null display-name map.
		return createGCAPage(name, pageTemplate, false);
	}

	@Override
	public GCAPage createGCAPage(final String uid, final Template pageTemplate, final boolean unifyUid) throws LockException, ElementDeletedException {
		return createGCAPage(uid, pageTemplate, unifyUid, null);
	}

	@Override
	public GCAPage createGCAPage(final String uid, final Template pageTemplate, final boolean unifyUid, final Map<Language, String> lang2DisplayName) throws LockException, ElementDeletedException {
		// After the permission check the template is cast to PageTemplate, so a template of
		// another kind throws ClassCastException.
		checkAccess(Permission.CAN_APPEND_LEAF);

		try {
			return GCAElementFactory.createGCAPage(this, uid, (PageTemplate) pageTemplate, unifyUid, lang2DisplayName);
		} catch (final IOException e) {
			// The factory's checked IOException is rethrown wrapped in IOError. This lets the
			// overload declare only LockException and ElementDeletedException.
			throw new IOError(e);
		}
	}

	@Override
	public String getName() {
		// Reads the same name attribute that GCAElementFactory.createGCAFolder fills from the uid
		// suggestion.
		return getAttribute("name");
	}

	@Override
	public void setName(final String name) {
		setAttribute("name", name);
	}

	@Override
	public boolean isExportSupported() {
		return true;
	}

	@Override
	public boolean isImportSupported() {
		return true;
	}

	@Override
	public final ReferenceEntry[] getOutgoingReferences(final boolean release, final Revision revision, final boolean forceReleaseFlag) {
		// Without metadata the shared empty array is returned and the superclass is not asked. The
		// method is final, so GlobalContentAreaImpl inherits this rule unchanged.
		if (hasMeta()) {
			return super.getOutgoingReferences(release, revision, forceReleaseFlag);
		} else {
			return AbstractEntry.EMPTY_REFERENCES;
		}
	}

}
