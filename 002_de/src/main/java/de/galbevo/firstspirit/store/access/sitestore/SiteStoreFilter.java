/*
 * Decides whether a store element belongs under one of a set of site-store ids by mapping it to a
 * site-store element and then walking that element's parent chain. accept handles three stores:
 * page-store sections and bodies are lifted to their page and checked through every PageRef that
 * references that page; content-store datasets are lifted to their Content2 and checked through
 * the table template's preview page ref; site-store elements are checked directly. filter wraps
 * accept for untyped input and returns the element or null.
 */
package de.galbevo.firstspirit.store.access.sitestore;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.templatestore.TableTemplate;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class SiteStoreFilter implements Filter.TypedFilter<IDProvider> {
	private static final long serialVersionUID = 1L;

    /**
     * Ids of site-store elements; an element is accepted when it or any ancestor has one of them,
     * so an empty set accepts nothing.
     */
    private final Set<Long> _ids;

    public SiteStoreFilter() {
        _ids = new HashSet<Long>();
    }

    public SiteStoreFilter(final Long id) {
        _ids = new HashSet<Long>();
        _ids.add(id);
    }

    public SiteStoreFilter(final Collection<Long> ids) {
        // The HashSet copy means later changes to the caller's collection do not change what the
        // filter accepts.
        _ids = new HashSet<Long>(ids);
    }


    @Override
    public Class<IDProvider> getType() {
        return IDProvider.class;
    }

    @Override
    public IDProvider filter(Object element) {
        if (element instanceof IDProvider && accept((IDProvider) element)) {
            return (IDProvider) element;
        }
        return null;
    }

    @Override
    public boolean accept(IDProvider element) {
		if (element == null) {
			return false;
		}

		// Each lift climbs one parent, so a Section under a Body becomes the Body and then the
		// Page before the reference scan.
		switch (element.getStore().getType()) {
            case PAGESTORE:
                if (element instanceof Section) {
                    element = element.getParent();
                }

                if (element instanceof Body) {
                    element = element.getParent();
                }

                if (element instanceof Page) {
                    final ReferenceEntry[] refs = element.getIncomingReferences();
					for (final ReferenceEntry ref : refs) {
						if (ref.getReferencedObject() instanceof PageRef) {
							final PageRef pageRef = (PageRef) ref.getReferencedObject();
							// The == check compares identity, not equals.
							if (pageRef != null && pageRef.getPage() == element) { // make sure it is really the referenced one
								if (acceptSiteStoreElement(pageRef)) {
									return true;
								}
							}
						}
					}
				}
				break;

			case CONTENTSTORE:
				if (element instanceof Dataset) {
					element = element.getParent();
				}

				if (element instanceof Content2) {
					final TableTemplate template = ((Content2) element).getTemplate();
					// A null preview page ref yields false, because the parent walk starts at
					// null.
					return acceptSiteStoreElement(template.getPreviewPageRef());
				}
				break;

			case SITESTORE:
				return acceptSiteStoreElement(element);
			default:
				break;
		}

		// Reached for page-store elements that are not pages after lifting, datasets without a
		// Content2 parent, unmatched references and other store types.
		return false;
	}

    /**
     * Climbs via getParent until null; e.g. with ids {5}, a page ref 12 inside folder 5 fails at
     * 12 and matches at 5.
     */
    private boolean acceptSiteStoreElement(final IDProvider element) {
        IDProvider tmp = element;
		while (tmp != null) {
			if (_ids.contains(tmp.getId())) {
				return true;
			}
			tmp = tmp.getParent();
		}
		return false;
	}
}
