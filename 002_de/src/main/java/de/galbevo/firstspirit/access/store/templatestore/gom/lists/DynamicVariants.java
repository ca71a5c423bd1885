package de.galbevo.firstspirit.access.store.templatestore.gom.lists;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomVariantContractor;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Enumeration for dynamic variants.
 */
public enum DynamicVariants implements GomVariantContractor {
	EMPTY;

	/**
	 * Returns a map of all dynamic variants.
	 * 
	 * @return map of currently <em>no</em> dynamic variants.
	 */
	public static Map<DynamicVariants, List<GomElement>> variants() {
		// Always exactly one key, EMPTY, mapped to an empty list. Both collections are immutable,
		// so callers cannot add variants through this map.
		return Collections.<DynamicVariants, List<GomElement>>singletonMap(EMPTY, Collections.<GomElement>emptyList());
	}
}
