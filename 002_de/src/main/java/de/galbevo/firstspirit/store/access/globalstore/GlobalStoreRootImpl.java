/*
 * Acts as the root of the global store tree, tagged GLOBALSTORE, and reports the store and uid
 * types. It also gives typed access to its children. The getters for project properties, URL
 * properties and the global content area each take the first child of that type from getChildren.
 * requireNonNull makes each one throw NullPointerException when that child is null. Pages are
 * listed through getChildren and looked up by name under the GCA page uid type. Release is not
 * supported, and outgoing references are collected only when metadata exists.
 */
package de.galbevo.firstspirit.store.access.globalstore;

import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.globalstore.GCAPage;
import de.galbevo.firstspirit.access.store.globalstore.GlobalContentArea;
import de.galbevo.firstspirit.access.store.globalstore.GlobalStoreRoot;
import de.galbevo.firstspirit.access.store.globalstore.ProjectProperties;
import de.galbevo.firstspirit.access.store.globalstore.URLProperties;
import de.galbevo.firstspirit.server.reference.AbstractEntry;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.StoreElementCache;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * This class implements the one and only 'global' store root.
 */
public final class GlobalStoreRootImpl extends DefaultStoreRoot implements GlobalStoreRoot {

	/**
	 * Takes services instead of a store and parent, matching how GlobalStoreHandler's GLOBALSTORE
	 * factory builds it.
	 */
	GlobalStoreRootImpl(final UserService userService, final StoreElementCache elementCache, final Map<String, String> attributeMap, final boolean release) {
		super(userService, elementCache, attributeMap, release);
	}

	@Override
	public String getTagName() {
		return "GLOBALSTORE";
	}

	@Override
	public Store.Type getType() {
		return Store.Type.GLOBALSTORE;
	}

	@Override
	public String getUidAttribute() {
		return "uid";
	}

	@Override
	public IDProvider.UidType getUidType() {
		return IDProvider.UidType.GLOBALSTORE;
	}

	@Override
	public GCAPage[] getAllPages(final StoreElement root) {
		final List<GCAPage> pages = getChildren(GCAPage.class).toList();

		// The array is sized to the list, so three pages give a GCAPage[3] and no pages give an
		// empty array.
		return pages.toArray(new GCAPage[pages.size()]);
	}

	@Override
	public ProjectProperties getProjectProperties() {
		// A null from getFirst surfaces as NullPointerException at this call and is never handed
		// to the caller.
		return Objects.requireNonNull(getChildren(ProjectProperties.class).getFirst());
	}

	@Override
	public URLProperties getUrlProperties() {
		return Objects.requireNonNull(getChildren(URLProperties.class).getFirst());
	}

	@Override
	public GCAPage getGcaByName(final String name) {
		// Resolves the name as a GCA page uid, in line with GCAPageImpl keeping its uid in the
		// name attribute. The result is cast to GCAPage.
		return (GCAPage) getStoreElement(name, GCAPage.UID_TYPE);
	}

	@Override
	public GlobalContentArea getGlobalContentArea() {
		return Objects.requireNonNull(getChildren(GlobalContentArea.class).getFirst());
	}

	@Override
	public boolean isReleaseSupported() {
		return false;
	}

	@Override
	public final ReferenceEntry[] getOutgoingReferences(final boolean release, final Revision revision, final boolean forceReleaseFlag) {
		// Uses the same guard as GCAFolderImpl: without metadata the shared empty reference array
		// is returned and the superclass is not asked.
		if (hasMeta()) {
			return super.getOutgoingReferences(release, revision, forceReleaseFlag);
		} else {
			return AbstractEntry.EMPTY_REFERENCES;
		}
	}
}
