package de.galbevo.firstspirit.client.dialog;

import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;

import javax.swing.JTree;

/**
 * A dialog (or panel) in which elements are chosen from a tree; used by its {@link ElementHistoryList}.
 */
public interface TreeInputDialog {

	/**
	 * Selects and shows the given node in the tree.
	 */
	void gotoNode(Object guiTreeNode);

	GuiHost getHost();

	/**
	 * Shows or hides the history next to the tree.
	 */
	void updateHistoryDivider(boolean forward);

	boolean treeContainsElement(GuiStoreElement element);

	/**
	 * Shows the tree of the remote project with the given symbolic name.
	 */
	void loadRemoteProject(String symname);

	/**
	 * @return the filter telling which elements may be chosen
	 */
	StoreElementFilter getSelectionFilter();

	JTree getTree();
}
