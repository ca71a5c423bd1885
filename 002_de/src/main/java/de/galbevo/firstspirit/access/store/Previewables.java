package de.galbevo.firstspirit.access.store;

import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.store.sitestore.StartNode;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Util class for getting previewable elements.
 */
public enum Previewables {
	/**
	 * An enum without constants, so this holder of static helpers can never be instantiated.
	 */
	;

	/**
	 * Gets the most likely match for a previewable element associated with the given IDProvider,
	 * following the same rules as {@link #getPreviewableElements(IDProvider)} for collecting them.
	 * The first match taken from that method will be returned, just in case it returns more than a single result.
	 *
	 * @param element A random IDProvider.
	 * @return The previewable element or null if none was found.
	 */
	public static IDProvider getPreviewableElement(final IDProvider element) {
		final Set<IDProvider> references = getPreviewableElements(element);
		final Iterator<IDProvider> iterator = references.iterator();
		// The result may be a HashSet, so with several matches the element returned here is not
		// predictable.
		if (iterator.hasNext())
			return iterator.next();

		return null;
	}

	/**
	 * Gets all elements associated with the given IDProvider which can be assumed as "previewables".
	 * This depends on the type of the store, as well as the type of the provided IDProvider.
	 *
	 * @param element A random IDProvider.
	 * @return A set of previewable elements or an empty set, if nothing has been found.
	 */
	public static Set<IDProvider> getPreviewableElements(final IDProvider element) {
		if (element != null) {
			// A null element gives an empty set; a non-null element must return a store.
			final Store.Type type = element.getStore().getType();
			if (type == Store.Type.SITESTORE) {
				// Site store folders are not previewed themselves; only a start node that is not a
				// folder is used in their place.
				if (!(element instanceof SiteStoreFolder)) {
					return Collections.<IDProvider>singleton(element);
				}

				final StartNode startNode = ((SiteStoreFolder) element).findStartNode();
				if (startNode != null && !startNode.isFolder()) {
					return Collections.<IDProvider>singleton(startNode);
				}
			} else if (type == Store.Type.PAGESTORE) {

				final Page page = getPage(element);
				if (page != null) {

					final Set<IDProvider> results = new HashSet<>();

					// Collect the page refs among the local, intact incoming references of type 2
					for (ReferenceEntry referenceEntry : page.getIncomingReferences()) {
						// Only local, intact references of type 2 whose element is a PageRef are
						// collected; the set already drops duplicates, so the contains check is
						// redundant but harmless.
						if (referenceEntry.isType(ReferenceEntry.SITE_STORE_REFERENCE) &&
								!referenceEntry.isRemote() && !referenceEntry.isBroken()) {

							final IDProvider referencedElement = referenceEntry.getReferencedElement();
							if (referencedElement instanceof PageRef && !results.contains(referencedElement)) {
								results.add(referencedElement);
							}
						}
					}

					return results;
				}
			} else if (type == Store.Type.CONTENTSTORE) {
				if (element instanceof Dataset && ((Dataset) element).getTableTemplate().getPreviewPageRef() != null) {
					return Collections.<IDProvider>singleton(element);
				}
			} else if (type == Store.Type.MEDIASTORE) {
				// Media folders yield the empty set; stores not listed here do so as well.
				if (!element.isFolder())
					return Collections.<IDProvider>singleton(element);
			}
		}

		return Collections.emptySet();
	}

	public static Page getPage(final IDProvider element) {
		if (element instanceof PageRef) {
			return ((PageRef) element).getPage();
		}

		IDProvider checkElement = element;

		// Walks up at most Section to Body to Page; any other element, or a chain broken in
		// between, gives null.
		if (checkElement instanceof Section) {
			checkElement = checkElement.getParent();
		}

		if (checkElement instanceof Body) {
			checkElement = checkElement.getParent();
		}

		if (checkElement instanceof Page) {
			return (Page) checkElement;
		}

		return null;

	}
}
