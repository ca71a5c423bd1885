/*
 * Represents the template-store sub-root that holds scripts. Its name is derived from the element
 * type and id, so setName has no effect. It sorts among the other sub-roots by its fixed position
 * of 5, and supports import but not export.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.templatestore.Scripts;
import de.galbevo.firstspirit.store.access.DefaultStoreElement;

import java.util.Map;

public class ScriptsImpl extends ScriptContainerImpl implements Scripts, SubRoot {

	ScriptsImpl(Store store, StoreElement parent, Map<String, String> attributes) {
		super(store, (DefaultStoreElement) parent, attributes);
	}

	@Override
	public String getTagName() {
		return "SCRIPTS";
	}

	@Override
	public String getName() {
		return getElementType() + " (ID=" + getId() + ')';
	}

	@Override
	public void setName(String name) {
	}

	@Override
	public final int getPosition() {
		// Other SubRoots are ordered against this fixed value in compareTo(SubRoot).
		return 5;
	}

	@Override
	public int compareTo(StoreElement e) {
		// Comparisons with another sub-root use positions only; any other element falls back to
		// the inherited ordering.
		if (e instanceof SubRoot) {
			return compareTo((SubRoot) e);
		}
		return super.compareTo(e);
	}

	public int compareTo(SubRoot e) {
		// Returns -1, 0 or 1 from the two positions alone; for example, this position 5 against a
		// position 1 yields 1.
		return getPosition() < e.getPosition() ? -1 : getPosition() > e.getPosition() ? 1 : 0;
	}

	@Override
	public boolean isImportSupported() {
		return true;
	}

	@Override
	public boolean isExportSupported() {
		return false;
	}
}
