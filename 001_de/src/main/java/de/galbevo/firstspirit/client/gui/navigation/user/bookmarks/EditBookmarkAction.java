/*
 * Edit action shown on hovered IDProvider bookmark rows. actionPerformed opens an
 * IDProviderBookmarkPanel in a tooltip-style window aligned with the row. Saving writes back the
 * name, the master flag and the group, then saves the bookmark. While the window is open, the
 * action listens to the tree model and closes the window when the tree structure changes; the
 * listener is removed when the window closes. ResizeHandler hides the window when the tree's width
 * changes. update points the action at another bookmark and row.
 */
package de.galbevo.firstspirit.client.gui.navigation.user.bookmarks;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.bookmark.BookmarkGroup;
import de.galbevo.firstspirit.client.bookmark.IDProviderBookmark;
import de.galbevo.firstspirit.client.bookmark.IDProviderBookmarkPanel;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.gui.TooltipWindowManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

class EditBookmarkAction extends AbstractAction implements TreeModelListener
{
	private final SpecialistsBroker _broker;
	/**
	 * Replaced by update on each hovered render, so it names the row painted last.
	 */
	private IDProviderBookmark _bookmark;
	private final JTree _tree;
	private int _row;
	/**
	 * Null until the first edit. ResizeHandler checks for that.
	 */
	private TooltipWindowManager _windowManager;

	EditBookmarkAction(final SpecialistsBroker broker, final IDProviderBookmark bookmark, final JTree tree, final int row)
	{
		_broker = broker;
		_bookmark = bookmark;
		_tree = tree;
		// Each instance adds its own resize listener to the tree.
		_tree.addComponentListener(new ResizeHandler());
		_row = row;

		putValue(Action.SMALL_ICON, IconLibrary.arrowExpand);
		putValue(Action.SHORT_DESCRIPTION, broker.requireSpecialist(LocalizationAgent.TYPE).getMessage("global_edit"));
	}

	void update(final IDProviderBookmark bookmark, final int row)
	{
		_bookmark = bookmark;
		_row = row;
	}

	@Override
	public void actionPerformed(final ActionEvent e)
	{
		TreePath path = _tree.getPathForRow(_row);
		Rectangle pathBounds = _tree.getPathBounds(path);
		// Bounds of null, for example when the row is not laid out, end the action without opening
		// anything.
		if( pathBounds == null )
		{
			return;
		}

		final IDProviderBookmarkPanel bookmarkPanel = new IDProviderBookmarkPanel(_broker);
		bookmarkPanel.set(_bookmark);

		// set actions
		bookmarkPanel.setSaveAction(new SaveBookmarkAction(_bookmark, bookmarkPanel));
		bookmarkPanel.setDiscardAction(new DiscardAction());
		bookmarkPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		// display
		_windowManager = TooltipWindowManager.sharedInstance(_tree, false, false);
		// Added on every open and removed in windowClosed below, which keeps listeners from piling
		// up.
		_tree.getModel().addTreeModelListener(this);

		// correct content pane offset
		int offset = 6;
		Container parent = _tree.getParent();
		if( parent instanceof JViewport )
		{
			Container scrollPane = parent.getParent();
			if( scrollPane != null )
			{
				// Adds the width the scroll pane uses beyond the visible tree area. For a
				// 300-pixel scroll pane showing 285 pixels of tree, the offset is 6 + 15 = 21.
				offset += scrollPane.getWidth() - _tree.getVisibleRect().width;
			}
		}

		// Spans the full visible width and reaches one pixel above and below the row. A row at
		// y=40 with height 24 gives y=39 and height 26.
		_windowManager.contextArea(new Rectangle(0, pathBounds.y - 1, _tree.getVisibleRect().width + 1, pathBounds.height + 2));
		_windowManager.offset(offset);
		_windowManager.component(bookmarkPanel);
		_windowManager.enableKeyEvents(true);

		_windowManager.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(final WindowEvent e)
			{
				_tree.getModel().removeTreeModelListener(EditBookmarkAction.this);
			}
		});
		_windowManager.setVisible(true);
		bookmarkPanel.requestFocus();
	}

	@Override
	public void treeNodesChanged(final TreeModelEvent e)
	{
		// nop
	}

	@Override
	public void treeNodesInserted(final TreeModelEvent e)
	{
		// nop
	}

	@Override
	public void treeNodesRemoved(final TreeModelEvent e)
	{
		// nop
	}

	@Override
	public void treeStructureChanged(final TreeModelEvent e)
	{
		// Only a structure change closes the window; node changes, inserts and removals are
		// ignored.
		_windowManager.setVisible(false);
	}

	/**
	 * Stores the properties to the bookmark.
	 */
	private static class SaveBookmarkAction extends AbstractAction
	{
		private final IDProviderBookmark _bookmark;
		private final IDProviderBookmarkPanel _bookmarkPanel;

		SaveBookmarkAction(final IDProviderBookmark bookmark, final IDProviderBookmarkPanel bookmarkPanel)
		{
			_bookmark = bookmark;
			_bookmarkPanel = bookmarkPanel;
		}

		@Override
		public void actionPerformed(final ActionEvent e)
		{
			final Window window = SwingUtilities.getWindowAncestor(_bookmarkPanel);
			window.setVisible(false);
			// Runs in this order: hide the window, copy the name and master flag, move the
			// bookmark into the chosen group, then save it.
			_bookmark.setName(_bookmarkPanel.getDescription());
			_bookmark.setMaster(_bookmarkPanel.isMaster());
			BookmarkGroup group = _bookmarkPanel.getGroup();
			group.adopt(_bookmark);
			_bookmark.save();
		}
	}

	/**
	 * Discards the dialog.
	 */
	private static class DiscardAction extends AbstractAction
	{
		@Override
		public void actionPerformed(final ActionEvent e)
		{
			Object source = e.getSource();
			// Without a component source there is no window to find, so nothing happens.
			if( !(source instanceof Component) )
			{
				return;
			}
			final Window window = SwingUtilities.getWindowAncestor((Component) source);
			window.setVisible(false);
		}
	}

	/**
	 * Hides the edit window when the tree width changes.
	 */
	private class ResizeHandler extends ComponentAdapter
	{
		/**
		 * Starts at 0, so the first resize hides any open edit window.
		 */
		private int _width;

		@Override
		public void componentResized(final ComponentEvent e)
		{
			int width = _tree.getWidth();
			// Only width changes count, so a change in height alone keeps the window open.
			if( width != _width && _windowManager != null )
			{
				_windowManager.setVisible(false);
			}

			_width = width;
		}
	}
}
