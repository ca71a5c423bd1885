/*
 * Shows content entry nodes in a JTree with a hidden root, root handles, 22-pixel rows and tooltip
 * support registered, and opens a node's own popup menu on right click.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool;

import de.galbevo.firstspirit.client.gui.util.GuiUtil;

import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class ContentEntriesTree<T extends TreeModel> extends JTree {

	public ContentEntriesTree(final T treeModel, final TreeCellRenderer renderer) {
		setModel(treeModel);
		setCellRenderer(renderer);

		setRowHeight(22);
		setRootVisible(false);
		setShowsRootHandles(true);

		ToolTipManager.sharedInstance().registerComponent(this);
	}

	@Override
	protected void processMouseEvent(final MouseEvent e) {
		super.processMouseEvent(e);
		// Runs after the default handling; clicks off any row give a null path and show nothing.
		if (e.getClickCount() > 0) {
			final TreePath path = getPathForLocation(e.getX(), e.getY());
			if (path != null && GuiUtil.isRightMouseButton(e)) {
				showPopup(e, path);
			}
		}
	}

	protected void showPopup(final MouseEvent e, final TreePath path) {
		// Every node reached here must implement ContentEntryTreeNode; a node that returns no
		// popup shows nothing.
		final ContentEntryTreeNode treeNode = (ContentEntryTreeNode) path.getLastPathComponent();
		final JPopupMenu popup = treeNode.getPopup();
		if (popup != null) {
			popup.show(e.getComponent(), e.getX(), e.getY());
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public T getModel() {
		return (T) super.getModel();
	}
}
