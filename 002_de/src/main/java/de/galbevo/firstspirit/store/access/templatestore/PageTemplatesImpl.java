/*
 * Fixed sub-root container for page templates in the template store. It carries a generated name,
 * ignores renames, sits at position 0, refuses deletion and export, and sorts against other sub
 * roots by position.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplate;
import de.galbevo.firstspirit.access.store.templatestore.PageTemplates;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.util.Map;

/**
 * Implementation of {@link PageTemplates}.
 *
 */
public class PageTemplatesImpl extends TemplateContainerImpl<PageTemplate> implements PageTemplates, SubRoot {

	PageTemplatesImpl(Store store, StoreElement parent, Map<String, String> attributes) {
		super(store, (DefaultStoreElement) parent, attributes);
	}

	@Override
	public Class<PageTemplate> getTemplateType() {
		return PageTemplate.class;
	}

	@Override
	public String getTagName() {
		return "PAGETEMPLATES";
	}

	@Override
	public void setName(String name) {
		// no name
	}

	@Override
	public String getName() {
		// The name is derived from the element type and id; for example, an id of 5 gives "<type>
		// (ID=5)".
		return getElementType() + " (ID=" + getId() + ")";
	}

	@Override
	public final int getPosition() {
		return 0;
	}

	@Override
	protected void checkDeletePermission() throws SecurityException {
		throw new SecurityException("not allowed to delete template store subroot PageTemplates");
	}

	@Override
	public int compareTo(StoreElement e) {
		// Sub roots compare by position only; any other element falls back to the inherited
		// ordering.
		if (e instanceof SubRoot) {
			return compareTo((SubRoot) e);
		}
		return super.compareTo(e);
	}

	/**
	 * Orders sub roots by their position.
	 */
	public int compareTo(SubRoot e) {
		// Three-way comparison without subtraction; for example, positions 0 and 2 give -1.
		return getPosition() < e.getPosition() ? -1 : getPosition() > e.getPosition() ? 1 : 0;
	}

	@Override
	public boolean isExportSupported() {
		return false;
	}

}
