/*
 * Maps each ReferenceType to the store element class it refers to, for callers that need a Class
 * to test or filter by.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.store.ReferenceType;
import de.galbevo.firstspirit.access.store.Referenceable;
import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.sitestore.DocumentGroup;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.templatestore.Script;
import de.galbevo.firstspirit.access.store.templatestore.Template;

/**
 * Helper class for {@link Referenceable}, similar to {@link StoreElements}.
 */
public class Referenceables {

	/**
	 * Not instantiable; the class holds only static helpers.
	 */
	private Referenceables() {
	}

	/**
	 * TEMPLATE and MASTERTEMPLATE both map to Template. Any other constant leaves the switch and
	 * yields null, and a null type throws NullPointerException from the switch.
	 */
	public static Class<? extends Referenceable> getClass(final ReferenceType type) {
		switch (type) {
		case DOCUMENTGROUP:
			return DocumentGroup.class;
		case MEDIA:
			return Media.class;
		case MEDIAFOLDER:
			return MediaFolder.class;
		case PAGEREF:
			return PageRef.class;
		case PAGEREFFOLDER:
			return PageRefFolder.class;
		case SCRIPT:
			return Script.class;
		case TEMPLATE:
		case MASTERTEMPLATE:
			return Template.class;
		}
		return null;
	}

}
