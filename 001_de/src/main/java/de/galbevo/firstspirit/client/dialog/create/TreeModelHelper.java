/*
 * Searches a tree model for the first store element that passes the selection filter and whose
 * display name matches the pattern; null for either one means no restriction.
 */
package de.galbevo.firstspirit.client.dialog.create;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.store.gui.ChildTreeModel;

import java.util.regex.Pattern;

/**
 * An enum with no constants, serving only as a holder of static methods that cannot be
 * instantiated.
 */
enum TreeModelHelper {
	;

	public static IDProvider find(ChildTreeModel model, SpecialistsBroker broker, Filter<StoreElement> selectionFilter, Pattern pattern) {
		return find(model, model.getRoot(), broker, selectionFilter, pattern);
	}

	/**
	 * Each node's own leaves are checked before the search descends into its sub-folders in child
	 * order, so a leaf directly under a node wins over anything below it; null means nothing
	 * matched.
	 */
	private static IDProvider find(ChildTreeModel model, Object node, SpecialistsBroker broker, Filter<StoreElement> selectionFilter, Pattern pattern) {
		//Check the leaves of this level first
		for (int i = 0; i < model.getChildCount(node); i++) {
			Object child = model.getChild(node, i);
			if (model.isLeaf(child)) {
				GuiStoreElement guiStoreElement = (GuiStoreElement) child;
				IDProvider element = guiStoreElement.getStoreElement();
				if (element != null) {
					final String displayName = broker.requireSpecialist(UIAgent.TYPE).getDisplayName(element);
					if ((selectionFilter == null || selectionFilter.accept(element)) && (pattern == null || pattern.matcher(displayName).matches())) {
						return element;
					}
				}
			}
		}

		//Go Deeper only if not found
		for (int i = 0; i < model.getChildCount(node); i++) {
			Object child = model.getChild(node, i);
			if (!model.isLeaf(child)) {
				IDProvider result = find(model, child, broker, selectionFilter, pattern);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}
}
