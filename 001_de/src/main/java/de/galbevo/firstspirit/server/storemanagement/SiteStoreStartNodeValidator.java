/*
 * Keeps a parent node's "startnodeid" attribute pointing at one of its children after deletes,
 * inserts, restores and moves. Each hook checks the parent with isStartNodeMissing, repairs the
 * attribute on the parent's node, and writes the parent back through setElement with remove false
 * at the operation's revision.
 */
package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.firstspirit.server.storemanagement.tree.StoreNode;
import de.galbevo.firstspirit.store.access.StoreElementDTO;

import java.util.List;

public class SiteStoreStartNodeValidator extends AbstractValidator {

	@Override
	public void afterDelete(final StoreElementDTO parent, final StoreElementDTO element, final long deleteRevisionId, final boolean deleteRoot, final boolean couldBeReachableInRelease) {
		// Only runs when the root of the deleted subtree itself was removed; a repair picks the
		// parent's first remaining child ID, or drops the attribute when no child is left.
		if (deleteRoot && isStartNodeMissing(parent)) {
			final StoreNode parentNode = parent.getNode();
			final List<Long> parentChildren = parent.getIdChildren();
			boolean parentChanged = false;
			if (parentChildren.size() >= 1) {
				parentNode.setAttribute("startnodeid", String.valueOf(parentChildren.iterator().next()));
				parentChanged = true;
			} else {
				final String existingAttr = parentNode.getAttribute("startnodeid");
				if (existingAttr != null && existingAttr.length() > -1) {
					parentNode.removeAttribute("startnodeid");
					parentChanged = true;
				}
			}
			if (parentChanged) {
				getStore().setElement(deleteRevisionId, parent, false);
			}
		}
	}

	@Override
	public void afterInsert(final StoreElementDTO parent, final StoreElementDTO newChild, final long revisionId) {
		// A new child becomes the start node only if its tag is PAGEREF; the parent is still
		// written back whenever the start node was missing, even if no attribute was set.
		if (isStartNodeMissing(parent)) {
			final StoreNode parentNode = parent.getNode();
			final StoreNode newChildNode = newChild.getNode();
			if ("PAGEREF".equals(newChildNode.getTag())) {
				parentNode.setAttribute("startnodeid", newChildNode.getAttribute("id"));
			}
			getStore().setElement(revisionId, parent, false);
		}
	}

	@Override
	public void afterRestore(final StoreElementDTO parent, final StoreElementDTO changedElement, final long revisionId) {
		afterInsert(parent, changedElement, revisionId);
	}

	@Override
	public void afterMove(final StoreElementDTO oldParent, final StoreElementDTO newParent, final StoreElementDTO moveElement,
						  final long revisionId) {
		if (isStartNodeMissing(newParent)) {
			final StoreNode parentNode = newParent.getNode();
			// The new parent takes the moved element's ID; the old parent, checked next, falls
			// back to its first remaining child or loses the attribute.
			parentNode.setAttribute("startnodeid", String.valueOf(moveElement.getId()));
			getStore().setElement(revisionId, newParent, false);
		}

		if (isStartNodeMissing(oldParent)) {
			boolean parentChanged = false;
			final List<Long> parentChildren = oldParent.getIdChildren();
			final StoreNode oldParentNode = oldParent.getNode();
			if (!parentChildren.isEmpty()) {
				oldParentNode.setAttribute("startnodeid", String.valueOf(parentChildren.iterator().next()));
				parentChanged = true;
			} else {
				final String existingAttr = oldParentNode.getAttribute("startnodeid");
				if (existingAttr != null && existingAttr.length() > -1) {
					oldParentNode.removeAttribute("startnodeid");
					parentChanged = true;
				}
			}
			if (parentChanged) {
				getStore().setElement(revisionId, oldParent, false);
			}
		}
	}

	/**
	 * Reports missing when the attribute is absent, empty, not a number, or names an ID not among
	 * the parent's children; for example "12" with children 15 and 17 counts as missing, and a
	 * repair would then set "15".
	 */
	private boolean isStartNodeMissing(StoreElementDTO parentDTO) {
		final String startNodeId = parentDTO.getNode().getAttribute("startnodeid");
		if (startNodeId != null && startNodeId.length() > 0) {
			try {
				return !parentDTO.getIdChildren().contains(Long.parseLong(startNodeId));
			} catch (final NumberFormatException e) {
				return true;
			}
		}
		return true;
	}

}
