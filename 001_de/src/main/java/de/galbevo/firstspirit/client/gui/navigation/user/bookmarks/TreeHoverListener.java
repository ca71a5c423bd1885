/*
 * Tracks which row of a JTree the mouse is over and notifies the tree's renderer and editor when
 * either implements TreeRowHoverSupport. install creates one instance and registers it as both
 * mouse and mouse-motion listener. Moves and exits go through setHoverRow, which notifies,
 * repaints the old and new rows and records the new one. A press starts editing at the row under
 * the pointer, and a left double-click release toggles that row's expansion.
 */
package de.galbevo.firstspirit.client.gui.navigation.user.bookmarks;

import de.galbevo.firstspirit.client.gui.navigation.user.EventProcessingTree;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A {@link MouseInputAdapter} for handling hover changes in a {@link JTree}.
 * The associated {@link TreeCellRenderer TreeCellRenderer(s)} and {@link TreeCellEditor TreeCellEditor(s)}
 * have to implement the {@link TreeRowHoverSupport} interface.
 */
public class TreeHoverListener extends MouseInputAdapter {
	private final JTree _tree;
	/**
	 * Row last treated as hovered, with -1 meaning none. An int field starts at 0, so a first move
	 * onto row 0 sends no notification and no repaint.
	 */
	private int _hoverRow;

	private TreeHoverListener(final JTree tree) {
		_tree = tree;
	}

	/**
	 * Installs this {@link MouseInputAdapter} on a given {@link JTree}.
	 *
	 * @param tree the {@link JTree} where this {@link MouseInputAdapter} should be installed
	 */
	public static void install(final JTree tree) {
		final TreeHoverListener listener = new TreeHoverListener(tree);
		tree.addMouseListener(listener);
		tree.addMouseMotionListener(listener);
	}

	@Override
	public void mouseMoved(final MouseEvent e) {
		final Point point = e.getPoint();
		final int row = _tree.getRowForLocation(point.x, point.y);
		setHoverRow(row, e);
	}

	@Override
	public void mouseExited(final MouseEvent e) {
		// Clears the hover only when the exit point lies outside the visible rectangle; an exit
		// reported at a point still inside it keeps the current row.
		if (!_tree.getVisibleRect().contains(e.getPoint())) {
			setHoverRow(-1, e);
		}
	}

	private void setHoverRow(final int row, final MouseEvent e) {
		if (row == _hoverRow) {
			return;
		}
		final TreeCellRenderer renderer = _tree.getCellRenderer();
		if (renderer instanceof TreeRowHoverSupport) {
			((TreeRowHoverSupport) renderer).hoverChanged(row, e);
		}
		final TreeCellEditor editor = _tree.getCellEditor();
		if (editor instanceof TreeRowHoverSupport) {
			((TreeRowHoverSupport) editor).hoverChanged(row, e);
		}
		// Repainting the previous row removes its old highlight. For -1, getPathForRow returns
		// null, so nothing is repainted for "no row".
		repaint(_hoverRow);
		repaint(row);
		_hoverRow = row;
	}

	private void repaint(final int row) {
		final TreePath path = _tree.getPathForRow(row);
		if (path != null) {
			final Rectangle bounds = _tree.getPathBounds(path);
			if (bounds != null) {
				_tree.repaint(bounds);
			}
		}
	}

	@Override
	public void mousePressed(final MouseEvent e) {
		final Point point = e.getPoint();
		final int row = _tree.getRowForLocation(point.x, point.y);
		// getRowForLocation gives -1 off any row, which yields a null path and skips editing.
		final TreePath path = _tree.getPathForRow(row);
		if (path != null) {
			// An EventProcessingTree also receives the triggering mouse event; a plain JTree only
			// gets the path.
			if (_tree instanceof EventProcessingTree) {
				((EventProcessingTree) _tree).startEditingAtPath(path, e);
			} else {
				_tree.startEditingAtPath(path);
			}
		}
	}

	@Override
	public void mouseReleased(final MouseEvent e) {
		// expand/collapse tree rows on double click
		if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
			final Point point = e.getPoint();
			final int row = _tree.getRowForLocation(point.x, point.y);
			// Toggles the row under the pointer: an expanded row collapses, any other row is
			// expanded.
			if (_tree.isExpanded(row)) {
				_tree.collapseRow(row);
			} else {
				_tree.expandRow(row);
			}
		}
	}

}
