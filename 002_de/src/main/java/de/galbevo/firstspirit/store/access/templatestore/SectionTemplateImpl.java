/*
 * Implements a section template that has no body elements. Its snippet preview data comes from the
 * first section on its preview page that uses this template. It also keeps the name of an optional
 * transfer editor as an attribute, which is accepted only when the template's GOM form can find an
 * editor by that name.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.Permission;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.TransferEditorProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * {@link SectionTemplate Section template} implementation.
 */
public class SectionTemplateImpl extends MasterTemplateImpl implements SectionTemplate, TransferEditorProvider {
	private static final String ATTRIBUTE_TRANSFER_EDITOR = "transferEditor";

	/**
	 * Constructor.
	 *
	 * @param store      the current document store
	 * @param parent     the parent element
	 * @param attributes the attributes
	 */
	SectionTemplateImpl(Store store, StoreElement parent, Map<String, String> attributes) {
		super(store, parent, attributes);
	}

	@Override
	public List<TemplateBodyImpl> getBodies(boolean convertLegacy) {
		// no body elements for section templates
		return Collections.emptyList();
	}

	@Override
	public SnippetPreviewable.SnippetDataProvider getSnippetDataProvider(Language language) {
		// The snippet lookup returns null when there is no preview page reference, when that
		// reference has no page, or when no section on the page uses this template.
		final PageRef pageRef = getPreviewPageRef();
		if (pageRef == null) {
			return null;
		}

		final Page page = pageRef.getPage();
		if (page == null) {
			return null;
		}

		final Listable<Section> children = page.getChildren(Section.class, true);
		// The first section whose template equals this one, in the order the listable yields them,
		// supplies the data.
		for (Section<?> section : children) {
			if (this.equals(section.getTemplate())) {
				return DataProviderWrappingSnippetDataProvider.on(section);
			}
		}
		return null;
	}

	@Override
	public String getTransferEditorName() {
		return getAttribute(ATTRIBUTE_TRANSFER_EDITOR);
	}

	@Override
	public GomFormElement getTransferEditor() {
		// The stored name is resolved against the form on each call rather than being cached.
		return getGomProvider().findEditor(getTransferEditorName());
	}

	@Override
	public void setTransferEditorName(String value) {
		checkAccess(Permission.CAN_CHANGE);
		// A null or blank value, or a name that findEditor cannot resolve after trimming, removes
		// the attribute. Otherwise the trimmed name is stored, so " body " is saved as "body" if
		// an editor of that name exists.
		if (value == null || value.trim().isEmpty() || getGomProvider().findEditor(value.trim()) == null) {
			removeAttribute(ATTRIBUTE_TRANSFER_EDITOR);
		} else {
			setAttribute(ATTRIBUTE_TRANSFER_EDITOR, value.trim());
		}
	}
}
