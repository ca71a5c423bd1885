/*
 * Static helpers for a facet tree built from Swing TreeNode objects. They find the facet node that
 * owns a value node, and test whether a value node has a selected ancestor or a selected
 * descendant. They also turn a slash-separated store path into readable text, resolving each
 * segment through the broker's store agent and UI agent.
 */
package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.server.search.FacetValue;

import javax.swing.tree.TreeNode;

public class FacetUtil {

	private FacetUtil() {
	}

	/**
	 * Walks up the ancestors and returns the nearest one that is a FacetTreeNodeImpl; reaching the
	 * root without finding one throws IllegalStateException.
	 */
	public static FacetTreeNodeImpl getFacetTreeNode(final FacetValueTreeNode facetValueTreeNode) {
		TreeNode parent = facetValueTreeNode.getParent();
		while (parent != null) {
			if (parent instanceof FacetTreeNodeImpl) {
				return (FacetTreeNodeImpl)parent;
			}
			parent = parent.getParent();
		}

		throw new IllegalStateException(); // should never happen
	}

	public static boolean hasSelectedParent(final FacetValueTreeNode facetValueTreeNode) {
		TreeNode parent = facetValueTreeNode.getParent();
		// The loop stops at the first ancestor that is not a value node, so only the chain of
		// value nodes below the facet node is checked.
		while (parent instanceof FacetValueTreeNode) {
			if (((FacetValueTreeNode) parent).isSelected()) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	public static boolean hasSelectedChild(final FacetValueTreeNode facetValueTreeNode) {
		FacetValueTreeNode child;
		for (int i = 0; i < facetValueTreeNode.getChildCount(); i++) {
			// Every child is cast, so all descendants must be FacetValueTreeNode instances; the
			// recursion searches the whole subtree depth-first.
			child = (FacetValueTreeNode) facetValueTreeNode.getChildAt(i);
			if (child.isSelected() || hasSelectedChild(child)) {
				return true;
			}
		}
		return false;
	}

	public static String getPathString(FacetValue facetValue, SpecialistsBroker broker) {
		String path = facetValue.getValue();
		return getPathString(path, broker);
	}

	public static String getPathString(String path, SpecialistsBroker broker) {
		int index = 0;
		// Skips leading non-letter characters; the first letter selects the store type for the
		// whole path.
		for (; index < path.length(); ++index) {
			if (Character.isLetter(path.charAt(index))) {
				break;
			}
		}

		final Store.Type rootType = Store.Type.forTypeChar(path.charAt(index));
		final StoreAgent storeAgent = broker.requireSpecialist(StoreAgent.TYPE);
		final Store store = storeAgent.getStore(rootType);
		StringBuilder result = new StringBuilder();
		// The first segment stands for the store itself and the remaining segments are element
		// IDs.
		final String[] paths = path.split("/");

		String displayText;
		for (int i = 0, pathsLength = paths.length; i < pathsLength; i++) {
			final String pathElement = paths[i];

			final IDProvider element;
			if (i > 0) {
				// Prefixing '#' makes Long.decode read the segment as hexadecimal, so "2a" becomes
				// 42.
				final long elementId = Long.decode('#' + pathElement);
				// if this fails, a path from another project is being attempted to
				// resolve; in that case, skip this step:
				element = store.getStoreElement(elementId);
			} else {
				element = store;
			}
			final UIAgent uiAgent = broker.requireSpecialist(UIAgent.TYPE);
			displayText = null;
			if (element != null) {
				if (element instanceof Store) {
					displayText = uiAgent.getHeadline((Store) element);
				} else {
					displayText = uiAgent.getDisplayName(element);
				}
			}
			// An unresolved element yields empty text, so it adds nothing to the result and gets
			// no separator.
			if (displayText == null) {
				displayText = "";
			}

			result.append(displayText);

			// A separator follows each non-empty name except the last, e.g. names "A", "", "C"
			// give "A/C".
			if (!displayText.isEmpty() && i != paths.length - 1) {
				result.append('/');
			}
		}

		return result.toString();
	}
}
