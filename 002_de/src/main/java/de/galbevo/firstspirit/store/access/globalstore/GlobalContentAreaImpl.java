/*
 * Represents the top-level global content area, a folder tagged GLOBALCONTENT that has no uid and
 * no editable name. Its display name is derived from its element type and id. The uid queries
 * throw, and it supports import but not export. Creating folders and pages works exactly as in
 * GCAFolderImpl.
 */
package de.galbevo.firstspirit.store.access.globalstore;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.globalstore.GlobalContentArea;

import java.util.Map;

public class GlobalContentAreaImpl extends GCAFolderImpl implements GlobalContentArea {

	GlobalContentAreaImpl(final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
		super(store, parent, attributeMap);
	}

	@Override
	public String getTagName() {
		return "GLOBALCONTENT";
	}

	@Override
	public String getName() {
		// Builds the name from the element type and id; for id 17 the result is the type followed
		// by " (ID=17)".
		return getElementType() + " (ID=" + getId() + ')';
	}

	@Override
	public void setName(final String name) {
		// Not allowed.
	}

	@Override
	public IDProvider.UidType getUidType() {
		throw new UnsupportedOperationException("GlobalContentArea has no uid");
	}

	@Override
	public String getUidAttribute() {
		throw new UnsupportedOperationException("GlobalContentArea has no uid");
	}

	@Override
	public boolean hasUid() {
		return false;
	}

	@Override
	public boolean isExportSupported() {
		return false;
	}

	@Override
	public boolean isImportSupported() {
		return true;
	}

}
