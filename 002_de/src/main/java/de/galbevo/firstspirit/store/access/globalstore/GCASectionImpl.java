/*
 * Represents a section inside a global content body, tagged GCA_SECTION; it reuses the page-store
 * section behaviour with its own tag. GlobalStoreHandler uses the package-private constructor when
 * reading, and the public one also sets a section template.
 */
package de.galbevo.firstspirit.store.access.globalstore;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.globalstore.GCASection;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;
import de.galbevo.firstspirit.store.access.pagestore.SectionImpl;

import java.util.Map;

/**
 * Implements a {@link GCASection}.
 */
public class GCASectionImpl extends SectionImpl implements GCASection {

	GCASectionImpl(final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
		super(store, (DefaultStoreElement) parent, attributeMap);
	}

	/**
	 * This first chains to the attribute-only constructor, so the template is set on an element
	 * that is already initialised.
	 */
	public GCASectionImpl(final Store store, final StoreElement parent, final Template sectionTemplate, final Map<String, String> attributeMap) {
		this(store, parent, attributeMap);
		setSectionTemplate(sectionTemplate);
	}

	@Override
	public String getTagName() {
		return "GCA_SECTION";
	}

}
