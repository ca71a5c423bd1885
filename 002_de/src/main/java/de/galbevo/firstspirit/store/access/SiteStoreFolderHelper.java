/*
 * Stores and resolves the start node of a site store folder. The persistent form is the element id
 * in the "startnodeid" attribute. The resolved StartNode is cached in the element's external
 * attribute map under a private key, which setStartNode updates together with the attribute and
 * getStartNode fills on demand. A stored id counts only if it names a StartNode below the folder.
 * findStartNode follows folder start nodes down to a page, and adjustAttributes rewrites the id
 * through an ImportIdMap during import.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.AccessSecurityException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.sitestore.PageRef;
import de.galbevo.firstspirit.access.store.sitestore.PageRefFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreFolder;
import de.galbevo.firstspirit.access.store.sitestore.SiteStoreRoot;
import de.galbevo.firstspirit.access.store.sitestore.StartNode;
import de.galbevo.firstspirit.store.access.io.ImportIdMap;

import java.io.IOException;
import java.util.Map;

/**
 * Start node handling for site store folders.
 */
public final class SiteStoreFolderHelper {

	private static final String KEY_START_NODE = "ssfh.sn";

	private SiteStoreFolderHelper() {
	}

	private static String getStartNodeAttributeValue(final DefaultStoreElement e) {
		return e.getAttribute("startnodeid");
	}

	/**
	 * Returns null for a missing, empty or non-numeric attribute, for an id the store does not
	 * find, and for an element that is not a descendant of e or is not a StartNode. Only a valid
	 * result is put into the cache.
	 */
	private static StartNode calculateStartNode(final DefaultStoreElement e) {
		final String startNodeAttribute = getStartNodeAttributeValue(e);
		if ((startNodeAttribute == null) || startNodeAttribute.isEmpty()) {
			return null;
		}

		try {
			final IDProvider startNode = e.getStore().getStoreElement(Long.parseLong(startNodeAttribute));
			if (startNode == null) {
				return null;
			}

			final boolean validStartNode = isChildOf(e, startNode);

			if (!(validStartNode && (startNode instanceof StartNode))) {
				return null;
			}

			e.getExternalAttributeMap().put(KEY_START_NODE, startNode, false);
			return (StartNode) startNode;
		} catch (final NumberFormatException e1) {
			return null;
		}
	}

	/**
	 * Compares root's id with the ids of the start node's ancestors, so the start node itself
	 * never counts. Both direct children and deeper descendants pass.
	 */
	private static boolean isChildOf(final DefaultStoreElement root, final IDProvider startNode) {
		IDProvider parent = startNode.getParent();
		while (parent != null) {
			if (root.getId() == parent.getId()) {
				return true;
			}

			parent = parent.getParent();
		}

		return false;
	}

	/**
	 * Keeps the attribute and the cache in step. Passing null clears both, so a later getStartNode
	 * finds no attribute and returns null.
	 */
	public static void setStartNode(final DefaultStoreElement e, final StartNode startNode) {
		if (startNode == null) {
			e.removeAttribute("startnodeid");
			e.getExternalAttributeMap().remove(KEY_START_NODE);
		} else {
			e.setAttribute("startnodeid", Long.toString(startNode.getId()));
			e.getExternalAttributeMap().put(KEY_START_NODE, startNode, false);
		}
	}

	/**
	 * A cached value is returned without rechecking the attribute, so a startnodeid written
	 * elsewhere takes effect only once the cache entry is absent.
	 */
	public static StartNode getStartNode(final DefaultStoreElement e) {
		final StartNode result = (StartNode) e.getExternalAttributeMap().get(KEY_START_NODE);

		if (result == null) {
			return calculateStartNode(e);
		}

		return result;
	}

	public static PageRef getStartPage(final DefaultStoreElement e) {
		final IDProvider startNode = getStartNode(e);
		return startNode instanceof PageRef ? (PageRef) startNode : null;
	}

	public static PageRefFolder getStartFolder(final DefaultStoreElement e) {
		final IDProvider startNode = getStartNode(e);
		return startNode instanceof PageRefFolder ? (PageRefFolder) startNode : null;
	}

