/*
 * Models the body node of a global content page, tagged GCA_BODY, which accepts only sections
 * built from section templates. createSection checks the template's type and then hands the work
 * to GCAElementFactory.createGCASection, with this body as the parent. createContent2Section
 * always throws, so no table-template content section can be added to this body.
 */
package de.galbevo.firstspirit.store.access.globalstore;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.globalstore.GCABody;
import de.galbevo.firstspirit.access.store.pagestore.Content2Section;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;
import de.galbevo.firstspirit.access.store.templatestore.Template;
import de.galbevo.firstspirit.store.access.pagestore.BodyImpl;

import java.util.Map;

/**
 * Implements a {@link GCABody}.
 */
public class GCABodyImpl extends BodyImpl implements GCABody {
	/**
	 * The constructor is package-private, and GlobalStoreHandler builds instances for GCA_BODY
	 * elements. The tag passed to BodyImpl is the same one getTagName reports.
	 */
	GCABodyImpl(final Store store, final StoreElement parent, final Map<String, String> attributeMap) {
		super(store, parent, "GCA_BODY", attributeMap);
	}

	@Override
	public String getTagName() {
		return "GCA_BODY";
	}

	/**
	 * The type check runs before any cast or factory call, so a template of another type fails
	 * with IllegalArgumentException and nothing is created. Otherwise the template is cast to
	 * SectionTemplate, and the factory uses its id and the nextSiblingId position.
	 */
	@Override
	public Section createSection(final String uid, final Template template, final Map<Language, String> lang2DisplayName, final long nextSiblingId)
			throws IllegalArgumentException, LockException, ElementDeletedException {
		// type 1: section template
		if (template.getType() != Template.SECTION_TEMPLATE) {
			throw new IllegalArgumentException("Provided template has wrong type (no section template)!");
		}

		return GCAElementFactory.createGCASection(this, uid, (SectionTemplate) template, lang2DisplayName, nextSiblingId);
	}

	@Override
	public Content2Section createContent2Section(final String uid, final TableTemplate tableTemplate, final long nextSibling, final Map<Language, String> lang2DisplayName)
			throws IllegalArgumentException, LockException {
		// Thrown unconditionally, whatever the arguments are, so callers never reach the declared
		// LockException or IllegalArgumentException paths here.
		throw new UnsupportedOperationException("GCABody does not support content sections");
	}

}
