/*
 * Represents the template-store sub-root that holds section templates. It declares SectionTemplate
 * as its template type and derives its name from the element type and id, so setName has no
 * effect. It sorts first among sub-roots with position 1, refuses deletion with a
 * SecurityException, and reports export as unsupported.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplate;
import de.galbevo.firstspirit.access.store.templatestore.SectionTemplates;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.util.Map;

/**
 * {@link SubRoot} implementation for section templates.
 */
public class SectionTemplatesImpl extends TemplateContainerImpl<SectionTemplate> implements SectionTemplates, SubRoot {

	/**
	 * Constructor.
	 *
	 * @param store      the current document store
	 * @param parent     the parent element
	 * @param attributes the attributes
	 */
	SectionTemplatesImpl(Store store, StoreElement parent, Map<String, String> attributes) {
		super(store, (DefaultStoreElement) parent, attributes);
	}

	@Override
	public String getTagName() {
		return "SECTIONTEMPLATES";
	}

	@Override
	public Class<SectionTemplate> getTemplateType() {
		return SectionTemplate.class;
	}

	@Override
	public void setName(String name) {
	}

	@Override
	public String getName() {
		return getElementType() + " (ID=" + getId() + ')';
	}

	@Override
	public final int getPosition() {
		// The lowest position, so this sub-root sorts before Scripts, which uses 5.
		return 1;
	}

	@Override
	public int compareTo(StoreElement e) {
		// Another sub-root is compared by position only; any other element falls back to the
		// inherited ordering.
		if (e instanceof SubRoot) {
			return compareTo((SubRoot) e);
		}
		return super.compareTo(e);
	}

	@Override
	protected void checkDeletePermission() throws SecurityException {
		// Always throws, so no caller can delete this sub-root.
		throw new SecurityException("not allowed to delete template store subroot SectionTemplates");
	}

	public int compareTo(SubRoot e) {
		// For example, this position 1 against Scripts' position 5 yields -1; equal positions
		// yield 0.
		return getPosition() < e.getPosition() ? -1 : getPosition() > e.getPosition() ? 1 : 0;
	}

	@Override
	public boolean isExportSupported() {
		return false;
	}
}