	/**
	 * A PageRef start node ends the search, and a folder start node is searched again by the same
	 * rules. Without a start node, the first child folder whose findStartNode returns non-null
	 * wins. Example: a root whose start node is folder A, which has page P as its start node,
	 * yields P.
	 */
	public static StartNode findStartNode(final DefaultStoreElement e) {
		StartNode startNode = getStartNode(e);
		if (startNode != null) {
			return startNode instanceof PageRef ? startNode : findStartNode((DefaultStoreElement) startNode);
		}

		for (final SiteStoreFolder folder : e.getChildren(SiteStoreFolder.class)) {
			final StartNode node = folder.findStartNode();

			if (node != null) {
				return node;
			}
		}

		return null;
	}

	/**
	 * True only when the parent folder's start node equals e. A folder without a parent folder, or
	 * an AccessSecurityException, gives false.
	 */
	public static boolean isStartNode(final SiteStoreFolder e) {
		final SiteStoreFolder parent = e.getParentFolder();
		try {
			final StartNode startNode = (parent != null) ? parent.getStartNode() : null;
			return (startNode != null) && startNode.equals(e);
		} catch (AccessSecurityException e1) {
			return false;
		}
	}

	/**
	 * Copies only the raw attribute text, including null, from source to target.
	 */
	public static void copyStartNode(final DefaultStoreElement source, final DefaultStoreElement target) {
		final String startNode = source.getAttribute("startnodeid");
		target.setAttribute("startnodeid", startNode);
	}

	/**
	 * An element without a parent is accepted only when the given parent is a PageRefFolder or the
	 * SiteStoreRoot; otherwise the export data is rejected.
	 */
	public static void adjustAttributes(final DefaultStoreElement element, final ImportIdMap idMap, final Map<String, String> infoMap, final StoreElement parent) throws IOException {
		if ((element.getParent() == null) && !(PageRefFolder.class.isAssignableFrom(parent.getClass())) &&
				!(SiteStoreRoot.class.isAssignableFrom(parent.getClass()))) {
			throw new IllegalArgumentException("Export data not compatible: " + element.getClass().getName()
					+ ", parent: " + parent.getClass().getName());
		}

		//translate idmap ids
		final String valStartNode = element.getAttribute("startnodeid");
		// The old id comes from startnodeid, else startpageid, else startmenueid, and is -1 when
		// none of these is set. Non-numeric text makes Long.valueOf throw NumberFormatException.
		final Long oldId;
		if ((valStartNode != null) && !valStartNode.isEmpty()) {
			oldId = Long.valueOf(valStartNode);
		} else {
			final String valStartPage = element.getAttribute("startpageid");
			final String valStartMenu = element.getAttribute("startmenueid");
			if ((valStartPage != null) && !valStartPage.isEmpty()) {
				oldId = Long.valueOf(valStartPage);
			} else {
				if ((valStartMenu != null) && !valStartMenu.isEmpty()) {
					oldId = Long.valueOf(valStartMenu);
				} else {
					oldId = -1L;
				}
			}
		}

		// Only ids the import map knows are rewritten. An id not yet mapped is first resolved from
		// the UID and UID type that infoMap holds under StartNodeUid_<id> and
		// StartNodeUidType_<id>: through the import map, then through the parent's store. A found
		// id is recorded.
		if (idMap.containsOldId(oldId)) {
			if (!idMap.isIdMapped(oldId)) {
				final String uidValue = infoMap.get("StartNodeUid_" + oldId);
				final String uidTypeValue = infoMap.get("StartNodeUidType_" + oldId);
				if ((uidValue != null) && (uidTypeValue != null)) {
					final IDProvider.UidType uidType = IDProvider.UidType.valueOf(uidTypeValue);
					Long mappedByUid = idMap.getId(uidType, uidValue);
					if (mappedByUid == null) {
						final IDProvider localElement = parent.getStore().getStoreElement(uidValue, uidType);
						if (localElement != null) {
							mappedByUid = localElement.getId();
						}
					}
					if (mappedByUid != null) {
						idMap.addId(oldId, mappedByUid);
					}
				}
			}
			// Always writes to startnodeid, even when the old id came from startpageid or
			// startmenueid.
			element.setAttribute("startnodeid", idMap.getNewId(oldId).toString());
		}
	}
}
