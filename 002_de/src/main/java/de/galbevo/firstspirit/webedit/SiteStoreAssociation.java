/*
 * Maps a store element to the site store folders that enclose its page reference, and turns each
 * folder into a "projectId_folderId" string and back. associate first finds a PageRef in one of
 * three ways: the element itself, a dataset's table template preview page ref, or a PageRef
 * referencing the page that encloses a section or body. It then walks the parent folders upward.
 * getAssociation resolves IDs through the context stored by setUp, so setUp must run first.
 */
package de.galbevo.firstspirit.webedit;

import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.agency.BrokerAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;

import java.util.HashSet;
import java.util.Set;

public class SiteStoreAssociation implements DataAssociationHandler<IDProvider, SiteStoreFolder> {

	public static final Type<SiteStoreAssociation> TYPE = new Type<SiteStoreAssociation>("sitestore") {};

	private BaseContext _context;

	@Override
	public void setUp(final BaseContext context) {
		_context = context;
	}

	@Override
	public void tearDown() {}

	@Override
	public Type<SiteStoreAssociation> getType() {
		return TYPE;
	}

	@Override
	public Set<SiteStoreFolder> associate(final IDProvider object) {
		// If no PageRef can be found, for example for an element that is not inside a page, the
		// result is null rather than an empty set.
		PageRef pageref = null;
		if (object instanceof PageRef) {
			pageref = (PageRef) object;

		} else if (object instanceof Dataset) {
			// The preview page ref may be null, which also leads to a null result.
			pageref = ((Dataset) object).getTableTemplate().getPreviewPageRef();

		} else {
			Page page = getPage(object);
			if (page != null) {
				pageref = findPageRef(page);
			}
		}

		if (pageref != null) {
			// For a pageref in folder C under B under A, the loop collects {C, B, A} and stops
			// when getParentFolder returns null.
			Set<SiteStoreFolder> markers = new HashSet<SiteStoreFolder>();
			SiteStoreFolder tmp = pageref.getParentFolder();
			while (tmp != null) {
				markers.add(tmp);
				tmp = tmp.getParentFolder();
			}

			return markers;
		}

		return null;
	}

	/**
	 * Climbs at most one Section level and then one Body level, so Section to Body to Page works.
	 * A Page passed in is returned as is, and anything else gives null.
	 */
	public static Page getPage(IDProvider element) {
		if (element instanceof Section) {
			element = element.getParent();
		}

		if (element instanceof Body) {
			element = element.getParent();
		}

		return (element instanceof Page) ? (Page) element : null;
	}

	/**
	 * Returns the first incoming reference that is a PageRef pointing at this very page instance
	 * (checked with ==), or null if there is none.
	 */
	public static PageRef findPageRef(Page page) {
		ReferenceEntry[] refs = page.getIncomingReferences();
		for (ReferenceEntry ref : refs) {
			Object object = ref.getReferencedObject();
			if (object instanceof PageRef) {
				PageRef pageRef = (PageRef) object;
				if (pageRef.getPage() == page) {
					return pageRef;
				}
			}
		}

		return null;
	}

	@Override
	public String getId(final SiteStoreFolder association) {
		// For example, project 12 and folder 345 give "12_345", which is the form getAssociation
		// parses.
		return String.valueOf(association.getProject().getId() + "_" + association.getId());
	}

	@Override
	public SiteStoreFolder getAssociation(final String id) {
		// split project and id
		String[] split = id.split("_");

		// "12_345" resolves project 12, then element 345 in its site store. A wrong part count,
		// non-numeric parts, an unknown project or a non-folder element all give null.
		if (split.length == 2) {
			try {
				SpecialistsBroker broker = _context.requireSpecialist(BrokerAgent.TYPE).getBrokerByProjectId(Long.parseLong(split[0]));
				if (broker == null) {
					return null;
				}

				Store store = broker.requireSpecialist(StoreAgent.TYPE).getStore(Store.Type.SITESTORE, false);
				IDProvider element = store.getStoreElement(Long.parseLong(split[1]));
				if (!(element instanceof SiteStoreFolder)) {
					return null;
				}

				return (SiteStoreFolder) element;

			} catch (NumberFormatException e) {
				return null;
			}
		}

		return null;
	}
}
