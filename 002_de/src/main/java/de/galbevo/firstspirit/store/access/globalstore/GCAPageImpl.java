/*
 * Represents a global content page, tagged GCA_PAGE. Its children are GCA_BODY nodes and its uid
 * is kept in the name attribute. Translation tracking is switched off: every language counts as
 * translated, adding or removing one does nothing, the stored translated attribute is removed and
 * the translated set is empty. Only a folder or the global content area is accepted as a parent.
 */
package de.galbevo.firstspirit.store.access.globalstore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.globalstore.GCAFolder;
import de.galbevo.firstspirit.access.store.globalstore.GCAPage;
import de.galbevo.firstspirit.access.store.globalstore.GlobalContentArea;
import de.galbevo.firstspirit.store.access.pagestore.PageImpl;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Implements a {@link GCAPage}.
 */
public class GCAPageImpl extends PageImpl implements GCAPage {

	public static final String UID_ATTRIBUTE = "name"; //$NON-NLS-1$

	GCAPageImpl(final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
		super(store, parent, attributeMap);
	}

	@Override
	public String getTagName() {
		return "GCA_PAGE";
	}

	@Override
	public boolean isTranslated(final Language language) {
		return true;
	}

	@Override
	public boolean hasUid() {
		return true;
	}

	@Override
	public IDProvider.UidType getUidType() {
		return GCAPage.UID_TYPE;
	}

	@Override
	public String getUidAttribute() {
		return UID_ATTRIBUTE;
	}

	@Override
	public void addTranslated(final Language language) {}

	@Override
	public void removeTranslated(final Language language) {}

	@Override
	protected void setTranslatedAttribute() {
		// Removes the attribute instead of writing a list, so a page saved through this path
		// carries no translated attribute.
		removeAttribute("translated");
	}

	@Override
	protected Set<Language> getTranslated() {
		return Collections.emptySet();
	}

	@Override
	protected Class[] getAllowedParents() {
		// A new array is returned on each call; GCAFolder and GlobalContentArea are the only
		// parent types allowed.
		return new Class[]{GCAFolder.class, GlobalContentArea.class};
	}

	@Override
	public final String getBodyTag() {
		return "GCA_BODY";
	}
}
